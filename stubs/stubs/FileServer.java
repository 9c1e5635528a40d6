package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the operator's picture server, on 127.0.0.1 over HTTP: it serves the files it is
 * given by path, answers 404 for any other, and records each path asked for.
 */
public final class FileServer implements AutoCloseable
{
  public final Map<String, byte[]> files = new ConcurrentHashMap<>();
  public final List<String> requests = new CopyOnWriteArrayList<>();
  private final HttpServer server;

  public FileServer() throws Exception
  {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
    server.createContext("/", exchange -> {
      final String path = exchange.getRequestURI().getPath();
      requests.add(path);
      final byte[] file = files.get(path);
      exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
      try (OutputStream out = exchange.getResponseBody()) {
        if (file != null) {
          out.write(file);
        }
      }
    });
    server.start();
  }

  public int port()
  {
    return server.getAddress().getPort();
  }

  @Override
  public void close()
  {
    server.stop(0);
  }
}
