package stubs;

import com.elvalio.itelmobiledialer.util.ByteCodec;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator's SMS server, on 127.0.0.1 over UDP in SIPProvider's framing. It reads
 * SmsSendThread's request (a 4-byte header, then type-length-value parameters), checks the user and
 * password against its own list, records the message and answers 1025 (sent) or 1026 (refused)
 * with the destination as parameter 258.
 */
public final class SmsServer extends UdpStandIn
{
  public final Map<String, String> passwords = new HashMap<>();
  public final List<String> sent = new ArrayList<>();

  public SmsServer() throws Exception
  {
    start("stub-sms");
  }

  @Override
  void answer(final byte[] b, final DatagramPacket p) throws Exception
  {
    final int len = ByteCodec.decode(b, 2, p.getLength() - 2);
    final Map<Integer, String> params = new HashMap<>();
    for (int i = 2 + 4; i + 4 <= 2 + len;) {
      final int name = (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
      final int size = (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF;
      params.put(name, new String(b, i + 4, size, StandardCharsets.UTF_8));
      i += 4 + size;
    }
    final boolean ok = params.get(0x105) != null && params.get(0x105).equals(passwords.get(params.get(0x104)));
    if (ok) {
      synchronized (sent) {
        sent.add(params.get(0x102) + ":" + params.get(0x103));
      }
    }
    final byte[] dest = params.get(0x102).getBytes(StandardCharsets.UTF_8);
    final int status = ok ? 1025 : 1026;
    final byte[] body = new byte[6 + dest.length];
    body[0] = (byte) (status >> 8);
    body[1] = (byte) status;
    body[2] = 1;
    body[3] = 2;
    body[4] = (byte) (dest.length >> 8);
    body[5] = (byte) dest.length;
    System.arraycopy(dest, 0, body, 6, dest.length);
    final byte[] answer = Switch.frame(body, 0);
    socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
  }
}
