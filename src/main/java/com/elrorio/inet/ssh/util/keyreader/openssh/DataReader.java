/*
 * Reads tag-length-value fields from a stream. readByte yields one unsigned byte, readLength
 * decodes a short-form or long-form length, and readBigInteger reads that many bytes as a signed
 * big-endian integer. The reader keeps no position of its own beyond the wrapped stream. A caller
 * such as DSAFormat must therefore consume each tag with readByte before calling readBigInteger.
 */
package com.elrorio.inet.ssh.util.keyreader.openssh;

import com.elrorio.util.Checks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DataReader {

	/**
	 * Wraps the caller's stream, so every read advances that stream.
	 */
	private final DataInputStream input;
	/**
	 * Message for the IOException thrown when a length cannot be allocated. It is built by the
	 * same five-key XOR loop used for the other constants.
	 */
	private static final String errorMessage;
    static {
        String encoded = "";
        int length = encoded.length();
        String plain = "";

        char ch;
        for(int index = 0; length > index; ++index) {
            ch = encoded.charAt(index);
            byte key;
            switch(index % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 31;
                    break;
                case 2:
                    key = 117;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 93;
            }

            plain = plain + (char)(ch ^ key);
        }

        errorMessage = plain.intern();
    }
    public DataReader(InputStream in) {
		Checks.notNull(in);
        this.input = new DataInputStream(in);
	}

	/**
	 * Masking with 0xFF maps the signed byte onto 0..255, so -1 becomes 255. At end of stream,
	 * DataInputStream throws EOFException.
	 */
	public int readByte() throws IOException {
		return this.input.readByte() & 0xFF;
	}

	/**
	 * A negative length, such as a four-byte long form starting with 0x80 that overflows int,
	 * raises NegativeArraySizeException. An oversized length raises OutOfMemoryError. Both become
	 * the same IOException, and readFully throws EOFException if the data ends early.
	 */
	public BigInteger readBigInteger() throws IOException {
		int length = this.readLength();

        try {
            byte[] data = new byte[length];
            this.input.readFully(data);
            // The bytes are read as two's-complement big-endian, so a positive value whose top bit
            // is set needs a leading zero byte.
            return new BigInteger(data);
        } catch (NegativeArraySizeException nase) {
            throw new IOException(errorMessage);
        } catch (OutOfMemoryError oome) {
            throw new IOException(errorMessage);
        }
    }

	/**
	 * In the short form the byte is the length itself, so 0x30 gives 48. In the long form, 0x82
	 * 0x01 0x00 announces two length bytes and yields 256.
	 */
	public int readLength() throws IOException {
        int state = OpenSSHFormat.flag;
        int length = this.readByte();
        int value;
        // long form: the low seven bits give the number of following length bytes
        if ((length & 0x80) != 0) {
            // Same as masking with 0x7F: this leaves the count of following length bytes.
            length %= 128;

            for(value = 0; length > 0; --length) {
                // Shifts each byte in big-endian order. More than four length bytes would push the
                // earlier ones out of the int.
                value = value << 8 | this.readByte();
                if (state != 0) {
                    return value;
                }
            }

            length = value;
        }

        return length;
	}

}
