/*
 * Maps each VT52 canonical form to its command, starting from the control characters shared with
 * VT100Set and then adding four VT52 sequences. Lookups and the control-character test both go to
 * VT100Set, so an unknown form gives its do-nothing command.
 */
package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.commands.ControlCommand;
import com.elrorio.inet.terminal.commands.EELCommand;
import com.elrorio.inet.terminal.commands.EESCommand;
import com.elrorio.inet.terminal.commands.GMCommand;
import com.elrorio.inet.terminal.commands.RICommand;

import java.util.Hashtable;

/**
 * The commands of a VT52 terminal (the VT100 in VT52 mode), found by their
 * canonical form.
 */
public class VT52Set
    implements CommandSet {

    private static final VT52Set INSTANCE = new VT52Set();

    private final Hashtable commands = new Hashtable();

    public static VT52Set getInstance() {
        return INSTANCE;
    }

    private VT52Set() {
        // The common entries go in first, so any later put with the same key replaces them.
        VT100Set.putCommonCommands(commands);
        commands.put(EESCommand.CANONICAL_FORM, EESCommand.getInstance());
        commands.put(EELCommand.CANONICAL_FORM, EELCommand.getInstance());
        commands.put(GMCommand.CANONICAL_FORM, GMCommand.getInstance());
        commands.put(RICommand.CANONICAL_FORM, RICommand.getInstance());
    }

    public boolean isControlChar(char c) {
        return VT100Set.getInstance().isControlChar(c);
    }

    public ControlCommand getCommand(String canonicalForm) {
        // Missing forms give VT100Set's shared no-op command rather than null.
        return VT100Set.getCommand(commands, canonicalForm);
    }
}
