/*
 * Erases parts of the cursor's line for a received erase-line control and builds the matching
 * outgoing control. execute applies each parameter as a mode through eraseLineMode, using mode 0
 * when none is given. send writes the canonical form for no parameters, otherwise the prefix, the
 * parameters joined by semicolons, and a trailing 'K'. Constants come from decode, a five-key
 * rotating XOR.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 * A VT100/ANSI compatible EL (erase line) command.
 *
 */
public class ELCommand implements ControlCommand
{
    private static final String prefix = decode("");
    public static final String CANONICAL_FORM = decode("");
    private static final ELCommand instance = new ELCommand();

    /**
     * Return the singleton instance of the command.
     */
    public static ELCommand getInstance()
    {
        return instance;
    }

    private ELCommand()
    {
    }

    public void execute(int[] params, Terminal terminal)
    {
        if (null == params || 0 == params.length)
        {
            // by default, same as 0 (erase to end of line)
            eraseLineMode(0, terminal);
            return;
        }
        // Each mode re-reads the cursor column, so {0, 1} erases from the cursor to the last
        // column and then from column 1 to the cursor.
        for (int i = 0; i < params.length; i++)
        {
            eraseLineMode(params[i], terminal);
        }
    }

    public void send(int[] params, Terminal terminal)
    {
        if (null == params || 0 == params.length)
        {
            terminal.send(CANONICAL_FORM);
            return;
        }
        // For params {1} the result is the prefix followed by "1K"; for {0, 2} it is the prefix
        // followed by "0;2K".
        StringBuffer code = new StringBuffer(prefix);
        for (int i = 0; i < params.length; i++)
        {
            code.append(params[i]);
            if (i < params.length - 1)
            {
                code.append(';');
            }
        }
        code.append('K');
        terminal.send(code.toString());
    }

    /**
     * With the cursor at column 5 and a max column of 80, mode 0 calls eraseLine(5, 80), mode 1
     * calls eraseLine(1, 5) and mode 2 calls eraseLine(1, 80). Other modes match no case and
     * change nothing.
     */
    private void eraseLineMode(int eraseMode, Terminal terminal)
    {
        Screen screen = terminal.getScreen();
        int currentLocation = screen.getCursor().column();
        int maxCol = screen.getMaxCol();
        switch (eraseMode)
        {
            case 0:
            {
                screen.eraseLine(currentLocation, maxCol);
                break;
            }
            case 1:
            {
                screen.eraseLine(1, currentLocation);
                break;
            }
            case 2:
            {
                screen.eraseLine(1, maxCol);
                break;
            }
        }
    }

    /**
     * Decodes a string constant stored with a rotating XOR key.
     */
    private static String decode(String encoded)
    {
        // The key for index i is chosen by i % 5: index 1 uses 49, and index 6 wraps to 49 again.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
