package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteCodec;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

final class TcpBalanceThread extends Thread
{
  Socket primarySocket, secondarySocket;
  final SIPProvider provider;
  ByteArray packet = new ByteArray(2000);

  public TcpBalanceThread(final SIPProvider provider, final ByteArray packet)
  {
    this.provider = provider;
    this.packet.copy(packet);
    start();
  }

  public final void run()
  {
    try {
      // the request is written to port + 1, the response is read from port + 2
      primarySocket = new Socket();
      primarySocket.connect(
          new InetSocketAddress(provider.switchAddress.getAddress(), provider.switchAddress.getPort()
              + 1), 2000);
      primarySocket.setTcpNoDelay(true);
      secondarySocket = new Socket();
      secondarySocket.connect(
          new InetSocketAddress(provider.switchAddress.getAddress(), provider.switchAddress.getPort()
              + 2), 2000);
      secondarySocket.setTcpNoDelay(true);
      secondarySocket.setSoTimeout(10000);
      ByteArray buffer = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);

      byte[] headerBytes;
      if (SIPProvider.getConfig().tcpEncodeExtension.isEmpty()
          || !SIPProvider.getConfig().tcpEncodeExtension.toString().equals("102")) {
        headerBytes = SIPProvider.getDefaultHeader();
      }
      else {
        headerBytes = SIPProvider.getExtendedHeader();
      }

      if (SIPProvider.getConfig().getHeaderLength() > 0) {
        System.arraycopy(
            headerBytes,
            0,
            buffer.arr,
            0,
            headerBytes.length > SIPProvider.getConfig().getHeaderLength() ? SIPProvider.getConfig()
                .getHeaderLength() : headerBytes.length);
        // pad a short header with random bytes
        for (int i = headerBytes.length; i < SIPProvider.getConfig().getHeaderLength(); i++) {
          buffer.arr[i] = (byte) (RandomUtil.randomInt() & 0xFF);
        }
      }
      packet.length = ByteCodec.encode(packet.arr, packet.offset, packet.length);
      buffer.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) (0xFF & (packet.length >> 8));
      buffer.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) (0xFF & packet.length);
      buffer.length = SIPProvider.getConfig().getHeaderLength() + 2;
      packet.prepend(buffer);

      primarySocket.getOutputStream().write(packet.arr, packet.offset, packet.length);
      primarySocket.getOutputStream().flush();

      ByteArray read = new ByteArray(2000);
      int index = 0;
      while (index < SIPProvider.getConfig().getHeaderLength()) {
        int read_len = secondarySocket.getInputStream().read(read.arr,
            index, SIPProvider.getConfig().getHeaderLength() - index);
        if (read_len < 0) {
          break;
        }
        index += read_len;
      }

      secondarySocket.getInputStream().read(read.arr, 0, 2);
      int len = ((read.arr[0] & 0xFF) << 8) | (read.arr[1] & 0xFF);
      read.reset();
      index = 0;
      while (index < len) {
        int read_len = secondarySocket.getInputStream().read(read.arr, index, len - index);
        if (read_len < 0) {
          break;
        }
        index += read_len;
      }
      read.length = index;

      read.length = ByteCodec.decode(read.arr, read.offset, read.length);

      provider.handleIncomingPacket(read, provider.switchAddress);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (secondarySocket != null && !secondarySocket.isClosed()) {
        try {
          secondarySocket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (primarySocket != null && !primarySocket.isClosed()) {
        try {
          primarySocket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

}
