package stubs;

import com.elvalio.itelmobiledialer.util.ByteCodec;

import java.net.DatagramPacket;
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
public final class SignupServer extends UdpStandIn
{
  private static final Pattern HEADER = Pattern.compile("^(To|Call-ID|CSeq): (.*)$", Pattern.MULTILINE);
  private final Switch accounts;
  private final Random random = new Random();

  public SignupServer(final Switch accounts) throws Exception
  {
    this.accounts = accounts;
    start("stub-signup");
  }

  @Override
  void answer(final byte[] b, final DatagramPacket p) throws Exception
  {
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
  }
}
