package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** What the UDP stand-ins share: a socket on 127.0.0.1 and a thread that answers each packet. */
abstract class UdpStandIn implements AutoCloseable
{
  final DatagramSocket socket;

  UdpStandIn() throws Exception
  {
    socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
  }

  /** Starts answering; called once the stand-in is set up. */
  final void start(final String name)
  {
    final Thread loop = new Thread(() -> {
      final byte[] b = new byte[8000];
      while (!socket.isClosed()) {
        try {
          final DatagramPacket p = new DatagramPacket(b, b.length);
          socket.receive(p);
          answer(b, p);
        } catch (Exception e) {
          // closed
        }
      }
    }, name);
    loop.setDaemon(true);
    loop.start();
  }

  /** Answers one packet, whose bytes are in b. */
  abstract void answer(byte[] b, DatagramPacket p) throws Exception;

  public int port()
  {
    return socket.getLocalPort();
  }

  @Override
  public void close()
  {
    socket.close();
  }
}
