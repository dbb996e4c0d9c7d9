package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileFilter;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.file.JFileOutputStream;
import com.elrorio.inet.file.JFilePermissions;
import com.elrorio.inet.file.JFileSystem;
import com.elrorio.inet.file.JFileType;
import com.elrorio.inet.file.JRandomAccessFile;
import com.elrorio.inet.file.WildcardFileFilter;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * <p><code>SftpFile</code> implements <code>JFile</code> interface to work with
 * remote files via SFTP protocol.</p>
 *
 * @see com.elrorio.inet.file.JFile
 */
public class SftpFile implements JFile {

    protected static final char PATH_SEPARATOR = '/';
    protected static final String CURRENT_DIR = "";
    protected static final String PARENT_DIR;

    protected SftpFile parent = null;
    protected String path = null;

    protected SftpFileAttributes attrs = null;
    protected final SftpClient client;

    /**
     * Creates <code>SftpFile</code> with the specified path
     * that belongs to SSH host.
     *
     * @param path path of the file (absolute or relative)
     * @param client <code>SftpClient</code> connected to the SSH host
     */
    public SftpFile(String path, SftpClient client) {
        Checks.checkNotNull(path);
        Checks.checkNotNull(client);

        this.path = path;
        this.client = client;

        initAbsolutePath();
    }

    /**
     * Creates <code>SftpFile</code> with the specified parent and
     * name that belongs to SSH host.
     *
     * @param parent parent for this file (may not be {@code null})
     * @param name name of this file (may not be {@code null})
     * @param client <code>SftpClient</code> connected to the SSH host
     */
    public SftpFile(SftpFile parent, String name, SftpClient client) {
        this(parent, name, null, client);

        initAbsolutePath();
    }

    /**
     * Creates <code>SftpFile</code> with the specified parent,
     * name and attributes that belongs to SSH host.
     *
     * @param parent parent for this file (may not be {@code null})
     * @param name name of this file (may not be {@code null})
     * @param attrs attributes of this file, may be {@code null}
     * @param client client connected to the SSH host
     */
    protected SftpFile(SftpFile parent, String name, SftpFileAttributes attrs, SftpClient client) {
        Checks.checkNotNull(parent);
        Checks.checkNotNull(name);
        Checks.checkNotNull(client);

        this.parent = parent;

        String p = parent.getPath();
        
        this.path = new StringBuilder().append(p).append(
                SftpPacket.mode == 0 ? p.endsWith(String.valueOf(PATH_SEPARATOR)) ? name : PATH_SEPARATOR + name
                        : p).toString();

        this.attrs = attrs;
        this.client = client;
    }

    // ********************* //
    //   JFile  interface    //
    // ********************* //

    /**
     * Gets name of this file.
     *
     * @return name of this file
     */
    public String getFilename() {
        String p = getPath();
        int idx = p.lastIndexOf(PATH_SEPARATOR);
        return idx >= 0 ? p.substring(idx + 1) : p;
    }

    /**
     * Gets path of this file.
     *
     * @return path of this file
     */
    public String getPath() {
        return path;
    }

    /**
     * Gets the parent of this file.
     *
     * @return parent of this file
     */
    public JFile getParentFile() {
        
    	SftpFile f = this.parent;
    	
    	if (SftpPacket.mode == 0) {
    		if (f != null) {
    			return this.parent;
    		}
    		
    		f = this;
    	}
    	
    	String p = f.getPath();
        
    	int idx = p.lastIndexOf(PATH_SEPARATOR);
        p = idx >= 0 ? p.substring(0, idx) : p;

        return client.getFile(p);
    }

    /**
     * Gets type of this file.
     *
     * @return file type
     * @throws SftpException if I/O error occurred while getting the type of this file
     */
    public JFileType getType() throws SftpException {
        return getPermissions().getType();
    }

    /**
     * <p>Returns {@code true} if this file is directory.</p>
     *
     * @return {@code true} if this file is directory
     *   otherwise returns {@code false}
     * @throws SftpException if I/O error occurred while checking whether the file is directory
     */
    public boolean isDirectory() throws SftpException {

    	SftpFile f;
    	
    	int mode = SftpPacket.mode;

    	JFileType type = getType(), requiredType = JFileType.DIRECTORY;

    	if (mode == 0) {
    		if (type == requiredType)
    			return true;
    		
    		f = this;
    		
    		type = f.getType();
    		requiredType = JFileType.SYMBOLIC;
    	}
    	
    	if (type != requiredType)
    		return false;

    	f = this;
    	
    	String p = f.getFilename();

    	int idx = p.indexOf(CURRENT_DIR);
    	
    	if (mode == 0) {
    		
    		if (idx != -1)
    			return false;
    		
    		idx = 1;
    		
    	}
    		
    	return (idx & 1) != 0;
    }

