/*
 * Maps each dialerguiintent broadcast to one DialerService action, chosen by the first extra
 * present in the fixed order below. Requests that need the signalling layer do nothing while
 * sipProvider is null.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** What the screens ask of the service, each as an extra of the dialerguiintent broadcast. */
final class DialerGuiReceiver extends BroadcastReceiver
{
  private final DialerService service;

  DialerGuiReceiver(final DialerService service)
  {
    this.service = service;
  }

  @Override
  public void onReceive(final Context context, final Intent intent)
  {
    // May be null: requests such as hangup and sign_out come without a number.
    final String number = intent.getStringExtra("number");
    // Read once so every branch sees the same provider.
    final SIPProvider sip = service.sipProvider;
    // The else-if chain means one broadcast triggers at most one action, the first that matches.
    if (intent.hasExtra("call")) {
      service.placeCall(number, 0);
    } else if (intent.hasExtra("hangup") && sip != null) {
      sip.hangup();
    } else if (intent.hasExtra("open_message")) {
      service.openMessaging(number);
    } else if (intent.hasExtra("open_sms")) {
      service.openSms(number);
    } else if (intent.hasExtra("send_message") && sip != null) {
      // The call id is the current nanoTime in hex; the empty group fields mark a one-to-one
      // message.
      final Message msg = new Message(Long.toHexString(System.nanoTime()), service.getUsername(), number,
          intent.getStringExtra("send_message"), System.currentTimeMillis(), "", "", "");
      service.storeSentMessage(msg, msg.getMsgContent());
      // The new message is stored before resendFailedMessages is called for the same number.
      service.resendFailedMessages(number);
    } else if (intent.hasExtra("send_sms") && sip != null) {
      sip.smsHandler.sendSms(number, intent.getStringExtra("send_sms"));
    } else if (intent.hasExtra("balance")) {
      service.refreshBalance();
    } else if (intent.hasExtra("topup") && sip != null) {
      service.requestTopUp();
    } else if (intent.hasExtra("signup") && sip != null) {
      sip.requestSignup(number);
    } else if (intent.hasExtra("sms_ack")) {
      service.broadcastSmsAck();
    } else if (intent.hasExtra("confirm_pin")) {
      // Order matters: the password is saved, then the account registered, then the connection
      // made.
      service.savePasswordFromPin();
      service.registerAccount();
      service.connectIfNeeded();
    } else if (intent.hasExtra("sign_out")) {
      // Posted to serviceHandler rather than run on the receiver's call.
      service.serviceHandler.post(service.signOutRunnable);
    } else if (intent.hasExtra("connect")) {
      service.connectIfNeeded();
    }
  }
}
