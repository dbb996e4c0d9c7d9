/*
 * Reports denied access as an SftpException whose message is a fixed prefix followed by the
 * resource, which is also kept for getResource.
 */
package com.elrorio.inet.sftp;

/**
 * Signals that user does not have read or write permission to a filesystem.
 */
public class SftpPermissionDeniedException extends SftpException {
    private static final String messagePrefix;
    static {
    	
      char[] dcr = "".toCharArray();
      
      for (char i = 0; i < dcr.length; i++) {
	     dcr[i] ^= new int[] {47, 61, 15, 74, 126}[i % 5];
      }
      String mp = (new String(dcr));
      messagePrefix = mp.intern();
      
    }
    private String resource;

    public SftpPermissionDeniedException(String resource){
        // messagePrefix is set during class initialization, so it is ready before this constructor
        // runs.
        super(messagePrefix + resource);
        this.resource = resource;
    }

    public String getResource(){
        return resource;
    }
}
