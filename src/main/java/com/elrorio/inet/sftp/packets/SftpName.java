package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.ByteStrings;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One name of an <B>SSH_FXP_NAME</B> packet: file name, long name
 * (versions 1 to 3 only) and attributes.
 */
public class SftpName {

    private final byte[] filename;
    private final byte[] longname;
    private final SftpFileAttributes attrs;

    /**
     * Creates a name.
     * @param filename file name.
     * @param longname long name, <code>null</code> from version 4.
     * @param attrs attributes.
     */
    public SftpName(byte[] filename, byte[] longname, SftpFileAttributes attrs) {
        this.filename = filename;
        this.longname = longname;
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

    public void writeTo(OutputStream os, String encoding) throws IOException {
        SshString.writeValue(filename, os);
        if (longname != null) {
            SshString.writeValue(longname, os);
        }
        attrs.writeTo(os, encoding);
    }
}
