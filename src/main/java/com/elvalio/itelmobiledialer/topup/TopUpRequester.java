/*
 * Starts a thread that opens a TCP connection, writes one text line carrying the credentials,
 * reads one line back and logs it. The caller gets the started thread and can join it; no result
 * is handed back.
 */
package com.elvalio.itelmobiledialer.topup;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Sends the user's top-up request, "TOPUP user password", to the operator's top-up server. */
public final class TopUpRequester
{
  public static Thread request(final String username, final String password, final String host, final int port)
  {
    final Thread thread = new Thread(new Runnable() {
      public void run()
      {
        try (Socket socket = new Socket()) {
          // The connect attempt gives up after 5 s, and each read after 10 s.
          socket.connect(new InetSocketAddress(host, port), 5000);
          socket.setSoTimeout(10000);
          final OutputStream out = socket.getOutputStream();
          out.write(("TOPUP " + username + " " + password + "\n").getBytes(StandardCharsets.UTF_8));
          out.flush();
          final String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(),
              StandardCharsets.UTF_8)).readLine();
          Log.i("TopUp", "top-up answer: " + answer);
        } catch (Exception e) {
          // Any failure, a timeout included, is only logged, so the caller sees only that the
          // thread ended.
          Log.e("TopUp", "top-up failed", e);
        }
      }
    }, "TopUp");
    thread.start();
    return thread;
  }
}
