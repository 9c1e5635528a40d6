package com.elvalio.itelmobiledialer.tls;

import java.io.IOException;
import java.net.InetSocketAddress;

/** The TLS connection of the balance route: a TlsClient with the balance label and timeout. */
public final class SocketConnection extends TlsClient
{
  public void connect(final InetSocketAddress address) throws IOException
  {
    connect(address, 5000, "Balance");
  }
}
