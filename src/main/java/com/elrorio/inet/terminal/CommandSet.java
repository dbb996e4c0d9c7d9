package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.commands.ControlCommand;

/**
 * The control characters and control sequences a terminal type understands.
 */
public interface CommandSet {

    /**
     * @return True if the character is a control character, not a printable one.
     */
    boolean isControlChar(char c);

    /**
     * @param canonicalForm A control character, or the canonical form of a sequence
     * @return The command; a command doing nothing when the set has none
     */
    ControlCommand getCommand(String canonicalForm);
}
