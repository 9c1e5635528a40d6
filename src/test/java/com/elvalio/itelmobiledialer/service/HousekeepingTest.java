package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.Seen;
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
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE"));
    ShadowLooper.idleMainLooper();
    final Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertTrue(start.hasExtra("got_push"));
    controller.withIntent(start).startCommand(0, 2);
    assertTrue(Seen.within(5000, () -> stub.isRegistered("alice")));
    service.placeCall("bob", 0);
    assertTrue(Seen.within(5000, () -> service.sipProvider.getCallState() == 2));
    assertFalse(shadowOf(service).isStoppedBySelf());
    service.sipProvider.hangup();
    assertTrue(shadowOf(service).isStoppedBySelf());
  }

  @Test
  public void onShutdownTheServiceStopsAndReleasesItsLocks()
  {
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    service.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
    ShadowLooper.idleMainLooper();
    assertTrue(shadowOf(service).isStoppedBySelf());
    controller.destroy();
    destroyed = true;
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void aContactsChangeRunsTheContactSync()
  {
    final Seen dialpad = new Seen("com.elvalio.dialer.dialpad_intent_filter");
    service.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
    assertTrue(dialpad.shows("update_number"));
  }

  @Test
  public void anUpdateNoticeOffersANewerVersionOnly() throws Exception
  {
    final Seen splash = new Seen("splash_intent");
    SIPProvider.getConfig().autoUpdateUrl.append("http://operator.example/dialer.apk");
    SIPProvider.getConfig().dialerVersion.append(DialerService.getVersionName());
    register();
    final String notice = "NOTIFY sip:alice SIP/2.0\r\nCall-ID: u1\r\nCSeq: 1 NOTIFY\r\nEvent: update\r\n\r\n";
    stub.send(stub.contacts.get("alice"), notice);
    assertFalse(Seen.within(2000, () -> splash.extras.toString().contains("update_url")));
    SIPProvider.getConfig().dialerVersion.reset();
    SIPProvider.getConfig().dialerVersion.append("7.10.0");
    stub.send(stub.contacts.get("alice"), notice);
    assertTrue(splash.shows("update_url=http://operator.example/dialer.apk"));
    assertEquals(1, splash.extras.stream().filter(e -> e.contains("update_url")).count());
  }
}
