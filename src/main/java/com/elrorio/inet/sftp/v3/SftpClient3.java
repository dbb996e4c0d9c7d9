/*
 * Version 3 SFTP client that adds reading and creating symbolic links and stricter reply checks.
 * setupReader maps status replies to SshFxpStatus2, and both assert methods test responses against
 * that class. assertNoError rejects any status reply, while assertStatusOK accepts only a status
 * reply with code 0. readLink combines these checks with a name reply, and getFile returns
 * SftpFile3 handles tied to this client.
 */
package com.elrorio.inet.sftp.v3;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.RequestException;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.sftp.v2.SftpClient2;
import com.elrorio.inet.sftp.v3.packets.SshFxpReadlink;
import com.elrorio.inet.sftp.v3.packets.SshFxpStatus2;
import com.elrorio.inet.sftp.v3.packets.SshFxpSymlink;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Checks;

import java.io.IOException;

public class SftpClient3
    extends SftpClient2 {

    public static final int VERSION = 3;

    public SftpClient3(Connection aConnection, SftpConfiguration aConfiguration) throws IOException {
        super(VERSION, aConnection, aConfiguration);
        setupReader();
        initProtocol();
    }

    protected SftpClient3(int version, Connection aConnection, SftpConfiguration aConfiguration) throws IOException {
        super(version, aConnection, aConfiguration);
    }

    @Override
    protected void setupReader() {
        // The base registrations run first, so the mapping of SshFxpStatus.TYPE to SshFxpStatus2
        // is made after them.
        super.setupReader();
        registerPacket(SshFxpStatus.TYPE, SshFxpStatus2.class);
    }

    @Override
    public JFile getFile(String aPath) {
        Checks.check(aPath);

        return new SftpFile3(aPath, this);
    }

    @Override
    public JFile getFile(JFile aParent, String aChild) {
        Checks.check(aParent);
        Checks.check(aChild);

        Checks.check(aParent instanceof SftpFile3, messages[1]);
        return new SftpFile3((SftpFile3)aParent, aChild, this);
    }

    @Override
    public JFile getFile(JFile aParent, String aChild, SftpFileAttributes aAttributes) {
        Checks.check(aParent);
        Checks.check(aChild);

        Checks.check(aParent instanceof SftpFile3, messages[1]);
        return new SftpFile3((SftpFile3)aParent, aChild, aAttributes, this);
    }

    public String readLink(String aPath) throws SftpException {
        SshFxpReadlink req;
        SftpPacket resp;
        req = new SshFxpReadlink(aPath);
        resp = sendRequest(req);
        // A successful link read answers with a name list, so any status reply here counts as
        // failure, whatever its code.
        assertNoError(req, resp);
        if (!(resp instanceof SshFxpName)) {
            throw new RequestException(messages[0], req, resp);
        }
        SftpName names[] = ((SshFxpName)resp).getNames();
        if (names.length == 0) {
            throw new RequestException(messages[2], req, resp);
        }
        // Only the first name is used, decoded with the client charset, so with two names the
        // second is ignored.
        return names[0].getFileName(getCharset());
    }

    public void symlink(String aNewLinkPath, String aTargetPath) throws SftpException {
        SshFxpSymlink request = new SshFxpSymlink(aNewLinkPath, aTargetPath);
        sendStatusRequest(request);
    }

    @Override
    protected void assertNoError(SftpPacket aRequest, SftpPacket aResponse) throws RequestException {
        // Any other response type passes, and a status reply throws with its message even when its
        // code is 0.
        if (!(aResponse instanceof SshFxpStatus2)) {
            return;
        } else {
            SshFxpStatus2 status2 = (SshFxpStatus2)aResponse;
            throw new RequestException(status2.getMessage(), aRequest, aResponse);
        }
    }

    @Override
    protected void assertStatusOK(SftpPacket aRequest, SftpPacket aResponse) throws RequestException {
        if (!(aResponse instanceof SshFxpStatus2)) {
            throw new RequestException(messages[0], aRequest, aResponse);
        }
        SshFxpStatus2 status = (SshFxpStatus2)aResponse;
        // For example, a status with code 2 throws with the server message, while code 0 returns
        // normally.
        if (status.getCode() != 0) {
            throw new RequestException(status.getMessage(), aRequest, aResponse);
        }
    }

    /**
     * Entry 0 is used for a reply of the wrong type, entry 1 for a parent that is not an
     * SftpFile3, and entry 2 for an empty name list.
     */
    private static final String[] messages = {"", "", ""};

}
