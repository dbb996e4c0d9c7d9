/*
 * Performs a next-line action by calling scrollUp and then moveHome on the cursor, and sends a
 * fixed canonical control for it. Both methods ignore their parameters. The execute step is
 * INDCommand's scrollUp followed by moveHome. The shared instance comes from getInstance and the
 * canonical string from decode, a five-key rotating XOR.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen.Cursor;
import com.elrorio.inet.terminal.Terminal;

/**
 * This command scrolls the cursor up and moves the cursor home,
 * like carriage return.
 *
 */
public class NELCommand implements ControlCommand
{

    public static final String CANONICAL_FORM = decode("");

    private static final NELCommand instance = new NELCommand();

    /**
     * Return the singleton instance of the command.
     */
    public static NELCommand getInstance()
    {
        return instance;
    }

    private NELCommand()
    {
    }

    public void execute(int[] params, Terminal terminal)
    {
        Cursor cursor = terminal.getScreen().getCursor();
        // scrollUp runs before moveHome, so the cursor is sent home after the scroll step.
        cursor.scrollUp();
        cursor.moveHome();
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
        // The key cycles every five characters: index 2 uses 106, and index 7 (7 % 5 = 2) uses 106
        // again. The XORed text is interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 106;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
