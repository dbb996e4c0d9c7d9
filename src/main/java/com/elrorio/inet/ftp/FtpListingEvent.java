/*
 * Event that carries an Enumeration of listing entries; accept passes it to the listener's listing
 * callback.
 */
package com.elrorio.inet.ftp;

import java.util.Enumeration;

public class FtpListingEvent extends FtpEvent {
    private Enumeration listing = null;

    public FtpListingEvent(Object source, Enumeration listing) {
        super(source);
        this.listing = listing;
    }

    public Enumeration getListing() {
        return listing;
    }

    @Override
    public void accept(FtpListener listener) {
        // A null listener is skipped only when FtpEvent.controlFlag is clear.
        if (!FtpEvent.controlFlag) if (listener == null) {
            return;
        }
        listener.listing(this);
    }
}
