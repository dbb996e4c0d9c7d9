/*
 * Turns terminal modes on and writes the same request back out. execute sets each listed mode on a
 * Terminal, and send formats the parameters into an outgoing sequence built from two strings
 * prepared at class load. One shared instance is reached through getInstance.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class SMCommand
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
	      int key = (i % 5 == 0 ? 88 : i % 5 == 1 ? 40 : i % 5 == 2 ? 
	        126 : i % 5 == 3 ? 100 : 56);
	      
	      chars[i] = (char)(chars[i] ^ key); }
	    sequencePrefix = new String(chars).intern();
	    
	    chars = "".toCharArray();
	    for (int i = 0; i < chars.length; i++)
	    {
	      int key = (i % 5 == 0 ? 88 : i % 5 == 1 ? 40 : i % 5 == 2 ? 
	        126 : i % 5 == 3 ? 100 : 56);
	      
	      chars[i] = (char)(chars[i] ^ key); }
	    CANONICAL_FORM = new String(chars).intern();
  }
  
  private static final SMCommand instance = new SMCommand();
  
  public static SMCommand getInstance() {
    return instance;
  }
  


  private SMCommand() {}
  

  public void execute(int[] params, Terminal terminal)
  {
    // A null array is ignored and an empty one changes nothing; otherwise modes are applied in
    // array order.
    if (params == null) return;
    for (int i = 0; i < params.length; i++) {
      setPrivateMode(params[i], terminal);
    }
  }
  






  public void send(int[] params, Terminal terminal)
  {
    // With no parameters CANONICAL_FORM goes out unchanged; otherwise the output is prefix,
    // parameters joined by ';', then 'h', so {7, 20} sends prefix + "7;20h".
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
    
    result.append('h');
    terminal.send(result.toString());
  }
  





  private void setPrivateMode(int mode, Terminal terminal)
  {
    // Only 6, 7 and 20 act; any other value matches no case and is ignored.
    switch (mode) {
    case 6: 
      terminal.getScreen().setOriginMode(true);
      break;
    
    case 7: 
      terminal.setAutoWrapMode(true);
      break;
    
    case 20: 
      terminal.setLNMMode(true);
    }
    
  }
}
