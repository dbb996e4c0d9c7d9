/*
 * Emulates a character terminal over a Telnet connection. A new Terminal registers itself as the
 * Telnet listener, and connect() opens the link; from then on the Telnet callbacks drive it. Each
 * received character either runs a command from the current CommandSet, extends a pending control
 * sequence, or is drawn at the Screen cursor using the active character set and cell attributes.
 * Option callbacks answer Telnet negotiation and send terminal type and window size
 * subnegotiations. Every drawn cell, command and send failure is reported to observers through the
 * Observable mechanism as a TerminalEvent.
 */
package com.elrorio.inet.terminal;

import com.elrorio.inet.telnet.DoOptionEvent;
import com.elrorio.inet.telnet.DoSubOptionEvent;
import com.elrorio.inet.telnet.DontOptionEvent;
import com.elrorio.inet.telnet.Telnet;
import com.elrorio.inet.telnet.TelnetConnectedEvent;
import com.elrorio.inet.telnet.TelnetDataReceivedEvent;
import com.elrorio.inet.telnet.TelnetDisconnectedEvent;
import com.elrorio.inet.telnet.TelnetException;
import com.elrorio.inet.telnet.TelnetListener;
import com.elrorio.inet.telnet.TelnetOption;
import com.elrorio.inet.telnet.WillOptionEvent;
import com.elrorio.inet.telnet.WontOptionEvent;
import com.elrorio.inet.terminal.events.CellEvent;
import com.elrorio.inet.terminal.events.CommandEvent;
import com.elrorio.inet.terminal.events.ExceptionEvent;
import com.elrorio.inet.terminal.events.TerminalEvent;

import java.io.IOException;
import java.util.Observable;

public class Terminal extends Observable implements TelnetListener {
  public static final String DEFAULT_NAME;

  /**
   * Kept as a field so that a control sequence split across two dataReceived calls carries on with
   * the next chunk.
   */
  private final ControlSequence controlSequence = new ControlSequence();
  private String terminalType;
  private Telnet telnet;
  private Screen screen;
  private CommandSet commandSet = VT100Set.getInstance();
  private CellAttributes cellAttributes = CellAttributes.getInstance();
  private CharacterSet g0 = USAscii.getInstance();
  private CharacterSet g1 = SpecialGraphic.getInstance();
  /**
   * The character set used by putChar; it starts as g0.
   */
  private CharacterSet charSet;
  private boolean autoWrapMode;
  private boolean lnmMode;
  /**
   * Holds the most recent failure from a send or subnegotiation, since those methods report errors
   * as events instead of throwing them.
   */
  private Exception exception;
  /**
   * Static, so one value is shared by every Terminal; each branch in this class tests it, and the
   * handling described here is the path taken when it is 0.
   */
  public static int guard = 0;
  public static int mode;

  /**
   * Messages for the NullPointerExceptions thrown by the constructor, setters, send and
   * dataReceived.
   */
  private static final String[] strings;

  static {
    String[] tmp = new String[9];
    DEFAULT_NAME = decode("");
    tmp[0] = decode("");
    tmp[1] = decode("");
    tmp[2] = decode("");
    tmp[3] = decode("");
    tmp[4] = decode("");
    tmp[5] = decode("");
    tmp[6] = decode("");
    tmp[7] = decode("");
    tmp[8] = decode("");
    strings = tmp;
  }

