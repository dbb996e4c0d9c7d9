package com.elrorio.inet.sftp;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

/**
 * <code>SftpPacket</code> is abstract class to be base
 * implementation for all SFTP packets used in the SFTP
 * subsystem.
 */
public abstract class SftpPacket {
	
	public static int mode = 0;

    static {

      char[] dcr = "".toCharArray();
      
      for (char i = 0; i < dcr.length; i++) {
	     dcr[i] ^= new int[] {58, 118, 68, 110, 116}[i % 5];
      }
      String ms = (new String(dcr));
      messageSeparator = ms.intern();
      
    }
	
    protected final int type;
    protected long id = 0;
    
    private static final String readMethodName;
    private static final Class[] readParamTypes;
    static {
    	
	      char[] dcr = "".toCharArray();
	      for (char i = 0; i < dcr.length; i++)
		     dcr[i] ^= new int[] {58, 118, 68, 110, 116}[i % 5];
		  readMethodName = (new String(dcr)).intern();
		  
		  readParamTypes = new Class[]{InputStream.class, String.class};
    }
    
    /**
     * Reads <code>SftpPacket</code> from the <code>InputStream</code>
     * by invoking the static read method of the given packet class.
     *
     * @param istream input stream
     * @param type packet class
     * @param charset charset passed on to the packet's read method
     * @return constructed SftpPacket
     * @throws SftpException if an error occurred while reading packet
     */
    public static SftpPacket readFrom(InputStream istream, Class type, String charset) throws SftpException {
    	
        try {
	        Method method = type.getMethod(readMethodName, readParamTypes);
	        return (SftpPacket)method.invoke(null, istream, charset);
        } catch (InvocationTargetException e) {
        		Throwable t = e.getTargetException();
        		throw new SftpException(t.getClass().getName() + 
                        messageSeparator + t.getMessage(), e);
	    } catch (Exception e) {
	        Exception cause = null;
	        
	        if (SftpPacket.mode == 0) {
	        	if (e instanceof SftpException) {
		            cause = ((SftpException)e).getException();
		        } else cause = e;
	        } else cause = e;
	        
	        throw new SftpException(e.getClass().getName() + 
	                messageSeparator + e.getMessage(), cause);
        }
    }

    public static SftpPacket readFrom(SshReader sr, Class type) throws SftpException {
        try {
 	        Method method = type.getMethod(readMethodName, readParamTypes);
 	        return (SftpPacket)method.invoke(null, sr, StandardCharsets.UTF_8.name());
        } catch (InvocationTargetException e) {
    		Throwable t = e.getTargetException();
    		throw new SftpException(t.getClass().getName() + 
                    messageSeparator + t.getMessage(), e);
        } catch (Exception e) {
	        Exception cause = null;
	        if (SftpPacket.mode == 0) {
	        	if (e instanceof SftpException) {
		            cause = ((SftpException)e).getException();
		        } else cause = e;
	        } else cause = e;
	        throw new SftpException(e.getClass().getName() + 
	                messageSeparator + e.getMessage(), cause);
        }
    }
    
    private static final String messageSeparator;

    /**
     * Base constructor sets SftpPacket type. Type field cannot be modified.
     *
     * @param type type of SftpPacket
     */
    protected SftpPacket(int type) {
        this.type = type;
    }

    /**
     * Gets SftpPacket type.
     *
     * @return type of SftpPacket
     */
    public int getType() {
        return type;
    }

    public void setId(long id) {
        this.id = id;
    }
    
    /**
     * Gets identifier of SftpPacket instance.
     *
     * @return id of SftpPacket
     */
    public long getId() {
        return id;
    }
    
    public void writeTo(OutputStream os, String encoding) throws IOException {
    	Checks.checkNotNull(os);
        SshByte.writeIntTo(type, os);
        SshUint32.writeLongTo(id, os);
    }
    
    public void writeTo(SshWriter sw) throws IOException {
        Checks.checkNotNull(sw);

        sw.writeByte(type);
        sw.writeUint32(id);
    }
}
