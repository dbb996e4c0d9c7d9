/*
 * Holds an SSH login: user name, password and an optional key pair. The key pair can be set
 * directly, or parsed from a private key file or its text by trying several key file formats in
 * turn. The first format that parses the bytes supplies the key pair.
 */
package com.elrorio.inet.ssh.util;

import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.util.Checks;
import com.elrorio.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

/**
 * An SSH user: name, password and the key pair for public key authentication.
 */
public class User implements Serializable {

    private String name;
    private String password;
    private KeyPair keyPair;

    public User(String name, String password) {
        this.name = name;
        this.password = password;
    }

    /**
     * Copies the name and password fields. The KeyPair object is shared with the source, not
     * duplicated.
     */
    public User(User user) {
        this(user.name, user.password);
        keyPair = user.keyPair;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public KeyPair getKeyPair() {
        return keyPair;
    }

    public void setKeyPair(KeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /**
     * Reads the key pair from a private key file.
     */
    public void setKeyPair(File privateKey, String passphrase) throws IOException, FormatException {
        setKeyPair(IoUtils.readFileBytes(privateKey), passphrase);
    }

    /**
     * Reads the key pair from the text of a private key file.
     */
    public void setKeyPair(String privateKey, String passphrase) throws FormatException {
        Checks.checkNotNull(privateKey);
        // ISO-8859-1 maps each char up to U+00FF to one byte of the same value, so text read as
        // Latin-1 round-trips to its original bytes.
        setKeyPair(privateKey.getBytes(StandardCharsets.ISO_8859_1), passphrase);
    }

    // Tries each known key file format in turn.
    private void setKeyPair(byte[] raw, String passphrase) throws FormatException {
        // The order of formats is the order of attempts, and the first success wins, so move a
        // format earlier to have it tried first.
        KeyPairFormat[] formats = {
                new com.elrorio.inet.ssh.util.keyreader.openssh.DSAFormat(),
                new com.elrorio.inet.ssh.util.keyreader.sshcom.RSAFormat(),
                new com.elrorio.inet.ssh.util.keyreader.sshcom.DSAFormat() };
        String errors = "";
        for (int i = 0; i < formats.length; i++) {
            try {
                // keyPair is changed only when a format succeeds; if all fail, it keeps its old
                // value.
                keyPair = formats[i].restoreKeyPair(raw, passphrase);
                return;
            } catch (Exception e) {
                // Collects each format's exception in order, separated by semicolons, so the final
                // error shows why every format failed.
                errors += (i == 0 ? "" : "; ") + e;
            }
        }
        throw new FormatException("Unreadable private key: " + errors);
    }

    @Override
    public String toString() {
        // The password is left out and the key pair shows only as true or false, so the string can
        // be logged without printing either.
        return "User{name='" + name + "', keyPair=" + (keyPair != null) + '}';
    }

}
