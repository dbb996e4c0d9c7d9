package com.elrorio.inet.ssh.transport.kex;

import com.elrorio.inet.ssh.transport.Transport;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * One key exchange over a transport; yields the shared secret K and the
 * exchange hash H.
 */
public abstract class KeyExchange {

    protected final Transport transport;

    /**
     * Null until run has finished.
     */
    protected BigInteger sharedSecret;

    protected byte[] exchangeHash;

    /**
     * The transport must not be null.
     */
    protected KeyExchange(Transport transport) {
        Checks.notNull(transport);
        this.transport = transport;
    }

    /**
     * Runs the exchange, from the client's first message to the check of
     * the server's host key and signature.
     */
    public abstract void run() throws IOException;

    /**
     * @return a new instance of the hash function of this exchange.
     */
    public abstract MessageDigest createDigest() throws IOException;

    public BigInteger getSharedSecret() {
        return sharedSecret;
    }

    /**
     * Returns the array itself, so changes by a caller reach this exchange.
     */
    public byte[] getExchangeHash() {
        return exchangeHash;
    }

}
