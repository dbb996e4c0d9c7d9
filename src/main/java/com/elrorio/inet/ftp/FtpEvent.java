package com.elrorio.inet.ftp;

import java.util.EventObject;

/**
 * Base class of the events an FTP client hands to its {@link FtpListener}s.
 * Each event calls the listener method that belongs to it.
 */
public abstract class FtpEvent extends EventObject {

    public static final boolean controlFlag = false;
    public static boolean flag;

    /**
     * EventObject throws IllegalArgumentException when the source is null, so every event needs a
     * source.
     */
    public FtpEvent(Object source) {
        super(source);
    }

    /**
     * Hands this event to the matching method of the listener.
     *
     * @param listener the listener to notify.
     */
    public abstract void accept(FtpListener listener);
}
