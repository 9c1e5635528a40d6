package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * The text route of the provisioning: the dialler's tag and the text request, sent over UDP to
 * each server of the list; the answer is the binary profile in hex.
 */
final class DialerTagRequest extends Thread
{
  final StunManager owner;
  final String tag;

  DialerTagRequest(final StunManager owner, final String tag)
  {
    super("DialerTag");
    this.owner = owner;
    this.tag = tag;
    start();
  }

  public final void run()
  {
    final ByteArray request = new ByteArray(tag + ";"
        + StunManager.buildStunRequestText(owner, owner.provider.networkType()));
    try (DatagramSocket socket = new DatagramSocket()) {
      socket.setSoTimeout(1500);
      for (final Object server : owner.serverList.toArray()) {
        if (!owner.connecting) {
          return;
        }
        socket.send(new DatagramPacket(request.arr, request.offset, request.length,
            ((DnsServerEndpoint) server).address));
        final ByteArray answer = new ByteArray(4000);
        final DatagramPacket packet = new DatagramPacket(answer.arr, answer.arr.length);
        try {
          socket.receive(packet);
        } catch (java.net.SocketTimeoutException e) {
          continue;
        }
        answer.length = ByteCodec.decode(answer.arr, 0, packet.getLength());
        owner.parseStunResponse(answer.arr, answer.length, 7);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
