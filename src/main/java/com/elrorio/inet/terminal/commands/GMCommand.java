/*
 * Switches the terminal's character set to the SpecialGraphic singleton when executed, and sends a
 * fixed canonical control for the same switch. Neither method reads its parameters, so any
 * argument, including null, gives the same result. The shared instance comes from getInstance and
 * the canonical string from decode, which XORs each character with one of five keys chosen by its
 * index.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

/**
 * This command switches the terminal to the special graphic character set.
 *
 */
public class GMCommand implements ControlCommand
{

    public static final String CANONICAL_FORM = decode("");

    private static final GMCommand instance = new GMCommand();

    /**
     * Return the singleton instance of the command.
     */
    public static GMCommand getInstance()
    {
        return instance;
    }

    private GMCommand()
    {
    }

    public void execute(int[] params, Terminal terminal)
    {
        terminal.setCharSet(SpecialGraphic.getInstance());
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
        // The key is chosen by i % 5, so indexes 0 and 5 both use 85 and index 4 uses 80. The
        // XORed characters are interned.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
