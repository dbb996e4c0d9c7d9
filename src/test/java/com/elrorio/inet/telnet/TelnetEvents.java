package com.elrorio.inet.telnet;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A listener that records the events of a Telnet connection and answers the
 * host: it will do the terminal type (24) only, and accepts every WILL.
 */
public class TelnetEvents implements TelnetListener {
    private final Telnet telnet;
    /**
     * StringBuffer and the concurrent types below, because events arrive on the connection's
     * thread while awaitData reads on the test thread.
     */
    private final StringBuffer data = new StringBuffer();
    public final List<Integer> subOptions = new CopyOnWriteArrayList<>();
    public final AtomicInteger connected = new AtomicInteger();
    public final AtomicInteger disconnected = new AtomicInteger();

    public TelnetEvents(Telnet telnet) {
        this.telnet = telnet;
        telnet.addTelnetListener(this);
    }

    public void connected(TelnetConnectedEvent event) {
        connected.incrementAndGet();
    }

    public void disconnected(TelnetDisconnectedEvent event) {
        disconnected.incrementAndGet();
    }

    public void doOption(DoOptionEvent event) {
        // Option 24 is the terminal type (RFC 1091); every other DO is refused with WONT.
        if (event.getOption().getOptionCode() == 24) {
            telnet.sendWillOption(event.getOption());
        } else {
            telnet.sendWontOption(event.getOption());
        }
    }

    public void dontOption(DontOptionEvent event) {
    }

    public void willOption(WillOptionEvent event) {
        // Every option the host offers is accepted.
        telnet.sendDoOption(event.getOption());
    }

    public void wontOption(WontOptionEvent event) {
    }

    public void doSubOption(DoSubOptionEvent event) {
        subOptions.add(event.getOption().getOptionCode());
    }

    public void dataReceived(TelnetDataReceivedEvent event) {
        data.append(event.getData());
    }

    /** Wait until the text received ends with the given text, and return all of it. */
    public String awaitData(String end) throws InterruptedException {
        // At most 500 × 10 ms = 5 seconds. What has arrived is returned even if the end text never
        // came, so callers must check it.
        for (int i = 0; i < 500 && !data.toString().endsWith(end); i++) {
            Thread.sleep(10);
        }
        return data.toString();
    }
}
