/*
 * Keeps the live bytes as a window of arr given by offset and length. Appends grow arr when
 * needed, while equals, hashCode and getBytes look only at the window. The constructors that take
 * bytes copy them, so the new buffer does not share arr with its source.
 */
package com.elvalio.itelmobiledialer.util;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer: the bytes arr[offset .. offset + length). Packets and profile fields
 * are built and read through it.
 */
public final class ByteArray implements Serializable
{
  private static final long serialVersionUID = 1L;

  public byte[] arr;
  public int offset;
  public int length;

  public ByteArray()
  {
    this(64);
  }

  public ByteArray(final int capacity)
  {
    // Capacity is at least 1, so the doubling in ensure never stays at zero.
    arr = new byte[Math.max(capacity, 1)];
  }

  public ByteArray(final String text)
  {
    this(text.getBytes(StandardCharsets.UTF_8), 0, text.getBytes(StandardCharsets.UTF_8).length);
  }

  public ByteArray(final ByteArray other)
  {
    this(other.arr, other.offset, other.length);
  }

  public ByteArray(final byte[] data, final int from, final int count)
  {
    // The copy holds max(count, 1) bytes while length is count, so a count of 0 still copies
    // data[from].
    arr = Arrays.copyOfRange(data, from, from + Math.max(count, 1));
    length = count;
  }

  private void ensure(final int extra)
  {
    if (offset + length + extra > arr.length) {
      // Grows to double the size or to exactly what is needed, whichever is larger. For example, a
      // 20-byte arr holding 18 bytes that gets 5 more grows to 40.
      arr = Arrays.copyOf(arr, Math.max(arr.length * 2, offset + length + extra));
    }
  }

  public ByteArray appendByte(final int value)
  {
    ensure(1);
    // The byte goes right after the window, and length then grows by one.
    arr[offset + length++] = (byte) value;
    return this;
  }

  public ByteArray append(final byte[] data, final int from, final int count)
  {
    ensure(count);
    System.arraycopy(data, from, arr, offset + length, count);
    length += count;
    return this;
  }

  public ByteArray append(final ByteArray other)
  {
    return append(other.arr, other.offset, other.length);
  }

  public ByteArray append(final String text)
  {
    final byte[] data = text.getBytes(StandardCharsets.UTF_8);
    return append(data, 0, data.length);
  }

  public ByteArray append(final char c)
  {
    return appendByte(c);
  }

  /** Appends the decimal digits of the number. */
  public ByteArray append(final int number)
  {
    return append(Integer.toString(number));
  }

  public ByteArray prepend(final ByteArray other)
  {
    // The joined array holds the other buffer's bytes followed by this buffer's, and the window
    // restarts at offset 0.
    final byte[] joined = new byte[other.length + length + 1];
    System.arraycopy(other.arr, other.offset, joined, 0, other.length);
    System.arraycopy(arr, offset, joined, other.length, length);
    arr = joined;
    offset = 0;
    length += other.length;
    return this;
  }

  public void copy(final ByteArray other)
  {
    reset();
    append(other);
  }

  /** Empties the buffer and zeroes its bytes, since populateServers reads arr whole after a reset. */
  public void reset()
  {
    offset = 0;
    length = 0;
    // Zeroes the whole of arr, not just the old window.
    Arrays.fill(arr, (byte) 0);
  }

  public boolean isEmpty()
  {
    return length == 0;
  }

  public byte charAt(final int index)
  {
    return arr[offset + index];
  }

  public byte[] getBytes()
  {
    return Arrays.copyOfRange(arr, offset, offset + length);
  }

  @Override
  public boolean equals(final Object o)
  {
    // Compares window contents only, so buffers with different capacities or offsets can be equal.
    return o instanceof ByteArray && Arrays.equals(getBytes(), ((ByteArray) o).getBytes());
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(getBytes());
  }

  @Override
  public String toString()
  {
    return new String(arr, offset, length, StandardCharsets.UTF_8);
  }
}
