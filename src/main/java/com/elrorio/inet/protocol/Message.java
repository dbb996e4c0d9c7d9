/*
 * Base for protocol messages bound to a session. fire dispatches to the handlers, then calls
 * checkHandled, which is declared to throw EventException. Subclasses supply a name and a
 * parameter text, and toString joins them with one space.
 */
package com.elrorio.inet.protocol;

import com.elrorio.util.Checks;
import com.elrorio.util.event.EventException;

public abstract class Message extends AbstractSessionRequest
{

    protected Message(Session session)
    {
        super(session);
    }

    @Override
    public void setHandled()
    {
        super.setHandled();
    }

    public void fire()
        throws EventException
    {
        dispatch();
        checkHandled();
    }

    public abstract String getName();

    public abstract String getParametersString();

    @Override
    public String toString()
    {
        int flagValue = AbstractSessionRequest.flag;
        // For example, name "X" and parameters "a b" give "X a b".
        String s = (new StringBuilder()).append(getName()).append(' ').append(getParametersString()).toString();
        // Reading the message's text also increments the shared Checks.flagCount whenever
        // AbstractSessionRequest.flag is non-zero.
        if(flagValue != 0)
        {
            int count = Checks.flagCount;
            count++;
            Checks.flagCount = count;
        }
        return s;
    }
}
