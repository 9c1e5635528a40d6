package com.elvalio.itelmobiledialer.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/** A phone call answered or placed outside the dialler ends its SIP call. */
final class PhoneCallStateListener extends PhoneStateListener
{
  private final DialerService service;

  PhoneCallStateListener(final DialerService service)
  {
    this.service = service;
  }

  @Override
  public void onCallStateChanged(final int state, final String incomingNumber)
  {
    if (state == TelephonyManager.CALL_STATE_OFFHOOK && !DialerService.callThroughInProgress
        && service.sipProvider != null) {
      service.sipProvider.hangup();
    }
  }
}
