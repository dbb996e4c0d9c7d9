package com.elrorio.util.net;

public interface ConnectionFactory<C extends Connection2> {

    C create() throws ConnectionException;
}
