/*
 * Implements the SFTP version 4 client on top of the v3 client by swapping in v4 packet classes.
 * Reply decoding is adjusted in setupReader, which registers the v4 attrs, name and status
 * classes. Requests that carry attributes are built as v4 packets, with attribute objects cast to
 * SftpFileAttributes2, and stat queries carry an explicit set of requested fields. File objects
 * produced here are SftpFile4 instances bound to this client.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SshFxpAttrs;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.sftp.v3.packets.SshFxpStatus2;
import com.elrorio.inet.sftp.v4.packets.AttributePresenceFlags2;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.sftp.v4.packets.SshFxpAttrs2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFsetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpLstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpMkdir2;
import com.elrorio.inet.sftp.v4.packets.SshFxpName2;
import com.elrorio.inet.sftp.v4.packets.SshFxpOpen2;
import com.elrorio.inet.sftp.v4.packets.SshFxpSetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpStat2;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Checks;

import java.io.IOException;

/**
 * This class represents SSH File Transfer Protocol (v4)
 */
public class SftpClient4 extends SftpClient3 {

    /**
     * Version number passed to the base client by the public constructor.
     */
    public static final int VERSION = 4;

    public static boolean flag;

    /**
     * Check messages: index 0 is used when a parent file is not an SftpFile4, and index 1 when
     * attributes are not SftpFileAttributes2.
     */
    private static final String[] MESSAGES;

    // message texts are stored XOR-encoded and decoded on class load
    static {
        String[] messages = new String[2];
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        messages[0] = new String(chars).intern();
        char[] chars1 = "".toCharArray();
        for (int index = 0; index < chars1.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 9;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 17;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars1[index] = (char) (chars1[index] ^ key);
        }
        messages[1] = new String(chars1).intern();
        MESSAGES = messages;
    }

    public SftpClient4(Connection connection, SftpConfiguration configuration) throws IOException {
        super(VERSION, connection, configuration);
        // setupReader runs before initProtocol; the protected constructor below performs neither
        // step, leaving both to the subclass that calls it.
        setupReader();
        initProtocol();
    }

    protected SftpClient4(int version, Connection connection, SftpConfiguration configuration) throws IOException {
        super(version, connection, configuration);
    }

    protected void setupReader() {
        // The v3 registrations run first, and then the v4 classes are registered for the attrs,
        // name and status type codes; status replies are decoded as SshFxpStatus2, with message
        // and language tag.
        super.setupReader();
        registerPacket(SshFxpAttrs.TYPE, SshFxpAttrs2.class);
        registerPacket(SshFxpName.TYPE, SshFxpName2.class);
        registerPacket(SshFxpStatus.TYPE, SshFxpStatus2.class);
    }

    public JFile getFile(String fileName) {
        Checks.requireNonNull(fileName);
        return new SftpFile4(fileName, this);
    }

    public JFile getFile(JFile parent, String child) {
        boolean current = flag;
        Checks.requireNonNull(parent);
        Checks.requireNonNull(child);
        // Only SftpFile4 parents are accepted because the SftpFile4 constructor takes the parent
        // as that type.
        Checks.require(parent instanceof SftpFile4, MESSAGES[0]);
        SftpFile4 file = new SftpFile4((SftpFile4)parent, child, this);
        if (Checks.counter != 0) {
            flag = !current;
        }
        return file;
    }

    public JFile getFile(JFile parent, String child, SftpFileAttributes attrs) {
        boolean current = flag;
        Checks.requireNonNull(parent);
        Checks.requireNonNull(child);
        Checks.require(parent instanceof SftpFile4, MESSAGES[0]);
        // A null attrs also fails this test, since instanceof is false for null.
        Checks.require(attrs instanceof SftpFileAttributes2, MESSAGES[1]);
        SftpFile4 file = new SftpFile4((SftpFile4)parent, child, (SftpFileAttributes2)attrs, this);
        if (current) {
            Checks.counter++;
        }
        return file;
    }

    public void mkdir(String path, SftpFileAttributes attrs) throws SftpException {
        // The cast throws ClassCastException for attributes that are not SftpFileAttributes2; null
        // passes the cast and reaches the SshFxpMkdir2 constructor.
        sendStatusRequest(new SshFxpMkdir2(path, (SftpFileAttributes2)attrs));
    }

    public SftpFileAttributes stat(String path) throws SftpException {
        return getStat(new SshFxpStat2(path, getStatFlags()));
    }

    /**
     * Builds a new flag set on each call, requesting create time, owner and group, permissions and
     * size; subclasses can override it to change what stat, lstat and fstat ask for.
     */
    protected AttributePresenceFlags2 getStatFlags() {
        AttributePresenceFlags2 flags = new AttributePresenceFlags2();
        flags.setCreateTimePresent();
        flags.setOwnerGroupPresent();
        flags.setPermissionsPresent();
        flags.setSizePresent();
        return flags;
    }

    public SftpFileAttributes lstat(String path) throws SftpException {
        return getStat(new SshFxpLstat2(path, getStatFlags()));
    }

    public SftpFileAttributes fstat(byte[] fileHandle) throws SftpException {
        // Requests the same attributes as stat, but the file is identified by an open handle
        // rather than a path.
        return getStat(new SshFxpFstat2(fileHandle, getStatFlags()));
    }

    public void setStat(String path, SftpFileAttributes attrs) throws SftpException {
        // As with mkdir, the attributes must be SftpFileAttributes2 or the cast throws.
        sendStatusRequest(new SshFxpSetstat2(path, (SftpFileAttributes2)attrs));
    }

    public void setFstat(byte[] fileHandle, SftpFileAttributes attrs) throws SftpException {
        sendStatusRequest(new SshFxpFsetstat2(fileHandle, (SftpFileAttributes2)attrs));
    }

    public byte[] open(String fileName, JFileOpenFlags flags, JAcl.Mask acl, SftpFileAttributes attrs) throws SftpException {
        // Wraps the name, open flags, ACL mask and v4 attributes in one SshFxpOpen2 and passes it
        // to the open overload that takes the packet, returning the handle bytes it yields.
        return open(new SshFxpOpen2(fileName, flags, acl, (SftpFileAttributes2)attrs));
    }

}
