package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The "outgoingcall" broadcast before a call-through: the screens close their dialogues. */
final class OutgoingCallReceiver extends BroadcastReceiver
{
  private final DialerService service;

  OutgoingCallReceiver(final DialerService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    service.broadcastStopDialogue();
  }
}
