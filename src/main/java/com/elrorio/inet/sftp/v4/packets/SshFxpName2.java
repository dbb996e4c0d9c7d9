/*
 * Parses a version 4 name reply: the request id, a count, then for each entry a file name followed
 * by a version 4 attribute block, with no long-name string between them. Owner, group and extended
 * names inside the attributes are decoded with the given charset.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/**
 * <B>SSH_FXP_NAME</B> packet of SFTP version 4: names carry no long name.
 */
public class SshFxpName2 extends SshFxpName {

    public static SftpPacket readFrom(InputStream stream, String charset) throws IOException {
        long id = SshUint32.readLongFrom(stream);
        // The count sizes the array directly; a count of 0 yields an empty list of names.
        SftpName[] names = new SftpName[SshUint32.readIntFrom(stream)];
        for (int i = 0; i < names.length; i++) {
            // The file name is passed on as raw bytes and is not decoded with the charset.
            names[i] = new SftpName(SshString.readValue(stream), SftpFileAttributes2.readFrom(stream, charset));
        }
        SftpPacket packet = new SshFxpName2(names);
        packet.setId(id);
        return packet;
    }

    public SshFxpName2(SftpName[] names) {
        super(names);
    }
}