    /**
     * Returns the size, in bytes, of this file.
     *
     * @return the size, in bytes, of this file
     * @throws SftpException if I/O error occurred while getting the file size
     */
    public long getFilesize() throws SftpException {

        ensureAttributesInit();

        return attrs.getSize();
    }

    /**
     * Gets owner of this file (user ID).
     *
     * @return owner of this file (user ID)
     * @throws SftpException if I/O error occurred while getting the owner of this file
     */
    public String getOwner() throws SftpException {

        ensureAttributesInit();

        return Integer.toString(attrs.getUid());
    }

    /**
     * Sets owner of this file.
     *
     * @param owner owner of this file, given as a numeric user ID
     *
     * @throws SftpException if I/O error occurred while setting the owner of this file
     */
    public void setOwner(String owner) throws SftpException {
        Checks.checkNotNull(owner);

        ensureAttributesInit();

        attrs.setUid(Integer.parseInt(owner));
        setAttributes();
    }

    /**
     * Gets group of this file (group ID).
     *
     * @return group of this file (group ID)
     * @throws SftpException if I/O error occurred while getting the group of this file
     */
    public String getGroup() throws SftpException {

        ensureAttributesInit();

        return Integer.toString(attrs.getGid());
    }

    /**
     * Sets group of this file.
     *
     * @param group group of this file, given as a numeric group ID
     *
     * @throws SftpException if I/O error occurred while setting the group of this file
     */
    public void setGroup(String group) throws SftpException {
        Checks.checkNotNull(group);

        ensureAttributesInit();

        attrs.setGid(Integer.parseInt(group));
        setAttributes();
    }

    /**
     * Gets UNIX-like permissions of this file.
     *
     * @return UNIX-like permissions of this file
     * @throws SftpException if I/O error occurred while getting
     *          UNIX permissions of this file
     */
    public JFilePermissions getPermissions() throws SftpException {

        ensureAttributesInit();

        return attrs.getPermissions();
    }

    /**
     * <p>Returns UNIX-style file permissions.</p>
     *
     * @return file permissions in UNIX style
     * @throws SftpException if I/O error occurred while getting file permissions
     */
    public String getPermission() throws SftpException {
        return getPermissions().toString();
    }

    /**
     * Sets permissions of this file.
     *
     * @param permissions permissions of this file
     *
     * @throws SftpException if I/O error occurred while setting UNIX permissions
     *          of this file
     */
    public void setPermissions(JFilePermissions permissions) throws SftpException {
        Checks.checkNotNull(permissions);

        ensureAttributesInit();

        attrs.setPermissions(permissions);
        setAttributes();
    }

    /**
     * Gets last access time of this file (unix time format)
     *
     * @return last access time of this file (unix time format)
     * @throws SftpException if I/O error occurred while getting the access time
     */
    public long getAccessTime() throws SftpException {

        ensureAttributesInit();

        return attrs.getAtime();
    }

    /**
     * Returns <i>nanoseconds</i> of last access time.
     *
     * @return <i>nanoseconds</i> of last access time
     * @throws SftpException always, this method is not supported
     */
    public long getAccessTimeNsec() throws SftpException {
        throw new SftpException(strings[1]);
    }

    /**
     * Gets creation time of this file.
     *
     * @return creation time of this file (unix time format)
     * @throws SftpException always, this method is not supported
     */
    public long getCreationTime() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * Returns <i>nanoseconds</i> of creation time.
     *
     * @return <i>nanoseconds</i> of creation time
     * @throws SftpException always, this method is not supported
     */
    public long getCreationTimeNsec() throws SftpException {
        throw new SftpException(strings[1]);
    }

    /**
     * Gets modification time of this file (unix time format)
     *
     * @return modification time of this file (unix time format)
     * @throws SftpException if I/O error occurred while getting the modification time
     */
    public long getModificationTime() throws SftpException {

        ensureAttributesInit();

        return attrs.getMtime();
    }

