package com.elrorio.util.net;

import com.elrorio.util.chain.Consumer;

public class ConnectionCloser extends Consumer<Connection2> {

    @Override
    public void accept(Connection2 connection) {
        connection.close();
    }
}
