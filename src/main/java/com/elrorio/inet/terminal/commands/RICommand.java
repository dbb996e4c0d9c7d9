package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

/**
 * This command scrolls the cursor down.
 *
 */
public class RICommand implements ControlCommand{

    public static final String CANONICAL_FORM=decode("");
    private static final RICommand instance=new RICommand();

	/**
	 * Return the singleton instance of the command.
     *
     */
    public static RICommand getInstance() {
		return instance;
	}

    private RICommand()
    {
    }

	public void execute(int[] params, Terminal terminal){
		terminal.getScreen().getCursor().scrollDown();
	}

	public void send(int[] params, Terminal terminal){
		terminal.send(CANONICAL_FORM);
	}

	/**
	 * Decodes a string constant stored with a rotating XOR key.
	 */
	private static String decode(String encoded){
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 94;
					break;
				case 1:
					key = 40;
					break;
				case 2:
					key = 2;
					break;
				case 3:
					key = 18;
					break;
				default:
					key = 61;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
