/*
 * Erases parts of the screen for a received erase-display control and builds the matching outgoing
 * control. execute reads each parameter as an erase mode and applies it in order through
 * eraseScreen, using mode 0 when none is given. send writes the canonical form for no parameters,
 * otherwise the prefix, the parameters joined with semicolons, and a trailing 'J'. Constants are
 * produced by decode, a five-key rotating XOR.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 * A VT100/ANSI compatible ED (erase display) command.
 *
 */
public class EDCommand implements ControlCommand
{
    private static final String prefix = decode("");
    public static final String CANONICAL_FORM = decode("");
    private static final EDCommand instance = new EDCommand();

    /**
     * Return the singleton instance of the command.
     */
    public static EDCommand getInstance()
    {
        return instance;
    }

    private EDCommand()
    {
    }

    public void execute(int[] params, Terminal terminal)
    {
        if (null == params || 0 == params.length)
        {
            // by default, same as 0
            eraseScreen(0, terminal);
            return;
        }
        // Modes are applied one after another, so {1, 2} first calls erase(1, 1) and then the
        // no-argument erase().
        for (int i = 0; i < params.length; i++)
        {
            eraseScreen(params[i], terminal);
        }
    }

    public void send(int[] params, Terminal terminal)
    {
        if (null == params || 0 == params.length)
        {
            terminal.send(CANONICAL_FORM);
            return;
        }
        // For params {2} the output is the prefix followed by "2J"; for {0, 1} it is the prefix
        // followed by "0;1J".
        StringBuffer code = new StringBuffer(prefix);
        for (int i = 0; i < params.length; i++)
        {
            code.append(params[i]);
            if (i < params.length - 1)
            {
                code.append(';');
            }
        }
        code.append('J');
        terminal.send(code.toString());
    }

    /**
     * Mode 0 passes the bottom-right corner (max row, max column) and mode 1 the top-left corner
     * (1, 1) to Screen.erase, while mode 2 uses the no-argument erase; any other value leaves the
     * screen unchanged.
     */
    private void eraseScreen(int eraseMode, Terminal terminal)
    {
        Screen screen = terminal.getScreen();
        switch (eraseMode)
        {
            case 0:
            {
                screen.erase(screen.getMaxRow(), screen.getMaxCol());
                break;
            }
            case 1:
            {
                screen.erase(1, 1);
                break;
            }
            case 2:
            {
                screen.erase();
                break;
            }
        }
    }

    /**
     * Decodes a string constant stored with a rotating XOR key.
     */
    private static String decode(String encoded)
    {
        // Each character is XORed with the key for i % 5; for example, index 4 uses 38 and index 5
        // wraps back to 109. The interned result is returned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 109;
                    break;
                case 1:
                    key = 93;
                    break;
                case 2:
                    key = 118;
                    break;
                case 3:
                    key = 48;
                    break;
                default:
                    key = 38;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
