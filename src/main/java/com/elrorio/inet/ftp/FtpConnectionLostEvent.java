/*
 * Event carrying the host whose connection was lost; accept forwards it to a listener's
 * connectionLost method and ignores a null listener.
 */
package com.elrorio.inet.ftp;

public class FtpConnectionLostEvent extends FtpEvent {
    private String hostname;

    public FtpConnectionLostEvent(Object source, String hostname) {
        super(source);
        this.hostname = hostname;
    }

    public String getHostname() {
        return hostname;
    }

    @Override
    public void accept(FtpListener listener) {
        if (listener != null) {
            listener.connectionLost(this);
        }
    }
}
