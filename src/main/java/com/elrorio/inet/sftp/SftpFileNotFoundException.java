/*
 * Reports a missing server file as an SftpException, wrapping the filename between two fixed
 * message pieces and keeping the bare name for getFilename.
 */
package com.elrorio.inet.sftp;

/**
 * Signals that specified filename does not exist on a server.
 */
public class SftpFileNotFoundException extends SftpException {

    private String filename;

    public SftpFileNotFoundException(String filename){
        // Class initialization fills strings before any constructor runs, so both entries exist
        // here.
        super(strings[0] + filename + strings[1]);
        this.filename = filename;
    }

    public String getFilename(){
        return filename;
    }
    private static final String[] strings;
    static {
    	String[] s = new String[2];
    	
		char[] dcr = "".toCharArray();
		for (int i = 0; i < dcr.length; i++)
			dcr[i] ^= new int[] {30, 82, 82, 56, 85}[i % 5];
		s[0] = new String(dcr).intern();
		
		dcr = "".toCharArray();
		for (int i = 0; i < dcr.length; i++)
			dcr[i] ^= new int[] {30, 82, 82, 56, 85}[i % 5];
		s[1] = new String(dcr).intern();
		
		strings = s;
    }
}
