/*
 * Checks QuotedPrintable and Uuencode against fixed vectors. It also checks round trips over short
 * tails and that malformed input is rejected. Decoding is expected to throw on bad escapes and
 * trailing stray characters.
 */
package com.elrorio.inet.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class CodecsTest {

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void quotedPrintableVectorsAndBadEscapes() throws Exception {
        QuotedPrintable qp = new QuotedPrintable();
        // vectors from commons-codec QuotedPrintableCodec (strict)
        assertEquals("caf=C3=A9 =3D 1 + 1=0D=0A", new String(qp.encode(utf8("caf\u00e9 = 1 + 1\r\n"))));
        // A line may not end in a space, so the final space is escaped as =20.
        assertEquals("end with space=20", new String(qp.encode(utf8("end with space "))));
        String longLine = "b ".repeat(50);
        // The 100 characters split after 73 with a soft break "=\r\n", which keeps the line under
        // 76. The remaining 26 characters follow, and the closing space becomes =20.
        assertEquals("b ".repeat(36) + "b=\r\n" + " b".repeat(13) + "=20", new String(qp.encode(utf8(longLine))));
        // Decoding accepts lowercase hex, removes the soft break, and keeps the hard CR LF.
        assertArrayEquals(utf8("caf\u00e9 = 1\r\nnext"), qp.decode("caf=c3=a9 =3D=\r\n 1\r\nnext".toCharArray()));
        // "=4" lacks its second hex digit and "=G1" is not hex, so both must throw.
        assertThrows(Exception.class, () -> qp.decode("a=4".toCharArray()));
        assertThrows(Exception.class, () -> qp.decode("a=G1b".toCharArray()));
    }

    @Test
    void uuencodeVectorsAndBadText() throws Exception {
        Uuencode uu = new Uuencode();
        // data characters of uuencoded lines "#0V%T" and the 45-byte "M5&AE(..." line
        String fox = "5&AE('%U:6-K(&)R;W=N(&9O>\"!J=6UP<R!O=F5R('1H92!L87IY(&1O9R$A";
        // Three bytes encode to four characters.
        assertEquals("0V%T", new String(uu.encode(utf8("Cat"))));
        assertEquals(fox, new String(uu.encode(utf8("The quick brown fox jumps over the lazy dog!!"))));
        assertArrayEquals(utf8("The quick brown fox jumps over the lazy dog!!"),
                uu.decode((fox.substring(0, 30) + "\r\n" + fox.substring(30)).toCharArray()));
        assertEquals("``$", new String(uu.encode(new byte[] {0, 1})));
        // Both backquote and space decode as zero bits.
        assertArrayEquals(new byte[] {0, 1}, uu.decode("  $".toCharArray()));
        // last groups of one and two bytes
        for (int n = 0; n <= 5; n++) {
            byte[] data = java.util.Arrays.copyOf(utf8("Cat!!"), n);
            assertArrayEquals(data, uu.decode(uu.encode(data)));
        }
        // A character beyond the last whole group must be rejected.
        assertThrows(Exception.class, () -> uu.decode("0V%Ta".toCharArray()));
        assertThrows(Exception.class, () -> uu.decode("0V%T0".toCharArray()));
    }
}
