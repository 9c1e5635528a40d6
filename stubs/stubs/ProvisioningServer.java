package stubs;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the operator's provisioning server, on 127.0.0.1 over UDP. It reads the request of
 * StunManager.buildStunRequest (a 20-byte header, the attributes xored with it) or of
 * buildShortStunRequest (a 4-byte header), takes the operator code (attribute 0x8000) and answers
 * in the form parseStunResponse reads: a header of its own, then attributes xored with it. A known
 * code gets the profile of the settings below; an unknown one gets the switch 0.0.0.0:0.
 */
public final class ProvisioningServer extends UdpStandIn
{
  public String operatorCode = "1234", operatorName = "Stub Operator", website = "http://operator.example";
  public int switchPort, smsPort, topUpPort, signupPort;
  public final List<String> requests = new ArrayList<>();
  private final Random random = new Random();

  public ProvisioningServer() throws Exception
  {
    start("stub-provisioning");
  }

  @Override
  void answer(final byte[] b, final DatagramPacket p) throws Exception
  {
    // the long request starts its attributes with type 3, length 4; the short one with the code
    int header = 20;
    if (p.getLength() < 24 || (b[20] ^ b[0]) != 0 || (b[21] ^ b[1]) != 3 || (b[22] ^ b[2]) != 0
        || (b[23] ^ b[3]) != 4) {
      header = 4;
    }
    for (int i = header; i < p.getLength(); i++) {
      b[i] ^= b[i % header];
    }
    String code = "";
    for (int i = header; i + 4 <= p.getLength();) {
      final int type = (b[i] & 0xFF) << 8 | b[i + 1] & 0xFF;
      final int length = (b[i + 2] & 0xFF) << 8 | b[i + 3] & 0xFF;
      if (type == 0x8000) {
        code = new String(b, i + 4, length, StandardCharsets.UTF_8);
        break;
      }
      i += 4 + length;
    }
    synchronized (requests) {
      requests.add((header == 20 ? "long " : "short ") + code);
    }
    final byte[] answer = profile(code, header);
    socket.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
  }

  private byte[] profile(final String code, final int header)
  {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < header; i++) {
      out.write(1 + random.nextInt(200));
    }
    if (!code.equals(operatorCode)) {
      attribute(out, 32769, address(0, 0, true));
    } else {
      attribute(out, 32769, address(0x7F000001, switchPort, true));
      attribute(out, 32771, operatorName.getBytes(StandardCharsets.UTF_8));
      attribute(out, 32772, website.getBytes(StandardCharsets.UTF_8));
      attribute(out, 32773, address(0x7F000001, smsPort, true));
      attribute(out, 28673, address(0x7F000001, topUpPort, false));
      attribute(out, 36872, address(0x7F000001, signupPort, false));
    }
    final byte[] answer = out.toByteArray();
    for (int i = header; i < answer.length; i++) {
      answer[i] ^= answer[i % header];
    }
    return answer;
  }

  /** Port and IPv4 address, after two unused bytes where the attribute has eight. */
  private static byte[] address(final int ip, final int port, final boolean eight)
  {
    final byte[] a = {0, 0, (byte) (port >> 8), (byte) port, (byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8),
        (byte) ip};
    return eight ? a : java.util.Arrays.copyOfRange(a, 2, 8);
  }

  private static void attribute(final ByteArrayOutputStream out, final int type, final byte[] value)
  {
    out.write(type >> 8);
    out.write(type);
    out.write(value.length >> 8);
    out.write(value.length);
    out.write(value, 0, value.length);
  }
}
