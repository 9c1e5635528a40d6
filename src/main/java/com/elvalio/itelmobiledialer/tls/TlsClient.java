/*
 * Wraps a single TLS socket. connect must come first, then send any number of times, then receive
 * once; receive closes the socket, so the next exchange needs a new connect.
 */
package com.elvalio.itelmobiledialer.tls;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** One TLS connection: connect, send a packet, read the answer. */
public class TlsClient
{
  private SSLSocket socket;

  public void connect(final InetSocketAddress address, final int timeoutMs, final String label)
      throws IOException
  {
    final Socket plain = new Socket();
    plain.connect(address, timeoutMs);
    // The read timeout is twice the connect timeout: 5000 ms gives 10000 ms, after which receive
    // throws SocketTimeoutException.
    plain.setSoTimeout(timeoutMs * 2);
    // TLS is layered over the connected socket with autoClose true, so closing the SSLSocket also
    // closes the plain one.
    socket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(plain,
        address.getHostString(), address.getPort(), true);
    socket.startHandshake();
  }

  public void send(final byte[] data, final int offset, final int length) throws IOException
  {
    socket.getOutputStream().write(data, offset, length);
    socket.getOutputStream().flush();
  }

  /** Reads one answer into buffer and closes the connection; returns its length. */
  public int receive(final byte[] buffer) throws IOException
  {
    try {
      final int n = socket.getInputStream().read(buffer);
      // read returns -1 at end of stream, which is reported as 0. A single read may return only
      // part of the answer.
      return Math.max(n, 0);
    } finally {
      socket.close();
    }
  }
}
