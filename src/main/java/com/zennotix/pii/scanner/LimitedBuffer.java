package com.zennotix.pii.scanner;

import java.io.OutputStream;
import java.util.Arrays;

/**
 * A growable output capped at a configured limit, so a request that exceeds it fails as
 * {@link PiiScanException.Kind#REQUEST_TOO_LARGE} before it can exhaust memory.
 */
final class LimitedBuffer extends OutputStream {

  /** Longest array this JVM reliably allocates ({@code Integer.MAX_VALUE - 8}). */
  static final int MAX_CAPACITY = Integer.MAX_VALUE - 8;

  /** Starting backing-array size, independent of the configured limit. */
  private static final int INITIAL_CAPACITY = 8 * 1024;

  private final int limit;
  private byte[] buffer;
  private int count;

  /** The limit is clamped to {@code [0, MAX_CAPACITY]}; the buffer starts small and grows. */
  LimitedBuffer(long limit) {
    // Examples: a negative limit becomes 0, so every write fails; a limit of 3,000,000,000 becomes
    // MAX_CAPACITY.
    this.limit = (int) Math.max(0, Math.min(limit, MAX_CAPACITY));
    // A limit under 8 KiB sizes the array to the limit exactly, so it never grows.
    this.buffer = new byte[Math.min(this.limit, INITIAL_CAPACITY)];
  }

  @Override
  public void write(int b) {
    reserve(1);
    buffer[count++] = (byte) b;
  }

  @Override
  public void write(byte[] source, int offset, int length) {
    // Capacity is checked before copying, so an oversized write leaves the buffer unchanged.
    reserve(length);
    System.arraycopy(source, offset, buffer, count, length);
    count += length;
  }

  /** The written bytes, without pre-sizing the result to the limit. */
  byte[] toByteArray() {
    // When the buffer is exactly full, the backing array itself is returned, not a copy.
    return count == buffer.length ? buffer : Arrays.copyOf(buffer, count);
  }

  /**
   * Amortized-growth capacity: doubling keeps appends cheap, {@code limit} keeps the bound hard,
   * and {@code long} keeps {@code current * 2} from overflowing (the returned value fits an int
   * because {@code needed <= limit}).
   */
  static int nextCapacity(int current, long needed, int limit) {
    // Example: current 8192, needed 8193, limit 10000 gives max(8193, 16384) = 16384, capped to
    // 10000.
    return (int) Math.min(limit, Math.max(needed, current * 2L));
  }

  private void reserve(int extra) {
    // Widened to long so count + extra cannot wrap past Integer.MAX_VALUE.
    long needed = (long) count + extra;
    if (needed > limit) {
      throw new PiiScanException(PiiScanException.Kind.REQUEST_TOO_LARGE,
          "request exceeds the limit of " + limit + " bytes");
    }
    if (needed > buffer.length) {
      buffer = Arrays.copyOf(buffer, nextCapacity(buffer.length, needed, limit));
    }
  }
}
