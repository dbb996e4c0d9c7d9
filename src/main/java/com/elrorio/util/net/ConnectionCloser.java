/*
 * Consumer that closes each Connection it receives, so it can serve as a step in an andThen chain.
 */
package com.elrorio.util.net;

import com.elrorio.util.chain.Consumer;

public class ConnectionCloser extends Consumer<Connection> {

    @Override
    public void accept(Connection connection) {
        connection.close();
    }
}
