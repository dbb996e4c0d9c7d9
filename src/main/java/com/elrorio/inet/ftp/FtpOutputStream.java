/*
 * Wraps the OutputStream that Ftp.getOutputStream returns for a remote file, connecting first if
 * asked and disconnecting on close when asked. Every write and flush passes straight to that
 * stream.
 */
package com.elrorio.inet.ftp;

import java.io.IOException;
import java.io.OutputStream;

public class FtpOutputStream extends OutputStream {

	private boolean disconnectOnClose;
	private OutputStream stream;
	private Ftp ftp;
	
	public FtpOutputStream(Ftp ftp, boolean connect, boolean disconnect, String filename, long pos, boolean append) throws FtpException,IOException {
		this.ftp = ftp;
		// Set before the flag check, so it keeps the caller's value even when no stream is opened.
		disconnectOnClose = disconnect;
		if (!FtpEvent.controlFlag) {
			if (connect) {
				this.ftp.connect();
			}
			this.stream = ftp.getOutputStream(filename, pos, append);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			stream.close();
		} finally {
			// Runs in finally, so a failing close still disconnects; with FtpEvent.controlFlag set
			// it disconnects regardless of the constructor flag.
			if (FtpEvent.controlFlag || disconnectOnClose) {
				ftp.disconnect();
			}
		}
	}

	@Override
	public void flush() throws IOException {
		stream.flush();
	}
	@Override
	public void write(byte[] b) throws IOException {
		stream.write(b);
	}
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		stream.write(b, off, len);
	}
	@Override
	public void write(int b) throws IOException {
		stream.write(b);
	}
}
