/*
 * Answers and emits device status report controls through a shared singleton. execute walks every
 * received parameter: code 5 sends back a fixed reply, and code 6 hands off to the CPR command to
 * report the cursor. send builds the outgoing request, either the fixed canonical form when there
 * are no parameters or a prefix followed by the parameters joined with semicolons and ended by
 * 'n'. Every string constant here comes from decode, which XORs each character with one of five
 * keys picked by its index.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * A VT100 compatible DSR command.
 *
 */
public class DSRCommand implements ControlCommand
{
    private static final DSRCommand instance = new DSRCommand();
    public static final String CANONICAL_FORM = decode("");
    /**
     * Index 0 is the reply sent for code 5; index 1 is the prefix that send puts before the
     * parameter list.
     */
    private static final String[] sequences = new String[]{
            decode(""),
            decode("")
    };

    /**
     * Return the singleton instance of the command.
     */
    public static DSRCommand getInstance()
    {
        return instance;
    }

    private DSRCommand()
    {
    }

    public void execute(int[] params, Terminal terminal)
    {
        // Null or empty parameters mean nothing is reported; unlike send, no default code is
        // assumed.
        if (params == null)
        {
            return;
        }
        if (params.length <= 0)
        {
            return;
        }
        for (int i = 0; i < params.length; i++)
        {
            handleCode(params[i], terminal);
        }
    }

    public void send(int[] params, Terminal terminal)
    {
        if (null == params || 0 == params.length)
        {
            terminal.send(CANONICAL_FORM);
            return;
        }
        // For params {5, 6} the result is sequences[1] followed by "5;6n".
        StringBuffer code = new StringBuffer(sequences[1]);
        for (int i = 0; i < params.length; i++)
        {
            code.append(params[i]);
            if (i < params.length - 1)
            {
                code.append(';');
            }
        }
        code.append('n');
        terminal.send(code.toString());
    }

    private void handleCode(int code, Terminal terminal)
    {
        // Codes other than 5 and 6 match no case and are ignored.
        switch (code)
        {
            case 5:
            {
                terminal.send(sequences[0]);
                break;
            }
            case 6:
            {
                // send CPR
                CPRCommand.getInstance().send(null, terminal);
                break;
            }
        }
    }

    /**
     * Decodes a string constant stored with a rotating XOR key.
     */
    private static String decode(String encoded)
    {
        // The key cycles every five characters: index 0 uses 44, and index 7 gives 7 % 5 = 2, so
        // it uses 2. XOR is its own inverse, so applying the same key twice restores a character;
        // the result is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 2;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
