package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.Switch;

/** Registration and balance against the switch stand-in, begun behind the signing check. */
@RunWith(RobolectricTestRunner.class)
public class SIPProviderTest
{
  private ServiceController<DialerService> controller;
  private DialerService service;
  private Switch stub;
  private SIPProvider provider;
  private final List<String> dialpad = new CopyOnWriteArrayList<String>();

  @Before
  public void setUp() throws Exception
  {
    controller = Robolectric.buildService(DialerService.class).create();
    service = controller.get();
    stub = new Switch(0);
    stub.passwords.put("alice", "secret");
    stub.balances.put("alice", "12.50");
    LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
        dialpad.add(String.valueOf(intent.getExtras()));
      }
    }, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
    provider = new SIPProvider(service);
    // what the signing check would have allowed: the operator's profile, its switch on this machine
    StunManager.stunInfo = new StunInfo();
    provider.switchAddress = new InetSocketAddress("127.0.0.1", stub.port());
    SIPProvider.registered = false;
  }

  @After
  public void tearDown()
  {
    provider.shutdown();
    stub.close();
    controller.destroy();
  }

  private void login(final String password)
  {
    service.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice")
        .putString("password", password).commit();
    provider.loadCredentials();
  }

  private boolean shown(final String text) throws InterruptedException
  {
    for (int i = 0; i < 50; i++) {
      ShadowLooper.idleMainLooper();
      for (final String extras : dialpad) {
        if (extras.contains(text)) {
          return true;
        }
      }
      Thread.sleep(100);
    }
    return false;
  }

  /** The latest toast, once it is the expected one or five seconds have passed. */
  private static String toast(final String expected) throws InterruptedException
  {
    for (int i = 0; i < 50 && !expected.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
    }
    return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void registersThenShowsTheBalanceAndUnregisters() throws Exception
  {
    login("secret");
    provider.sendRegister(60);
    assertTrue(shown("Registered"));
    assertTrue(SIPProvider.registered);
    assertTrue(stub.isRegistered("alice"));
    assertTrue(shown("12.50"));
    provider.unregister();
    Thread.sleep(300);
    assertFalse(stub.isRegistered("alice"));
  }

  @Test
  public void smsReachesTheServerAndItsOutcomeIsShown() throws Exception
  {
    login("secret");
    try (stubs.SmsServer sms = new stubs.SmsServer()) {
      sms.passwords.put("alice", "secret");
      provider.smsAddress = new InetSocketAddress("127.0.0.1", sms.port());
      provider.smsHandler.sendSms("8801700", "hello");
      assertEquals("SMS Successfully sent to 8801700", toast("SMS Successfully sent to 8801700"));
      assertEquals("[8801700:hello]", sms.sent.toString());
      login("wrong");
      provider.smsHandler.sendSms("8801701", "again");
      assertEquals("SMS Could not be sent to 8801701", toast("SMS Could not be sent to 8801701"));
    }
  }
}
