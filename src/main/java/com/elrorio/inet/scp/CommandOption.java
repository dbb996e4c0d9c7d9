package com.elrorio.inet.scp;

import java.util.ArrayList;
import java.util.List;

/**
 * Options of the remote <code>scp</code> command.
 */
public enum CommandOption
{
    READ('f'),
    RECURSIVE('r'),
    PRESERVE_FILE_ATTRIBUTES('p');

    /**
     * Letter of the option on the command line.
     */
    public final char value;

    CommandOption(char aValue)
    {
        value = aValue;
    }

    public static CommandOption valueOf(char aValue)
    {
        for(CommandOption option : values())
            if(option.value == aValue)
                return option;
        throw new IllegalArgumentException("Unknown option: " + aValue);
    }

    /**
     * Lists the given options, leaving out <code>null</code> ones.
     */
    public static List<CommandOption> list(CommandOption... anOptions)
    {
        List<CommandOption> options = new ArrayList<CommandOption>();
        for(CommandOption option : anOptions)
            if(option != null)
                options.add(option);
        return options;
    }
}
