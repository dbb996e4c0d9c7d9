/*
 * Gives a TerminalListener whose three event handlers do nothing, so a subclass overrides only the
 * ones it needs. Terminal.fireEvent passes each event to update as obj; update checks the
 * arguments and then hands itself to event.accept, which picks the matching on*Event method for
 * the event's type. The strings array holds the exception messages used by update.
 */
package com.elrorio.inet.terminal;

import com.elrorio.inet.terminal.events.CellEvent;
import com.elrorio.inet.terminal.events.CommandEvent;
import com.elrorio.inet.terminal.events.ExceptionEvent;
import com.elrorio.inet.terminal.events.TerminalEvent;

import java.util.Observable;

public class TerminalAdapter implements TerminalListener {
  private static final String[] strings;

  static {
    String[] tmp = new String[2];
    tmp[0] = decode("");
    tmp[1] = decode("");
    strings = tmp;
  }

  // Strings are stored XOR-masked with a five-value rotating key.
  private static String decode(String s) {
    char[] arr = s.toCharArray();
    for (int i = 0; i < arr.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 93; break;
        case 1: key = 20; break;
        case 2: key = 74; break;
        case 3: key = 69; break;
        default: key = 33; break;
      }
      arr[i] = (char) (arr[i] ^ key);
    }
    return new String(arr).intern();
  }

  public void onExceptionEvent(ExceptionEvent event) {
    // always empty
  }

  public void onCellEvent(CellEvent event) {
    // always empty
  }

  public void onCommandEvent(CommandEvent event) {
    // always empty
  }

  public void update(Observable o, Object obj) {
    // Null arguments throw NullPointerException and a non-TerminalEvent throws
    // IllegalArgumentException before any handler runs.
    if (o == null) {
      throw new NullPointerException(strings[1]);
    } else if (obj == null) {
      throw new NullPointerException(strings[1]);
    } else if (!(obj instanceof TerminalEvent)) {
      throw new IllegalArgumentException(strings[0]);
    } else {
      TerminalEvent event = (TerminalEvent) obj;
      // The event chooses which on*Event method runs, so this class needs no instanceof check per
      // event type.
      event.accept(this);
      return;
    }
  }
}
