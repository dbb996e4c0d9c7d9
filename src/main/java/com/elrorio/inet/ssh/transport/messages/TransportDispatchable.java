package com.elrorio.inet.ssh.transport.messages;

/**
 * A message the transport layer handles itself.
 */
public interface TransportDispatchable {

    /**
     * Hands this message to its handler method.
     *
     * @return <code>true</code> if the dispatcher has handled the message.
     */
    boolean accept(TransportMessageDispatcher dispatcher);

}
