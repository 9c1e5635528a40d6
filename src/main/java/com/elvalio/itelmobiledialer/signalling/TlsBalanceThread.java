package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.tls.SocketConnection;
import com.elvalio.itelmobiledialer.util.ByteArray;

final class TlsBalanceThread extends Thread
{
  SocketConnection tlsClient;
  final SIPProvider provider;
  ByteArray packet = new ByteArray(2000);

  public TlsBalanceThread(final SIPProvider provider, final ByteArray packet)
  {
    this.provider = provider;
    this.packet.copy(packet);
    start();
  }

  public final void run()
  {
    try {
      tlsClient = new SocketConnection();
      tlsClient.connect(provider.switchAddress);
      tlsClient.send(packet.arr, packet.offset, packet.length);

      ByteArray read = new ByteArray(2000);
      read.length = tlsClient.receive(read.arr);

      provider.handleIncomingPacket(read, provider.switchAddress);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
