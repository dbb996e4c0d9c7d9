/*
 * Progress report for one transfer, giving the file name, its absolute path, the direction (UPLOAD
 * or DOWNLOAD) and three byte counts; accept passes it to the listener's progress callback.
 */
package com.elrorio.inet.ftp;

public class FtpProgressEvent extends FtpEvent {

    public static final int UPLOAD = 0;
    public static final int DOWNLOAD = 1;

    /**
     * Set only by the constructors and never changed afterwards, so an event's values are fixed
     * once it is built.
     */
    private long readBytes;
    private long bytes;
    private long totalBytes;
    private String filename;
    private String absolutePath;
    private int mode;

    /**
     * This six-argument form leaves readBytes at 0; the seven-argument form takes it explicitly.
     */
    public FtpProgressEvent(Object source, String filename, String absolutePath, int mode, long bytes, long totalBytes) {
        super(source);
        this.filename = filename;
        this.absolutePath = absolutePath;
        this.mode = mode;
        this.bytes = bytes;
        this.readBytes = 0;
        this.totalBytes = totalBytes;
    }

    public FtpProgressEvent(Object source, String filename, String absolutePath, int mode, long bytes, long readBytes, long totalBytes) {
        super(source);
        this.filename = filename;
        this.absolutePath = absolutePath;
        this.mode = mode;
        this.bytes = bytes;
        this.readBytes = readBytes;
        this.totalBytes = totalBytes;
    }

    public long getReadBytes() {
        return readBytes;
    }

    public int getMode() {
        return mode;
    }

    public String getFilename() {
        return filename;
    }

    public String getAbsolutePath() {
        return absolutePath;
    }

    public long getBytes() {
        return bytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    @Override
    public void accept(FtpListener listener) {
        // A null listener is skipped only when FtpEvent.controlFlag is clear.
        if (!FtpEvent.controlFlag) if (listener == null) {
            return;
        }
        listener.progress(this);
    }
}
