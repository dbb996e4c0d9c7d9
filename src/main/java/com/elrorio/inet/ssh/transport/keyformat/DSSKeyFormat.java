/*
 * Handles DSA keys and signatures in the SSH wire format named by ALGORITHM, translating between
 * SSH encodings and java.security forms. A public key is a name string followed by the mpints p,
 * q, g and y. A signature is a name string followed by one string holding r and s as two 20-byte
 * halves. getSignatureFrom turns that blob into the DER SEQUENCE passed to Signature verification,
 * and sign does the reverse on the DER output of Signature.sign. Parsing and JCA failures are
 * wrapped in KeyFormatException.
 */
package com.elrorio.inet.ssh.transport.keyformat;

import com.elrorio.inet.ssh.types.SshMpint;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Checks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAPublicKeySpec;

public class DSSKeyFormat
        extends KeyFormat
{
    public static final String ALGORITHM;
    public static final String JAVA_ALGORITHM;

    private static final String signatureAlgorithm;
    /**
     * A 160-bit q gives r and s of at most 20 bytes each, so the SSH signature blob is 40 bytes
     * with r first.
     */
    private static final int rComponentSize = 20;
    private static final int sComponentSize = 20;

    private static final String strings[];

    /**
     * All names are decoded once at class load, and the constructor and methods rely on them being
     * set. strings[0] serves as the charset name for the algorithm string.
     */
    static
    {
        String[] decoded = new String[4];
        ALGORITHM = decode( "" );
        signatureAlgorithm = decode( "" );
        JAVA_ALGORITHM = decode( "" );
        decoded[0] = decode( "" );
        decoded[1] = decode( "" );
        decoded[2] = decode( "" );
        decoded[3] = decode( "" );
        strings = decoded;
    }

    public DSSKeyFormat()
    {
        super( ALGORITHM );
    }

    @Override
    public PublicKey getKeyFrom(byte[] encKey )
            throws KeyFormatException
    {
        Checks.requireNonNull( encKey );
        ByteArrayInputStream in = new ByteArrayInputStream( encKey );
        try {
            String algName = new String(SshString.readValue( in ), strings[0]) ;
            // Rejects a blob whose leading name differs from ALGORITHM before any mpint is read.
            Checks.require( algName.equals( ALGORITHM ), strings[3]);
            BigInteger p = SshMpint.readBigIntegerFrom( in );
            BigInteger q = SshMpint.readBigIntegerFrom( in );
            BigInteger g = SshMpint.readBigIntegerFrom( in );
            BigInteger y = SshMpint.readBigIntegerFrom( in );
            // DSAPublicKeySpec takes y first, unlike the p, q, g, y order on the wire.
            DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g );
            return KeyFactory.getInstance( JAVA_ALGORITHM ).generatePublic( spec );
        }
        catch( Exception e ) {
            throw new KeyFormatException( e );
        }
    }

    @Override
    public byte[] format(PublicKey key )
            throws KeyFormatException
    {
        // Only a DSAPublicKey is accepted, and the output lists p, q, g, y in the order getKeyFrom
        // reads them back.
        Checks.require( key instanceof DSAPublicKey, strings[1]);
        DSAPublicKey castedKey = (DSAPublicKey) key;
        DSAParams params = castedKey.getParams();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            SshString.writeValue( ALGORITHM.getBytes( strings[0] ),
                    out );
            SshMpint.writeBigIntegerTo( params.getP(), out );
            SshMpint.writeBigIntegerTo( params.getQ(), out );
            SshMpint.writeBigIntegerTo( params.getG(), out );
            SshMpint.writeBigIntegerTo( castedKey.getY(), out );
            return out.toByteArray();
        }
        catch( Exception e ) {
            throw new KeyFormatException( e );
        }
    }

    @Override
    public byte[] getSignatureFrom(byte[] encSignature )
            throws KeyFormatException
    {
        boolean flag = KeyFormat.flag;
        Checks.requireNonNull( encSignature );
        ByteArrayInputStream in = new ByteArrayInputStream( encSignature );
        byte[] result;
        try {
            String algorithm = new String(SshString.readValue( in ), strings[0]);
            Checks.require( algorithm.equals( ALGORITHM ), strings[3]);
            // This string must hold at least 40 bytes; a shorter one makes extractComponent index
            // past its end, and the catch wraps that failure.
            byte[] concatedInt = SshString.readValue( in );

            byte[] r = extractComponent( concatedInt, 0, rComponentSize );
            byte[] s = extractComponent( concatedInt, rComponentSize, sComponentSize );
            // DER SEQUENCE of two INTEGERs (r, s)
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Uses tags 0x30 and 0x02 with short-form lengths. The sequence length counts both
            // INTEGERs plus two tag-length pairs, so an r of 20 bytes and an s of 21 bytes give
            // 45. Each part is at most 21 bytes, so every length stays under 128 and fits in one
            // byte.
            out.write( 0x30 );
            out.write( r.length + s.length + 4 );
            out.write( 0x02 );
            out.write( r.length );
            out.write( r );
            out.write( 0x02 );
            out.write( s.length );
            out.write( s );
            result = out.toByteArray();
        }
        catch( Exception e ) {
            throw new KeyFormatException( e );
        }
        if( Checks.state != 0 ) {
            KeyFormat.flag = !flag;
        }
        return result;
    }

    @Override
    public byte[] sign(byte[] data, PrivateKey privateKey )
            throws KeyFormatException
    {
        boolean flag = KeyFormat.flag;
        Checks.requireNonNull( data );
        Checks.requireNonNull( privateKey );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] result;
        try {
            Signature signature = Signature.getInstance( signatureAlgorithm );
            signature.initSign( privateKey );
            signature.update( data );
            byte[] encSignature = signature.sign();
            // split the DER-encoded (r, s) into two fixed-size components
            byte[] r = extractPaddedComponent( encSignature, 4, encSignature[3], rComponentSize );
            byte[] s = extractPaddedComponent( encSignature, encSignature[3] + 6, encSignature[encSignature[3] + 5], sComponentSize );
            byte[] raw = new byte[r.length + s.length];
            System.arraycopy( r, 0, raw, 0, r.length );
            System.arraycopy( s, 0, raw, r.length, s.length );
            SshString.writeValue( ALGORITHM.getBytes( strings[0] ), out );
            SshString.writeValue( raw, out );
            result = out.toByteArray();
        }
        catch( Exception e ) {
            throw new KeyFormatException( e );
        }
        if( flag ) {
            Checks.state++;
        }
        return result;
    }

    @Override
    public void verifySignature( byte[] signature, byte[] data,
                                 PublicKey pubKey )
            throws KeyFormatException
    {
        try {
            Signature dsa = Signature.getInstance( signatureAlgorithm );
            dsa.initVerify( pubKey );
            dsa.update( data );
            // The signature bytes go to Signature.verify unchanged, so they must already be in DER
            // form, as getSignatureFrom builds it.
            if( !dsa.verify( signature ) )
                throw new KeyFormatException( strings[2]);
        }
        catch( Exception e ) {
            throw new KeyFormatException( e );
        }
    }

    @Override
    public KeyPair generateKeyPair()
            throws KeyFormatException
    {
        try {
            // Key size and parameters are left to the provider's defaults for JAVA_ALGORITHM.
            KeyPairGenerator gen = KeyPairGenerator.getInstance( JAVA_ALGORITHM );
            return gen.generateKeyPair();
        }
        catch( Exception e ) {
            throw new KeyFormatException( e );
        }
    }

    /**
     * When KeyFormat.flag is false, trims one 20-byte half to a minimal positive DER INTEGER.
     * Leading zeros are dropped, and a zero byte is prepended when the first remaining byte has
     * its top bit set. For a half starting 00 00 9F, two zeros go and 18 bytes remain; 0x9F is
     * negative as a byte, so the result is 19 bytes with 00 at index 0.
     */
    private byte[] extractComponent(byte[] src, int off, int len )
    {
        boolean flag = KeyFormat.flag;
        int start = off;
        // skip leading zero bytes
        while( !flag && len > 0 && src[start] == 0 ) {
            start++;
            len--;
        }
        int first = src[start];
        int dstLen;   // the length of dst
        if( !flag ) {
            dstLen = first > 0 ? len : len + 1;
        }
        else {
            dstLen = first + 1;
        }
        byte dstOff = src[start];   // the offset of dst for System.arraycopy()
        if( !flag ) {
            dstOff = dstOff > 0 ? (byte) 0 : (byte) 1;
        }
        byte[] dst = new byte[dstLen];
        System.arraycopy( src, start, dst, dstOff, len );
        return dst;
    }

    /**
     * Right-aligns a DER INTEGER into paddedLen bytes and zero-fills on the left. A 21-byte value
     * with a sign byte loses its first byte, and a 19-byte value is copied starting at index 1.
     */
    private byte[] extractPaddedComponent(byte[] src, int off, int len, int paddedLen )
    {
        boolean flag = KeyFormat.flag;
        int ioff = off;
        int ilen = len;
        while( ilen > paddedLen ) {
                ioff++;
                ilen--;
                if( flag ) {
                    break;
                }
        }
        byte[] dst = new byte[paddedLen];
        System.arraycopy( src, ioff, dst, paddedLen - ilen, ilen );
        return dst;
    }

    // Decodes an XOR-obscured string literal.
    private static String decode( String encoded )
    {
        // Uses the same index mod 5 key cycle as the message classes, with its own five keys.
        char[] chars = encoded.toCharArray();
        for( int n = 0; n < chars.length; n++ ) {
            int key;
            switch( n % 5 ) {
                case 0:
                    key = 85;
                    break;
                case 1:
                    key = 79;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 79;
                    break;
            }
            chars[n] = (char) ( chars[n] ^ key );
        }
        return new String( chars ).intern();
    }
}
