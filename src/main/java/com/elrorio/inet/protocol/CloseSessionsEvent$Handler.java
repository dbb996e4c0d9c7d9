package com.elrorio.inet.protocol;

import com.elrorio.util.event.EventHandler;

public interface CloseSessionsEvent$Handler extends EventHandler
{
}
