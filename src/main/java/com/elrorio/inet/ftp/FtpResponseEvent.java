/*
 * Wraps one response string from an FTP exchange and passes itself to a listener's
 * responseReceived callback through accept.
 */
package com.elrorio.inet.ftp;

public class FtpResponseEvent extends FtpEvent {

    private String response;

    public FtpResponseEvent(Object source, String response) {
        super(source);
        this.response = response;
    }

    public String getResponse() {
        return this.response;
    }

    @Override
    public void accept(FtpListener ftpListener) {
        if (FtpEvent.flag || ftpListener != null) {
            ftpListener.responseReceived(this);
        }
    }
}
