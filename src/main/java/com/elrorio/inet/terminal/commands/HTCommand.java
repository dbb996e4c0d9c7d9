/*
 * Moves the cursor to the next tab stop, or to the last column when no stop is reached first, and
 * sends a literal tab character as its canonical form. Tab stops are flags on screen cells that
 * HTSCommand sets.
 */
package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen;
import com.elrorio.inet.terminal.Screen.Cursor;
import com.elrorio.inet.terminal.Terminal;

/**
 * A VT100 compatible HT command.
 *
 */
public class HTCommand implements ControlCommand
{
    private static final HTCommand instance = new HTCommand();
    public static final String CANONICAL_FORM = ("\t");

    /**
     * Return the singleton instance of the command.
     */
    public static HTCommand getInstance()
    {
        return instance;
    }

    private HTCommand()
    {
    }

    public void execute(int[] params, Terminal terminal)
    {
        Screen screen = terminal.getScreen();
        Cursor cursor = screen.getCursor();
        // The first move happens before any check, so a cursor already on a tab stop still
        // advances. With stops at 9 and 17, a cursor at column 3 stops at 9 and one at column 9
        // stops at 17.
        cursor.moveRight(1);
        while (!atTabStopOrEdge(cursor, screen.getMaxCol()))
        {
            cursor.moveRight(1);
        }
    }

    public void send(int[] params, Terminal terminal)
    {
        terminal.send(CANONICAL_FORM);
    }

    private boolean atTabStopOrEdge(Cursor cursor, int maxCol)
    {
        return (cursor.column() == maxCol || cursor.getCell().isTabstop());
    }
}
