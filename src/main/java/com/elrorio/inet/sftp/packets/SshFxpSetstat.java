package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Packet used to implement <B>SSH_FXP_SETSTAT</B> protocol action.
 */
public class SshFxpSetstat extends SftpPacket implements Dispatchable {

    /**
     * Type of this packet. 
     */
    public static final int TYPE = 9;
    
    private final String path;
    private final SftpFileAttributes attrs;

    private static final String [] TO_STRING_PARTS = {
        decode (""), decode (""), decode ("")
    };

    /**
     * Parses packet data from the specified stream.
     * @param is stream that contains packet data.
     * @throws IOException on I/O error.
     */
    public static SftpPacket readFrom (InputStream is, String encoding) 
        throws IOException {
        long id = SshUint32.readLongFrom (is);

        String path = SshString.readValue (is, encoding);
        SftpFileAttributes attrs = SftpFileAttributes.readFrom (is, encoding);
        SshFxpSetstat packet = new SshFxpSetstat (path, attrs);
        packet.setId (id);
        
        return packet; 
    }
    
    
    
    /**
     * Creates packet with the specified file name and attributes,
     * @param path file path.
     * @param attrs file attributes.
     * @throws NullPointerException if <code>path</code> or <code>attrs</code> is <code>null</code>.
     */
    public SshFxpSetstat (String path, SftpFileAttributes attrs) {
        super (TYPE);
        Checks.checkNotNull (path);
        Checks.checkNotNull (attrs);
        this.path = path;
        this.attrs = attrs;
    }
    
    /**
     * Retrieves path.
     * @return path.
     */
    public String getPath () {
        return path;
    }
    
    /**
     * Retrieves attributes.
     * @return attributes.
     */
    public SftpFileAttributes getAttrs () {
        return attrs;
    }

    
    
    public void writeTo (OutputStream os, String encoding) 
        throws IOException {
        super.writeTo (os, encoding);
        SshString.writeValue (path, encoding, os);
        attrs.writeTo (os, encoding);
    }
    
    public SftpPacket accept (PacketDispatcher dispatcher) 
        throws IOException {
        Checks.checkNotNull (dispatcher);
        return dispatcher.onSshFxpSetstat (this);
    }

    public String toString () {
        StringBuffer buf = new StringBuffer ();
        buf.append (TO_STRING_PARTS [1]);
        buf.append (TO_STRING_PARTS [0]).append (path);
        buf.append (TO_STRING_PARTS [2]).append (attrs);
        return buf.toString ();
    }

    // Decodes a string stored in obfuscated form.
    private static String decode (String text) {
        char [] chars = text.toCharArray ();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 71; break;
                case 1: key = 78; break;
                case 2: key = 51; break;
                case 3: key = 79; break;
                default: key = 6; break;
            }
            chars [i] = (char) (chars [i] ^ key);
        }
        return new String (chars).intern ();
    }
}
