/*
 * Version 3 file handle that resolves and creates symbolic links through its SftpClient3.
 */
package com.elrorio.inet.sftp.v3;

import com.elrorio.inet.file.JFile;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v2.SftpFile2;
import com.elrorio.util.Checks;

public class SftpFile3
    extends SftpFile2 {

    public SftpFile3(String aPath, SftpClient3 aClient) {
        super(aPath, aClient);
    }

    public SftpFile3(SftpFile3 aParent, String aChild, SftpClient3 aClient) {
        super(aParent, aChild, aClient);
    }

    protected SftpFile3(SftpFile3 aParent, String aChild, SftpFileAttributes aAttributes, SftpClient3 aClient) {
        super(aParent, aChild, aAttributes, aClient);
    }

    @Override
    public JFile getLinkTarget() throws SftpException {
        // The local variable shadows the path field, so the field, this file's own path, is what
        // gets sent, and the client's getFile wraps the returned target.
        String path = ((SftpClient3)client).readLink(this.path);
        return client.getFile(path);
    }

    public void createNewLink(String aTargetPath) throws SftpException {
        Checks.check(aTargetPath);
        // If the file already exists this returns silently, so no link is made and the target is
        // never checked.
        if (exists()) {
            return;
        }

        ((SftpClient3)client).symlink(path, aTargetPath);
        // This runs only after the symlink request returns without throwing.
        initAbsolutePath();
    }
}
