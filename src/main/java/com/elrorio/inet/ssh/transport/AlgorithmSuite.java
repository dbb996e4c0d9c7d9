/*
 * Picks one algorithm name per SSH negotiation category from the client's and the server's
 * key-exchange init messages, all at construction time. The constructor runs the ten negotiate
 * methods in a fixed order. Each one calls a helper that takes the matching name lists from both
 * messages and asks the client list for its first name shared with the server list. The results
 * are kept in final fields and are only read afterwards, by the getters and toString. A lookup
 * that throws in any category except the two language ones stops construction with a
 * TransportException, while those two fall back to an empty string.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.types.SshNameList;
import com.elrorio.util.Checks;

import java.util.NoSuchElementException;

public class AlgorithmSuite {

    /**
     * Both raw init messages are kept alongside the negotiated names, so callers can reach the
     * full lists after construction.
     */
    private final SshMsgKexInit clientInitMsg;
    private final SshMsgKexInit serverInitMsg;

    private final String        keyExchange;
    private final String        serverHostKeyFormat;
    private final String        clientServerCipher;
    private final String        serverClientCipher;
    private final String        clientServerCompr;
    private final String        serverClientCompr;
    private final String        clientServerMac;
    private final String        serverClientMac;
    private final String        clientServerLang;
    private final String        serverClientLang;

    /**
     * Ten entries, one per negotiated field, all built once when the class loads. toString uses
     * each index exactly once, in the order 1, 7, 2, 6, 9, 8, 0, 3, 5, 4, as the prefix before a
     * value.
     */
    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // Strings are stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int[] key = { 12, 37, 110, 50, 47 };
        for (int index = 0; index < chars.length; index++) {
            // The key position cycles with the character position: character 7 is XORed with key[7
            // % 5] = key[2] = 110, and character 10 wraps back to key[0].
            chars[index] = (char) (chars[index] ^ key[index % 5]);
        }
        // Interning returns the canonical pooled instance, so equal decoded texts share one String
        // object.
        return new String(chars).intern();
    }

    /**
     * Both messages are checked before anything is stored, because every negotiate helper
     * dereferences them.
     */
    public AlgorithmSuite(SshMsgKexInit clientInitMsg, SshMsgKexInit serverInitMsg) throws TransportException {
        Checks.notNull(clientInitMsg);
        Checks.notNull(serverInitMsg);

        this.clientInitMsg = clientInitMsg;
        this.serverInitMsg = serverInitMsg;

        // The calls run top to bottom, so once one throws, the later categories are never tried
        // and no partially built suite escapes.
        try {
            keyExchange = negotiateKeyExchange();
            serverHostKeyFormat = negotiateServerHostKey();
            clientServerCipher = negotiateClientServerCipher();
            serverClientCipher = negotiateServerClientCipher();
            clientServerCompr = negotiateClientServerCompression();
            serverClientCompr = negotiateServerClientCompression();
            clientServerMac = negotiateClientServerMac();
            serverClientMac = negotiateServerClientMac();
            clientServerLang = negotiateClientServerLanguage();
            serverClientLang = negotiateServerClientLanguage();
        } catch (Exception e) {
            throw new TransportException(e);
        }
    }

    public SshMsgKexInit getClientInitMsg() {
        return clientInitMsg;
    }

    public SshMsgKexInit getServerInitMsg() {
        return serverInitMsg;
    }

    /**
     * @return Returns the keyExchange.
     */
    public String getKeyExchange() {
        return keyExchange;
    }

    /**
     * @return Returns the serverHostKeyFormat.
     */
    public String getServerHostKeyFormat() {
        return serverHostKeyFormat;
    }

    /**
     * @return Returns the clientServerCipher.
     */
    public String getClientServerCipher() {
        return clientServerCipher;
    }

    /**
     * @return Returns the serverClientCipher.
     */
    public String getServerClientCipher() throws TransportException {
        return serverClientCipher;
    }

    /**
     * @return Returns the clientServerCompr.
     */
    public String getClientServerCompr() {
        return clientServerCompr;
    }

    /**
     * @return Returns the serverClientCompr.
     */
    public String getServerClientCompr() {
        return serverClientCompr;
    }

    /**
     * @return Returns the clientServerMac.
     */
    public String getClientServerMac() {
        return clientServerMac;
    }

    /**
     * @return Returns the serverClientMac.
     */
    public String getServerClientMac() {
        return serverClientMac;
    }

    /**
     * @return Returns the clientServerLang.
     */
    public String getClientServerLang() {
        return clientServerLang;
    }

    /**
     * @return Returns the serverClientLang.
     */
    public String getServerClientLang() {
        return serverClientLang;
    }

    @Override
    public String toString() {
        StringBuffer result = new StringBuffer();

        // Each value follows its prefix with no separator added here, so any spacing has to come
        // from the prefix entries themselves.
        result.append(strings[1]).append(keyExchange);
        result.append(strings[7]).append(serverHostKeyFormat);
        result.append(strings[2]).append(clientServerCipher);
        result.append(strings[6]).append(serverClientCipher);
        result.append(strings[9]).append(clientServerCompr);
        result.append(strings[8]).append(serverClientCompr);
        result.append(strings[0]).append(clientServerMac);
        result.append(strings[3]).append(serverClientMac);
        result.append(strings[5]).append(clientServerLang);
        result.append(strings[4]).append(serverClientLang);

        return result.toString();
    }

    private String negotiateClientServerCipher() {
        return c2sEncrAlgos();
    }

    private String negotiateServerClientCipher() {
        return s2cEncrAlgos();
    }

    private String negotiateClientServerCompression() {
        return c2sComprAlgos();
    }

    private String negotiateServerClientCompression() {
        return s2cComprAlgos();
    }

    private String negotiateClientServerMac() {
        return c2sMacAlgos();
    }

    private String negotiateServerClientMac() {
        return s2cMacAlgos();
    }

    private String negotiateKeyExchange() {
        return kexAlgos();
    }

    private String negotiateServerHostKey() {
        return serverHostKeyAlgos();
    }

    private String negotiateClientServerLanguage() {
        // Only NoSuchElementException is absorbed, and it is taken as meaning no shared language,
        // giving "". Any other exception still reaches the constructor's catch.
        try {
            return c2sLangAlgos();
        } catch (NoSuchElementException e) {
            return "";
        }
    }

    private String negotiateServerClientLanguage() {
        try {
            return s2cLangAlgos();
        } catch (NoSuchElementException e) {
            return "";
        }
    }

    /**
     * The client list is the receiver and the server list the argument, so under SSH negotiation
     * the client's order of preference decides between several shared names.
     */
    private String firstCommonName(SshNameList clientAlgos, SshNameList serverAlgos) {
        return clientAlgos.getFirstCommonNameFrom(serverAlgos);
    }

    private String kexAlgos() {
        return firstCommonName(clientInitMsg.getKexAlgorithms(), serverInitMsg.getKexAlgorithms());
    }

    private String c2sEncrAlgos() {
        // Each direction is negotiated from its own pair of lists, so the client-to-server and
        // server-to-client ciphers can come out different. The same holds for the MAC, compression
        // and language pairs.
        return firstCommonName(clientInitMsg.getClientServerEncryptionAlgorithms(), serverInitMsg
            .getClientServerEncryptionAlgorithms());
    }

    private String s2cEncrAlgos() {
        return firstCommonName(clientInitMsg.getServerClientEncryptionAlgorithms(), serverInitMsg
            .getServerClientEncryptionAlgorithms());
    }

    private String c2sMacAlgos() {
        return firstCommonName(clientInitMsg.getClientServerMacAlgorithms(), serverInitMsg.getClientServerMacAlgorithms());
    }

    private String s2cMacAlgos() {
        return firstCommonName(clientInitMsg.getServerClientMacAlgorithms(), serverInitMsg.getServerClientMacAlgorithms());
    }

    private String c2sComprAlgos() {
        return firstCommonName(clientInitMsg.getClientServerCompressionAlgorithms(), serverInitMsg
            .getClientServerCompressionAlgorithms());
    }

    private String s2cComprAlgos() {
        return firstCommonName(clientInitMsg.getServerClientCompressionAlgorithms(), serverInitMsg
            .getServerClientCompressionAlgorithms());
    }

    private String serverHostKeyAlgos() {
        return firstCommonName(clientInitMsg.getServerHostKeyAlgorithms(), serverInitMsg.getServerHostKeyAlgorithms());
    }

    private String c2sLangAlgos() {
        // If no language matches, the NoSuchElementException passes through this helper to
        // negotiateClientServerLanguage, which turns it into "".
        return firstCommonName(clientInitMsg.getClientServerLanguages(), serverInitMsg.getClientServerLanguages());
    }

    private String s2cLangAlgos() {
        return firstCommonName(clientInitMsg.getServerClientLanguages(), serverInitMsg.getServerClientLanguages());
    }
}
