/*
 * Starts each test as a new install: the stored username and password are removed and
 * auto-provisioning is on, so connectIfNeeded opens a sign-up screen. With a SignupServer stub, a
 * number gets a pin first. It then gets a password, an account and a registration. A refused
 * number shows failed, and sign-out unregisters, clears the credentials and opens sign-up. With
 * sign-up numbers in the profile, the sign-up text goes out through an SMS intent.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.Seen;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

import stubs.SignupServer;

/** A new install: no credentials stored, and a profile that allows auto-provisioning. */
@RunWith(RobolectricTestRunner.class)
public class SignupTest extends WithSwitch
{
  @Before
  public void newInstall()
  {
    service.prefs.edit().remove("username").remove("password").commit();
    SIPProvider.getConfig().AUTO_PROVISION = true;
  }

  /** The sign-up screen that the service opens, after the number typed and sent. */
  private Activity signUp(final Class<? extends Activity> screen, final String number)
  {
    // With no username stored, connecting opens the sign-up screen, checked next against the class
    // asked for.
    service.connectIfNeeded();
    final Intent opened = started();
    assertEquals(screen.getName(), opened.getComponent().getClassName());
    final Activity signup = open(screen, opened).get();
    ((EditText) signup.findViewById(R.id.form_number)).setText(number);
    signup.findViewById(R.id.form_send).performClick();
    return signup;
  }

  private static boolean shows(final Activity signup, final String text)
  {
    return Seen.within(5000, () -> ((TextView) signup.findViewById(R.id.form_text)).getText().toString().equals(text));
  }

  @Test
  public void aSignUpStoresTheAccountAndTheConfirmedPinThenRegisters() throws Exception
  {
    try (SignupServer server = new SignupServer(stub)) {
      // Points the provider's sign-up requests at the local stub server.
      service.sipProvider.signupAddress = new InetSocketAddress("127.0.0.1", server.port());
      final Activity signup = signUp(SignupActivity.class, "8801722");
      assertTrue(shows(signup, "pin_received"));
      assertEquals("8801722", service.getUsername());
      // After the first send only the number is stored; the password stays empty until the pin is
      // confirmed.
      assertEquals("", service.getPassword());
      // The second send confirms the pin the server returned.
      signup.findViewById(R.id.form_send).performClick();
      assertTrue(Seen.within(5000, () -> signup.isFinishing()));
      // The stored password is the one the stub created for the number.
      assertEquals(stub.passwords.get("8801722"), service.getPassword());
      // Exactly one account of the app's package type is added.
      assertEquals(1, AccountManager.get(service).getAccountsByType(service.getPackageName()).length);
      assertTrue(Seen.within(5000, () -> stub.isRegistered("8801722")));
    }
  }

  @Test
  public void aRefusedSignUpShowsTheFailureAndSignOutClearsTheCredentials() throws Exception
  {
    try (SignupServer server = new SignupServer(stub)) {
      service.sipProvider.signupAddress = new InetSocketAddress("127.0.0.1", server.port());
      // The server refuses this number, and the screen shows "failed".
      assertTrue(shows(signUp(SignupActivity.class, "88-01"), "failed"));
    }
    // Credentials are put back so that sign-out has a registration to end.
    service.prefs.edit().putString("username", "alice").putString("password", "secret").commit();
    register();
    open(RootActivity.class, null).get().findViewById(R.id.sign_out).performClick();
    assertTrue(Seen.within(5000, () -> !stub.isRegistered("alice")));
    // the unregister goes out before the credentials are cleared
    assertTrue(Seen.within(5000, () -> (service.getUsername() + service.getPassword()).isEmpty()));
    // After sign-out the service opens the sign-up screen again.
    assertEquals(SignupActivity.class.getName(), started().getComponent().getClassName());
  }

  @Test
  public void withSignupNumbersTheSignUpTextGoesByTheSmsApp()
  {
    SIPProvider.getConfig().signupNumbers.add("5550100");
    SIPProvider.getConfig().autoSignupSMSContent.append("SIGNUP 1234");
    final Activity signup = signUp(SignupActivityWithSMS.class, "8801722");
    final Intent sms = started();
    // The SMS goes to the first sign-up number as an smsto: URI.
    assertEquals("smsto:5550100", sms.getDataString());
    // The body is the profile's sign-up SMS text, in the standard sms_body extra.
    assertEquals("SIGNUP 1234", sms.getStringExtra("sms_body"));
    assertTrue(shows(signup, "sms_ack"));
  }
}
