/*
 * One provisioning server's address, resolved when the endpoint is created. The field is volatile,
 * so a write from another thread is seen by the threads that send to it.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;

/** One provisioning server of the StunManager's list. */
final class DnsServerEndpoint
{
  final StunManager manager;
  volatile InetSocketAddress address;

  DnsServerEndpoint(final StunManager manager, final String ip, final int port)
  {
    this.manager = manager;
    this.address = new InetSocketAddress(ip, port);
  }
}
