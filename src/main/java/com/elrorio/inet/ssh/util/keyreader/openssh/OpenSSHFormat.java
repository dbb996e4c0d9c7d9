/*
 * Turns a PEM-style text record of a private key into a KeyPair. parseRecord decodes the bytes to
 * text and checks the begin and end marker lines against the subclass's getAlgorithm. It then
 * reads two header values and Base64-decodes the body into a Record. If the record reports that it
 * is encrypted, a KeyFactory built from the passphrase and the header IV is used with this
 * instance's CipherFactory to decrypt it. The subclass's restoreKeyPair(Record) then reads the key
 * values from the plain body. The public static flag is read here and in DataReader, KeyFactory
 * and DSAFormat, and it selects between branches in several methods.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.KeyPairFormat;
import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;
import com.elrorio.inet.util.Base64;
import com.elrorio.util.ByteStrings;
import com.elrorio.util.Checks;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;

public abstract class OpenSSHFormat implements KeyPairFormat {

    private static final String beginMarkerPrefix;
    private static final String endMarkerPrefix;
    private static final String markerSuffix;
    private static final String emptyValue = "";
    private static final String procTypeHeader;
    private static final String dekInfoHeader;
    private static final String emptyText = "";
    private static final String charsetName;
	/**
	 * Per-instance helpers. The cipher factory is filled in by the constructor before any record
	 * can be decrypted with it.
	 */
	private final Base64 base64 = new Base64();
    private final CipherFactory cipherFactory = new CipherFactory();
	/**
	 * Shared, writable by any code, and read on every call to the methods that branch on it.
	 */
	public static int flag;
    /**
     * Four constants. Entries 0 and 1 register the cipher, entry 2 is the format error message,
     * and entry 3 is the default used when the DEK-Info header has too few fields.
     */
    private static final String[] strings;
    static {
        // Every constant below comes from the same loop: each char is XOR-ed with one of five keys
        // picked by index modulo 5, and the result is interned.
        String[] table = new String[4];
        String encoded = "";
        int length = encoded.length();
        String plain = "";

        char ch;
        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = '(';
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
            }

            plain = plain + (char)(ch ^ key);
        }

        dekInfoHeader = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = '(';
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
            }

            plain = plain + (char)(ch ^ key);
        }

        procTypeHeader = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = '(';
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
            }

            plain = plain + (char)(ch ^ key);
        }

        endMarkerPrefix = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = '(';
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
            }

            plain = plain + (char)(ch ^ key);
        }

        beginMarkerPrefix = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = '(';
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
            }

            plain = plain + (char)(ch ^ key);
        }

        markerSuffix = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = '(';
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
            }

            plain = plain + (char)(ch ^ key);
        }

        charsetName = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = '(';
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
            }

            plain = plain + (char)(ch ^ key);
        }

        table[0] = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = '(';
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
            }

            plain = plain + (char)(ch ^ key);
        }

        table[1] = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = '(';
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
            }

            plain = plain + (char)(ch ^ key);
        }

        table[2] = plain.intern();
        encoded = "";
        length = encoded.length();
        plain = "";

        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 38;
                    break;
                case 1:
                    key = '(';
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 5;
            }

            plain = plain + (char)(ch ^ key);
        }

        table[3] = plain.intern();
        strings = table;
    }

    protected OpenSSHFormat() {
        // Registers a single cipher entry, with key length 24, under two table strings. Every
        // subclass instance therefore gets the same entry.
        this.cipherFactory.add(strings[0], strings[1], 24);
    }

	/**
	 * Both arguments are checked for null. Parse failures already arrive as FormatException.
	 * IOException from reading the body and GeneralSecurityException from decryption are re-thrown
	 * as FormatException carrying only their message.
	 */
	public KeyPair restoreKeyPair(byte[] raw, String passphrase) throws FormatException {
		Checks.notNull(raw);
		Checks.notNull(passphrase);
		Record record = this.parseRecord(raw);

		try {
            // Decryption happens only when the record reports that it is encrypted; otherwise the
            // passphrase is not used.
            if (record.isEncrypted()) {
                KeyFactory keyFactory = new KeyFactory(passphrase, record.getIv());
                record = record.decrypt(this.cipherFactory, keyFactory);
            }

            // Calls the subclass overload, which reads the plain body, and converts its spec into
            // real keys.
            return this.restoreKeyPair(record).toKeyPair();
        } catch (IOException ioe) {
            throw new FormatException(ioe.getMessage());
        } catch (GeneralSecurityException gse) {
            throw new FormatException(gse.getMessage());
        }
	}

	protected abstract String getAlgorithm();

	protected abstract KeyPairSpec restoreKeyPair(Record record) throws IOException;

	/**
	 * Every failure inside, including failed marker checks, a missing line and bad hex, is wrapped
	 * in a FormatException with strings[2] and the original cause attached.
	 */
	private Record parseRecord(byte[] b) throws FormatException {
        int state = flag;

        try {
            String[] lines = this.extractBodyLines(new String(b, charsetName));
            // Splits the header value into fields; the first field is taken as the processing
            // type.
            String[] procTypeValues = ByteStrings.split(this.findHeaderValue(procTypeHeader, lines), "", false);
            String procType;
            if (state == 0) {
                // With fewer than two fields, a fixed default is used instead of the first field.
                if (procTypeValues.length < 2) {
                    procType = "";
                } else {
                    procType = procTypeValues[0];
                }
            } else {
                procType = procTypeValues[0];
            }

            String[] dekInfoValues = ByteStrings.split(this.findHeaderValue(dekInfoHeader, lines), "", false);
            String dekInfo;
            if (state == 0) {
                // With fewer than two fields, the default strings[3] stands in for the cipher
                // name. Otherwise the first field names the cipher and the second holds the IV in
                // hex.
                if (dekInfoValues.length < 2) {
                    dekInfo = strings[3];
                } else {
                    dekInfo = dekInfoValues[0];
                }
            } else {
                dekInfo = dekInfoValues[0];
            }

            int count = dekInfoValues.length;
            byte[] iv;
            if (state == 0) {
                if (count >= 2) {
                    // For example, a second field of "0AFF" becomes the IV bytes {0x0A,
                    // (byte)0xFF}.
                    iv = this.hexToBytes(dekInfoValues[1].trim());
                } else {
                    // Without an IV field, the IV is empty rather than null.
                    iv = new byte[0];
                }
            } else {
                iv = new byte[count];
            }

            byte[] body = this.joinAndDecodeBody(lines);
            return new Record(this.getAlgorithm(), procType, dekInfo, iv, body);
        } catch (Exception e) {
            throw (FormatException) new FormatException(strings[2]).initCause(e);
        }
    }

    /**
     * The first line must start with the begin prefix, the algorithm and the suffix. The last line
     * must match the same pattern with the end prefix. Both marker lines are dropped. The returned
     * lines include the headers as well as the body.
     */
    private String[] extractBodyLines(String rawRecord) throws IOException {
        int state = flag;
        BufferedReader rdr = new BufferedReader(new StringReader(rawRecord));
        // Input with no lines makes readLine return null, and the resulting NullPointerException
        // is wrapped by parseRecord.
        Checks.isTrue(rdr.readLine().startsWith(beginMarkerPrefix + this.getAlgorithm() + markerSuffix), strings[2]);
        List lines = new ArrayList();

        String line = rdr.readLine();
        while (true) {
            if (line != null) {
                lines.add(line);
                line = rdr.readLine();
                if (state != 0) {
                    break;
                }
                continue;
            }

            // With only the begin line present the list is empty, so remove(-1) throws.
            // parseRecord wraps that exception too.
            Checks.isTrue(((String) lines.remove(lines.size() - 1)).startsWith(endMarkerPrefix + this.getAlgorithm() + markerSuffix), strings[2]);
            break;
        }

        return (String[])lines.toArray(new String[lines.size()]);
	}

	/**
	 * With the flag at zero, returns the trimmed remainder of the first line that starts with the
	 * header. For example, header "H:" and line "H: a,b" give "a,b". When no line matches, a fixed
	 * fallback is returned.
	 */
	private String findHeaderValue(String header, String[] lines) {
        int state = flag;
        int i = 0;

        while(i < lines.length) {
            String line = lines[i];
            if (state != 0) {
                return line;
            }

            String prefix = header;
            if (state == 0) {
                if (!line.startsWith(prefix)) {
                    ++i;
                    if (state == 0) {
                        continue;
                    }
                    break;
                }

                line = lines[i];
                prefix = header;
            }

            return line.substring(prefix.length()).trim();
        }

        return "";
    }

	/**
	 * Turns each pair of hex digits into one byte. parseInt gives 255 for "ff", and the cast
	 * stores it as -1. An odd length makes substring throw, and parseRecord wraps that exception.
	 */
	private byte[] hexToBytes(String s) {
        int state = flag;
        byte[] b = new byte[s.length() / 2];

        for(int i = 0; i < s.length(); i += 2) {
            byte[] result = b;
            if (state != 0) {
                return result;
            }

            b[i / 2] = (byte)Integer.parseInt(s.substring(i, i + 2), 16);
        }

        return b;
    }

    private byte[] joinAndDecodeBody(String[] lines) {
        int state = flag;
        StringBuffer buf = new StringBuffer();
        int i = 0;

        // skip the leading lines that match, then join the remaining ones
        while (i < lines.length && lines[i].indexOf("") >= 0) {
            ++i;
            if (state != 0) {
                break;
            }
        }

        // Lines are concatenated with no separator, because line breaks are not part of the Base64
        // data.
        while (i < lines.length) {
            buf.append(lines[i]);
            ++i;
            if (state != 0) {
                break;
            }
        }

        return this.base64.decode(buf.toString().toCharArray());
    }

	/**
	 * Two formats are equal when they are the same object or share exactly the same runtime class;
	 * a null argument gives false.
	 */
	@Override
	public boolean equals(Object object) {
        Object target = this;
        if (flag == 0) {
            if (target == object) {
                return true;
            }

            target = object;
        }

        if (target == null) {
            return false;
        } else {
            return this.getClass().equals(object.getClass());
        }
    }

}
