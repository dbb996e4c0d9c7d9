package com.elrorio.inet.ssh.transport.messages;

/**
 * Handles the messages of the transport layer itself.
 */
public interface TransportMessageDispatcher {

    /**
     * Each handler returns true once it has handled the message, which accept then reports.
     */
    boolean onSshMsgIgnore(SshMsgIgnore message);

    boolean onSshMsgUnknown(SshMsgUnknown message);

}
