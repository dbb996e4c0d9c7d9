package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Packet used to implement <B>SSH_FXP_READDIR</B> protocol action.
 */
public class SshFxpReaddir extends SftpPacket implements Dispatchable {

    /**
     * Type of this packet. 
     */
    public static final int TYPE = 12;
    
    private final byte [] handle;

    private static final String TO_STRING_PREFIX = decode ("");

    /**
     * Parses packet data from the specified stream.
     * @param is stream that contains packet data.
     * @throws IOException on I/O error.
     */
    public static SftpPacket readFrom (InputStream is, String encoding) 
        throws IOException {
        long id = SshUint32.readLongFrom (is);

        byte [] handle = SshString.readValue (is);
        return new SshFxpReaddir (id, handle); 
    }
    
    
    
    private SshFxpReaddir (long id, byte [] handle) {
        this (handle);
        setId (id);
    }
    
    /**
     * Creates packet with the specified directory handle.
     * @param handle directory handle.
     * @throws NullPointerException if <code>handle</code> is <code>null</code>.
     */
    public SshFxpReaddir (byte [] handle) {
        super (TYPE);
        Checks.checkNotNull (handle);
        this.handle = handle;
    }
    
    /**
     * Retrieves packet handle.
     * @return packet handle.
     */
    public byte [] getHandle () {
        return handle;
    }
    
    
    
    public void writeTo (OutputStream os, String encoding) 
        throws IOException {
        super.writeTo (os, encoding);
        SshString.writeValue (handle, os);
    }
    
    public SftpPacket accept (PacketDispatcher dispatcher) 
        throws IOException {
        Checks.checkNotNull (dispatcher);
        return dispatcher.onSshFxpReaddir (this);
    }

    
    
    public String toString () {
        return TO_STRING_PREFIX + handle;
    }

    // Decodes a string stored in obfuscated form.
    private static String decode (String text) {
        char [] chars = text.toCharArray ();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 88; break;
                case 1: key = 62; break;
                case 2: key = 45; break;
                case 3: key = 82; break;
                default: key = 38; break;
            }
            chars [i] = (char) (chars [i] ^ key);
        }
        return new String (chars).intern ();
    }
}
