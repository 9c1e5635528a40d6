package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;

/** Where the tests begin behind the signing check: the operator's profile points at the stand-in. */
public final class Behind
{
  /** The switch on this machine, and provisioning taken as under way, so it is not started again. */
  public static void provisioned(final SIPProvider provider, final int switchPort)
  {
    // the default profile: what a test before this one turned on stays off
    StunManager.stunInfo = null;
    provider.switchAddress = new InetSocketAddress("127.0.0.1", switchPort);
    provider.stunManager.connecting = true;
  }
}
