package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A number dialled on the phone is kept with the dialled numbers. */
final class NewOutgoingCallReceiver extends BroadcastReceiver
{
  private final DialerService service;

  NewOutgoingCallReceiver(final DialerService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    final String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
    if (number != null) {
      service.setDialerNumber(number);
    }
  }
}
