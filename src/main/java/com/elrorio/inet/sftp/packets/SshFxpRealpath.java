package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Packet used to implement <B>SSH_FXP_REALPATH</B> protocol action.
 */
public class SshFxpRealpath extends SftpPacket implements Dispatchable {

    /**
     * Type of this packet. 
     */
    public static final int TYPE = 16;
    
    private final String path;

    private static final String TO_STRING_PREFIX = decode ("");

    /**
     * Parses packet data from the specified stream.
     * @param is stream that contains packet data.
     * @throws IOException on I/O error.
     */
    public static SftpPacket readFrom (InputStream is, String encoding) 
        throws IOException {
        long id = SshUint32.readLongFrom (is);

        String path = SshString.readValue (is, encoding);
        return new SshFxpRealpath (id, path); 
    }
    
    private SshFxpRealpath (long id, String path) {
        this (path);
        setId (id);
    }
    
    /**
     * Creates packet with the specified path.
     * @param path path.
     * @throws NullPointerException if <code>path</code> is <code>null</code>.
     */
    public SshFxpRealpath (String path) {
        super (TYPE);
        Checks.checkNotNull (path);
        this.path = path;
    }
    
    /**
     * Retrieves packet path.
     * @return packet path.
     */
    public String getPath () {
        return path;
    }
    
    
    
    public void writeTo (OutputStream os, String encoding) 
        throws IOException {
        super.writeTo (os, encoding);
        SshString.writeValue (path, encoding, os);
    }
    
    public SftpPacket accept (PacketDispatcher dispatcher) 
        throws IOException {
        Checks.checkNotNull (dispatcher);
        return dispatcher.onSshFxpRealpath (this);
    }

    
    
    public String toString () {
        return TO_STRING_PREFIX + path;
    }

    // Decodes a string stored in obfuscated form.
    private static String decode (String text) {
        char [] chars = text.toCharArray ();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 23; break;
                case 1: key = 68; break;
                case 2: key = 87; break;
                case 3: key = 102; break;
                default: key = 14; break;
            }
            chars [i] = (char) (chars [i] ^ key);
        }
        return new String (chars).intern ();
    }
}
