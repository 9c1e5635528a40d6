package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.Seen;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;

import stubs.SmsServer;

@RunWith(RobolectricTestRunner.class)
public class SmsTest extends WithSwitch
{
  /**
   * Returns whether, within 15 seconds, form_text reads the outcome followed by the number, for
   * example "SMS Successfully sent to 8801700".
   */
  private static boolean sends(final Activity sms, final String number, final String text, final String outcome)
  {
    // all sends share one pending count: the threads of the sends before this one have made their last check
    Seen.within(15000, () -> Thread.getAllStackTraces().keySet().stream()
        .noneMatch(t -> t.getClass().getSimpleName().equals("SmsSendThread")));
    ((EditText) sms.findViewById(R.id.form_number)).setText(number);
    ((EditText) sms.findViewById(R.id.form_content)).setText(text);
    sms.findViewById(R.id.form_send).performClick();
    return Seen.within(15000, () -> ((TextView) sms.findViewById(R.id.form_text)).getText().toString()
        .equals(outcome + number));
  }

  @Test
  public void anSmsFromTheScreenReachesTheServerAndItsOutcomeIsShown() throws Exception
  {
    final RootActivity root = open(RootActivity.class, null).get();
    ((EditText) root.findViewById(R.id.number)).setText("8801700");
    root.findViewById(R.id.open_sms).performClick();
    // Runs what the click posted to the main looper, so the toast exists before it is read.
    ShadowLooper.idleMainLooper();
    assertEquals("The dialer is not registered", ShadowToast.getTextOfLatestToast());
    register();
    try (SmsServer server = new SmsServer()) {
      server.passwords.put("alice", "secret");
      service.sipProvider.smsAddress = new InetSocketAddress("127.0.0.1", server.port());
      root.findViewById(R.id.open_sms).performClick();
      final Intent opened = started();
      assertEquals("8801700", opened.getStringExtra("to1"));
      final Activity sms = open(NewSMSActivity.class, opened).get();
      assertTrue(sends(sms, "8801700", "hello", "SMS Successfully sent to "));
      assertEquals("[8801700:hello]", server.sent.toString());
      server.passwords.put("alice", "other");
      assertTrue(sends(sms, "8801701", "again", "SMS could not be sent to "));
      // Nothing listens after this, so the next send gets no answer.
      server.close();
      // no answer: three tries, then the failure
      assertTrue(sends(sms, "8801702", "late", "SMS could not be sent to "));
    }
  }
}