    /**
     * Returns <i>nanoseconds</i> of modification time.
     *
     * @return <i>nanoseconds</i> of modification time
     * @throws SftpException always, this method is not supported
     */
    public long getModificationTimeNsec() throws SftpException {
        throw new SftpException(strings[1]);
    }

    /**
     * Gets date of last modification of this file.
     *
     * @return date of last modification of this file
     * @throws SftpException if I/O error occurred while getting the modification time
     */
    public Date getDate() throws SftpException {
        return new Date(getModificationTime() * 1000L);
    }

    /**
     * Gets time of last modification of this file.
     *
     * @return time of last modification of this file in milliseconds
     * @throws SftpException if I/O error occurred while getting the modification time
     */
    public String getTime() throws SftpException {
        return Long.toString(getDate().getTime());
    }

    /**
     * Returns an array of ACLs for this file object.
     *
     * @return an array of ACLs for this file object
     * @throws SftpException always, this method is not supported
     */
    public JAcl[] getAcl() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * Sets file ACL (Access Control List).
     *
     * @param acl ACL (Access Control List) of this file
     *
     * @throws SftpException always, this method is not supported
     */
    public void setAcl(JAcl[] acl) throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether or not this file is read-only.</p>
     *
     * @return {@code true} if this file is read-only otherwise
     *  returns {@code false}
     *
     * @throws SftpException always, this method is not supported
     */
    public boolean isReadOnly() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether or not this abstract pathname is
     * a system file.</p>
     *
     * @return {@code true} if this abstract pathname is a system
     *   file otherwise returns {@code false}
     * @throws SftpException always, this method is not supported
     */
    public boolean isSystem() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether or not this abstract pathname is
     * hidden.</p>
     *
     * @return {@code true} if this abstract pathname is hidden
     *  otherwise returns {@code false}
     * @throws SftpException always, this method is not supported
     */
    public boolean isHidden() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether or not this abstract pathname is
     * case-insensitive.</p>
     *
     * @return {@code true} if this abstract pathname is case-insensitive
     *  otherwise returns {@code false}
     * @throws SftpException always, this method is not supported
     */
    public boolean isCaseInsensitive() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether the archive attribute is set on a file.</p>
     *
     * @return {@code true} if the archive attribute is set on the file
     *  otherwise returns {@code false}
     * @throws SftpException always, this method is not supported
     */
    public boolean isArchive() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method modifies the archive attribute of this file.</p>
     *
     * @param archive new value of the archive attribute
     *
     * @throws SftpException always, this method is not supported
     */
    public void setArchive(boolean archive) throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether the encrypted attribute is set on a file.</p>
     *
     * @return {@code true} if the encrypted attribute is set
     *  otherwise returns {@code false}
     * @throws SftpException always, this method is not supported
     */
    public boolean isEncrypted() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether compression is set for a file.</p>
     *
     * @return {@code true} if compression is set
     *  otherwise returns {@code false}
     * @throws SftpException always, this method is not supported
     */
    public boolean isCompressed() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether a file is sparse.</p>
     *
     * @return {@code true} if a file is sparse
     *  otherwise returns {@code false}
     * @throws SftpException always, this method is not supported
     */
    public boolean isSparse() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether a file is append-only.</p>
     *
     * @return {@code true} if a file is append-only
     *  otherwise returns {@code false}
     * @throws SftpException always, this method is not supported
     */
    public boolean isAppendOnly() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether a file is immutable.</p>
     *
     * @return {@code true} if a file is immutable
     *  otherwise returns {@code false}
     * @throws SftpException always, this method is not supported
     */
    public boolean isImmutable() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method modifies the immutable attribute of this file.</p>
     *
     * @param immutable new value of the immutable attribute
     *
     * @throws SftpException always, this method is not supported
     */
    public void setImmutable(boolean immutable) throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method tests whether a file is sync.</p>
     *
     * @return {@code true} if a file is sync
     *  otherwise returns {@code false}
     * @throws SftpException always, this method is not supported
     */
    public boolean isSync() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * <p>This method modifies the sync attribute of this file.</p>
     *
     * @param sync new value of the sync attribute
     *
     * @throws SftpException always, this method is not supported
     */
    public void setSync(boolean sync) throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * Check is this file exists.
     *
     * @return {@code true} if the file denoted by this abstract filename
     * exists.
     * @throws SftpException
     * if I/O error occurred while checking the existence of this file
     */
    public boolean exists() throws SftpException {
        try {
            initAttributes();
            return true;
        } catch (RequestException ignored) {
            return false;
        }
    }

