/*
 * Version 2 SFTP client: it builds SftpFile2 handles for paths and adds a rename operation that
 * sends an SshFxpRename request, leaving the reply check to the inherited sendStatusRequest. The
 * public constructor finishes setup itself, while the protected one leaves reader setup and
 * protocol start to a subclass constructor.
 */
package com.elrorio.inet.sftp.v2;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpClient;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.packets.SshFxpRename;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Checks;

import java.io.IOException;

public class SftpClient2
        extends SftpClient {

    public static final int VERSION = 2;

    public SftpClient2(Connection aConnection, SftpConfiguration aConfiguration) throws IOException {
        super(VERSION, aConnection, aConfiguration);
        // Reader setup and protocol start happen here rather than in the protected constructor, so
        // a subclass can run them once from its own constructor.
        setupReader();
        initProtocol();
    }

    /**
     * Skips setupReader and initProtocol, so a subclass that uses this constructor must call both
     * itself, as SftpClient3 does.
     */
    protected SftpClient2(int version, Connection aConnection, SftpConfiguration aConfiguration) throws IOException {
        super(version, aConnection, aConfiguration);
    }

    @Override
    public JFile getFile(String aPath) {
        Checks.check(aPath);

        return new SftpFile2(aPath, this);
    }

    @Override
    public JFile getFile(JFile aParent, String aChild) {
        Checks.check(aParent);
        Checks.check(aChild);

        // The parent must be an SftpFile2 for the cast below, and any other JFile fails the check.
        Checks.check(aParent instanceof SftpFile2, "");
        return new SftpFile2(((SftpFile2)aParent), aChild, this);
    }

    @Override
    public JFile getFile(JFile aParent, String aChild, SftpFileAttributes aAttributes) {
        Checks.check(aParent);
        Checks.check(aChild);

        Checks.check(aParent instanceof SftpFile2, "");
        return new SftpFile2(((SftpFile2)aParent), aChild, aAttributes, this);
    }

    public void rename(String aOldPath, String aNewPath) throws SftpException {
        SshFxpRename request = new SshFxpRename(aOldPath, aNewPath);
        sendStatusRequest(request);
    }

}
