/*
 * Marks the screen cell under the cursor as a tab stop, the flag that HTCommand checks while
 * advancing, and sends a fixed canonical control for the same action. Parameters are ignored. The
 * shared instance comes from getInstance and the canonical string from decode, a five-key rotating
 * XOR.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * This command sets the tab stop at the cursor position.
 *
 */
public class HTSCommand implements ControlCommand
{

    public static final String CANONICAL_FORM = decode("");

    private static final HTSCommand instance = new HTSCommand();

    /**
     * Return the singleton instance of the command.
     */
    public static HTSCommand getInstance()
    {
        return instance;
    }

    private HTSCommand()
    {
    }

    public void execute(int[] params, Terminal terminal)
    {
        // Only the cell at the current cursor position changes; repeating the command there sets
        // the same flag to true again.
        terminal.getScreen().getCursor().getCell().setTabstop(true);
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
        // Index i takes the key for i % 5, so index 1 and index 6 both use 57.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 83;
                    break;
                case 3:
                    key = 51;
                    break;
                default:
                    key = 15;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
