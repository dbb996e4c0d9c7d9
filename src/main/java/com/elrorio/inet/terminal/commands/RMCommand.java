/*
 * Turns terminal modes off and writes the same request back out. execute clears each listed mode
 * on a Terminal, while send formats the parameters into an outgoing sequence built from two
 * strings prepared at class load. The private constructor leaves getInstance as the only way to
 * reach the one shared instance.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.VT52Set;

public class RMCommand
  implements ControlCommand
{
  public static final String CANONICAL_FORM;
  private static final String sequencePrefix;
  
  static {
	    // Each character is XORed with a key that cycles through five values by index modulo 5,
	    // and the result is interned.
	    char[] chars = "".toCharArray();
	    for (int i = 0; i < chars.length; i++)
	    {
	      int key = (i % 5 == 0 ? 70 : i % 5 == 1 ? 15 : i % 5 == 2 ? 
	        27 : i % 5 == 3 ? 26 : 86);
	      
	      chars[i] = (char)(chars[i] ^ key); }
	    sequencePrefix = new String(chars).intern();
	    
	    chars = "".toCharArray();
	    for (int i = 0; i < chars.length; i++)
	    {
	      int key = (i % 5 == 0 ? 70 : i % 5 == 1 ? 15 : i % 5 == 2 ? 
	        27 : i % 5 == 3 ? 26 : 86);
	      
	      chars[i] = (char)(chars[i] ^ key); }
	    CANONICAL_FORM = new String(chars).intern();
  }
  
  private static final RMCommand instance = new RMCommand();
  
  public static RMCommand getInstance() {
    return instance;
  }
  


  private RMCommand() {}
  

  /**
   * A null array is ignored and an empty one changes nothing; otherwise modes are applied in array
   * order.
   */
  public void execute(int[] params, Terminal terminal) { if (params == null) return;
    for (int i = 0; i < params.length; i++) {
      resetPrivateMode(params[i], terminal);
    }
  }
  






  public void send(int[] params, Terminal terminal)
  {
    // With no parameters the fixed CANONICAL_FORM goes out unchanged; otherwise the output is
    // prefix, parameters joined by ';', then 'l', so {6, 7} sends prefix + "6;7l".
    if ((params == null) || (params.length == 0)) {
      terminal.send(CANONICAL_FORM);
      return;
    }
    
    StringBuffer result = new StringBuffer(sequencePrefix);
    for (int i = 0; i < params.length; i++) {
      result.append(params[i]);
      if (i < params.length - 1) {
        result.append(';');
      }
    }
    
    result.append('l');
    terminal.send(result.toString());
  }
  





  private void resetPrivateMode(int mode, Terminal terminal)
  {
    // Only 2, 6, 7 and 20 act; other values match no case and are ignored, and mode 2 swaps in the
    // VT52 command set.
    switch (mode) {
    case 2: 
      terminal.setCommandSet(VT52Set.getInstance());
      break;
    
    case 6: 
      terminal.getScreen().setOriginMode(false);
      break;
    
    case 7: 
      terminal.setAutoWrapMode(false);
      break;
    
    case 20: 
      terminal.setLNMMode(false);
    }
    
  }
}
