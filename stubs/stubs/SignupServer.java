package stubs;

import com.elvalio.itelmobiledialer.util.ByteCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the operator's sign-up server, on 127.0.0.1 over UDP in SIPProvider's framing. A
 * SIGNUP for a new phone number makes an account on the switch stand-in (the number as username, a
 * PIN of its own as password) and answers it; a known number gets its account again; a number that
 * is not all digits is refused.
 */
public final class SignupServer implements AutoCloseable
{
  private static final Pattern HEADER = Pattern.compile("^(To|Call-ID|CSeq): (.*)$", Pattern.MULTILINE);
  private final Switch accounts;
  private final DatagramSocket socket;
  private final Random random = new Random();

  public SignupServer(final Switch accounts) throws Exception
  {
    this.accounts = accounts;
    socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    final Thread loop = new Thread(this::loop, "stub-signup");
    loop.setDaemon(true);
    loop.start();
  }

  public int port()
  {
    return socket.getLocalPort();
  }

  private void loop()
  {
    final byte[] b = new byte[8000];
    while (!socket.isClosed()) {
      try {
        final DatagramPacket p = new DatagramPacket(b, b.length);
        socket.receive(p);
        final Matcher m = HEADER.matcher(new String(b, 2, ByteCodec.decode(b, 2, p.getLength() - 2),
            StandardCharsets.UTF_8).replace("\r", ""));
        final StringBuilder answer = new StringBuilder();
        String phone = "";
        while (m.find()) {
          if (m.group(1).equals("To")) {
            phone = m.group(2);
          } else {
            answer.append(m.group(0)).append("\r\n");
          }
        }
        if (phone.matches("[0-9]+")) {
          synchronized (accounts) {
            answer.insert(0, "SIP/2.0 200 OK\r\n").append("\r\n").append(phone).append('\n').append(accounts.passwords
                .computeIfAbsent(phone, n -> String.format("%04d", random.nextInt(10000))));
          }
        } else {
          answer.insert(0, "SIP/2.0 400 Bad Request\r\n").append("\r\n");
        }
        final byte[] framed = Switch.frame(answer.toString().getBytes(StandardCharsets.UTF_8), 0);
        socket.send(new DatagramPacket(framed, framed.length, p.getSocketAddress()));
      } catch (Exception e) {
        // closed
      }
    }
  }

  @Override
  public void close()
  {
    socket.close();
  }
}
