package com.elrorio.inet.terminal.commands;

import com.elrorio.inet.terminal.Screen.Cursor;
import com.elrorio.inet.terminal.Terminal;

/**
 * A VT100 compatible CPR (cursor position report) command, the answer
 * to a DSR 6 request.
 */
public class CPRCommand implements ControlCommand
{
    private static final CPRCommand instance = new CPRCommand();

    /**
     * Return the singleton instance of the command.
     */
    public static CPRCommand getInstance()
    {
        return instance;
    }

    private CPRCommand()
    {
    }

    /**
     * A report received from the host needs no action.
     */
    public void execute(int[] params, Terminal terminal)
    {
    }

    /**
     * Send ESC [ row ; column R, with the cursor position when no
     * parameters are given.
     */
    public void send(int[] params, Terminal terminal)
    {
        // With no parameters or only one, the current cursor position is reported. Parameters past
        // the second are ignored.
        if (null == params || params.length < 2)
        {
            Cursor cursor = terminal.getScreen().getCursor();
            params = new int[] {cursor.row(), cursor.column()};
        }
        // Row 5, column 12 is sent as ESC [ 5 ; 12 R.
        terminal.send("\u001b[" + params[0] + ';' + params[1] + 'R');
    }
}
