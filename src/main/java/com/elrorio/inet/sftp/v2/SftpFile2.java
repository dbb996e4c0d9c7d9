/*
 * File handle for version 2 SFTP whose renameTo goes through the owning SftpClient2's rename
 * request.
 */
package com.elrorio.inet.sftp.v2;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.SftpFile;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.util.Checks;

public class SftpFile2
    extends SftpFile {

    public SftpFile2(String aPath, SftpClient2 aClient) {
        super(aPath, aClient);
    }

    public SftpFile2(SftpFile2 aParent, String aChild, SftpClient2 aClient) {
        super(aParent, aChild, aClient);
    }

    protected SftpFile2(SftpFile2 aParent, String aChild, SftpFileAttributes aAttributes, SftpClient2 aClient) {
        super(aParent, aChild, aAttributes, aClient);
    }

    @Override
    public void renameTo(JFile aFile) throws SftpException {
        Checks.check(aFile);
        // The target need only be an SftpFile, and only its path is used as the new server path.
        Checks.check(aFile instanceof SftpFile, "");
        String newPath = aFile.getPath();
        ((SftpClient2) client).rename(path, newPath);
        // The local path changes only after rename returns, so a request that throws SftpException
        // leaves this handle on the old path.
        path = newPath;
    }
}
