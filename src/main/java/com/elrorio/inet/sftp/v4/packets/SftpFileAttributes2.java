/*
 * Reads and writes the version 4 attribute block in wire order: the flags, a type byte, then only
 * the fields whose presence bit is set in flags, then the extended pairs. readFrom and writeTo
 * walk the same order, so a block written here reads back to the same fields, and a change to one
 * walk needs the same change to the other. The type byte and the permission bits are kept together
 * in one JFilePermissions. The owner and group setters also raise the flag that makes writeTo emit
 * those names.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.file.JFilePermissions;
import com.elrorio.inet.file.JFileType;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshInt64;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File attributes (<B>ATTRS</B>) of SFTP version 4: a type byte always follows
 * the flags; owner and group are names; times are 64 bits.
 */
public class SftpFileAttributes2 extends SftpFileAttributes {

    /**
     * Cached enum constants. Wire type n maps to TYPES[n - 1], so the order of the JFileType
     * constants is part of the wire format.
     */
    private static final JFileType[] TYPES = JFileType.values();

    /**
     * Names decoded and encoded with the charset given to readFrom or writeTo.
     */
    protected String owner;
    protected String group;
    protected long createTime;
    /**
     * Nanosecond parts of the three times; readFrom leaves them 0 when SUBSECOND_TIMES is not set.
     */
    protected int atimeNsec;
    protected int createTimeNsec;
    protected int mtimeNsec;
    /**
     * The ACL is kept as the raw bytes of its string and is not parsed.
     */
    protected byte[] acl;

    /**
     * Parses attributes from the specified stream.
     * @param stream stream that contains the attributes.
     * @param charset charset of owner, group and extended attribute names.
     * @return attributes.
     * @throws IOException on I/O error.
     */
    public static SftpFileAttributes2 readFrom(InputStream stream, String charset) throws IOException {
        SftpFileAttributes2 attrs = new SftpFileAttributes2();
        attrs.flags = SshUint32.readIntFrom(stream);
        int type = SshByte.readValue(stream);
        // Type 1 gives TYPES[0] and type 3 gives TYPES[2]. A type of 0, or any type above
        // TYPES.length, falls back to JFileType.UNKNOWN rather than failing.
        JFileType fileType = type >= 1 && type <= TYPES.length ? TYPES[type - 1] : JFileType.UNKNOWN;
        if (attrs.isPresent(AttributePresenceFlags2.SIZE)) {
            attrs.size = SshInt64.readValue(stream);
        }
        if (attrs.isPresent(AttributePresenceFlags2.OWNERGROUP)) {
            attrs.owner = SshString.readValue(stream, charset);
            attrs.group = SshString.readValue(stream, charset);
        }
        // Permissions are built even when the flag is absent, with mode 0, so after readFrom the
        // file type is always reachable through permissions.
        int perms = attrs.isPresent(AttributePresenceFlags2.PERMISSIONS) ? SshUint32.readIntFrom(stream) : 0;
        attrs.permissions = new JFilePermissions(fileType, perms);
        // Each present time is followed by a 32-bit nanosecond field only when SUBSECOND_TIMES is
        // set, so the flag is read once, up front, for all three times.
        boolean nsec = attrs.isPresent(AttributePresenceFlags2.SUBSECOND_TIMES);
        if (attrs.isPresent(AttributePresenceFlags2.ACCESSTIME)) {
            attrs.atime = SshInt64.readValue(stream);
            attrs.atimeNsec = nsec ? SshUint32.readIntFrom(stream) : 0;
        }
        if (attrs.isPresent(AttributePresenceFlags2.CREATETIME)) {
            attrs.createTime = SshInt64.readValue(stream);
            attrs.createTimeNsec = nsec ? SshUint32.readIntFrom(stream) : 0;
        }
        if (attrs.isPresent(AttributePresenceFlags2.MODIFYTIME)) {
            attrs.mtime = SshInt64.readValue(stream);
            attrs.mtimeNsec = nsec ? SshUint32.readIntFrom(stream) : 0;
        }
        if (attrs.isPresent(AttributePresenceFlags2.ACL)) {
            attrs.acl = SshString.readValue(stream);
        }
        // Extended pairs come last on the wire, after the ACL.
        attrs.readExtended(stream, charset);
        return attrs;
    }

    @Override
    public void writeTo(OutputStream stream, String charset) throws IOException {
        SshUint32.writeIntTo(flags, stream);
        // This is the inverse of the mapping in readFrom: ordinal + 1. With no permissions the
        // byte is TYPES.length, which readFrom turns into the last JFileType constant.
        SshByte.writeValue(permissions != null ? permissions.getType().ordinal() + 1 : TYPES.length, stream);
        if (isPresent(AttributePresenceFlags2.SIZE)) {
            SshInt64.writeValue(size, stream);
        }
        if (isPresent(AttributePresenceFlags2.OWNERGROUP)) {
            SshString.writeValue(owner, charset, stream);
            SshString.writeValue(group, charset, stream);
        }
        if (isPresent(AttributePresenceFlags2.PERMISSIONS)) {
            // Only the low twelve bits go out, because the type travels in its own byte. A mode of
            // 0104755 is sent as 04755.
            SshUint32.writeIntTo(permissions.getMode() & 07777, stream);
        }
        boolean nsec = isPresent(AttributePresenceFlags2.SUBSECOND_TIMES);
        writeTime(AttributePresenceFlags2.ACCESSTIME, atime, atimeNsec, nsec, stream);
        writeTime(AttributePresenceFlags2.CREATETIME, createTime, createTimeNsec, nsec, stream);
        writeTime(AttributePresenceFlags2.MODIFYTIME, mtime, mtimeNsec, nsec, stream);
        if (isPresent(AttributePresenceFlags2.ACL)) {
            SshString.writeValue(acl, stream);
        }
        writeExtended(stream, charset);
    }

    /**
     * Writes the time and, when nsec is true, its nanosecond part. Nothing is written when the
     * time's flag is clear.
     */
    private void writeTime(int flag, long time, int timeNsec, boolean nsec, OutputStream stream) throws IOException {
        if (isPresent(flag)) {
            SshInt64.writeValue(time, stream);
            if (nsec) {
                SshUint32.writeIntTo(timeNsec, stream);
            }
        }
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Raises OWNERGROUP, after which writeTo writes both owner and group, so set the group as
     * well.
     */
    public void setOwner(String owner) {
        this.owner = owner;
        flags |= AttributePresenceFlags2.OWNERGROUP;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Raises the same OWNERGROUP flag as setOwner, so both names go out together.
     */
    public void setGroup(String group) {
        this.group = group;
        flags |= AttributePresenceFlags2.OWNERGROUP;
    }

    /**
     * Gets the creation time.
     * @return seconds since 1970-01-01 UTC.
     */
    public long getCreateTime() {
        return createTime;
    }

    @Override
    public String toString() {
        // Nanosecond parts and the ACL are left out of the text.
        return super.toString() + " owner=" + owner + " group=" + group + " createtime=" + createTime;
    }
}
