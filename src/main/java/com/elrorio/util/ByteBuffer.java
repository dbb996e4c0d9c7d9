/*
 * A growable byte array that keeps its content in buffer and its used length in bytes, with spare
 * capacity beyond that. Every append path leads to append(byte[], int, int), which calls expand
 * before copying so the array is long enough. toByteArray, toString, equals and the String
 * comparisons read only the first bytes entries, and all searches go through the byte-pattern
 * indexOf. Text is converted to and from bytes with a named charset or with the platform default.
 */
package com.elrorio.util;

import java.io.UnsupportedEncodingException;

public class ByteBuffer {

  /**
   * Capacity used by the no-argument constructor, which getBuffer also falls back on when given an
   * invalid range.
   */
  private static final int DEFAULT_BUFFER_SIZE = 8096;
  private byte[] buffer;
  private int bytes;

  /**
   * Wraps the given array without copying it, so later writes to that array show through until an
   * append outgrows it; the whole array counts as content.
   */
  public ByteBuffer(byte[] data) {
    this.buffer = data;
    this.bytes += data.length;
  }

  /**
   * Reserves size bytes of capacity with a length of zero.
   */
  public ByteBuffer(int size) {
    this.buffer = new byte[size];
  }

  public ByteBuffer() {
    this(DEFAULT_BUFFER_SIZE);
  }

  public void append(ByteBuffer other) {
    append(other.toByteArray());
  }

  public void append(byte[] data, int offset, int length) {
    if (data == null)
      return;
    // Capacity is secured before the byte-by-byte copy. A null array is ignored, while an offset
    // and length reaching outside data throw from the copy loop.
    expand(this.bytes + length);
    for (int i = 0; i < length; i++)
      this.buffer[(this.bytes++)] = data[(offset + i)];
  }

  public void append(byte[] data) {
    if (data != null)
      append(data, 0, data.length);
  }

  public void append(byte b) {
    append(new byte[]{b}, 0, 1);
  }

  public void append(String text, String charsetName)
    throws UnsupportedEncodingException {
    if (text == null)
      return;
    // without a charset the platform default is used
    append(charsetName != null ? text.getBytes(charsetName) : text.getBytes());
  }

  public void append(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      append(chars[i]);
    }
  }

  /**
   * Keeps only the low eight bits, so U+00E9 becomes byte 0xE9 and U+263A becomes 0x3A; char
   * arrays are appended this way, not through a charset.
   */
  public void append(char c) {
    append((byte) c);
  }

  private void expand(int required) {
    if (required <= this.buffer.length)
      return;
    // Grows to 10% above the requested size, so needing 100 bytes yields a capacity of 110; only
    // the used bytes are copied over.
    int newSize = (int) (required * 1.1);
    byte[] newBuffer = new byte[newSize];
    System.arraycopy(this.buffer, 0, newBuffer, 0, this.bytes);
    this.buffer = newBuffer;
  }

  public byte[] toByteArray() {
    byte[] result = new byte[this.bytes];
    System.arraycopy(this.buffer, 0, result, 0, this.bytes);
    return result;
  }

  @Override
  public String toString() {
    // Decodes with the platform default charset.
    return new String(this.buffer, 0, this.bytes);
  }

  public String toString(String charsetName)
    throws UnsupportedEncodingException {
    return new String(this.buffer, 0, this.bytes, charsetName);
  }

  public int length() {
    return this.bytes;
  }

  /**
   * Copies the bytes from start to end-1 into a new buffer. If the length is negative or the range
   * lies outside the array, the allocation or the copy throws, and an empty buffer of default
   * capacity is returned instead.
   */
  public ByteBuffer getBuffer(int start, int end) {
    int length = end - start;
    try {
      byte[] part = new byte[length];
      System.arraycopy(this.buffer, start, part, 0, length);
      return new ByteBuffer(part);
    } catch (Exception e) {
      // an invalid range yields a fresh buffer
      return new ByteBuffer();
    }
  }

  public ByteBuffer getBuffer(int start) {
    return getBuffer(start, this.bytes);
  }

  public int indexOf(byte b, int from) {
    return indexOf(new byte[]{b}, from);
  }

  public int indexOf(byte b) {
    return indexOf(b, 0);
  }

  /**
   * On a mismatch after a partial match, k steps back so the next scan starts one byte after where
   * the match began. For content "aab" and pattern "ab", the mismatch at k=1 resets k to 0, the
   * loop resumes at 1 and the match is found there, returning 2 - 2 + 1 = 1. The result is -1 when
   * from is at or past the end or nothing matches.
   */
  public synchronized int indexOf(byte[] pattern, int from) {
    int matched = 0;
    int result = -1;

    for (int k = from; k < this.bytes; k++) {
      byte b = this.buffer[k];
      if (pattern[matched] == b) {
        matched++;
      } else if (matched != 0) {
        // restart the match one position after where the partial match began
        k -= matched;
        matched = 0;
      }
      if (matched == pattern.length) {
        result = k - pattern.length + 1;
        break;
      }
    }

    return result;
  }

  public int indexOf(byte[] pattern) {
    return indexOf(pattern, 0);
  }

  public int indexOf(String text, String charsetName, int from)
    throws UnsupportedEncodingException {
    // The text is matched by its bytes in the given charset, so the result is a byte offset, not a
    // character index.
    return indexOf(text.getBytes(charsetName), from);
  }

  /**
   * With {@code asSequence} set, checks for the whole byte sequence; otherwise checks
   * whether any single byte of it is present.
   */
  public boolean contains(byte[] data, boolean asSequence) {
    if (asSequence)
      return indexOf(data) != -1;

    // Each byte is searched for on its own, so an empty array gives false.
    for (int j = 0; j < data.length; j++) {
      if (indexOf(data[j]) != -1)
        return true;
    }
    return false;
  }

  public boolean contains(byte[] data) {
    return contains(data, false);
  }

  public int indexOf(String text, String charsetName) throws UnsupportedEncodingException {
    return indexOf(text, charsetName, 0);
  }

  public boolean startsWith(String text, String charsetName) throws UnsupportedEncodingException {
    // The whole content is decoded with the charset before the text is compared.
    return toString(charsetName).startsWith(text);
  }

  public boolean endsWith(String text, String charsetName)
    throws UnsupportedEncodingException {
    return toString(charsetName).endsWith(text);
  }

  public boolean equals(String text, String charsetName) throws UnsupportedEncodingException {
    return toString(charsetName).equals(text);
  }

  @Override
  public boolean equals(Object other) {
    // Equality depends on content only: both sides are copied to arrays of their used length and
    // compared byte by byte, so spare capacity has no effect.
    if (!(other instanceof ByteBuffer))
      return false;

    byte[] otherBytes = ((ByteBuffer) other).toByteArray();
    byte[] ownBytes = toByteArray();

    if (otherBytes.length != ownBytes.length) {
      return false;
    }

    boolean same = true;
    for (int j = 0; j < otherBytes.length; j++) {
      if (otherBytes[j] != ownBytes[j]) {
        same = false;
        break;
      }
    }
    return same;
  }


}
