package com.elvalio.itelmobiledialer.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.elvalio.itelmobiledialer.Seen;
import com.elvalio.itelmobiledialer.data.ChatDatabase;
import com.elvalio.itelmobiledialer.signalling.Behind;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import stubs.Switch;

/**
 * The service with alice's credentials and an operator code stored, and its SIPProvider pointed
 * at the switch stand-in, as the operator's profile would point it once the signing check passes.
 */
abstract class WithSwitch
{
  Switch stub;
  ServiceController<DialerService> controller;
  DialerService service;
  boolean destroyed;
  private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

  @Before
  public void startService() throws Exception
  {
    stub = new Switch(0);
    stub.passwords.put("alice", "secret");
    stub.passwords.put("bob", "pw");
    stub.balances.put("alice", "12.50");
    // what an earlier test left: its registration, call, push start and chat rows
    SIPProvider.registered = false;
    SIPProvider.callInProgress = false;
    DialerService.callThroughInProgress = false;
    GCMMessageReceiver.startedByPush = false;
    for (final String table : new String[] {"messages", "groups", "numbers"}) {
      ChatDatabase.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete(table, null, null);
    }
    DialerService.appInForeground = false;
    RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
        .putString("username", "alice").putString("password", "secret").commit();
    newService();
  }

  /** The service as the system creates it, with its SIPProvider pointed at the switch stand-in. */
  void newService()
  {
    RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit().remove("op_code").commit();
    final Seen splash = new Seen("splash_intent");
    controller = Robolectric.buildService(DialerService.class).create();
    service = controller.get();
    service.sipProvider = new SIPProvider(service);
    Behind.provisioned(service.sipProvider, stub.port());
    // the start finds no operator code and asks for one; from now on there is one
    Seen.within(5000, () -> splash.extras.toString().contains("get_operator"));
    service.prefs.edit().putString("op_code", "1234").commit();
  }

  @After
  public void stopService()
  {
    // a screen left open would still take the broadcasts of the tests after this one
    for (final ActivityController<?> screen : screens) {
      screen.close();
    }
    if (!destroyed) {
      controller.destroy();
    }
    stub.close();
    SIPProvider.registered = false;
  }

  /** The screen, opened as the system opens it; it is closed after the test. */
  <T extends Activity> ActivityController<T> open(final Class<T> screen, final Intent intent)
  {
    final ActivityController<T> opened = Robolectric.buildActivity(screen, intent).setup();
    screens.add(opened);
    return opened;
  }

  /** The next screen or call the service starts, within five seconds. */
  static Intent started()
  {
    final Intent[] next = new Intent[1];
    Seen.within(5000, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
    return next[0];
  }

  void register()
  {
    service.connectIfNeeded();
    Seen.within(5000, () -> SIPProvider.registered);
  }
}
