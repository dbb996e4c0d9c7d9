/*
 * Makes the special graphics set the terminal's G1 set: execute installs the shared SpecialGraphic
 * instance, and send emits the fixed CANONICAL_FORM, with both ignoring their parameters.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.SpecialGraphic;
import com.elrorio.inet.terminal.Terminal;

public class SCSG10Command
  implements ControlCommand
{
  public static final String CANONICAL_FORM;
  
  static
  {
    // Each character is XORed with a key picked from five values by index modulo 5, then interned.
    char[] chars = "".toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key = (i % 5 == 0 ? 106 : i % 5 == 1 ? 65 : i % 5 == 2 ? 
        113 : i % 5 == 3 ? 100 : 14);
      
      chars[i] = (char)(chars[i] ^ key); }
    CANONICAL_FORM = new String(chars).intern();
  }
  
  private static final SCSG10Command instance = new SCSG10Command();
  
  public static SCSG10Command getInstance() {
    return instance;
  }
  


  private SCSG10Command() {}
  

  /**
   * Parameters are unused; the switch happens on every call.
   */
  public void execute(int[] params, Terminal terminal)
  {
    terminal.setG1(SpecialGraphic.getInstance());
  }
  


  public void send(int[] params, Terminal terminal)
  {
    terminal.send(CANONICAL_FORM);
  }
}
