/*
 * Wraps the InputStream that Ftp.getInputStream returns for a remote file, optionally connecting
 * first and disconnecting on close. Every read, available and skip call passes straight to that
 * stream. The stream is opened only when FtpEvent.controlFlag is clear; otherwise it stays null.
 */
package com.elrorio.inet.ftp;

import java.io.IOException;
import java.io.InputStream;

public class FtpInputStream extends InputStream {

	private Ftp ftp;
	private boolean disconnectOnClose;
	private InputStream stream;
	
	public FtpInputStream(Ftp ftp, boolean connect, boolean disconnect, String filename, long pos) throws IOException,FtpException {
		this.ftp = ftp;
		if (!FtpEvent.controlFlag) {
			if (connect) {
				this.ftp.connect();
			}
			this.stream = this.ftp.getInputStream(filename, pos);
			// Assigned only on this path, so it stays false when FtpEvent.controlFlag is set.
			disconnectOnClose = disconnect;
		}
	}

	@Override
	public int read() throws IOException {
		return stream.read();
	}
	@Override
	public int read(byte[] b) throws IOException {
		return stream.read(b);
	}
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return stream.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		try {
			stream.close();
		} finally {
			// Inside finally, so the disconnect still runs if closing the data stream throws. With
			// FtpEvent.controlFlag set, it disconnects whatever the constructor flag was.
			if (FtpEvent.controlFlag || disconnectOnClose) {
				ftp.disconnect();
			}
		}
	}
	@Override
	public synchronized int available() throws IOException {
		return stream.available();
	}
	@Override
	public synchronized long skip(long len) throws IOException {
		return stream.skip(len);
	}
}
