/*
 * Runs one provisioning attempt against a single deadline of connectTimeout seconds. Channels 0, 2
 * and 4 share one UDP socket, channel 3 opens a TCP connection per server, channel 1 hands each
 * server to a StunConnectThread, and channels 5 to 7 start a fetcher and then only wait. Every
 * answer goes to the manager's parse methods. Whatever the outcome, the thread clears connecting
 * and wakes the threads waiting on manager.lock.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CleanupUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Asks the provisioning servers for the operator's profile, channel by channel in the manager's
 * protocolOrder, each server of the list in turn (the saved and fetched servers, at the end of the
 * list, first), until an answer wakes startStunRequest or connectTimeout seconds have passed; then
 * the last saved profile, else the packaged one, is used.
 */
final class ProvisionSendThread extends Thread
{
  /**
   * Upper bound of each single wait in milliseconds; waitMs shortens it near the deadline.
   */
  private static final int WAIT_MS = 1500;
  final StunManager manager;
  /**
   * Set once at the start of run and read by done and waitMs.
   */
  private long deadline;

  ProvisionSendThread(final StunManager manager)
  {
    super("ProvisionSend");
    this.manager = manager;
  }

  private boolean done()
  {
    // The attempt ends as soon as connecting has been cleared, the provider has been made inactive
    // or the deadline has passed.
    return !manager.connecting || !manager.provider.isActive() || System.currentTimeMillis() >= deadline;
  }

  private int waitMs()
  {
    // The result is clamped to 1..1500. For example, 400 ms before the deadline it gives 400, and
    // after the deadline it gives 1, since a socket timeout of 0 would mean waiting without limit.
    return (int) Math.max(1, Math.min(WAIT_MS, deadline - System.currentTimeMillis()));
  }

  public final void run()
  {
    deadline = System.currentTimeMillis() + StunManager.connectTimeout * 1000L;
    final int networkType = manager.provider.networkType();
    try (DatagramSocket socket = new DatagramSocket()) {
      // Registered so the socket can be closed from elsewhere. That breaks a blocked receive, and
      // the resulting exception ends all channels at once.
      CleanupUtil.register(socket);
      // Iterates a copy of the order, so a change to the manager's array does not affect this
      // loop.
      for (final int channel : manager.protocolOrder.clone()) {
        // The list is copied before reversing, so the manager's own list keeps its order.
        final ArrayList servers = new ArrayList(manager.serverList);
        Collections.reverse(servers);
        // channels 5, 6 and 7 find the servers themselves
        if (channel >= 5) {
          if (channel == 5) {
            new DnsTxtFetchThread(manager, new ByteArray(2000), channel, manager.provider.service.getOpCode() + ".");
          } else if (channel == 6) {
            new ProvIpFetchTask(manager).execute();
          } else {
            StunManager.createTagRequest(manager);
          }
          // The single null entry turns the server loop into one wait of up to 1500 ms for the
          // fetcher's answer.
          servers.clear();
          servers.add(null);
        }
        for (final Object server : servers) {
          if (done()) {
            break;
          }
          if (server == null) {
            Thread.sleep(waitMs());
            continue;
          }
          final InetSocketAddress address = ((DnsServerEndpoint) server).address;
          final ByteArray request = new ByteArray(2000);
          switch (channel) {
          case 0: // a DNS query: the answer lists servers
            buildDnsQuery(request);
            exchangeUdp(socket, request, address, channel);
            break;
          case 1: // TLS
            StunManager.buildStunRequest(manager, request, networkType);
            new StunConnectThread(manager, address, request, channel);
            // The connect thread works on its own; this thread only waits for its answer before
            // trying the next server.
            Thread.sleep(waitMs());
            break;
          case 2: // the short request with its 4-byte header
            StunManager.buildShortStunRequest(manager, request, networkType);
            exchangeUdp(socket, request, address, channel);
            break;
          case 3: // TCP, opened with the connect request
            StunManager.buildStunRequest(manager, request, networkType);
            exchangeTcp(request, address, channel);
            break;
          default: // 4: UDP
            StunManager.buildStunRequest(manager, request, networkType);
            exchangeUdp(socket, request, address, channel);
            break;
          }
        }
        if (done()) {
          break;
        }
      }
    } catch (Exception e) {
      // the socket is closed by CleanupUtil once an answer has arrived
    }
    // Falls back only if connecting is still set and the provider is active. It tries the last
    // saved profile first, and the packaged profile only if loading the saved one left connecting
    // set.
    if (manager.connecting && manager.provider.isActive()) {
      manager.loadLastStunInfo(networkType);
      if (manager.connecting) {
        manager.loadProfileFromAssets();
      }
    }
    // Cleared in every case, and notifyAll releases startStunRequest or any other waiter on the
    // lock.
    manager.connecting = false;
    synchronized (manager.lock) {
      manager.lock.notifyAll();
    }
  }

  private void exchangeUdp(final DatagramSocket socket, final ByteArray request,
      final InetSocketAddress address, final int channel) throws Exception
  {
    socket.send(new DatagramPacket(request.arr, request.offset, request.length, address));
    final byte[] answer = new byte[2000];
    final DatagramPacket packet = new DatagramPacket(answer, answer.length);
    // The timeout is taken from the remaining time for each receive, so no receive waits past the
    // deadline by more than 1 ms.
    socket.setSoTimeout(waitMs());
    try {
      socket.receive(packet);
    } catch (SocketTimeoutException e) {
      // A timeout is not an error: the caller moves on to the next server.
      return;
    }
    if (channel == 0) {
      // DNS answers are trimmed to their received length for parseDnsResponse; the other channels
      // pass the buffer and length.
      manager.parseDnsResponse(Arrays.copyOf(answer, packet.getLength()));
    } else {
      manager.parseStunResponse(answer, packet.getLength(), channel);
    }
  }

  private void exchangeTcp(final ByteArray request, final InetSocketAddress address, final int channel)
  {
    try (Socket tcp = new Socket()) {
      // Connect and read share the same clamped wait. Any failure is printed and the next server
      // is tried.
      tcp.connect(address, waitMs());
      tcp.setSoTimeout(waitMs());
      final OutputStream out = tcp.getOutputStream();
      // The connect request goes out ahead of the request built for the channel, on the same
      // stream.
      out.write(StunManager.getConnectRequest());
      out.write(request.arr, request.offset, request.length);
      out.flush();
      final InputStream in = tcp.getInputStream();
      final byte[] answer = new byte[2000];
      // A single read, so only the first chunk that arrives, up to 2000 bytes, is parsed.
      final int len = in.read(answer);
      if (len > 0) {
        manager.parseStunResponse(answer, len, channel);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /** A DNS query (type A) for the operator code's name. */
  private void buildDnsQuery(final ByteArray query)
  {
    // A random 16-bit query id, written big-endian, is followed by the flags 0x0100 (recursion
    // desired), a question count of 1 and zero answer, authority and additional counts.
    final int id = manager.provider.random.nextInt(0x10000);
    query.appendByte(id >> 8).appendByte(id).appendByte(1).appendByte(0);
    query.appendByte(0).appendByte(1).appendByte(0).appendByte(0).appendByte(0).appendByte(0).appendByte(0).appendByte(0);
    final String name = manager.provider.service.getOpCode();
    // The whole op code is written as one label: its length byte, its characters, then the
    // terminating zero. For example, abc gives 3, a, b, c, 0.
    query.appendByte(name.length()).append(name).appendByte(0);
    // QTYPE 1 (A) and QCLASS 1 (IN).
    query.appendByte(0).appendByte(1).appendByte(0).appendByte(1);
  }
}
