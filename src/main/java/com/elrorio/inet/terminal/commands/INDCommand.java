package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * This command scrolls the cursor up, the counterpart of the RI command.
 *
 */
public class INDCommand implements ControlCommand
{

    public static final String CANONICAL_FORM = decode("");

    private static final INDCommand instance = new INDCommand();

    /**
     * Return the singleton instance of the command.
     */
    public static INDCommand getInstance()
    {
        return instance;
    }

    private INDCommand()
    {
    }

    public void execute(int[] params, Terminal terminal)
    {
        terminal.getScreen().getCursor().scrollUp();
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
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 71;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 71;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
