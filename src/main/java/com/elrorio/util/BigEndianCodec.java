/*
 * Converts Java primitives to and from byte arrays in big-endian order, with the most significant
 * byte at the lowest index. Read methods return the decoded value. Write methods store into the
 * caller's array at the given offset and return that same array. Float and double go through their
 * raw bit patterns using the int and long paths.
 */
package com.elrorio.util;

public class BigEndianCodec implements ByteArrayConverter {

  public static ByteArrayConverter INSTANCE = new BigEndianCodec();

  public boolean readBoolean(byte[] bytes, int offset) {
    return bytes[offset] != 0;
  }

  public char readChar(byte[] bytes, int offset) {
    // Masking with 0xFF stops sign extension, so the bytes {0x12, 0x34} give 0x1234 and a byte of
    // 0x80 adds only 0x80, not 0xFFFFFF80.
    return (char)((bytes[offset] & 0xFF) << 8 | bytes[offset+1] & 0xFF);
  }

  public short readShort(byte[] bytes, int offset) {
    // The cast to short keeps the sign, so the bytes {0xFF, 0xFE} give 0xFFFE, which becomes -2.
    return (short)((bytes[offset] & 0xFF) << 8 | bytes[offset+1] & 0xFF);
  }

  public int readInt(byte[] bytes, int offset) {
    return (bytes[offset] & 0xFF) << 24 |
           (bytes[offset + 1] & 0xFF) << 16 |
           (bytes[offset + 2] & 0xFF) << 8 |
           (bytes[offset + 3] & 0xFF);
  }

  public long readLong(byte[] bytes, int offset) {
    // 0xFFL widens each byte to long before shifting; an int shifted by 56 would actually shift by
    // 56 & 31 = 24.
    return (bytes[offset] & 0xFFL) << 56 |
           (bytes[offset + 1] & 0xFFL) << 48 |
           (bytes[offset + 2] & 0xFFL) << 40 |
           (bytes[offset + 3] & 0xFFL) << 32 |
           (bytes[offset + 4] & 0xFFL) << 24 |
           (bytes[offset + 5] & 0xFFL) << 16 |
           (bytes[offset + 6] & 0xFFL) << 8 |
           (bytes[offset + 7] & 0xFFL);
  }

  public float readFloat(byte[] bytes, int offset) {
    // Reinterprets the four bytes as IEEE 754 bits, so 0x3F800000 reads as 1.0f.
    return Float.intBitsToFloat(readInt(bytes, offset));
  }

  public double readDouble(byte[] bytes, int offset) {
    return Double.longBitsToDouble(readLong(bytes, offset));
  }


  public byte[] writeBoolean(boolean value, byte[] bytes, int offset) {
    bytes[offset] = (byte)(value ? 1 : 0);
    return bytes;
  }

  public byte[] writeChar(char value, byte[] bytes, int offset) {
    // >>> 8 brings the high byte down and the cast keeps the low 8 bits, so 0x1234 is written as
    // 0x12 then 0x34.
    bytes[offset] = (byte)(value >>> 8);
    bytes[offset + 1] = (byte)value;
    return bytes;
  }

  public byte[] writeShort(short value, byte[] bytes, int offset) {
    bytes[offset] = (byte) (value >>> 8);
    bytes[offset + 1] = (byte)value;
    return bytes;
  }

  public byte[] writeInt(int value, byte[] bytes, int offset) {
    // If offset+3 lies past the array end, the earlier bytes are already stored when the exception
    // is thrown.
    bytes[offset] = (byte) (value >>> 24);
    bytes[offset + 1] = (byte) (value >>> 16);
    bytes[offset + 2] = (byte) (value >>> 8);
    bytes[offset + 3] = (byte) value;
    return bytes;
  }

  public byte[] writeLong(long value, byte[] bytes, int offset) {
    bytes[offset] = (byte)(value >>> 56);
    bytes[offset + 1] = (byte)(value >>> 48);
    bytes[offset + 2] = (byte)(value >>> 40);
    bytes[offset + 3] = (byte)(value >>> 32);
    bytes[offset + 4] = (byte)(value >>> 24);
    bytes[offset + 5] = (byte)(value >>> 16);
    bytes[offset + 6] = (byte)(value >>> 8);
    bytes[offset + 7] = (byte)value;
    return bytes;
  }

  public byte[] writeFloat(float value, byte[] bytes, int offset) {
    // floatToIntBits maps every NaN to one canonical pattern, so a NaN payload is not kept.
    return writeInt(Float.floatToIntBits(value), bytes, offset);
  }

  public byte[] writeDouble(double value, byte[] bytes, int offset) {
    return writeLong(Double.doubleToLongBits(value), bytes, offset);
  }
}
