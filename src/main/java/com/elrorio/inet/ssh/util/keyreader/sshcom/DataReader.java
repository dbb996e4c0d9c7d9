/*
 * Reads big-endian values of the key blob format from a stream: 32-bit ints, length-prefixed byte
 * strings and multi-precision integers whose prefix counts bits. Each read consumes exactly its
 * own bytes, so callers must read fields in the order they were written. Negative or oversized
 * lengths are turned into IOException, so a bad file fails as a read error.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.util.Checks;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public class DataReader {

    private static final String charset = decode("");
    
    private final DataInputStream stream;
    private static final String errorMessage = decode("");

    // Restores a string stored XOR-masked with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 114;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
    
    public DataReader(InputStream stream) {
        Checks.checkNotNull(stream);
        // DataInputStream supplies big-endian readInt and readFully, which throws EOFException if
        // the stream ends before a field is complete.
        this.stream = new DataInputStream(stream);
    }

    public int readInt() throws IOException {
        return stream.readInt();
    }
    public byte[] readStringAsByteArray() throws IOException {
        try {
            // A negative length throws NegativeArraySizeException and a huge one may throw
            // OutOfMemoryError; both are caught below and rethrown as IOException.
            byte[] dataBuf = new byte[stream.readInt()];
            stream.readFully(dataBuf);
            return dataBuf;
        } catch (NegativeArraySizeException e) {
            throw new IOException(errorMessage);
        } catch(OutOfMemoryError e) {
            throw new IOException(errorMessage);
        }
    }
    
    public String readString() throws IOException {
        // An unsupported charset name surfaces as UnsupportedEncodingException, which is itself an
        // IOException.
        return new String(readStringAsByteArray(), charset);
    }
    
    public BigInteger readMpint() throws IOException {
        int bits = readInt();
        // The prefix counts bits, so bytes are rounded up: 1 to 8 bits need one byte, 9 need two,
        // 1024 need 128. Bits from -7 to -1 give n = 0, and a prefix near Integer.MAX_VALUE
        // overflows bits+7 to a negative n.
        int n = (bits+7)/8;
        try {
            // Zero bits means no payload bytes follow; a one-byte zero array yields BigInteger
            // zero.
            if (n==0)
                return new BigInteger(new byte[1]);

        	byte[] buff = new byte[n];
        	stream.readFully(buff);
            // The raw bytes are unsigned magnitude, so padSignByte keeps BigInteger from reading
            // them as negative.
            return new BigInteger(padSignByte(buff));
        } catch (NegativeArraySizeException e) {
            throw new IOException(errorMessage);
        } catch(OutOfMemoryError e) {
            throw new IOException(errorMessage);
        }
    }

    // prepends a zero byte when the high bit is set so the value stays positive
    private byte[] padSignByte(byte[] buff) {
    	// readMpint never passes an empty array, since n == 0 returns earlier.
    	if (buff.length < 1)
    	    return buff;
    	int header = buff[0] & 0xff;
		// Example: bytes 0x80 0x01 would read as a negative number, while 0x00 0x80 0x01 reads as
		// 32769.
		if (header >= 0x80) {
			byte[] newBuff = new byte[buff.length + 1];
			System.arraycopy(buff, 0, newBuff, 1, buff.length);
			return newBuff;
		}
		return buff;
	}
}
