/*
 * Checks three things about SshParameters: the convenience constructors keep the password; their
 * host key verifier refuses an unknown key; and toString leaves out the key passphrase. It also
 * checks that a truncated ssh.com RSA key file is rejected with FormatException.
 */
package com.elrorio.inet.ssh.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.sshcom.RSAFormat;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PublicKey;

import org.junit.jupiter.api.Test;

/**
 * SSH connection parameters as the convenience constructors build them, and
 * the private key files they read.
 */
class SshParametersTest {

    @Test
    void convenienceConstructorsKeepPasswordAndSecrets() throws Exception {
        // The cast selects the overload whose last argument is a File key.
        assertEquals("secret", new SshParameters("host", 22, "user", "secret", (File) null).getSshPassword());

        // A freshly generated EC key has never been seen, so the default verifier must refuse it.
        PublicKey key = KeyPairGenerator.getInstance("EC").generateKeyPair().getPublic();
        assertFalse(new SshParameters("host", "user", "secret").getHostKeyVerifier().verify("host", 22, "ecdsa-sha2-nistp256", key));

        String text = new SshParameters("host", 22, "user", "secret", null, "key-passphrase").toString();
        // The rendered text is passed as the failure message, so a leak is visible in the report.
        assertFalse(text.contains("key-passphrase"), text);
    }

    @Test
    void truncatedKeyFileIsFormatException() {
        byte[] raw = ("---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----\nP2/56wAAA\n"
                + "---- END SSH2 ENCRYPTED PRIVATE KEY ----\n").getBytes(StandardCharsets.US_ASCII);
        // The key body ends early, so restoring it must fail as a format error even with an empty
        // passphrase.
        assertThrows(FormatException.class, () -> new RSAFormat().restoreKeyPair(raw, ""));
    }
}
