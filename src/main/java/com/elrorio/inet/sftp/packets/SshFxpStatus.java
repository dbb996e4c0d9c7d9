package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Packet used to implement <B>SSH_FXP_STATUS</B> protocol action.
 */
public class SshFxpStatus extends SftpPacket {

    /**
     * Type of this packet. 
     */
    public static final int TYPE = 101;
    
    protected final int code;

    private static final String [] TO_STRING_PARTS = {
        decode (""), decode ("")
    };

    /**
     * Parses packet data from the specified stream.
     * @param is stream that contains packet data.
     * @throws IOException on I/O error.
     */
    public static SftpPacket readFrom (InputStream is, String encoding) 
        throws IOException {
        long id = SshUint32.readLongFrom (is);

        int code = SshUint32.readIntFrom (is);
        return new SshFxpStatus (id, code); 
    }
    
    
    private SshFxpStatus (long id, int code) {
        this (code);
        setId (id);
    }
    
    
    
    /**
     * Creates packet with the specified status code.
     * @param code status code.
     */
    public SshFxpStatus (int code) {
        super (TYPE);
        this.code = code;
    }
    
    /**
     * Retrieves packet code.
     * @return packet code.
     */
    public int getCode () {
        return code;
    }
    
    
    
    public void writeTo (OutputStream os, String encoding) 
        throws IOException {
        super.writeTo (os, encoding);
        SshUint32.writeIntTo (code, os);
    }
    
    
    public String toString () {
        StringBuffer buf = new StringBuffer ();
        buf.append (TO_STRING_PARTS [1]);
        buf.append (TO_STRING_PARTS [0]).append (code);
        return buf.toString ();
    }

    // Decodes a string stored in obfuscated form.
    private static String decode (String text) {
        char [] chars = text.toCharArray ();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 109; break;
                case 1: key = 94; break;
                case 2: key = 63; break;
                case 3: key = 49; break;
                default: key = 44; break;
            }
            chars [i] = (char) (chars [i] ^ key);
        }
        return new String (chars).intern ();
    }
}
