package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Sign-up by SMS: the profile's sign-up text goes to its first sign-up number through the SMS app,
 * and the service acknowledges it to the screen.
 */
public class SignupActivityWithSMS extends SignupActivity
{
  @Override
  protected void signup(final String phone)
  {
    final Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + SIPProvider.getConfig().signupNumbers.get(0)));
    sms.putExtra("sms_body", SIPProvider.getConfig().autoSignupSMSContent.toString());
    startActivity(sms);
    LocalBroadcastManager.getInstance(this).sendBroadcast(request("sms_ack"));
  }
}
