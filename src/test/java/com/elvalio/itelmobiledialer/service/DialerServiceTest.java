package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.Seen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest
{
  private ServiceController<DialerService> controller;
  private DialerService service;

  @Before
  public void setUp()
  {
    final Seen splash = new Seen("splash_intent");
    controller = Robolectric.buildService(DialerService.class).create();
    service = controller.get();
    // the start has run (it finds no operator code) before a test ends and the service goes
    Seen.within(5000, () -> splash.extras.toString().contains("get_operator"));
  }

  @After
  public void tearDown()
  {
    controller.destroy();
  }

  @Test
  public void connectWithoutOperatorCodeAsksForOne()
  {
    final List<Intent> seen = new ArrayList<Intent>();
    LocalBroadcastManager.getInstance(service).registerReceiver(new android.content.BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent)
      {
        seen.add(intent);
      }
    }, new IntentFilter("splash_intent"));
    DialerService.serviceRunning = true;
    service.connectIfNeeded();
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    assertTrue(seen.size() >= 1);
    assertTrue(seen.get(0).hasExtra("get_operator"));
  }

  @Test
  public void statusTextsCoverOneToTwentyTwo()
  {
    assertEquals("Registering…", service.getStatusText(1));
    assertEquals("Invalid username or password", service.getStatusText(7));
    assertEquals("", service.getStatusText(22));
    assertEquals("", service.getStatusText(23));
  }

  @Test
  public void accessIsWrittenOnce()
  {
    service.saveAccess("5551000");
    service.saveAccess("5552000");
    assertEquals("5551000", service.prefs.getString("access", ""));
  }

  @Test
  public void confirmedPinBecomesThePassword()
  {
    service.saveCredentials("alice", "4321");
    service.saveCredentials("", "9876");
    service.savePasswordFromPin();
    assertEquals("alice", service.getUsername());
    assertEquals("9876", service.getPassword());
  }

  @Test
  public void connectionTypeFollowsTheActiveNetwork()
  {
    final ConnectivityManager cm = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    service.updateConnectionType();
    assertEquals(DialerService.ConnectionType.WIFI, DialerService.connectionType);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
    service.updateConnectionType();
    assertEquals(DialerService.ConnectionType.VPN, DialerService.connectionType);
  }
}
