/*
 * Clears tab stops and writes the same request back out. execute clears stops on the terminal's
 * screen for each parameter, while send formats the parameters into an outgoing sequence built
 * from two strings prepared at class load. One shared instance comes from getInstance.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;

public class TBCCommand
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
	      int key = (i % 5 == 0 ? 54 : i % 5 == 1 ? 68 : i % 5 == 2 ? 
	        80 : i % 5 == 3 ? 52 : 95);
	      
	      chars[i] = (char)(chars[i] ^ key); }
	    sequencePrefix = new String(chars).intern();
	    
	    chars = "".toCharArray();
	    for (int i = 0; i < chars.length; i++)
	    {
	      int key = (i % 5 == 0 ? 54 : i % 5 == 1 ? 68 : i % 5 == 2 ? 
	        80 : i % 5 == 3 ? 52 : 95);
	      
	      chars[i] = (char)(chars[i] ^ key); }
	    CANONICAL_FORM = new String(chars).intern();
  }
  
  private static final TBCCommand instance = new TBCCommand();
  
  public static TBCCommand getInstance() {
    return instance;
  }
  


  private TBCCommand() {}
  

  public void execute(int[] params, Terminal terminal)
  {
    // A null or empty array is treated as a single 0, clearing only the stop at the cursor.
    if ((params == null) || (params.length == 0)) {
      clearTabAt(0, terminal);
      return;
    }
    
    for (int i = 0; i < params.length; i++) {
      clearTabAt(params[i], terminal);
    }
  }
  






  public void send(int[] params, Terminal terminal)
  {
    // With no parameters CANONICAL_FORM goes out unchanged; otherwise the output is prefix,
    // parameters joined by ';', then 'g', so {3} sends prefix + "3g".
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
    
    result.append('g');
    terminal.send(result.toString());
  }
  





  private void clearTabAt(int position, Terminal terminal)
  {
    // 0 clears the tab stop on the cursor's cell, 3 clears every stop on the screen, and any other
    // value is ignored.
    switch (position) {
    case 0: 
      terminal.getScreen().getCursor().getCell().setTabstop(false);
      break;
    
    case 3: 
      terminal.getScreen().clearTabs();
    }
    
  }
}
