/*
 * Zero-length MAC for use before keys are agreed: updates are ignored and doFinal yields an empty
 * array. The constructor initializes the Mac itself, so it can be used immediately.
 */
package com.elrorio.inet.ssh.transport.mac;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * No message authentication: a MAC of length zero, ready for use when made.
 */
public class NullMac extends Mac {

    public NullMac() {
        // The provider is null and the algorithm name is none. All the work goes to NullMacSpi.
        super(new NullMacSpi(), null, "none");
        try {
            // Mac rejects update and doFinal until init has run, hence init here. SecretKeySpec
            // refuses an empty key array, so a one-byte array is passed, and engineInit ignores
            // it.
            init(new SecretKeySpec(new byte[1], "none"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class NullMacSpi extends MacSpi {

        protected int engineGetMacLength() {
            return 0;
        }

        protected void engineInit(Key key, AlgorithmParameterSpec params) {
        }

        protected void engineUpdate(byte input) {
        }

        protected void engineUpdate(byte[] input, int offset, int len) {
        }

        protected byte[] engineDoFinal() {
            return new byte[0];
        }

        protected void engineReset() {
        }
    }

}
