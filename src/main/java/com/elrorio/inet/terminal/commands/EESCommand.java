/*
 * Erases the screen by passing its bottom-right corner to Screen.erase, the same call EDCommand
 * makes for mode 0, and sends a fixed canonical control. Parameters are ignored in both
 * directions. The shared instance comes from getInstance and the canonical string from decode, a
 * five-key rotating XOR.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Terminal;

/**
 * A command for erasing the screen.
 *
 */
public class EESCommand implements ControlCommand
{
    public static final String CANONICAL_FORM = decode("");
    private static final EESCommand instance = new EESCommand();

    /**
     * Return the singleton instance of the command.
     */
    public static EESCommand getInstance()
    {
        return instance;
    }

    private EESCommand()
    {
    }

    public void execute(int[] params, Terminal terminal)
    {
        Screen screen = terminal.getScreen();
        // The max row and column are read on each call, so the corner passed follows the screen's
        // size at execution time.
        screen.erase(screen.getMaxRow(), screen.getMaxCol());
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
        // Character i is XORed with the key for i % 5; index 2 uses 50 and index 6 uses 7.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 18;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 50;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
