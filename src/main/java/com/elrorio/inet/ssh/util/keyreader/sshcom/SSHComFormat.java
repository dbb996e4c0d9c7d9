/*
 * Reads a key pair from an SSH2 armoured private key file. parseRecord finds the BEGIN line,
 * splits the following lines into colon headers and a base64 body up to the END line, then decodes
 * the body's magic number, key type, cipher name and key data into a Record. restoreKeyPair checks
 * the key type against the subclass's algorithm, decrypts with a key derived from the passphrase
 * and turns the result into a KeyPair through the subclass. Errors of every kind reach the caller
 * as FormatException.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.util.Checks;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Private key file in the SSH2 armoured format (<code>---- BEGIN SSH2 ENCRYPTED
 * PRIVATE KEY ----</code>): headers, then a base64 body holding the magic
 * number, the key type, the cipher name and the (encrypted) key data.
 */
public abstract class SSHComFormat implements KeyPairFormat {

    private static final String BEGIN_MARKER = "---- BEGIN SSH2 ENCRYPTED PRIVATE KEY ----";
    private static final String END_MARKER = "---- END SSH2 ENCRYPTED PRIVATE KEY ----";
    /**
     * The first int of the decoded body must equal this, or the file is rejected.
     */
    private static final int MAGIC = 0x3f6ff9eb;

    public KeyPair restoreKeyPair(byte[] raw, String passphrase) throws FormatException {
        Checks.checkNotNull(raw);
        Checks.checkNotNull(passphrase);
        try {
            Record record = parseRecord(new String(raw, StandardCharsets.ISO_8859_1));
            // A case-insensitive substring test, so any key type that contains the subclass's
            // algorithm name passes.
            if (record.getAlgorithm().toUpperCase().indexOf(getAlgorithm().toUpperCase()) < 0) {
                throw new FormatException("Not a " + getAlgorithm() + " key: " + record.getAlgorithm());
            }
            record = record.decrypt(CipherFactory.getGlobalInstance(), new KeyFactory(passphrase));
            return restoreKeyPair(record).toKeyPair();
        } catch (IOException e) {
            throw new FormatException(e.getMessage());
        } catch (GeneralSecurityException e) {
            // Decryption failures surface here, which is where a wrong passphrase would be
            // reported.
            throw new FormatException(e.getMessage());
        } catch (IllegalArgumentException e) {
            // Covers IllegalArgumentException, which the base64 decoder throws on malformed input.
            // Only the message of each caught exception is carried over, not the exception itself.
            throw new FormatException(e.getMessage());
        }
    }

    protected abstract String getAlgorithm();

    protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

    private Record parseRecord(String text) throws IOException, FormatException {
        BufferedReader rdr = new BufferedReader(new StringReader(text));
        String line = rdr.readLine();
        // Text before the BEGIN line is skipped; lines are trimmed, so surrounding spaces do not
        // matter.
        while (line != null && !line.trim().equals(BEGIN_MARKER)) {
            line = rdr.readLine();
        }
        if (line == null) {
            throw new FormatException("No " + BEGIN_MARKER + " line");
        }

        Map comments = new HashMap();
        StringBuffer body = new StringBuffer();
        String header = "";
        while ((line = rdr.readLine()) != null && !line.trim().equals(END_MARKER)) {
            // A line goes to the body once the body has started, or when it has no colon and no
            // header is pending. A colon line inside the body is therefore still body text.
            if (header.length() == 0 && (body.length() != 0 || line.indexOf(':') < 0)) {
                body.append(line.trim());
                continue;
            }
            // a header line ending in a backslash goes on in the next line
            header += line;
            // Continuation: "Subject: a\" followed by "b" joins into "Subject: ab", giving key
            // Subject and value ab.
            if (header.endsWith("\\")) {
                header = header.substring(0, header.length() - 1);
                continue;
            }
            int pos = header.indexOf(':');
            // A later header with the same key replaces the earlier one in the map.
            comments.put(header.substring(0, pos).trim(), header.substring(pos + 1).trim());
            header = "";
        }
        if (line == null) {
            throw new FormatException("No " + END_MARKER + " line");
        }

        // The MIME decoder skips characters outside the base64 alphabet.
        byte[] data = Base64.getMimeDecoder().decode(body.toString());
        DataReader reader = new DataReader(new ByteArrayInputStream(data));
        if (reader.readInt() != MAGIC) {
            throw new FormatException("Not an SSH2 private key");
        }
        // This second int is read only to advance past it; its value is not used.
        reader.readInt();
        String keyType = reader.readString();
        String cipherName = reader.readString();
        // Everything after the cipher name is read as one string of key data, which may still be
        // encrypted at this point.
        return new Record(keyType, cipherName, comments, reader.readStringAsByteArray());
    }

}
