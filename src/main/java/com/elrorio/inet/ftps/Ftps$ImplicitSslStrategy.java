/*
 * Strategy for connections that are protected from the first byte: the client comes from
 * createProtected instead of createUnprotected, and no authorize exchange precedes login.
 * Authentication asks the optional certificate verifier, logs in through the inherited step, tries
 * bufferSize, then sets protection level 'P'.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Logger2;

import javax.net.ssl.SSLContext;

class Ftps$ImplicitSslStrategy extends Ftps$DefaultStrategy {
    /**
     * Message of the exception thrown when the verifier refuses; set once by the static
     * initializer.
     */
    private static final String ERROR_MESSAGE;

    @Override
    public void authenticate(final FtpsClient client, String username, String password, String account) throws FtpException {
        // With no verifier configured the connection counts as accepted.
        boolean authorized = (client.getFtpsCertificateVerifier() == null ?
                true : client.getFtpsCertificateVerifier().authorized());

        if (authorized) {
            super.authenticate(client, username, password, account);
            // A failure of bufferSize is ignored, so protectionLevel is still sent.
            try {
                client.bufferSize();
            } catch (FtpException e) {
            }
            client.protectionLevel('P');
        } else {
            // On refusal no credentials are sent.
            throw new FtpException(ERROR_MESSAGE);
        }
    }

    @Override
    public FtpsClient createClient(Ftps source, ConnectionParameters conn, SSLContext context,
                                   String[] cipherSuites, Logger2 logger) throws FtpException {
        // Protection starts with the socket, which is what separates this strategy from the
        // default one; the CCC and verifier settings below are copied the same way.
        FtpsClient client = FtpsClient.createProtected(source, conn, context, cipherSuites, logger);

        client.setShutdownCCC(source.getShutdownCCC());
        client.setFtpsCertificateVerifier(source.getFtpsCertificateVerifier());
        return client;
    }

    Ftps$ImplicitSslStrategy() {
        super();
    }

    static {
        // Each char is XORed with the key for its index modulo 5, and the interned result becomes
        // ERROR_MESSAGE.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int limit = length;
        for (int index = 0; limit > index; index++) {
            char ch = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 100;
                    break;
            }
            chars[index] = (char) (ch ^ key);
        }
        String decoded = new String(chars).intern();
        limit = length;
        ERROR_MESSAGE = decoded;
    }
}
