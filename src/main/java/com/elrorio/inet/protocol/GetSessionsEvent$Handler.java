package com.elrorio.inet.protocol;

import com.elrorio.util.event.EventHandler;

public interface GetSessionsEvent$Handler extends EventHandler
{

    public abstract void handle(GetSessionsEvent event);
}
