package com.elrorio.inet.telnet;

import java.util.EventListener;

/**
 * Receives the events of a Telnet connection: connection, data and the
 * option negotiation requested by the host. A listener answers the options
 * itself (e.g. with <CODE>Telnet.sendWillOption</CODE>).
 */
public interface TelnetListener
    extends EventListener {

    void connected(TelnetConnectedEvent event);

    void disconnected(TelnetDisconnectedEvent event);

    /**
     * Once a listener is registered, nothing refuses options automatically; a DO or WILL the
     * listeners leave unanswered gets no reply.
     */
    void doOption(DoOptionEvent event);

    void dontOption(DontOptionEvent event);

    void willOption(WillOptionEvent event);

    void wontOption(WontOptionEvent event);

    void doSubOption(DoSubOptionEvent event);

    void dataReceived(TelnetDataReceivedEvent event);
}
