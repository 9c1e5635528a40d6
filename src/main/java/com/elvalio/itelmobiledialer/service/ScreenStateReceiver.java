/*
 * Turns screen broadcasts into handler messages. It records whether the screen is on, then posts
 * resumeRunnable for screen on or stopRunnable for any other action, so the registration work runs
 * on the service's handler rather than in the receiver.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

/** Screen off schedules the pause of the registration; screen on resumes it. */
final class ScreenStateReceiver extends BroadcastReceiver
{
  private final DialerService service;

  ScreenStateReceiver(final DialerService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    DialerService.screenOn = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
    final Message message = service.obtainHandlerMessage();
    message.obj = DialerService.screenOn ? service.resumeRunnable : service.stopRunnable;
    service.postMessage(message);
  }
}
