/*
 * Identity compression: init ignores the level, and update and uncompress return the very array
 * they are given, in both directions.
 */
package com.elrorio.inet.ssh.transport.compression;

/**
 * No compression: payloads pass unchanged.
 */
public class NullCompression implements Compression {

    public void init(int level) {
    }

    public byte[] update(byte[] data) {
        return data;
    }

    public byte[] uncompress(byte[] data) {
        return data;
    }

}
