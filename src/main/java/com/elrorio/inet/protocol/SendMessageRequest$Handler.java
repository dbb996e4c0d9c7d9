package com.elrorio.inet.protocol;

import com.elrorio.util.event.EventHandler;

public interface SendMessageRequest$Handler extends EventHandler
{

    public abstract void handle(SendMessageRequest request);
}
