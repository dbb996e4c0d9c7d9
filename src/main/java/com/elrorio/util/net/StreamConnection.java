/*
 * Connection with byte-level I/O: single and bulk reads, single and bulk writes, and flush, each
 * able to throw ConnectionIoException. ConnectionInputStream and ConnectionOutputStream wrap it as
 * java.io streams.
 */
package com.elrorio.util.net;

public interface StreamConnection extends Connection {

    int read() throws ConnectionIoException;

    int read(byte[] buffer, int offset, int length) throws ConnectionIoException;

    void write(byte b) throws ConnectionIoException;

    void write(byte[] buffer, int offset, int length) throws ConnectionIoException;

    void flush() throws ConnectionIoException;
}
