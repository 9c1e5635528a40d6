package com.elvalio.itelmobiledialer.util;

/**
 * The hex codec of the signalling packets and of the DNS TXT answers: both work in place and
 * return the new length. The buffer given to encode must have room for twice the length.
 */
public final class ByteCodec
{
  private static final byte[] DIGITS = "0123456789abcdef".getBytes();

  public static int encode(final byte[] data, final int offset, final int length)
  {
    for (int i = length - 1; i >= 0; i--) {
      final int b = data[offset + i] & 0xFF;
      data[offset + 2 * i + 1] = DIGITS[b & 0xF];
      data[offset + 2 * i] = DIGITS[b >> 4];
    }
    return 2 * length;
  }

  public static int decode(final byte[] data, final int offset, final int length)
  {
    for (int i = 0; i + 1 < length; i += 2) {
      data[offset + i / 2] = (byte) (Character.digit(data[offset + i], 16) << 4
          | Character.digit(data[offset + i + 1], 16));
    }
    return length / 2;
  }
}
