package stubs;

import com.elvalio.itelmobiledialer.util.ByteCodec;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the operator's signalling switch, on 127.0.0.1 over UDP (and TCP on the next two
 * ports for TcpBalanceThread's balance route): it speaks SIPProvider's
 * framing (header bytes, a two-byte length, the hex body). It keeps its own users, passwords and
 * balances, answers REGISTER with 200 or 403 and records registrations and their expiry, answers
 * keep-alives, presence and balance requests, rings and answers INVITEs to a known callee and
 * refuses an unknown one, relays MESSAGEs to registered users (keeping them for the others until
 * they register) and answers a group-info request from its groups.
 */
public final class Switch implements AutoCloseable
{
  public final Map<String, String> passwords = new HashMap<>();
  public final Map<String, String> balances = new HashMap<>();
  public final Map<String, Long> registrations = new HashMap<>();
  public final Map<String, SocketAddress> contacts = new HashMap<>();
  /** Each group's name, members (comma-separated) and leader, one a line. */
  public final Map<String, String> groups = new HashMap<>();
  /** The messages for users who are not registered, relayed when they register. */
  private final Map<String, List<String>> waiting = new HashMap<>();
  /** Each request as "METHOD user", in the order received. */
  public final List<String> requests = new CopyOnWriteArrayList<>();
  /** Callees answer once it is released; a test that needs a call ringing sets one of its own. */
  public volatile CountDownLatch pickUp = new CountDownLatch(0);
  private DatagramSocket socket;
  private ServerSocket tcpRequests, tcpAnswers;
  private final int headerLength;
  private OutputStream tcpAnswer;

