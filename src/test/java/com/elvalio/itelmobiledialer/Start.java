/*
 * Runs the launcher under Robolectric, then builds DialerService from the service intent that the
 * launcher started. It lets both run for about two seconds and prints the operator name, status
 * and balance fields, and whether a dialog came up. Nothing is asserted, so it only reports what
 * the screen shows after the start.
 */
package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start, with Robolectric standing for Android (not one of the tests): the launcher comes up,
 * starts DialerService, the service runs its start, and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
  @Test
  public void start() throws Exception
  {
    final RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
    // The intent the activity passed to startService; if it started none this is null and the next
    // line fails.
    final Intent started = shadowOf(root).getNextStartedService();
    // Creates the service from the launcher's own intent, so the service sees the same extras and
    // component the launcher sent.
    final ServiceController<DialerService> service = Robolectric.buildService(DialerService.class, started)
        .create().startCommand(0, 1);
    // Twenty rounds of 100 ms give background threads about two seconds. The main looper is idled
    // after each round so their posted UI updates reach the views before printing.
    for (int i = 0; i < 20; i++) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
    }
    System.out.println("service started: " + started.getComponent().getClassName());
    System.out.println("operator:  " + ((TextView) root.findViewById(R.id.operator_name)).getText());
    System.out.println("status:    " + ((TextView) root.findViewById(R.id.display_status)).getText());
    System.out.println("balance:   " + ((TextView) root.findViewById(R.id.balance)).getText());
    // A latest dialog other than null is taken as the prompt for the operator code.
    System.out.println("dialog:    " + (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
        ? "asks for the operator code" : "none"));
    // Destroyed at the end so the service's threads and receivers do not outlast the test.
    service.destroy();
  }
}
