/*
 * Checks SIP registration as the launcher sees it. The first test registers, then sends a start
 * command with stop_registration_and_unpublish. It expects Unregistered, the switch dropping alice
 * and the paused launcher finishing, and a screen-on broadcast registering again. The second test
 * stores a wrong password. It expects the invalid-login broadcast and at least two REGISTER
 * attempts.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.Seen;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.litedialer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends WithSwitch
{
  @Test
  public void registersThenPausesOnTheAlarmAndResumesWithTheScreen()
  {
    final ActivityController<RootActivity> root = open(RootActivity.class, null);
    final TextView status = (TextView) root.get().findViewById(R.id.display_status);
    register();
    assertTrue(Seen.within(5000, () -> status.getText().toString().equals("Registered")));
    assertTrue(stub.isRegistered("alice"));
    // The launcher is paused before the stop, so it is in the background when it is finished.
    root.pause();
    // A start command carrying the stop extra, with start id 2.
    controller.withIntent(new Intent().putExtra("stop_registration_and_unpublish", "")).startCommand(0, 2);
    assertTrue(Seen.within(5000, () -> status.getText().toString().equals("Unregistered")));
    assertTrue(Seen.within(5000, () -> !stub.isRegistered("alice")));
    assertTrue(Seen.within(5000, () -> root.get().isFinishing()));
    // Screen-on alone brings the registration back, with no new start command.
    service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
    assertTrue(Seen.within(5000, () -> stub.isRegistered("alice")));
  }

  @Test
  public void aWrongPasswordShowsInvalidLoginAndTheThreadTriesAgain()
  {
    final Seen dialpad = new Seen("com.elvalio.dialer.dialpad_intent_filter");
    service.prefs.edit().putString("password", "wrong").commit();
    register();
    assertTrue(dialpad.shows("Invalid username or password"));
    // Counts alice's REGISTER requests at the stub. Two or more within nine seconds means the
    // registration thread tried again after the refusal.
    assertTrue(Seen.within(9000, () -> stub.requests.stream().filter("REGISTER alice"::equals).count() >= 2));
  }
}
