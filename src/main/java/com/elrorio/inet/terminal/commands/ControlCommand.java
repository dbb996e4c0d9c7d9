package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * A control character or control sequence of the terminal.
 */
public interface ControlCommand {

    /**
     * Carry out the command received from the host.
     * @param params The numeric parameters of the sequence, or null
     */
    void execute(int[] params, Terminal terminal);

    /**
     * Send the command to the host.
     * @param params The numeric parameters, or null for none
     */
    void send(int[] params, Terminal terminal);
}
