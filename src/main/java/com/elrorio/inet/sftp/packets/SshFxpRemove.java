package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Packet used to implement <B>SSH_FXP_REMOVE</B> protocol action.
 */
public class SshFxpRemove extends SftpPacket implements Dispatchable {

    /**
     * Type of this packet. 
     */
    public static final int TYPE = 13;
    
    private final String fileName;

    private static final String TO_STRING_PREFIX = decode ("");

    /**
     * Parses packet data from the specified stream.
     * @param is stream that contains packet data.
     * @throws IOException on I/O error.
     */
    public static SftpPacket readFrom (InputStream is, String encoding) 
        throws IOException {
        long id = SshUint32.readLongFrom (is);

        String fileName = SshString.readValue (is, encoding);
        return new SshFxpRemove (id, fileName); 
    }
    
    
    private SshFxpRemove (long id, String fileName) {
        this (fileName);
        setId (id);
    }
    
    /**
     * Creates packet with the specified file name.
     * @param fileName file name.
     * @throws NullPointerException if <code>fileName</code> is <code>null</code>.
     */
    public SshFxpRemove (String fileName) {
        super (TYPE);
        Checks.checkNotNull (fileName);
        this.fileName = fileName;
    }
    
    /**
     * Retrieves file name.
     * @return file name.
     */
    public String getFileName () {
        return fileName;
    }
    
    public void writeTo (OutputStream os, String encoding) 
        throws IOException {
        super.writeTo (os, encoding);
        SshString.writeValue (fileName, encoding, os);
    }
    
    public SftpPacket accept (PacketDispatcher dispatcher) 
        throws IOException {
        Checks.checkNotNull (dispatcher);
        return dispatcher.onSshFxpRemove (this);
    }

    public String toString () {
        return TO_STRING_PREFIX + fileName;
    }

    // Decodes a string stored in obfuscated form.
    private static String decode (String text) {
        char [] chars = text.toCharArray ();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 81; break;
                case 1: key = 14; break;
                case 2: key = 74; break;
                case 3: key = 79; break;
                default: key = 106; break;
            }
            chars [i] = (char) (chars [i] ^ key);
        }
        return new String (chars).intern ();
    }
}
