package stubs;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the operator's top-up server, on 127.0.0.1 over TCP: it reads TopUpRequester's
 * line "TOPUP user password", records the top-up of a user whose password it knows and answers
 * OK, and answers REFUSED to any other.
 */
public final class TopUpServer implements AutoCloseable
{
  public final Map<String, String> passwords = new HashMap<>();
  public final List<String> topUps = new CopyOnWriteArrayList<>();
  private final ServerSocket server;

  public TopUpServer() throws Exception
  {
    server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    final Thread loop = new Thread(this::loop, "stub-topup");
    loop.setDaemon(true);
    loop.start();
  }

  public int port()
  {
    return server.getLocalPort();
  }

  private void loop()
  {
    while (!server.isClosed()) {
      try (Socket client = server.accept()) {
        final String[] request = String.valueOf(new BufferedReader(new InputStreamReader(client.getInputStream(),
            StandardCharsets.UTF_8)).readLine()).split(" ");
        final boolean ok = request.length == 3 && request[0].equals("TOPUP")
            && request[2].equals(passwords.get(request[1]));
        if (ok) {
          topUps.add(request[1]);
        }
        final OutputStream out = client.getOutputStream();
        out.write((ok ? "OK\n" : "REFUSED\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
      } catch (Exception e) {
        // closed
      }
    }
  }

  @Override
  public void close() throws Exception
  {
    server.close();
  }
}
