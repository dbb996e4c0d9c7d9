package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.mac.NullMac;

import java.security.Key;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AlgorithmFactory$MacEntry {

    public final String javaAlgorithm;

    public final int keyLength;

    final AlgorithmFactory factory;

    public AlgorithmFactory$MacEntry(AlgorithmFactory factory, String javaAlgorithm, int keyLength) {
        super();

        this.factory = factory;
        this.javaAlgorithm = javaAlgorithm;
        this.keyLength = keyLength;
    }

    public Mac createMac(byte[] sharedKey) throws TransportException {
        if (javaAlgorithm.equals(decode("")))
            return new NullMac();

        try {
            Mac mac;

            if (AlgorithmFactory.providerOf(factory) != null) {
                mac = Mac.getInstance(javaAlgorithm, AlgorithmFactory.providerOf(factory));
            } else {
                mac = Mac.getInstance(javaAlgorithm);
            }

            initMac(mac, sharedKey);

            return mac;
        } catch (Exception ex) {
            throw new TransportException(ex);
        }
    }

    private void initMac(Mac mac, byte[] sharedKey) throws Exception {
        Key key = new SecretKeySpec(sharedKey, mac.getAlgorithm());

        mac.init(key);
    }

    private static char decodeChar(char ch, char key) {
        return (char) (ch ^ key);
    }

    private static String decode(final String data) {
        char[] result = data.toCharArray();
        for (int i = 0, s = result.length; i < s; i++) {
            switch(i % 5) {
                case 0 : result[i] = decodeChar(result[i], (char) 0x53);
                    break;
                case 1 : result[i] = decodeChar(result[i], (char) 0x04);
                    break;
                case 2:  result[i] = decodeChar(result[i], (char) 0x78);
                    break;
                case 3:  result[i] = decodeChar(result[i], (char) 0x2d);
                    break;
                default: result[i] = decodeChar(result[i], (char) 0x28);
            }
        }
        return new String(result).intern();
    }

}
