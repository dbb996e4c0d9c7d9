/*
 * A remote file of SFTP version 4. Owner, group and creation time come from SftpFileAttributes2,
 * which ensureAttributesInit loads on first use and which is cast from the inherited attrs field.
 * The setters change those cached attributes and then call setAttributes.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.v3.SftpFile3;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.util.Checks;

/**
 * <code>SftpFile4</code> is a remote file of SFTP version 4: owner and group
 * are names, and the creation time is known.
 */
public class SftpFile4 extends SftpFile3 {

    public SftpFile4(String path, SftpClient4 client) {
        super(path, client);
    }

    public SftpFile4(SftpFile4 parent, String child, SftpClient4 client) {
        super(parent, child, client);
    }

    protected SftpFile4(SftpFile4 parent, String child, SftpFileAttributes2 attrs, SftpClient4 client) {
        super(parent, child, attrs, client);
    }

    @Override
    public String getOwner() throws SftpException {
        return getAttributes().getOwner();
    }

    @Override
    public void setOwner(String owner) throws SftpException {
        // The null check runs before the cache is touched, so a null owner leaves the attributes
        // unchanged.
        Checks.checkNotNull(owner);
        getAttributes().setOwner(owner);
        setAttributes();
    }

    @Override
    public String getGroup() throws SftpException {
        return getAttributes().getGroup();
    }

    @Override
    public void setGroup(String group) throws SftpException {
        Checks.checkNotNull(group);
        getAttributes().setGroup(group);
        setAttributes();
    }

    @Override
    public long getCreationTime() throws SftpException {
        return getAttributes().getCreateTime();
    }

    @Override
    public void createNewDirectory() throws SftpException {
        // Returns quietly when exists() is true, so a second call is harmless. After mkdir,
        // initAbsolutePath runs again for the new directory.
        if (exists()) {
            return;
        }
        client.mkdir(path, new SftpFileAttributes2());
        initAbsolutePath();
    }

    /**
     * ensureAttributesInit must run first so attrs is loaded; the cast holds only if it was loaded
     * as SftpFileAttributes2.
     */
    private SftpFileAttributes2 getAttributes() throws SftpException {
        ensureAttributesInit();
        return (SftpFileAttributes2) attrs;
    }
}
