/*
 * Performs the same authorize, verify, login, buffer-size and protection-level sequence as the SSL
 * variant, differing only in the two strings built by its static initializer. A refusal by the
 * configured certificate verifier throws before any credential is sent. A missing verifier is
 * treated as acceptance. The static block must complete before authenticate reads STRINGS, which
 * class initialization guarantees.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

class Ftps$AuthTlsStrategy extends Ftps$DefaultStrategy {
    /**
     * Index 1 is passed to client.authorize; index 0 becomes the message of the refusal exception.
     */
    private static final String[] STRINGS;

    @Override
    public void authenticate(final FtpsClient client, String username, String password, String account) throws FtpException {
        // Comes first so the verifier is asked only after this exchange and before the login
        // commands.
        client.authorize(STRINGS[1]);
        boolean authorized = (client.getFtpsCertificateVerifier() == null ?
                true : client.getFtpsCertificateVerifier().authorized());

        // Errors from bufferSize or protectionLevel propagate to the caller as FtpException.
        if (authorized) {
            super.authenticate(client, username, password, account);
            client.bufferSize();
            client.protectionLevel('P');
        } else {
            throw new FtpException(STRINGS[0]);
        }
    }

    Ftps$AuthTlsStrategy() {
        super();
    }

    static {
        // Each char is XORed with a key picked by its position modulo 5; the five keys repeat for
        // longer inputs, and the result is interned.
        String[] strings = new String[2];
        char[] chars = "".toCharArray();
        int length = chars.length;
        int limit = length;
        for (int index = 0; limit > index; index++) {
            char ch = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[index] = (char) (ch ^ key);
        }
        String decoded = new String(chars).intern();
        limit = length;
        strings[0] = decoded;
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        int limit2 = length2;
        for (int index2 = 0; limit2 > index2; index2++) {
            char ch2 = chars2[index2];
            int key2;
            switch (index2 % 5) {
                case 0:
                    key2 = 61;
                    break;
                case 1:
                    key2 = 20;
                    break;
                case 2:
                    key2 = 88;
                    break;
                case 3:
                    key2 = 55;
                    break;
                default:
                    key2 = 85;
                    break;
            }
            chars2[index2] = (char) (ch2 ^ key2);
        }
        String decoded2 = new String(chars2).intern();
        limit2 = length2;
        strings[1] = decoded2;
        STRINGS = strings;
    }
}
