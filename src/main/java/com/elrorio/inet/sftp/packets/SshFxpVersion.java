/*
 * Models the version packet, which carries a protocol version and a map of named extensions whose
 * data is raw bytes. readFrom reads the version, then name/data string pairs until the stream
 * reports no bytes available, and passes them to the constructor, which copies them into the
 * packet's own map. writeTo emits the type byte, the version and each extension pair, and toString
 * renders the same content for display.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Packet used to implement <B>SSH_FXP_VERSION</B> protocol action.
 */
public class SshFxpVersion extends SftpPacket {

    /**
     * Type of this packet. 
     */
    public static final int TYPE = 2;
    
    private final int version;
    /**
     * Maps each extension name (String) to its data (byte[]); HashMap iteration order is
     * unspecified, so pairs may be written in a different order than they were read.
     */
    private final Map extensions = new HashMap ();

    private static final String [] TO_STRING_PARTS = {
        decode (""), decode (""), decode (""), decode ("")
    };

    /**
     * Parses packet data from the specified stream.
     * @param is stream that contains packet data.
     * @throws IOException on I/O error.
     */ 
    public static SftpPacket readFrom (InputStream is, String encoding) 
        throws IOException {
        int version = SshUint32.readIntFrom (is);

        Map extensions = new HashMap ();
        // The end of the extension list is detected only by available() reaching zero, so the
        // stream must hold nothing beyond this packet; a repeated name keeps its last data.
        while (is.available () > 0) {
            String name = SshString.readValue (is, encoding);
            byte [] data = SshString.readValue (is);
            extensions.put (name, data);
        }
        
        return new SshFxpVersion (version, extensions); 
    }
    
    
    /**
     * Creates packet with the specified version and extensions.
     * @param version version.
     * @param extensions extensions.
     */
    public SshFxpVersion (int version, Map extensions) {
        super (TYPE);
        Checks.checkNotNull (extensions);
        this.version = version;
        // The copy is shallow: the map itself is new, but the byte arrays are shared with the
        // caller's map.
        this.extensions.putAll (extensions);
    }
    
    /**
     * Retrieves packet version.
     * @return version.
     */
    public int getVersion () {
        return version;
    }
    
    /**
     * Retrieves packet extensions.
     * @return immutable map of packet extensions or empty map 
     * if extensions are not present.
     */
    public Map getExtensions () {
        // Callers get a read-only view that still reflects this packet's map rather than a
        // snapshot.
        return Collections.unmodifiableMap (extensions);
    }
    
    
    public void writeTo (OutputStream os, String encoding) 
        throws IOException {
        Checks.checkNotNull (os);
        // The type is written here instead of calling super.writeTo, so no request id is emitted,
        // matching readFrom, which reads none.
        SshByte.writeIntTo (type, os);
        SshUint32.writeIntTo (version, os);
        
        for (Iterator it = extensions.entrySet ().iterator (); it.hasNext ();) {
            Map.Entry e = (Map.Entry) it.next ();
            String name = (String) e.getKey ();
            byte [] data = (byte []) e.getValue ();
            SshString.writeValue (name, encoding, os);
            SshString.writeValue (data, os);
        }
    }
    
    public String toString () {
        StringBuffer buf = new StringBuffer ();
        buf.append (TO_STRING_PARTS [3]);
        buf.append (TO_STRING_PARTS [1]).append (version);
        for (Iterator it = extensions.entrySet ().iterator (); it.hasNext ();) {
            Map.Entry e = (Map.Entry) it.next ();
            buf.append (TO_STRING_PARTS [0]).append (e.getKey ());
            buf.append (TO_STRING_PARTS [2]);
            byte [] data = (byte []) e.getValue ();
            // Bytes print as signed decimals separated by single spaces, for example {1, -2, 3}
            // becomes "1 -2 3" with no trailing space.
            for (int i = 0; i < data.length; i++) {
                buf.append (data [i]);
                if (i < data.length - 1) buf.append (' ');
            }
        }
        return buf.toString ();
    }

    // Decodes a string stored in obfuscated form.
    private static String decode (String text) {
        char [] chars = text.toCharArray ();
        // Each character is XORed with a key picked by its index modulo 5, so applying the method
        // twice returns the original text.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 96; break;
                case 1: key = 32; break;
                case 2: key = 122; break;
                case 3: key = 11; break;
                default: key = 38; break;
            }
            chars [i] = (char) (chars [i] ^ key);
        }
        return new String (chars).intern ();
    }
}
