/*
 * Places calls through the launcher's number field and call button. The first test makes Wi-Fi the
 * active network and registers. It holds the answer on a latch so the call rings, then checks the
 * call screen, the redial while ringing, Connected with a running duration, hang-up with a BYE,
 * and a 404 for an unknown callee. The second test dials unregistered with call-through on. It
 * checks the ACTION_CALL intent to the access number, and that a call-log row ends call-through
 * and stores the dialled number.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.CallLog;
import android.widget.EditText;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.CallLogProvider;
import com.elvalio.itelmobiledialer.Seen;
import com.elvalio.itelmobiledialer.data.ChatDatabase;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends WithSwitch
{
  /**
   * Opens a new launcher on each call, so each dial starts from a fresh activity and number field.
   */
  private RootActivity dial(final String number)
  {
    final RootActivity root = open(RootActivity.class, null).get();
    ((EditText) root.findViewById(R.id.number)).setText(number);
    root.findViewById(R.id.call).performClick();
    return root;
  }

  @Test
  public void aCallOnWifiGoesOverSipAndTheCallScreenShowsItsProgressAndEnd()
  {
    final ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    register();
    // The call stays unanswered until this latch is counted down further on, which keeps it in
    // call state 1 for the redial.
    stub.pickUp = new CountDownLatch(1);
    final RootActivity root = dial("bob");
    final Intent frame = started();
    assertEquals(CallFrameGUIActivity.class.getName(), frame.getComponent().getClassName());
    final ActivityController<CallFrameGUIActivity> call = open(CallFrameGUIActivity.class, frame);
    // dialled again while it rings: the running call's screen comes back
    assertTrue(Seen.within(5000, () -> service.sipProvider.getCallState() == 1));
    root.findViewById(R.id.call).performClick();
    // The second click reopens the running call's screen, marked by from_dialer=in_progress,
    // rather than placing a new call.
    assertEquals("in_progress", started().getStringExtra("from_dialer"));
    stub.pickUp.countDown();
    final TextView status = (TextView) call.get().findViewById(R.id.call_status);
    assertTrue(Seen.within(5000, () -> status.getText().toString().equals("Connected")));
    // Within three seconds the duration reads like "00:01", so only the "00:0" prefix is checked.
    assertTrue(Seen.within(3000, () -> ((TextView) call.get().findViewById(R.id.call_duration)).getText().toString()
        .startsWith("00:0")));
    call.get().findViewById(R.id.hangup).performClick();
    assertTrue(Seen.within(5000, () -> call.get().isFinishing()));
    // The stub logs each request as method and user, so "BYE alice" is alice's hang-up reaching
    // the switch.
    assertTrue(Seen.within(5000, () -> stub.requests.contains("BYE alice")));
    // an unknown callee is refused and the call ends
    final Seen dialer = new Seen("com.elvalio.dialer.broadcastfromdialer");
    dial("carol");
    // Seen keeps each intent's extras as Bundle text, so the status is matched as
    // "display_status=404".
    assertTrue(dialer.shows("display_status=404"));
    assertTrue(dialer.shows("call_finish"));
  }

  @Test
  public void unregisteredWithCallThroughTheSystemDialsTheAccessNumberAndTheLogEndsIt()
  {
    // Registers CallLogProvider under the "call_log" authority, the one CallLog.Calls.CONTENT_URI
    // uses, so inserts below reach it.
    Robolectric.buildContentProvider(CallLogProvider.class).create("call_log");
    // No register() call here, so the service has no SIP registration and takes the call-through
    // route.
    SIPProvider.getConfig().CALLTHROUGH = true;
    service.prefs.edit().putString("access", "5551000").commit();
    dial("+880 1700");
    // the service hands the call on 300 ms after the outgoingcall broadcast
    ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    final Intent call = started();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    // Built from the access number 5551000, a comma, and "+880 1700" with its space dropped. The
    // "#" that follows is URL-encoded as %23.
    assertEquals("tel:5551000,+8801700%23", call.getDataString());
    assertTrue(DialerService.callThroughInProgress);
    // the call log gets the call-through call: it has ended
    final ContentValues logged = new ContentValues();
    logged.put(CallLog.Calls.NUMBER, "5551000,+8801700#");
    // Type 3 is CallLog.Calls.MISSED_TYPE.
    logged.put(CallLog.Calls.TYPE, 3);
    logged.put(CallLog.Calls.DATE, System.currentTimeMillis());
    service.getContentResolver().insert(CallLog.Calls.CONTENT_URI, logged);
    assertTrue(Seen.within(3000, () -> !DialerService.callThroughInProgress));
    try (Cursor c = ChatDatabase.getInstance(service).getReadableDatabase().rawQuery("SELECT number FROM numbers",
        null)) {
      assertTrue(c.moveToFirst());
      // The numbers table keeps the number as typed, space included, not the form sent to the
      // system dialler.
      assertEquals("+880 1700", c.getString(0));
    }
  }
}
