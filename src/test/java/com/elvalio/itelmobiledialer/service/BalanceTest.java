/*
 * Checks the launcher's balance field against the switch stub set up by WithSwitch. The first test
 * reads it after registering, after a refresh whose answer also carries a rate, and after adding
 * TCP to the signalling protocols. The second test checks that the top-up button reaches a
 * TopUpServer stub with the user's name. Each check polls the views with Seen.within, because the
 * answers come back on other threads.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.elvalio.itelmobiledialer.Seen;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.litedialer.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.TopUpServer;

@RunWith(RobolectricTestRunner.class)
public class BalanceTest extends WithSwitch
{
  @Test
  public void theLauncherShowsTheBalanceOverUdpAndOverTcp()
  {
    final RootActivity root = open(RootActivity.class, null).get();
    final TextView balance = (TextView) root.findViewById(R.id.balance);
    register();
    // 12.50 is expected straight after registering, before this test puts anything in
    // stub.balances.
    assertTrue(Seen.within(5000, () -> balance.getText().toString().equals("12.50")));
    // an answer may carry the rate too
    stub.balances.put("alice", "7.25\n0.05/min");
    root.findViewById(R.id.refresh_balance).performClick();
    assertTrue(Seen.within(5000, () -> balance.getText().toString().equals("7.25")
        && ((TextView) root.findViewById(R.id.rate)).getText().toString().equals("0.05/min")));
    // the profile's signalling protocol picks TcpBalanceThread's route
    SIPProvider.getConfig().dialerProtocolSequenceSignaling.add("TCP");
    // A plain answer with no rate line, now fetched over the TCP route.
    stub.balances.put("alice", "3.00");
    root.findViewById(R.id.refresh_balance).performClick();
    assertTrue(Seen.within(5000, () -> balance.getText().toString().equals("3.00")));
  }

  @Test
  public void aTopUpReachesTheServerWithTheUsersCredentials() throws Exception
  {
    // try-with-resources closes the top-up server even when the assertion fails.
    try (TopUpServer topUp = new TopUpServer()) {
      topUp.passwords.put("alice", "secret");
      // Points the profile's top-up port at the stub, so the click on the top-up button goes
      // there.
      SIPProvider.getConfig().mobileTopUpServerPort = topUp.port();
      open(RootActivity.class, null).get().findViewById(R.id.topup).performClick();
      assertTrue(Seen.within(5000, () -> topUp.topUps.contains("alice")));
    }
  }
}
