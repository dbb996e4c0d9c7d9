/*
 * Wraps the version 4 attribute flag word. readFrom takes a uint32 from the stream, the setters OR
 * in bits, and writeTo puts the word back as a uint32. The public methods can only add bits, never
 * clear them.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Attribute flags of SFTP version 4: which attributes are present, or asked for.
 */
public class AttributePresenceFlags2 {

    /**
     * Unlike version 3, bit 0x2 has no constant here; owner and group use OWNERGROUP 0x80 instead.
     */
    public static final int SIZE = 0x1;
    public static final int PERMISSIONS = 0x4;
    public static final int ACCESSTIME = 0x8;
    public static final int CREATETIME = 0x10;
    public static final int MODIFYTIME = 0x20;
    public static final int ACL = 0x40;
    public static final int OWNERGROUP = 0x80;
    public static final int SUBSECOND_TIMES = 0x100;

    protected int flags;

    public AttributePresenceFlags2() {
        this(0);
    }

    protected AttributePresenceFlags2(int flags) {
        this.flags = flags;
    }

    public static AttributePresenceFlags2 readFrom(InputStream stream, String charset) throws IOException {
        return new AttributePresenceFlags2(SshUint32.readIntFrom(stream));
    }

    /**
     * Each setter ORs in its bit, so repeating a call changes nothing; setting size and then
     * permissions gives 0x5.
     */
    public void setSizePresent() {
        flags |= SIZE;
    }

    public void setPermissionsPresent() {
        flags |= PERMISSIONS;
    }

    public void setCreateTimePresent() {
        flags |= CREATETIME;
    }

    public void setOwnerGroupPresent() {
        flags |= OWNERGROUP;
    }

    public void writeTo(OutputStream stream) throws IOException {
        SshUint32.writeIntTo(flags, stream);
    }

    @Override
    public String toString() {
        // Prints hex without a prefix, so 0x85 shows as "85".
        return Integer.toHexString(flags);
    }
}