  public Switch(final int headerLength) throws Exception
  {
    this.headerLength = headerLength;
    // a UDP port whose next two TCP ports are free, for the balance route over TCP
    while (true) {
      final DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress());
      ServerSocket requests = null;
      try {
        requests = new ServerSocket(udp.getLocalPort() + 1, 5, InetAddress.getLoopbackAddress());
        tcpAnswers = new ServerSocket(udp.getLocalPort() + 2, 5, InetAddress.getLoopbackAddress());
        tcpRequests = requests;
        socket = udp;
        break;
      } catch (IOException e) {
        udp.close();
        if (requests != null) {
          requests.close();
        }
      }
    }
    for (final Runnable loop : new Runnable[] {this::loop, this::tcpLoop}) {
      final Thread thread = new Thread(loop, "stub-switch");
      thread.setDaemon(true);
      thread.start();
    }
  }

  public int port()
  {
    return socket.getLocalPort();
  }

  public synchronized boolean isRegistered(final String user)
  {
    final Long until = registrations.get(user);
    return until != null && until > System.currentTimeMillis();
  }

  private void loop()
  {
    final byte[] buffer = new byte[8000];
    while (!socket.isClosed()) {
      try {
        final DatagramPacket p = new DatagramPacket(buffer, buffer.length);
        socket.receive(p);
        final int len = ByteCodec.decode(buffer, headerLength + 2, p.getLength() - headerLength - 2);
        handle(new String(buffer, headerLength + 2, len, StandardCharsets.UTF_8), p.getSocketAddress());
      } catch (Exception e) {
        // closed
      }
    }
  }

  /** TcpBalanceThread's route: the framed request on port + 1, the framed answer on port + 2. */
  private void tcpLoop()
  {
    while (!tcpRequests.isClosed()) {
      try (Socket in = tcpRequests.accept(); Socket out = tcpAnswers.accept()) {
        final DataInputStream data = new DataInputStream(in.getInputStream());
        data.readFully(new byte[headerLength]);
        final byte[] body = new byte[data.readUnsignedShort()];
        data.readFully(body);
        final int len = ByteCodec.decode(body, 0, body.length);
        synchronized (this) {
          tcpAnswer = out.getOutputStream();
          handle(new String(body, 0, len, StandardCharsets.UTF_8), null);
        }
      } catch (Exception e) {
        // closed
      }
    }
  }

  /** A request from a client; from is null for one that came over TCP. */
  private synchronized void handle(final String text, final SocketAddress from) throws Exception
  {
    final int split = text.indexOf("\r\n\r\n");
    final String[] lines = text.substring(0, split).split("\r\n");
    final String body = text.substring(split + 4);
    final Map<String, String> h = new HashMap<>();
    for (int i = 1; i < lines.length; i++) {
      h.put(lines[i].substring(0, lines[i].indexOf(':')), lines[i].substring(lines[i].indexOf(':') + 1).trim());
    }
    final String method = lines[0].split(" ")[0];
    if (method.startsWith("SIP/2.0")) {
      return;
    }
    final String user = h.get("From");
    requests.add(method + " " + user);
    final String[] auth = new String(Base64.getDecoder().decode(h.get("Authorization")), StandardCharsets.UTF_8)
        .split(":", 2);
    if (!auth[0].equals(user) || !auth[1].equals(passwords.get(user))) {
      reply(from, h, 403, "Forbidden", "");
      return;
    }
    final String to = h.get("To");
    switch (method) {
    case "REGISTER":
      final int expires = Integer.parseInt(h.get("Expires"));
      registrations.put(user, System.currentTimeMillis() + expires * 1000L);
      contacts.put(user, from);
      reply(from, h, 200, "OK", "Expires: " + expires + "\r\n", "");
      for (final String kept : waiting.getOrDefault(user, new ArrayList<>())) {
        send(from, kept);
      }
      waiting.remove(user);
      break;
    case "BALANCE":
      reply(from, h, 200, "OK", balances.getOrDefault(user, "0.00"));
      break;
    case "INVITE":
      if (!passwords.containsKey(to)) {
        reply(from, h, 404, "Not Found", "");
      } else {
        reply(from, h, 180, "Ringing", "");
        // the callee answers after a second of ringing, and not before a hold is released
        final CountDownLatch held = pickUp;
        new Thread(() -> {
          try {
            Thread.sleep(1000);
            held.await();
            reply(from, h, 200, "OK", "");
          } catch (Exception e) {
            // closed
          }
        }).start();
      }
      break;
    case "MESSAGE":
      if (!passwords.containsKey(to)) {
        reply(from, h, 404, "Not Found", "");
        break;
      }
      reply(from, h, 200, "OK", "");
      if (isRegistered(to)) {
        send(contacts.get(to), text);
      } else {
        waiting.computeIfAbsent(to, u -> new ArrayList<>()).add(text);
      }
      break;
    case "GROUPINFO":
      final String groupId = h.get("X-Group-Id");
      final String[] group = groups.getOrDefault(groupId, "\n\n").split("\n", -1);
      final boolean member = Arrays.asList(group[1].split(",")).contains(user);
      reply(from, h, groups.containsKey(groupId) ? 200 : 404, "OK", "X-Group-Id: " + groupId + "\r\n",
          group[0] + "\n" + group[1] + "\n" + (group[2].equals(user) ? 1 : 0) + "\n" + (member ? 1 : 0));
      break;
    default: // OPTIONS, PUBLISH, BYE
      reply(from, h, 200, "OK", "");
    }
  }

  private void reply(final SocketAddress to, final Map<String, String> h, final int code, final String reason,
      final String body) throws Exception
  {
    reply(to, h, code, reason, "", body);
  }

  private void reply(final SocketAddress to, final Map<String, String> h, final int code, final String reason,
      final String extra, final String body) throws Exception
  {
    send(to, "SIP/2.0 " + code + " " + reason + "\r\nTo: " + h.get("To") + "\r\nCall-ID: " + h.get("Call-ID")
        + "\r\nCSeq: " + h.get("CSeq") + "\r\n" + extra + "\r\n" + body);
  }

  /** Sends a request or an answer to a client, framed as SIPProvider frames; to null, over TCP. */
  public synchronized void send(final SocketAddress to, final String text) throws Exception
  {
    final byte[] framed = frame(text.getBytes(StandardCharsets.UTF_8), headerLength);
    if (to == null) {
      tcpAnswer.write(framed);
    } else {
      socket.send(new DatagramPacket(framed, framed.length, to));
    }
  }

  /** The body after headerLength zero bytes and its two-byte length, through ByteCodec. */
  public static byte[] frame(final byte[] body, final int headerLength)
  {
    final byte[] framed = new byte[headerLength + 2 + 2 * body.length];
    framed[headerLength] = (byte) (2 * body.length >> 8);
    framed[headerLength + 1] = (byte) (2 * body.length);
    System.arraycopy(body, 0, framed, headerLength + 2, body.length);
    ByteCodec.encode(framed, headerLength + 2, body.length);
    return framed;
  }

  @Override
  public void close()
  {
    socket.close();
    try {
      tcpRequests.close();
      tcpAnswers.close();
    } catch (IOException e) {
      // closed
    }
  }
}
