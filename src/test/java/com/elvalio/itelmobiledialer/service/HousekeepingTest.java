/*
 * Checks the service's life around its calls and registration. A push broadcast starts it and it
 * registers. Ending a call makes it stop itself, and a new service afterwards still serves the
 * launcher's balance. A shutdown broadcast stops it and releases its wake lock. A contacts change
 * leads to an update_number broadcast. Update and operator notices from the switch fill the
 * launcher's info field.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.Seen;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest extends WithSwitch
{
  @Test
  public void aPushStartsTheServiceWhichRegistersAndTheEndOfTheCallStopsIt()
  {
    // The push receive action; the receiver is expected to start the service with a got_push
    // extra.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
    ShadowLooper.idleMainLooper();
    final Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertTrue(start.hasExtra("got_push"));
    // Feeds the push intent to the service WithSwitch already created, with start id 2.
    controller.withIntent(start).startCommand(0, 2);
    assertTrue(Seen.within(5000, () -> stub.isRegistered("alice")));
    service.placeCall("bob", 0);
    assertTrue(Seen.within(5000, () -> service.sipProvider.getCallState() == 2));
    // While the call is up the service has not stopped itself.
    assertFalse(shadowOf(service).isStoppedBySelf());
    service.sipProvider.hangup();
    // The hang-up alone makes the service call stopSelf; no destroy has happened yet.
    assertTrue(shadowOf(service).isStoppedBySelf());
    // once it has gone, the launcher opened again shows the new service's balance
    final SIPProvider ended = service.sipProvider;
    controller.destroy();
    // Waits up to five seconds for the old SIPProvider to stop; the outcome is not asserted.
    Seen.within(5000, () -> !ended.running);
    newService();
    final TextView balance = (TextView) open(RootActivity.class, null).get().findViewById(R.id.balance);
    register();
    assertTrue(Seen.within(5000, () -> balance.getText().toString().equals("12.50")));
  }

  @Test
  public void onShutdownTheServiceStopsAndReleasesItsLocks()
  {
    // The wake lock is held from the service's start, before any broadcast.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    service.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(service).isStoppedBySelf());
    controller.destroy();
    // Records that the controller is already destroyed, so it is not destroyed a second time.
    destroyed = true;
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void aContactsChangeRunsTheContactSync()
  {
    final Seen dialpad = new Seen("com.elvalio.dialer.dialpad_intent_filter");
    // Only the contacts URI changes; the update_number broadcast must come from the service's own
    // contact sync.
    service.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    assertTrue(dialpad.shows("update_number"));
  }

  @Test
  public void theLauncherOffersANewerVersionOnlyAndShowsTheOperatorsInformation() throws Exception
  {
    final TextView info = (TextView) open(RootActivity.class, null).get().findViewById(R.id.info);
    SIPProvider.getConfig().autoUpdateUrl.append("http://operator.example/dialer.apk");
    // The profile names the running version, so the first update notice must offer nothing.
    SIPProvider.getConfig().dialerVersion.append(DialerService.getVersionName());
    register();
    // A NOTIFY with Event: update and an empty body; only the profile decides what is shown.
    final String notice = "NOTIFY sip:alice SIP/2.0\r\nCall-ID: u1\r\nCSeq: 1 NOTIFY\r\nEvent: update\r\n\r\n";
    stub.send(stub.contacts.get("alice"), notice);
    // assertFalse: the info field must stay empty for the whole two seconds.
    assertFalse(Seen.within(2000, () -> info.getText().length() > 0));
    SIPProvider.getConfig().dialerVersion.reset();
    // A different version with a mandatory update, so this notice must show the URL and, on a
    // second line, the reason.
    SIPProvider.getConfig().dialerVersion.append("7.10.0");
    SIPProvider.getConfig().mandatoryAutoUpdate = true;
    SIPProvider.getConfig().mandatoryUpdateReason.append("security fix");
    stub.send(stub.contacts.get("alice"), notice);
    assertTrue(Seen.within(5000, () -> info.getText().toString().equals("http://operator.example/dialer.apk\nsecurity fix")));
    // An operator notice's body is shown as it stands, replacing the update text.
    stub.send(stub.contacts.get("alice"), "NOTIFY sip:alice SIP/2.0\r\nCall-ID: o1\r\nCSeq: 1 NOTIFY\r\n"
        + "Event: operator\r\n\r\nNew rates from Monday");
    assertTrue(Seen.within(5000, () -> info.getText().toString().equals("New rates from Monday")));
  }
}
