package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.elvalio.itelmobiledialer.Seen;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.litedialer.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** A new install: the launcher starts the service, which finds no operator code. */
@RunWith(RobolectricTestRunner.class)
public class DialerServiceTest
{
  private final ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class);
  private ServiceController<DialerService> service;

  @After
  public void tearDown()
  {
    // even after a failure, so that no later test's broadcasts reach them
    if (service != null) {
      service.destroy();
    }
    root.close();
  }

  @Test
  public void withoutAnOperatorCodeTheLauncherAsksForOneAndTopUpLeavesItRunning()
  {
    root.setup();
    service = Robolectric.buildService(DialerService.class, shadowOf(root.get()).getNextStartedService()).create()
        .startCommand(0, 1);
    assertTrue(Seen.within(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
    // there is no SIPProvider before an operator code
    root.get().findViewById(R.id.topup).performClick();
    ShadowLooper.idleMainLooper();
    assertFalse(root.get().isFinishing());
  }
}
