/*
 * Describes one file or directory of a local or remote file system. It gives the name, path and
 * parent, the type and size, owner, group, permissions, times, ACL entries and attribute flags,
 * plus operations to create, link, rename, delete and list the entry and to open its content.
 * Apart from getFilename, getPath, getParentFile and getFileSystem, every method declares
 * IOException, so most queries may reach the file system. Content is read and written through the
 * JRandomAccessFile that getRandomAccessFile returns.
 */
package com.elrorio.inet.file;

import java.io.IOException;
import java.util.Date;

/**
 * <p><code>JFile</code> is a file or directory of a local or remote
 * file system.</p>
 */
public interface JFile {

    String getFilename();

    String getPath();

    JFile getParentFile();

    /**
     * JFileType follows the SFTP type order; a JFilePermissions built from a POSIX mode derives
     * the same type from its S_IFMT bits.
     */
    JFileType getType() throws IOException;

    boolean isDirectory() throws IOException;

    long getFilesize() throws IOException;

    String getOwner() throws IOException;

    void setOwner(String owner) throws IOException;

    String getGroup() throws IOException;

    void setGroup(String group) throws IOException;

    /**
     * JFilePermissions keeps the full POSIX mode, type bits included, and prints it in the
     * drwxr-xr-x style.
     */
    JFilePermissions getPermissions() throws IOException;

    String getPermission() throws IOException;

    void setPermissions(JFilePermissions permissions) throws IOException;

    long getAccessTime() throws IOException;

    long getAccessTimeNsec() throws IOException;

    long getCreationTime() throws IOException;

    long getCreationTimeNsec() throws IOException;

    long getModificationTime() throws IOException;

    long getModificationTimeNsec() throws IOException;

    Date getDate() throws IOException;

    String getTime() throws IOException;

    JAcl[] getAcl() throws IOException;

    void setAcl(JAcl[] acl) throws IOException;

    boolean isReadOnly() throws IOException;

    boolean isSystem() throws IOException;

    boolean isHidden() throws IOException;

    boolean isCaseInsensitive() throws IOException;

    boolean isArchive() throws IOException;

    void setArchive(boolean archive) throws IOException;

    boolean isEncrypted() throws IOException;

    boolean isCompressed() throws IOException;

    boolean isSparse() throws IOException;

    boolean isAppendOnly() throws IOException;

    boolean isImmutable() throws IOException;

    void setImmutable(boolean immutable) throws IOException;

    boolean isSync() throws IOException;

    void setSync(boolean sync) throws IOException;

    boolean exists() throws IOException;

    void createNewFile() throws IOException;

    void createNewDirectory() throws IOException;

    void createNewLink(JFile alt) throws IOException;

    void renameTo(JFile dest) throws IOException;

    void delete() throws IOException;

    void deleteRecursive() throws IOException;

    JFile[] listFiles() throws IOException;

    /**
     * The filter's accepts method decides on each entry; WildcardFileFilter tests getFilename
     * against its wildcard pattern.
     */
    JFile[] listFiles(JFileFilter filter) throws IOException;

    JFile getLinkTarget() throws IOException;

    /**
     * JFileOutputStream calls this with WRITE, CREATE and TRUNCATE and an empty mask, then writes
     * sequentially from the start.
     */
    JRandomAccessFile getRandomAccessFile(JFileOpenFlags flags, JAcl.Mask acl) throws IOException;

    JFileSystem getFileSystem();
}
