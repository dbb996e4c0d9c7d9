package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.commands.ControlCommand;
import com.elrorio.inet.terminal.commands.DSRCommand;
import com.elrorio.inet.terminal.commands.EDCommand;
import com.elrorio.inet.terminal.commands.ELCommand;
import com.elrorio.inet.terminal.commands.HTCommand;
import com.elrorio.inet.terminal.commands.HTSCommand;
import com.elrorio.inet.terminal.commands.INDCommand;
import com.elrorio.inet.terminal.commands.NELCommand;
import com.elrorio.inet.terminal.commands.RICommand;
import com.elrorio.inet.terminal.commands.RMCommand;
import com.elrorio.inet.terminal.commands.SCSG00Command;
import com.elrorio.inet.terminal.commands.SCSG0BCommand;
import com.elrorio.inet.terminal.commands.SCSG10Command;
import com.elrorio.inet.terminal.commands.SCSG1BCommand;
import com.elrorio.inet.terminal.commands.SMCommand;
import com.elrorio.inet.terminal.commands.TBCCommand;

import java.util.Hashtable;

/**
 * The commands of a VT100 terminal, found by their canonical form.
 */
public class VT100Set
    implements CommandSet {

    private static final char ESC = 0x1B;
    private static final char CAN = 0x18;
    private static final char SUB = 0x1A;

    /*
     * The command for what the set does not know: it does nothing.
     */
    private static final ControlCommand NO_COMMAND = new SequenceCommand((char) 0);

    private static final VT100Set INSTANCE = new VT100Set();

    private final Hashtable commands = new Hashtable();

    public static VT100Set getInstance() {
        return INSTANCE;
    }

    private VT100Set() {
        putCommonCommands(commands);
        commands.put(DSRCommand.CANONICAL_FORM, DSRCommand.getInstance());
        commands.put(EDCommand.CANONICAL_FORM, EDCommand.getInstance());
        commands.put(ELCommand.CANONICAL_FORM, ELCommand.getInstance());
        commands.put(HTSCommand.CANONICAL_FORM, HTSCommand.getInstance());
        commands.put(INDCommand.CANONICAL_FORM, INDCommand.getInstance());
        commands.put(NELCommand.CANONICAL_FORM, NELCommand.getInstance());
        commands.put(RICommand.CANONICAL_FORM, RICommand.getInstance());
        commands.put(SMCommand.CANONICAL_FORM, SMCommand.getInstance());
        commands.put(RMCommand.CANONICAL_FORM, RMCommand.getInstance());
        commands.put(TBCCommand.CANONICAL_FORM, TBCCommand.getInstance());
        commands.put(SCSG0BCommand.CANONICAL_FORM, SCSG0BCommand.getInstance());
        commands.put(SCSG00Command.CANONICAL_FORM, SCSG00Command.getInstance());
        commands.put(SCSG1BCommand.CANONICAL_FORM, SCSG1BCommand.getInstance());
        commands.put(SCSG10Command.CANONICAL_FORM, SCSG10Command.getInstance());
    }

    /**
     * Put the control characters both VT100 and VT52 share: ESC starts a
     * sequence, CAN and SUB cancel it, HT tabs and LF, VT, FF index.
     */
    static void putCommonCommands(Hashtable commands) {
        commands.put(String.valueOf(ESC), new SequenceCommand(ESC));
        commands.put(String.valueOf(CAN), new SequenceCommand(CAN));
        commands.put(String.valueOf(SUB), new SequenceCommand(SUB));
        commands.put(HTCommand.CANONICAL_FORM, HTCommand.getInstance());
        commands.put("\n", INDCommand.getInstance());
        commands.put("\u000b", INDCommand.getInstance());
        commands.put("\f", INDCommand.getInstance());
    }

    static ControlCommand getCommand(Hashtable commands, String canonicalForm) {
        ControlCommand command = (ControlCommand) commands.get(canonicalForm);
        return command != null ? command : NO_COMMAND;
    }

    public boolean isControlChar(char c) {
        return c < ' ' || c == 0x7F;
    }

    public ControlCommand getCommand(String canonicalForm) {
        return getCommand(commands, canonicalForm);
    }

    /*
     * ESC starts a new control sequence, CAN and SUB cancel the sequence in
     * progress, and the character 0 does nothing.
     */
    private static class SequenceCommand
        implements ControlCommand {

        private final char code;

        SequenceCommand(char code) {
            this.code = code;
        }

        public void execute(int[] params, Terminal terminal) {
            if (code == ESC) {
                terminal.newSequence();
            }
            else if (code != 0) {
                terminal.breakSequence();
            }
        }

        public void send(int[] params, Terminal terminal) {
            if (code != 0) {
                terminal.send(code);
            }
        }
    }
}
