/*
 * Produces connections of type C, or throws ConnectionException when none can be made.
 */
package com.elrorio.util.net;

public interface ConnectionFactory<C extends Connection> {

    C create() throws ConnectionException;
}
