package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.tls.TlsClient;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.InetSocketAddress;

final class StunConnectThread extends Thread
{
  TlsClient stunClient;
  final StunManager owner;
  ByteArray packet;
  int channelId;
  InetSocketAddress address;

  public StunConnectThread(final StunManager owner, final InetSocketAddress address,
      final ByteArray packet, final int channelId)
  {
    super();
    this.owner = owner;
    this.packet = packet;
    this.address = address;
    this.channelId = channelId;
    start();
  }

  public final void run()
  {
    try {
      stunClient = new TlsClient();
      stunClient.connect(address, 5000, "Stun");
      stunClient.send(packet.arr, packet.offset, packet.length);
      ByteArray stunResponse = new ByteArray(2000);
      int len = stunClient.receive(stunResponse.arr);
      owner.parseStunResponse(stunResponse.arr, len, channelId);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
