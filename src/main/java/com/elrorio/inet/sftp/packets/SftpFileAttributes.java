/*
 * Holds SFTP version 1 to 3 file attributes and converts them to and from the wire. A uint32 flag
 * word comes first, then each group whose bit is set, in the fixed order size, uid/gid,
 * permissions, times, extended pairs. readFrom and writeTo walk the same order, so a parsed object
 * writes back the same fields. The setters set the matching flag so the value is sent; fields
 * whose flag is clear keep Java defaults and are not written.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.file.JFilePermissions;
import com.elrorio.inet.ssh.types.SshInt64;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * File attributes (<B>ATTRS</B>) of SFTP versions 1 to 3. Only the fields
 * whose flag is set are present.
 */
public class SftpFileAttributes {

    /**
     * Bit values of the flag word. EXTENDED is the sign bit, so the int is negative and tests must
     * use a mask, as isPresent does, rather than a comparison.
     */
    public static final int SIZE = 0x1;
    public static final int UIDGID = 0x2;
    public static final int PERMISSIONS = 0x4;
    public static final int ACMODTIME = 0x8;
    public static final int EXTENDED = 0x80000000;

    /**
     * Starts at zero, so a fresh object writes only a 4-byte zero flag word.
     */
    protected int flags = 0;
    protected long size;
    protected int uid;
    protected int gid;
    protected JFilePermissions permissions;
    /**
     * Times are seconds as unsigned 32-bit values, held in long so values above Integer.MAX_VALUE
     * stay positive.
     */
    protected long atime;
    protected long mtime;
    /**
     * LinkedHashMap keeps pairs in the order read, so they are written back in that order. Keys
     * are String names and values are raw byte[] data.
     */
    protected final Map extended = new LinkedHashMap();

    /**
     * Parses attributes from the specified stream.
     * @param is stream that contains the attributes.
     * @param encoding charset of the extended attribute names.
     * @return attributes.
     * @throws IOException on I/O error.
     */
    public static SftpFileAttributes readFrom(InputStream is, String encoding) throws IOException {
        SftpFileAttributes attrs = new SftpFileAttributes();
        // With EXTENDED set this int is negative, which isPresent handles because it tests bits.
        attrs.flags = SshUint32.readIntFrom(is);
        if (attrs.isPresent(SIZE)) {
            attrs.size = SshInt64.readValue(is);
        }
        if (attrs.isPresent(UIDGID)) {
            attrs.uid = SshUint32.readIntFrom(is);
            attrs.gid = SshUint32.readIntFrom(is);
        }
        if (attrs.isPresent(PERMISSIONS)) {
            attrs.permissions = new JFilePermissions(SshUint32.readIntFrom(is));
        }
        if (attrs.isPresent(ACMODTIME)) {
            attrs.atime = SshUint32.readLongFrom(is);
            attrs.mtime = SshUint32.readLongFrom(is);
        }
        attrs.readExtended(is, encoding);
        return attrs;
    }

    protected void readExtended(InputStream is, String encoding) throws IOException {
        if (isPresent(EXTENDED)) {
            // Reads count name/value pairs; a count of zero reads nothing. Names are decoded with
            // encoding and values kept as bytes. A repeated name replaces the earlier value.
            for (int count = SshUint32.readIntFrom(is); count > 0; count--) {
                String name = SshString.readValue(is, encoding);
                extended.put(name, SshString.readValue(is));
            }
        }
    }

    protected void writeExtended(OutputStream os, String encoding) throws IOException {
        if (isPresent(EXTENDED)) {
            // Writes the current map size, so the count always matches the pairs that follow. An
            // empty map with EXTENDED set writes a count of 0.
            SshUint32.writeIntTo(extended.size(), os);
            for (Iterator it = extended.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                SshString.writeValue((String) e.getKey(), encoding, os);
                SshString.writeValue((byte[]) e.getValue(), os);
            }
        }
    }

    /**
     * True if any bit of flag is set; for the single-bit constants that means that bit.
     */
    protected boolean isPresent(int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Writes the present attributes to the specified stream.
     * @param os output stream.
     * @param encoding charset of the extended attribute names.
     * @throws IOException on I/O error.
     */
    public void writeTo(OutputStream os, String encoding) throws IOException {
        // Must mirror the order of readFrom exactly, or the peer misreads every field after the
        // first mismatch.
        SshUint32.writeIntTo(flags, os);
        if (isPresent(SIZE)) {
            SshInt64.writeValue(size, os);
        }
        if (isPresent(UIDGID)) {
            SshUint32.writeIntTo(uid, os);
            SshUint32.writeIntTo(gid, os);
        }
        if (isPresent(PERMISSIONS)) {
            // When PERMISSIONS is set, permissions must be non-null, since getMode is called on
            // it.
            SshUint32.writeIntTo(permissions.getMode(), os);
        }
        if (isPresent(ACMODTIME)) {
            SshUint32.writeLongTo(atime, os);
            SshUint32.writeLongTo(mtime, os);
        }
        writeExtended(os, encoding);
    }

    /**
     * Returns 0 when the SIZE flag was absent, because the field keeps its default.
     */
    public long getSize() {
        return size;
    }

    public int getUid() {
        return uid;
    }

    /**
     * uid and gid share the UIDGID flag, so setting one sends both; the one not set goes out as 0.
     */
    public void setUid(int uid) {
        this.uid = uid;
        flags |= UIDGID;
    }

    public int getGid() {
        return gid;
    }

    public void setGid(int gid) {
        this.gid = gid;
        flags |= UIDGID;
    }

    public JFilePermissions getPermissions() {
        return permissions;
    }

    public void setPermissions(JFilePermissions permissions) {
        this.permissions = permissions;
        flags |= PERMISSIONS;
    }

    /**
     * Gets the last access time.
     * @return seconds since 1970-01-01 UTC.
     */
    public long getAtime() {
        return atime;
    }

    /**
     * Gets the last modification time.
     * @return seconds since 1970-01-01 UTC.
     */
    public long getMtime() {
        return mtime;
    }

    public String toString() {
        // Flags print in hex, so 0x80000005 shows as 80000005.
        StringBuffer buf = new StringBuffer("flags=").append(Integer.toHexString(flags));
        if (isPresent(SIZE)) {
            buf.append(" size=").append(size);
        }
        if (isPresent(UIDGID)) {
            buf.append(" uid=").append(uid).append(" gid=").append(gid);
        }
        // Tests the object rather than the flag; the two agree when attributes are built by
        // readFrom or setPermissions.
        if (permissions != null) {
            buf.append(" permissions=").append(permissions);
        }
        if (isPresent(ACMODTIME)) {
            buf.append(" atime=").append(atime).append(" mtime=").append(mtime);
        }
        return buf.toString();
    }
}