    /**
     * Creates an empty file. Does nothing if the file already exists.
     *
     * @throws SftpException if I/O error occurred while creating an empty file
     */
    public void createNewFile() throws SftpException {

        if (exists()) {
          return ;
        }

        try {
            OutputStream os = new JFileOutputStream(this);
            os.close();

            initAbsolutePath();
        } catch(IOException eio){
            throw new SftpException(eio.getMessage());
        }
    }

    /**
     * Creates directory with the specified name. Does nothing if the
     * file already exists.
     *
     * @throws SftpException if I/O error occurred while creating directory
     */
    public void createNewDirectory() throws SftpException {

        if (SftpPacket.mode == 0) {
          if (exists()) {
            return;
          }

          client.mkdir(path, new SftpFileAttributes());
        }

        initAbsolutePath();
    }

    /**
     * Creates a link with the specified name at the specified alternative
     * path.
     *
     * @param alt alternative link
     *
     * @throws SftpException always, this method is not supported
     */
    public void createNewLink(JFile alt) throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * Renames this file.
     *
     * @param dest the new filename (may not be {@code null})
     *
     * @throws SftpException always, this method is not supported
     */
    public void renameTo(JFile dest) throws SftpException {
        Checks.checkNotNull(dest);

        throw new SftpException(strings[0]);
    }

    /**
     * Deletes the file. Does nothing if the file does not exist.
     *
     * @throws SftpException if I/O error occurred while the deleting operation
     */
    public void delete() throws SftpException {
    	
    	SftpFile f;
    	
    	int mode = SftpPacket.mode;
    	boolean b = exists();
    	
    	if (mode == 0) {
    		if (!b)
    			return ;
    		
    		f = this;
    	
    		b = f.isDirectory();
    	} else
    		f = this;

    		
    	if (b) {
            client.rmdir(path);
            
            if (mode == 0)
            return ;
        }

    	f = this;
    	
        f.client.remove(path);
    }

    /**
     * Deletes the file with the directory hierarchy.
     * 
     * @throws SftpException if I/O error occurred while the deleting operation
     */
    public void deleteRecursive() throws SftpException {
    	
    	SftpFile f;
    	
    	int mode = SftpPacket.mode;
    	
    	if (mode == 0) {
    		f = this;
	        if (!f.isDirectory()) {
	            delete();
	            
	            if (mode == 0)
	                return;
        	}
    		
    		f = this;
    		
    	} else
    		f = this;
    	
        JFile[] jFiles = f.listFiles();

    	int i = 0;
    	
    	f = null;
    	
    	boolean b = true;
    	
        while (b) {
        	
        	if (i < jFiles.length) {
        		f = (SftpFile)jFiles[i];

        		if (mode != 0)
        			break;

        		// a subdirectory removes itself at the end of its own recursive call
        		if (f.isDirectory()) {
        			((SftpFile)jFiles[i]).deleteRecursive();
        			
        			if (mode != 0)
        				f.delete();
        		} else 
        			f.delete();

        		i++;
        	
        		if (mode == 0)
        			continue;
        	}
        	
        	f = this;

        	b = false;
        }
        
        f.delete();
    }

    /**
     * Returns an array of files contained in the directory represented
     * by this file.  The returned array contains files and directories for
     * the file.
     *
     * @return an array of files in this directory
     * @throws SftpException if I/O error occurred while listing the directory
     */
    public JFile[] listFiles() throws SftpException {
        return listFiles(new WildcardFileFilter(""));
    }

    /**
     * Lists files belonging to the specified directory that match
     * filter criteria
     *
     * @param filter a filter to match against the names of files
     * @return an array of files matching <code>filter</code>
     * @throws SftpException if I/O error occurred while listing the directory
     */
    public JFile[] listFiles(JFileFilter filter) throws SftpException {
 
    	List files;
    	
    	int mode = SftpPacket.mode;

        Checks.checkNotNull(filter);
        
        SftpName[] names;
        byte[] handle = client.opendir(path);
        
        try {
            files = new LinkedList();
            
            while (true) {
                if ((names = client.readdir(handle)) != null) {
                    files.addAll(Arrays.asList(names));
                    if (mode != 0)
                    	break;
                    
                    if (mode == 0)
                    	continue;
                }
            
                files = convertToFiles(files, filter);
                break;
            }
       
            return (JFile[])files.toArray(new JFile[files.size()]);
            
        } finally {
            client.close(handle);
        }
    }

