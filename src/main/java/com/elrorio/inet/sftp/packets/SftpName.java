package com.elrorio.inet.sftp.packets;

import com.elrorio.util.ByteStrings;

/**
 * One name of an <B>SSH_FXP_NAME</B> packet: file name and attributes.
 */
public class SftpName {

    private final byte[] filename;
    private final SftpFileAttributes attrs;

    /**
     * Creates a name.
     * @param filename file name.
     * @param attrs attributes.
     */
    public SftpName(byte[] filename, SftpFileAttributes attrs) {
        // The name is kept as bytes and decoded only on request, so callers can decode it with any
        // charset.
        this.filename = filename;
        this.attrs = attrs;
    }

    /**
     * Gets the file name.
     * @param charset charset of the name.
     * @return file name.
     */
    public String getFileName(String charset) {
        return ByteStrings.toString(filename, charset);
    }

    public SftpFileAttributes getAttrs() {
        return attrs;
    }
}
