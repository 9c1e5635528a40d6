package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The push receiver: a push starts the service with got_push, so that it registers and the
 * waiting call or message arrives. The push service itself is outside the program.
 */
public final class GCMMessageReceiver extends BroadcastReceiver
{
  public static volatile boolean startedByPush;

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    final Intent start = new Intent(context, DialerService.class);
    start.putExtra("got_push", "");
    if (intent.getExtras() != null) {
      start.putExtras(intent.getExtras());
    }
    context.startService(start);
  }

  /** Called by onStartCommand: the service was started by a push, and stops when its call ends. */
  public static void handlePushIntent(final Intent intent)
  {
    startedByPush = !DialerService.appInForeground;
  }
}
