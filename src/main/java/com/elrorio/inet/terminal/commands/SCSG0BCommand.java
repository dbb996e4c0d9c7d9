/*
 * Makes US ASCII the terminal's G0 set: execute installs the shared USAscii instance, and send
 * emits the fixed CANONICAL_FORM, with both ignoring their parameters.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.USAscii;

public class SCSG0BCommand
  implements ControlCommand
{
  public static final String CANONICAL_FORM;
  
  static
  {
    // Each character is XORed with a key picked from five values by index modulo 5, then interned.
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key = (i % 5 == 0 ? 56 : i % 5 == 1 ? 104 : i % 5 == 2 ? 
        77 : i % 5 == 3 ? 123 : 74);
      
      chars[i] = (char)(chars[i] ^ key); }
    CANONICAL_FORM = new String(chars).intern();
  }
  
  private static final SCSG0BCommand instance = new SCSG0BCommand();
  
  public static SCSG0BCommand getInstance() {
    return instance;
  }
  


  private SCSG0BCommand() {}
  

  /**
   * Parameters are unused; the switch happens on every call.
   */
  public void execute(int[] params, Terminal terminal)
  {
    terminal.setG0(USAscii.getInstance());
  }
  


  public void send(int[] params, Terminal terminal)
  {
    terminal.send(CANONICAL_FORM);
  }
}
