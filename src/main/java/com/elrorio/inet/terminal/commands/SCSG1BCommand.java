/*
 * Makes US ASCII the terminal's G1 set: execute installs the shared USAscii instance, and send
 * emits the fixed CANONICAL_FORM, with both ignoring their parameters.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Terminal;
import com.elrorio.inet.terminal.USAscii;

public class SCSG1BCommand
  implements ControlCommand
{
  public static final String CANONICAL_FORM;
  
  static
  {
    // Each character is XORed with a key picked from five values by index modulo 5, then interned.
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key = (i % 5 == 0 ? 73 : i % 5 == 1 ? 120 : i % 5 == 2 ? 
        10 : i % 5 == 3 ? 18 : 21);
      
      chars[i] = (char)(chars[i] ^ key); }
    CANONICAL_FORM = new String(chars).intern();
  }
  
  private static final SCSG1BCommand instance = new SCSG1BCommand();
  
  public static SCSG1BCommand getInstance() {
    return instance;
  }
  


  private SCSG1BCommand() {}
  

  /**
   * Parameters are unused; the switch happens on every call.
   */
  public void execute(int[] params, Terminal terminal)
  {
    terminal.setG1(USAscii.getInstance());
  }
  


  public void send(int[] params, Terminal terminal)
  {
    terminal.send(CANONICAL_FORM);
  }
}