  // Strings are stored XOR-masked with a five-value rotating key.
  private static String decode(String s) {
    char[] arr = s.toCharArray();
    for (int i = 0; i < arr.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 67; break;
        case 1: key = 8; break;
        case 2: key = 93; break;
        case 3: key = 123; break;
        default: key = 56; break;
      }
      arr[i] = (char) (arr[i] ^ key);
    }
    return new String(arr).intern();
  }

  /**
   * Modes start with auto-wrap off and LNM on; when guard is 0 a null terminalType throws before
   * any Telnet or Screen is created.
   */
  public Terminal(String terminalType, String server, int port, int screenRow, int screenCol, int scrollSize) {
    charSet = g0;
    autoWrapMode = false;
    lnmMode = true;
    exception = null;
    if (guard == 0) {
      if (terminalType == null)
        throw new NullPointerException(strings[5]);
      this.terminalType = terminalType;
      telnet = new Telnet(server, port);
      telnet.addTelnetListener(this);
      screen = new Screen(screenRow, screenCol, scrollSize);
    }
  }

  public Terminal(String server, int port, int scrollSize) {
    // Uses a 24 by 80 screen.
    this(DEFAULT_NAME, server, port, 24, 80, scrollSize);
  }

  public Terminal(String server, int port, int screenRow, int screenCol) {
    // Uses a scroll size of 500.
    this(DEFAULT_NAME, server, port, screenRow, screenCol, 500);
  }

  public Terminal(String server, int port) {
    this(server, port, 500);
  }

  public void connect()
          throws TelnetException {
    telnet.connect();
  }

  public void disconnect() {
    telnet.disconnect();
  }

  public Screen getScreen() {
    return screen;
  }

  public Screen getScreenCopy() {
    return new Screen(screen);
  }

  public Exception getException() {
    return exception;
  }

  public CharacterSet getG0() {
    return g0;
  }

  public void setG0(CharacterSet g0) {
    if (g0 == null) {
      throw new NullPointerException(strings[6]);
    } else {
      this.g0 = g0;
      return;
    }
  }

  public CharacterSet getG1() {
    return g1;
  }

  public void setG1(CharacterSet g1) {
    if (g1 == null) {
      throw new NullPointerException(strings[8]);
    } else {
      this.g1 = g1;
      return;
    }
  }

  public CharacterSet getCharSet() {
    return charSet;
  }

  public void setCharSet(CharacterSet charSet) {
    if (charSet == null) {
      throw new NullPointerException(strings[2]);
    } else {
      this.charSet = charSet;
      return;
    }
  }

  public boolean isAutoWrapMode() {
    return autoWrapMode;
  }

  public void setAutoWrapMode(boolean autoWrapMode) {
    this.autoWrapMode = autoWrapMode;
  }

  public boolean isLNMMode() {
    return lnmMode;
  }

  public void setLNMMode(boolean lnmMode) {
    this.lnmMode = lnmMode;
  }

  public CommandSet getCommandSet() {
    return commandSet;
  }

  public void setCommandSet(CommandSet commandSet) {
    if (commandSet == null) {
      throw new NullPointerException(strings[3]);
    } else {
      this.commandSet = commandSet;
      return;
    }
  }

  public void send(String s) {
    if (s == null) {
      throw new NullPointerException(strings[7]);
    } else {
      try {
        telnet.getOutputStream().write(s.getBytes());
      } catch (Exception e) {
        exception = e;
        fireEvent(new ExceptionEvent(e));
      }
      return;
    }
  }

  public void send(char c) {
    try {
      // OutputStream.write(int) sends only the low eight bits of c.
      telnet.getOutputStream().write(c);
    } catch (Exception e) {
      exception = e;
      fireEvent(new ExceptionEvent(e));
    }
  }

  public void newSequence() {
    controlSequence.startNew();
  }

  public void breakSequence() {
    controlSequence.reset();
  }

  public CellAttributes getCellAttributes() {
    return cellAttributes;
  }

  public void setCellAttributes(CellAttributes cellAttributes) {
    if (cellAttributes == null) {
      throw new NullPointerException(strings[4]);
    } else {
      this.cellAttributes = cellAttributes;
      return;
    }
  }

  public void connected(TelnetConnectedEvent event) {
    // always empty
  }

  public void disconnected(TelnetDisconnectedEvent event) {
    // always empty
  }

  /**
   * When guard is 0, options 1, 24 and 31 are accepted with WILL, and 31 is followed at once by
   * the window size; any other option gets WONT.
   */
  public void doOption(DoOptionEvent event) {
    TelnetOption opt = event.getOption();
    if (guard == 0)
      switch (opt.getOptionCode()) {
        case 1:
          replyOption(opt, true);
          return;
        case 24:
          replyOption(opt, true);
          return;
        case 31:
          replyOption(opt, true);
          sendWindowSize();
          return;
        default:
          telnet.sendWontOption(opt);
          return;
      }
    replyOption(opt, true);
    replyOption(opt, true);
    sendWindowSize();
    telnet.sendWontOption(opt);
  }

  public void dontOption(DontOptionEvent event) {
    TelnetOption opt = event.getOption();
    // When guard is 0 both branches answer WONT: option 1 through replyOption with false, all
    // others directly.
    if (guard == 0)
      switch (opt.getOptionCode()) {
        case 1:
          replyOption(opt, false);
          return;
        default:
          telnet.sendWontOption(opt);
          return;
      }
    telnet.sendWontOption(opt);
  }

  public void willOption(WillOptionEvent event) {
    TelnetOption opt = event.getOption();
    // When guard is 0, option 1 gets DO, option 3 falls out of the switch to the DO below and then
    // returns, and every other option gets DONT.
    if (guard == 0) {
      switch (opt.getOptionCode()) {
        case 1:
          requestOption(opt, true);
          return;
        default:
          telnet.sendDontOption(opt);
          return;
        case 3:
          break;
      }
    }
    requestOption(opt, true);
    if (guard == 0)
      return;
    telnet.sendDontOption(opt);
  }

  public void wontOption(WontOptionEvent event) {
    TelnetOption opt = event.getOption();
    // When guard is 0, options 1 and 3 both end in DONT through requestOption with false, and
    // others get DONT directly.
    if (guard == 0)
      switch (opt.getOptionCode()) {
        case 1:
          requestOption(opt, false);
          return;
        case 3:
          break;
        default:
          telnet.sendDontOption(opt);
          return;
      }
    requestOption(opt, false);
    if (guard == 0)
      return;
    telnet.sendDontOption(opt);
  }

  public void doSubOption(DoSubOptionEvent event) {
    TelnetOption opt = event.getOption();
    // Option 24 answers with the terminal type, option 31 falls through to send the window size,
    // and other options are ignored.
    if (guard == 0) {
      switch (opt.getOptionCode()) {
        case 24:
          sendTerminalType();
          return;
        default:
          return;
        case 31:
          break;
      }
    }
    sendWindowSize();
  }

  public void dataReceived(TelnetDataReceivedEvent event) {
    if (guard == 0) {
      if (event == null) {
        throw new NullPointerException(strings[1]);
      }
    }
    String data = event.getData();
    if (guard == 0) {
      if (data == null) {
        throw new NullPointerException(strings[0]);
      }
    }
    int i = 0;
    int len = data.length();
    // Characters are handled strictly in order because a control sequence depends on the ones
    // before it.
    do {
      if (i >= len)
        break;
      handleChar(data.charAt(i));
      i++;
    } while (guard == 0);
  }

  /**
   * Control characters run at once as single-character commands with no parameters; otherwise a
   * pending sequence takes the character; only when neither applies is it drawn.
   */
  private void handleChar(char c) {
    boolean controlChar = commandSet.isControlChar(c);
    if (guard == 0) {
      if (controlChar) {
        executeCommand(charToString(c), null);
        return;
      }
      controlChar = controlSequence.inProgress();
    }
    if (controlChar) {
      appendToSequence(c);
      if (guard == 0)
        return;
    }
    putChar(c);
  }

  private void appendToSequence(char c) {
    controlSequence.append(c);
    // Nothing runs until the sequence reports itself complete, then it runs under its canonical
    // form with the parsed parameters.
    if (guard != 0 || controlSequence.isComplete())
      executeCommand(controlSequence.getCanonicalForm(), controlSequence.getParameters());
  }

  private void executeCommand(String commandName, int params[]) {
    // A lone control character is its own canonical form, so the same string serves as both names.
    notifyAndExecute(commandName, commandName, params);
  }

  private void notifyAndExecute(String canonicalForm, String commandName, int params[]) {
    // Observers hear about the command before it runs, and the command gets this terminal so it
    // can move the cursor or change modes.
    fireEvent(new CommandEvent(canonicalForm, commandName));
    commandSet.getCommand(canonicalForm).execute(params, this);
  }

  private String charToString(char ch) {
    StringBuffer temp = new StringBuffer();
    temp.append(ch);
    return temp.toString();
  }

  private void putChar(char c) {
    Screen.Cursor cursor = screen.getCursor();
    if (guard == 0) {
      // With auto-wrap on, reaching the column equal to getMaxCol scrolls and homes the cursor
      // before the character is written.
      if (cursor.column() == screen.getMaxCol() && autoWrapMode) {
        cursor.scrollUp();
        cursor.moveHome();
      }
    }
    Cell cell = cursor.getCell();
    cell.setValue(charSet.encode(c));
    cell.setAttributes(cellAttributes);
    // Row and column are read before moveRight so the CellEvent names the cell that was just
    // written.
    int row = cursor.row();
    int column = cursor.column();
    cursor.moveRight(1);
    fireEvent(new CellEvent(row, column));
  }

  private void fireEvent(TerminalEvent event) {
    // Observable.notifyObservers does nothing unless the changed flag is set first, and it clears
    // the flag afterwards.
    setChanged();
    notifyObservers(event);
  }

  /**
   * on sends DO and off sends DONT; replyOption below does the same with WILL and WONT.
   */
  private void requestOption(TelnetOption opt, boolean on) {
    if (on) {
      telnet.sendDoOption(opt);
      if (guard == 0)
        return;
    }
    telnet.sendDontOption(opt);
  }

  private void replyOption(TelnetOption opt, boolean on) {
    if (on) {
      telnet.sendWillOption(opt);
      if (guard == 0)
        return;
    }
    telnet.sendWontOption(opt);
  }

  // Subnegotiation (SB = 250 ... SE = 240) for option 24, terminal type.
  private void sendTerminalType() {
    try {
      telnet.sendCommand(250, 24);
      // The 0 byte is the IS code that comes before the type name; getBytes() encodes the name
      // with the platform default charset.
      telnet.getOutputStream().write(0);
      telnet.getOutputStream().write(terminalType.getBytes());
      telnet.sendCommand(240);
    } catch (IOException e) {
      exception = e;
      fireEvent(new ExceptionEvent(e));
    }
  }

  // Subnegotiation (SB = 250 ... SE = 240) for option 31, window size.
  private void sendWindowSize() {
    try {
      // Width goes first, then height, each as two bytes from toBytes; 80 columns and 24 rows give
      // 0, 80, 0, 24.
      telnet.sendCommand(250, 31);
      telnet.getOutputStream().write(toBytes(screen.getMaxCol()));
      telnet.getOutputStream().write(toBytes(screen.getMaxRow()));
      telnet.sendCommand(240);
    } catch (IOException e) {
      exception = e;
      fireEvent(new ExceptionEvent(e));
    }
  }

  /**
   * Splits num into its high byte then its low byte; 300 gives 1 and 44, and bits above the low
   * sixteen are dropped.
   */
  private byte[] toBytes(int num) {
    byte[] bytes = new byte[2];
    bytes[0] = (byte) (num >> 8);
    bytes[1] = (byte) num;
    return bytes;
  }
}
