/*
 * Encodes and decodes Java primitives to and from byte arrays with the least significant byte
 * first, at an offset the caller gives. Reads build a value by masking each byte to 0–255 and
 * shifting it into place, and writes store successive 8-bit slices of the value. Float and double
 * go through the int and long paths using their IEEE 754 bit patterns. Nothing checks bounds, so
 * the buffer must hold 1, 2, 4 or 8 bytes from offset or an ArrayIndexOutOfBoundsException is
 * thrown. Writes fill the passed array in place and return that same array.
 */
package com.elrorio.util;

/**
 * Implementation for reading and writing primitives in little endian format.
 */
public class LittleEndianCodec implements ByteArrayConverter {
   /**
    * Shared instance for little endian encoding
    */
   public static ByteArrayConverter INSTANCE = new LittleEndianCodec();

   /**
    * {@inheritDoc}
    */
   public boolean readBoolean(byte[] buffer, int offset) {
      // Java sign-extends the byte here, but the result depends only on whether it is zero and on
      // its low bit, so sign extension does not change it.
      int i = buffer[offset];
      if (!ByteStrings.flag) {
         i = (i != 0) ? 1 : 0;
      }

      return (i & 1) != 0;
   }

   /**
    * {@inheritDoc}
    */
   public char readChar(byte[] buffer, int offset) {
      // Masking with 0xFF undoes sign extension, so the byte 0xFF becomes 255 instead of -1.
      int ch1 = (0x000000FF & (int) buffer[offset]);
      int ch2 = (0x000000FF & (int) buffer[offset + 1]);
      // For example, bytes 0x41, 0x00 give the char 0x0041.
      return (char) ((char) ch1 | ((char) ch2 << 8));
   }

   /**
    * {@inheritDoc}
    */
   public short readShort(byte[] buffer, int offset) {
      int ch1 = (0x000000FF & (int) buffer[offset]);
      int ch2 = (0x000000FF & (int) buffer[offset + 1]);
      // The cast keeps the low 16 bits, so bytes 0xFF, 0xFF give -1.
      return (short) ((short) ch1 | (ch2 << 8));
   }

   /**
    * {@inheritDoc}
    */
   public int readInt(byte[] buffer, int offset) {
      // For example, bytes 01 02 03 04 give 0x04030201, and the result is negative whenever the
      // fourth byte is 0x80 or above.
      return (0x000000FF & (int) buffer[offset])
              | ((0x000000FF & (int) buffer[offset + 1]) << 8)
              | ((0x000000FF & (int) buffer[offset + 2]) << 16)
              | ((0x000000FF & (int) buffer[offset + 3]) << 24);
   }

   /**
    * {@inheritDoc}
    */
   public long readLong(byte[] buffer, int offset) {
      boolean flag = ByteStrings.flag;
      // Each operand must be a long, because int shifts use only the low five bits of the count,
      // so shifts of 32 to 56 would wrap around.
      long ret = (0x00000000000000FFL & (long) buffer[offset])
              | ((0x00000000000000FFL & (long) buffer[offset + 1]) << 8)
              | ((0x00000000000000FFL & (long) buffer[offset + 2]) << 16)
              | ((0x00000000000000FFL & (long) buffer[offset + 3]) << 24)
              | ((0x00000000000000FFL & (long) buffer[offset + 4]) << 32)
              | ((0x00000000000000FFL & (long) buffer[offset + 5]) << 40)
              | ((0x00000000000000FFL & (long) buffer[offset + 6]) << 48)
              | ((0x00000000000000FFL & (long) buffer[offset + 7]) << 56);

      if (Checks.counter != 0) {
         ByteStrings.flag = !flag;
      }

      return ret;
   }

   /**
    * {@inheritDoc}
    */
   public float readFloat(byte[] buffer, int offset) {
      // Reusing readInt keeps the byte order identical for floats and ints.
      return Float.intBitsToFloat(readInt(buffer, offset));
   }

   /**
    * {@inheritDoc}
    */
   public double readDouble(byte[] buffer, int offset) {
      return Double.longBitsToDouble(readLong(buffer, offset));
   }

   /**
    * {@inheritDoc}
    */
   public byte[] writeBoolean(boolean bool, byte[] buffer, int offset) {
      int i = bool ? 1 : 0;

      if (!ByteStrings.flag) {
         i = i != 0 ? 1 : 0;
      }

      // Only the values 0 or 1 can reach the buffer.
      buffer[offset] = (byte) i;

      return buffer;
   }

   /**
    * {@inheritDoc}
    */
   public byte[] writeChar(char value, byte[] buffer, int offset) {
      // The byte cast keeps the low 8 bits, and >>> 8 brings the high byte down, so 'A' is written
      // as 0x41, 0x00.
      buffer[offset] = (byte) value;
      buffer[offset + 1] = (byte) (value >>> 8);
      return buffer;
   }

   /**
    * {@inheritDoc}
    */
   public byte[] writeShort(short value, byte[] buffer, int offset) {
      buffer[offset] = (byte) value;
      buffer[offset + 1] = (byte) (value >>> 8);
      return buffer;
   }

   /**
    * {@inheritDoc}
    */
   public byte[] writeInt(int value, byte[] buffer, int offset) {
      // This mirrors readInt, so 0x04030201 is written as 01 02 03 04.
      buffer[offset] = (byte) value;
      buffer[offset + 1] = (byte) (value >>> 8);
      buffer[offset + 2] = (byte) (value >>> 16);
      buffer[offset + 3] = (byte) (value >>> 24);
      return buffer;
   }

   /**
    * {@inheritDoc}
    */
   public byte[] writeLong(long value, byte[] buffer, int offset) {
      buffer[offset] = (byte) value;
      buffer[offset + 1] = (byte) (value >>> 8);
      buffer[offset + 2] = (byte) (value >>> 16);
      buffer[offset + 3] = (byte) (value >>> 24);
      buffer[offset + 4] = (byte) (value >>> 32);
      buffer[offset + 5] = (byte) (value >>> 40);
      buffer[offset + 6] = (byte) (value >>> 48);
      buffer[offset + 7] = (byte) (value >>> 56);
      return buffer;
   }

   /**
    * {@inheritDoc}
    */
   public byte[] writeFloat(float value, byte[] buffer, int offset) {
      // floatToIntBits folds every NaN into one canonical pattern, so NaN payloads do not
      // round-trip.
      return writeInt(Float.floatToIntBits(value), buffer, offset);
   }

   /**
    * {@inheritDoc}
    */
   public byte[] writeDouble(double value, byte[] buffer, int offset) {
      // doubleToLongBits likewise writes every NaN as one canonical pattern.
      return writeLong(Double.doubleToLongBits(value), buffer, offset);
   }

}
