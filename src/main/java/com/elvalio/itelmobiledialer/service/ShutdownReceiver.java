package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** On shutdown the service stops, and its onDestroy releases the locks and the database. */
final class ShutdownReceiver extends BroadcastReceiver
{
  private final DialerService service;

  ShutdownReceiver(final DialerService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    service.stopSelf();
  }
}