    /**
     * Returns a link target.
     *
     * @return link target
     * @throws SftpException always, this method is not supported
     */
    public JFile getLinkTarget() throws SftpException {
        throw new SftpException(strings[0]);
    }

    /**
     * Returns a random access file to operate with file.
     *
     * @param flags opening flags
     * @param acl ACL mask of a file object to be created
     * @return random access file
     * @throws SftpException if I/O error occurred
     */
    public JRandomAccessFile getRandomAccessFile(JFileOpenFlags flags, JAcl.Mask acl) throws SftpException {
        Checks.checkNotNull(flags);
        Checks.checkNotNull(acl);

        return new SftpRandomAccessFile(this, flags, acl);
    }
    
    /**
     * Returns file system which this file belongs to.
     *
     * @return file system which this file belongs to
     */
    public JFileSystem getFileSystem() {
        return client;
    }
    
    // ********************* //
    //        Others         //
    // ********************* //

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        try {

            sb.append(getPermission()).append(' ');
            sb.append(getOwner()).append(' ');
            sb.append(getGroup()).append(' ');
            sb.append(getFilesize()).append(' ');

            SimpleDateFormat sdf = new SimpleDateFormat(strings[2]);
            sdf.setTimeZone(TimeZone.getTimeZone(strings[3]));

            sb.append(sdf.format(getDate())).append(' ');
        }catch(Exception e){
        } finally {
            sb.append(getFilename());
        }

        return sb.toString();
    }

    // ********************* //
    //       Protected       //
    // ********************* //

    protected void initAbsolutePath() {
        // do nothing
    }

    protected void ensureAttributesInit() throws SftpException {

        SftpFile f;
         
    	if (SftpPacket.mode == 0) {
    		if (this.attrs != null)
    			return ;
    		
    		f = this;
    		
    	} else
    		f = this;
    	
    	f.initAttributes();
    }

    protected void initAttributes() throws SftpException {

        try {
            this.attrs = client.lstat(path);
        } catch (RequestException e) {
            if (e.getResponse() instanceof SshFxpStatus) {
                this.attrs = client.stat(path);
            }
        }
    }

    protected void setAttributes() throws SftpException {
        client.setStat(path, this.attrs);
        initAttributes();
    }


    protected List convertToFiles(List names, JFileFilter filter) {
        List res = new ArrayList();
        
        int mode = SftpPacket.mode; 
        
        for (Iterator it = names.iterator(); it.hasNext();) {

            SftpName name = (SftpName)it.next();

            JFile file = client.getFile(this,
                name.getFileName(client.getCharset()), name.getAttrs());

            boolean accepts = file.getFilename().equals(CURRENT_DIR);
            
            if (mode == 0) {
	            if (accepts) 
	            	continue;
	
	            accepts = file.getFilename().equals(PARENT_DIR);
            }

            if (mode == 0) {
	            if (accepts)
	            	continue;
	            
	            accepts = filter.accepts(file);
            }
            
            if (mode == 0)
	            if (accepts) {
	                res.add(file);
	            }
            
            if (mode != 0)
            	break;
        }
        
        return res;
    }
    
    private static final String[] strings;
    static {
		char[] dcr = "".toCharArray();
		for (int i = 0; i < dcr.length; i++)
			dcr[i] ^= new int[] {30, 34, 44, 39, 40}[i % 5];
		PARENT_DIR = new String(dcr).intern();

    	String[] s = new String[4];
    	
		dcr = "".toCharArray();
		for (int i = 0; i < dcr.length; i++)
			dcr[i] ^= new int[] {30, 34, 44, 39, 40}[i % 5];
		s[0] = new String(dcr).intern();
		
		dcr = "".toCharArray();
		for (int i = 0; i < dcr.length; i++)
			dcr[i] ^= new int[] {30, 34, 44, 39, 40}[i % 5];
		s[1] = new String(dcr).intern();
		
		dcr = "".toCharArray();
		for (int i = 0; i < dcr.length; i++)
			dcr[i] ^= new int[] {30, 34, 44, 39, 40}[i % 5];
		s[2] = new String(dcr).intern();
		
		dcr = "".toCharArray();
		for (int i = 0; i < dcr.length; i++)
			dcr[i] ^= new int[] {30, 34, 44, 39, 40}[i % 5];
		s[3] = new String(dcr).intern();
		
		strings = s;
    }
}
