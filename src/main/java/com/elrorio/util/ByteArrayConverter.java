/*
 * Reads and writes Java primitive values at a start offset in a byte array, with one read and one
 * write method for each primitive except byte. Byte order and the bytes used per value are left to
 * each implementation.
 */
package com.elrorio.util;

public interface ByteArrayConverter {

    boolean readBoolean(byte[] bytes, int startPos);
    char readChar(byte[] bytes, int startPos);
    short readShort(byte[] bytes, int startPos);
    int readInt(byte[] bytes, int startPos);
    long readLong(byte[] bytes, int startPos);
    float readFloat(byte[] bytes, int startPos);
    double readDouble(byte[] bytes, int startPos);

    /**
     * Each write takes the target buffer and offset and returns a byte array.
     */
    byte[] writeBoolean(boolean value, byte[] buffer, int startPos);
    byte[] writeChar(char value, byte[] buffer, int startPos);
    byte[] writeShort(short value, byte[] buffer, int startPos);
    byte[] writeInt(int value, byte[] buffer, int startPos);
    byte[] writeLong(long value, byte[] buffer, int startPos);
    byte[] writeFloat(float value, byte[] buffer, int startPos);
    byte[] writeDouble(double value, byte[] buffer, int startPos);

}
