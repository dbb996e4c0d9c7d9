/*
 * Erases the current line from the cursor column through the last column and sends a fixed
 * canonical control for the same action, ignoring parameters in both directions. The effect
 * matches mode 0 of ELCommand, but no mode is read. The canonical string comes from decode, a
 * five-key rotating XOR.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 * A VT100/ANSI compatible EEL (erase end of line) command.
 *
 */
public class EELCommand implements ControlCommand
{
    public static final String CANONICAL_FORM = decode("");
    private static final EELCommand instance = new EELCommand();

    /**
     * Return the singleton instance of the command.
     */
    public static EELCommand getInstance()
    {
        return instance;
    }

    private EELCommand()
    {
    }

    public void execute(int[] params, Terminal terminal)
    {
        // The cursor column is read at call time, so with the cursor at column 10 and a max column
        // of 80 the call is eraseLine(10, 80).
        Screen screen = terminal.getScreen();
        screen.eraseLine(screen.getCursor().column(),
                                  screen.getMaxCol());
    }

    public void send(int[] params, Terminal terminal)
    {
        terminal.send(CANONICAL_FORM);
    }

    /**
     * Decodes a string constant stored with a rotating XOR key.
     */
    private static String decode(String encoded)
    {
        // Keys repeat every five characters: index 3 uses 16, and index 8 (8 % 5 = 3) uses 16
        // again.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 31;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 60;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 103;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
