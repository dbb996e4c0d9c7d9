package com.elrorio.util;

/**
 * A dynamic byte array builder.
 */
public class ByteBuilder {

  private byte[] buffer;
  private int position;

  private static final String[] strings =
          new String[] {unscramble(""),
                        unscramble(""),
                        unscramble(""),
                        unscramble(""),
                        unscramble("")};

  /**
   * Creates a new ByteBuilder of the specified capacity.
   *
   * @param capacity byte builder's capacity.
   */
  public ByteBuilder(int capacity) {
    this.buffer = new byte[capacity];
    this.position = 0;
  }

  // Restores a string literal that is stored XOR-masked with a five-value key.
  private static String unscramble(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 105;
          break;
        case 1:
          key = 79;
          break;
        case 2:
          key = 86;
          break;
        case 3:
          key = 56;
          break;
        default:
          key = 26;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Returns this ByteBuilder's byte array.
   *
   * @return this ByteBuilder's byte array.
   */
  public byte[] getBuffer() {
    return buffer;
  }

  /**
   * Returns ByteBuilder's position.
   *
   * @return ByteBuilder's position.
   */
  public int getPosition() {
    return position;
  }

  /**
   * Returns ByteBuilder's current capacity.
   *
   * @return ByteBuilder's current capacity.
   */
  public int getCapacity() {
    return buffer.length;
  }

  /**
   * Sets ByteBuilder's position.
   *
   * @param position new position to set.
   */
  public void setPosition(int position) {
    Checks.checkAtLeast(position, 0, strings[1]);
    if (this.buffer.length < position)
      ensureCapacity(position-this.position);
    this.position = position;
  }

  /**
   * Returns the remaining capacity.
   *
   * @return remaining capacity.
   */
  public int getRemaining() {
    return this.buffer.length-this.position;
  }

  /**
   * Ensures that the buffer can hold <code>size</code> more bytes without
   * resizing.
   *
   * @param size  number of additional bytes.
   */
  public void ensureCapacity(int size) {
    if (getRemaining() > size) return;
    int newSize = (int)((buffer.length+(size-getRemaining()))*1.5);
    byte[] newBuffer = new byte[newSize];
    System.arraycopy(buffer, 0, newBuffer, 0, position);
    buffer = newBuffer;
  }

  /**
   * Appends a single byte to the byte builder.
   *
   * @param b  byte to append.
   */
  public ByteBuilder append(byte b) {
    ensureCapacity(1);
    buffer[position] = b;
    position++;
    return this;
  }

  /**
   * Appends the specified array of  bytes to the byte builder.
   *
   * @param buffer  byte array to append.
   * @param offset  offset to start copying the byte array from.
   * @param length  length to copy from the byte array.
   */
  public ByteBuilder append(byte[] buffer, int offset, int length) {
    Checks.checkRange(buffer, offset, length);
    ensureCapacity(length);
    System.arraycopy(buffer, offset, this.buffer, position, length);
    position += length;
    return this;
  }

  /**
   * Appends the specified array of  bytes to the byte builder.
   *
   * @param buffer  byte array to append.
   */
  public ByteBuilder append(byte[] buffer) {
    return append(buffer, 0, buffer.length);
  }

  /**
   * Inserts the specified range of bytes into the byte builder
   * at <code>index</code>.
   *
   * @param index      index where the bytes are inserted.
   * @param buffer     source byte array to copy bytes from.
   * @param offset     first byte to copy from.
   * @param length     number of bytes to copy.
   */
  public ByteBuilder insert(int index, byte[] buffer, int offset, int length) {
    Checks.checkBetween(index, 0, position, strings[2]);
    Checks.checkRange(buffer, offset, length);
    int shift = length+position-index-length;
    ensureCapacity(index+length+shift-position);
    System.arraycopy(this.buffer, index, this.buffer, index+length, shift);
    System.arraycopy(buffer, offset, this.buffer, index, length);
    position += length;
    return this;
  }

  /**
   * Returns the byte at the specified <code>index</code>.
   *
   * @param index index of the byte to get.
   */
  public byte getByte(int index) {
    Checks.checkBetween(index, 0, position-1, strings[2]);
    return buffer[index];
  }

  /**
   * Sets byte at the specified <code>index</code> to <code>b</code>.
   * If <code>index</code> is not less than the current
   * position then the byte builder is <em>appended</em> with the
   * byte <code>b</code>.
   *
   * @param b     byte to set or append.
   * @param index index of the byte to set.
   */
  public void setByte(byte b, int index) {
    Checks.checkBetween(index, 0, position, strings[2]);
    if (index >= position)
      append(b);
    else
      buffer[index] = b;
  }

  /**
   * Overwrites this ByteBuilder pointing at position with the
   * given byte[].
   *
   * @param buffer  byte array to overwrite with.
   * @param offset  first byte to overwrite with.
   * @param length  number of bytes to overwrite with.
   * @param index   index where copying starts.
   */
  public void overwrite(byte[] buffer, int offset, int length, int index) {
    Checks.checkRange(buffer, offset, length);
    Checks.checkBetween(index, 0, position, strings[3]);
    int shift = length-(position-index);
    if (shift > 0)
      ensureCapacity(shift);
    System.arraycopy(buffer, offset, this.buffer, index, length);
    position = index+length;
  }

  /**
   * Returns <code>true</code> if this ByteBuilder starts with the given
   * buffer.
   *
   * @param buffer byte[] to check.
   * @return <code>true</code> if this ByteBuilder starts with the given
   * buffer; otherwise  <code>false</code>
   */
  public boolean startsWith(byte[] buffer) {
    if (getPosition() < buffer.length) return false;
    for (int i = 0, n = buffer.length; i < n; i++)
      if (buffer[i] != getByte(i))
        return false;
    return true;
  }

  /**
   * Returns <code>true</code> if this ByteBuilder ends with the given
   * buffer.
   *
   * @param buffer buffer byte[] to check.
   */
  public boolean endsWith(byte[] buffer) {
    if (getPosition() < buffer.length) return false;
    for (int i = 0,
             n = buffer.length,
             fromIndex = getPosition()-buffer.length; i < n;
         i++, fromIndex++)
      if (buffer[i] != getByte(fromIndex))
        return false;
    return true;
  }

  /**
   * Returns the index within this ByteBuilder of the first occurrence of
   * the specified <code>byte</code>.
   *
   * @param  b   a byte
   *
   * @return the index of the first occurrence of the byte in this object,
   * or <code>-1</code> if it does not occur.
   */
  public int indexOf(byte b) {
    for (int i = 0, n = position; i < n; i++)
      if (b == buffer[i])
        return i;

    return -1;
  }

  /**
   * Searches for the last occurrence of <code>b</code> byte and returns the
   * index within this ByteBuilder of the last occurrence of the specified byte.
   *
   * @param b  a byte.
   *
   * @return The index position of the last occurrence of the byte in this
   * ByteBuilder; returns -1 if the byte is not found.
   */
  public int lastIndexOf(byte b) {
    for (int i = position-1; i >= 0; i--)
      if (b == buffer[i]) return i;
    return -1;
  }

  /**
   * Truncates this ByteBuilder at <code>pos</code>.
   *
   * @param pos position to truncate at.
   */
  public ByteBuilder truncate(int pos) {
    Checks.checkBetween(pos, 0, position-1, strings[0]);
    this.position = pos;
    return this;
  }

  /**
   * Removes the byte range from <code>start</code> to <code>end</code>.
   *
   * @param start first position to remove.
   * @param end   position after the last byte to remove.
   */
  public ByteBuilder removeRange(int start, int end) {
    Checks.checkBetween(start, 0, end, strings[0]);
    Checks.checkBetween(end, 0, position, strings[4]);
    System.arraycopy(buffer, end, buffer, start, position-end);
    position = position-(end-start);
    return this;
  }

  /**
   * Reverses the bytes in this byte builder.
   */
  public ByteBuilder reverse() {
    for (int i = 0, j = position-1; i < j; i++, j--) {
      byte tmp = buffer[i];
      buffer[i] = buffer[j];
      buffer[j] = tmp;
    }
    return this;
  }

  /**
   * Resets this ByteBuilding by moving its position to 0.
   */
  public void reset() {
    position = 0;
  }

  /**
   * Returns <code>length</code> bytes from <code>from</code>
   * byte position in this ByteBuilder.
   *
   * @param from    position to start copying from.
   * @param length  number of bytes to copy.
   */
  public byte[] copyRange(int from, int length) {
    byte[] bytes = new byte[length];
    System.arraycopy(buffer, from, bytes, 0, bytes.length);
    return bytes;
  }

  /**
   * Returns a byte[] from this ByteBuilder up to the current <code>position</code>.
   *
   * @return byte array of this ByteBuilder.
   */
  public byte[] toByteArray() {
    return copyRange(0, position);
  }

  /**
   * Decodes bytes stored in this {@link ByteBuilder} starting at <code>offset</code>, up to
   * <code>length</code> bytes for <code>encodeName</code> as specified by
   * {@link ByteStrings#decode(byte[], int, int, String)}.
   *
   * @param offset first byte to start decoding from.
   * @param length number of bytes to decode.
   * @return this ByteBuilder as a string created by decoding the given bytes using <code>encodeName</code>.
   */
  public String decode(int offset, int length, String encodeName) {
    return ByteStrings.decode(buffer, offset, length, encodeName);
  }

  /**
   * Decodes bytes stored in this {@link ByteBuilder} starting from <code>offset</code> to the end of
   * the stored bytes for <code>encodeName</code> as specified by
   * {@link ByteStrings#decode(byte[], int, int, String)}.
   *
   * @param offset first byte to start decoding from.
   * @return this ByteBuilder as a string created by decoding the given bytes using <code>encodeName</code>.
   */
  public String decode(int offset, String encodeName) {
    return decode(offset, getPosition()-offset, encodeName);
  }

  /**
   * Decodes bytes stored in this {@link ByteBuilder} with the given <code>encodeName</code> as
   * specified by {@link ByteStrings#decode(byte[], int, int, String)}.
   *
   * @return this ByteBuilder as a string created by decoding the given bytes using <code>encodeName</code>.
   */
  public String decode(String encodeName) {
    return decode(0, getPosition(), encodeName);
  }

}
