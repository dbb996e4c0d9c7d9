package com.elrorio.inet.telnet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data to a Telnet connection: a data byte 255 (IAC) is sent doubled.
 * Every write goes straight through to the connection.
 */
public class TelnetOutputStream
    extends OutputStream {

    private static final int IAC = 255;

    private final OutputStream out;

    public TelnetOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void write(int b)
        throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public synchronized void write(byte[] data, int offset, int length)
        throws IOException {
        // In the worst case every byte is IAC, so twice the length is enough. For example, FF 41
        // FF becomes FF FF 41 FF FF.
        byte[] escaped = new byte[length * 2];
        int count = 0;
        for (int i = offset; i < offset + length; i++) {
            escaped[count++] = data[i];
            if ((data[i] & 255) == IAC) {
                escaped[count++] = data[i];
            }
        }
        out.write(escaped, 0, count);
        // Flushed on each write so the data goes out immediately.
        out.flush();
    }

    /**
     * Write a Telnet command as it is, with no doubling of IAC.
     */
    synchronized void writeCommand(byte[] command)
        throws IOException {
        // Shares the lock with write, so a command never lands inside escaped data.
        out.write(command);
        out.flush();
    }

    @Override
    public void flush()
        throws IOException {
        out.flush();
    }

    @Override
    public void close()
        throws IOException {
        out.close();
    }
}
