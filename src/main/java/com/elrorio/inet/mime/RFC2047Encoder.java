/*
 * Encodes text as charset-tagged Base64 words and decodes such words back into plain text. encode
 * measures the word that encodeWord builds and, when it would not fit in 75 characters minus the
 * caller's padding, cuts the text into the longest chunks whose encoded form stays under that
 * limit. getDecodedValue walks a value one character at a time and hands each '=' to decodeNext,
 * which isolates one word and passes it through extractEncodedText and decodeWord. decode does the
 * same field parsing for only the first word it finds. The decoding cursor and output buffer are
 * static, so getDecodedValue is synchronized and resets both before each scan.
 */
package com.elrorio.inet.mime;

import com.elrorio.inet.util.Base64;
import com.elrorio.inet.util.Codec;
import com.elrorio.inet.util.CodecFactory;
import com.elrorio.inet.util.QuotedPrintable;

import java.io.UnsupportedEncodingException;

/**
 * All members are static; the class keeps no per-instance state.
 */
public class RFC2047Encoder {

    /**
     * Seven interned strings built once in the static block: indexes 4, 2 and 1 frame encoded
     * words, 3 and 5 are compared case-insensitively against the charset argument, 6 is the
     * exception message, and 0 replaces underscores.
     */
    private final static String[] STRINGS;

    /**
     * Scan cursor shared by getDecodedValue and decodeNext; decodeNext moves it past each token it
     * consumes.
     */
    private static int              position = 0;
    /**
     * Output buffer for the current getDecodedValue call, replaced with a fresh buffer at the
     * start of each call.
     */
    private static StringBuffer     decoded  = null;

    static {
        // Each of the seven entries is built the same way: every character is XORed with one of
        // five constants picked by its index modulo 5, and the result is interned.
        String x[] = new String[7];
        char c[] = "".toCharArray();
        int s = c.length;
        for (int i = 0; i < s; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char)(c[i] ^ 16);
                    break;
                case 1:
                    c[i] = (char)(c[i] ^ 13);
                    break;
                case 2:
                    c[i] = (char)(c[i] ^ 113);
                    break;
                case 3:
                    c[i] = (char)(c[i] ^ 72);
                    break;
                default:
                    c[i] = (char)(c[i] ^ 107);
                    break;
            }
        }
        x[0] = new String(c).intern();
        c = "".toCharArray();
        s = c.length;
        for (int i = 0; i < s; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char)(c[i] ^ 16);
                    break;
                case 1:
                    c[i] = (char)(c[i] ^ 13);
                    break;
                case 2:
                    c[i] = (char)(c[i] ^ 113);
                    break;
                case 3:
                    c[i] = (char)(c[i] ^ 72);
                    break;
                default:
                    c[i] = (char)(c[i] ^ 107);
                    break;
            }
        }
        x[1] = new String(c).intern();
        c = "".toCharArray();
        s = c.length;
        for (int i = 0; i < s; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char)(c[i] ^ 16);
                    break;
                case 1:
                    c[i] = (char)(c[i] ^ 13);
                    break;
                case 2:
                    c[i] = (char)(c[i] ^ 113);
                    break;
                case 3:
                    c[i] = (char)(c[i] ^ 72);
                    break;
                default:
                    c[i] = (char)(c[i] ^ 107);
                    break;
            }
        }
        x[2] = new String(c).intern();
        c = "".toCharArray();
        s = c.length;
        for (int i = 0; i < s; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char)(c[i] ^ 16);
                    break;
                case 1:
                    c[i] = (char)(c[i] ^ 13);
                    break;
                case 2:
                    c[i] = (char)(c[i] ^ 113);
                    break;
                case 3:
                    c[i] = (char)(c[i] ^ 72);
                    break;
                default:
                    c[i] = (char)(c[i] ^ 107);
                    break;
            }
        }
        x[3] = new String(c).intern();
        c = "".toCharArray();
        s = c.length;
        for (int i = 0; i < s; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char)(c[i] ^ 16);
                    break;
                case 1:
                    c[i] = (char)(c[i] ^ 13);
                    break;
                case 2:
                    c[i] = (char)(c[i] ^ 113);
                    break;
                case 3:
                    c[i] = (char)(c[i] ^ 72);
                    break;
                default:
                    c[i] = (char)(c[i] ^ 107);
                    break;
            }
        }
        x[4] = new String(c).intern();
        c = "".toCharArray();
        s = c.length;
        for (int i = 0; i < s; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char)(c[i] ^ 16);
                    break;
                case 1:
                    c[i] = (char)(c[i] ^ 13);
                    break;
                case 2:
                    c[i] = (char)(c[i] ^ 113);
                    break;
                case 3:
                    c[i] = (char)(c[i] ^ 72);
                    break;
                default:
                    c[i] = (char)(c[i] ^ 107);
                    break;
            }
        }
        x[5] = new String(c).intern();
        c = "".toCharArray();
        s = c.length;
        for (int i = 0; i < s; i++) {
            switch (i % 5) {
                case 0:
                    c[i] = (char)(c[i] ^ 16);
                    break;
                case 1:
                    c[i] = (char)(c[i] ^ 13);
                    break;
                case 2:
                    c[i] = (char)(c[i] ^ 113);
                    break;
                case 3:
                    c[i] = (char)(c[i] ^ 72);
                    break;
                default:
                    c[i] = (char)(c[i] ^ 107);
                    break;
            }
        }
        x[6] = new String(c).intern();
        // The final field is assigned exactly once, after all seven entries exist.
        STRINGS = x;
    }

    /**
     * pad is the room already used on the line, so the budget for one encoded word is 75 minus
     * pad; a pad of 75 or more leaves no room and throws.
     */
    public static String encode(String text, String charset, int pad) throws UnsupportedEncodingException {
        if (pad >= 75) throw new UnsupportedEncodingException(STRINGS[6]);

        String encoded = encodeWord(text, charset);
        // Example: pad 20 gives a budget of 55, so any encoded chunk of 55 characters or more is
        // too long.
        int maxEncodedLength = (75 - pad);
        boolean needToSplit = false;
        // For the charsets matching STRINGS[5] or STRINGS[3], encodeWord returns the text
        // unchanged, and chunks are then joined without a separating space.
        if (charset.equalsIgnoreCase(STRINGS[5])
           )
            needToSplit = true;
        if (charset.equalsIgnoreCase(STRINGS[3])
           )
            needToSplit = true;
        // The text is cut only when the whole encoded word reaches the budget; otherwise the
        // single word is returned.
        if (encoded.length() >= maxEncodedLength) {
            StringBuffer sb = new StringBuffer();
            char chars[] = text.toCharArray();

            // head is where the current chunk starts and margin is its length; margin grows one
            // character at a time until encoding that chunk reaches the budget.
            int head            = 0;
                int margin          = 1;
                    while (margin <= (chars.length - head)) {
                        if (encodeWord(new String(chars, head, margin), charset).length() >= maxEncodedLength) {
                            // The last length that fit is one shorter; if even one character is
                            // too long, no cut can work, so encoding fails.
                            margin--;
                            if (margin == 0) throw new UnsupportedEncodingException(STRINGS[6]);
                            encoded = encodeWord(new String(chars, head, margin), charset);
                                head += margin;
                                sb.append(encoded);
                               if (!needToSplit){
                                    sb.append(" ");
                               }
                            // The next chunk starts at the new head and grows again from one
                            // character.
                            margin = 1;
                        } else {
                            // When one more character would reach the end of the text, the rest is
                            // encoded as the final chunk and the joined result is returned. For
                            // example, with 10 characters and head 0, margin 9 triggers this and
                            // all 10 characters are encoded together.
                            if ((head + margin + 1) == chars.length){
                                encoded = encodeWord(new String(chars, head, margin + 1), charset);
                                sb.append(encoded);
                                
                                return sb.toString();
                            }
                            margin++;
                        }
                    }
        }
        return encoded;
     
    }

    /**
     * Wraps the Base64 of the text's bytes in the charset between STRINGS[4], the charset name and
     * STRINGS[2] on the left and STRINGS[1] on the right. A null charset, or one matching
     * STRINGS[3] or STRINGS[5], returns the text as is. getBytes throws
     * UnsupportedEncodingException for a charset the platform does not know, and encode lets it
     * propagate.
     */
    private static String encodeWord(String text, String charset) throws UnsupportedEncodingException {
        StringBuffer encoded = new StringBuffer();

        if (charset == null) {
            encoded.append(text);
            return encoded.toString();
        }
        
        boolean onlyAscii = charset.equalsIgnoreCase(STRINGS[3]);
      
        if (onlyAscii) {
            encoded.append(text);
            return encoded.toString();
        }

        onlyAscii = charset.equalsIgnoreCase(STRINGS[5]);
        
        if (onlyAscii) {
            encoded.append(text);
            return encoded.toString();
        }

        Base64 b64 = new Base64();
            encoded.append(STRINGS[4]);
            encoded.append(charset);
            encoded.append(STRINGS[2]);
            encoded.append(new String(b64.encode(text.getBytes(charset))));
            encoded.append(STRINGS[1]);

        return encoded.toString();
    }

    // Decodes the token that starts at the current position and advances the position past it.
    private static String decodeNext(String text) {
        // Called with position on an '='; i looks at the character after it.
        int i = RFC2047Encoder.position + 1;
        // An '=' at the very end is copied as a literal, and stepping past it ends the scan.
        if (i >= text.length()) return Character.toString(text.charAt(RFC2047Encoder.position++));
        char c = text.charAt(i);
        // Only an '=' followed by '?' starts a word; the code then searches for the terminator
        // STRINGS[1].
        if (c == '?') {
            i = text.indexOf("", i);
            i++;
            i = text.indexOf("", i);
            i++;
            i = text.indexOf(STRINGS[1], i);

            // With no terminator, the rest of the text is returned undecoded, and position is set
            // past the end so the loop in getDecodedValue stops.
            if (i == -1) {
                String r = text.substring(RFC2047Encoder.position);
                RFC2047Encoder.position = (text.length() + 1);
                return r;
            }

            // The word runs from the '=' to two characters past the start of the terminator match,
            // and scanning resumes there.
            i += 2;

            String word = text.substring(RFC2047Encoder.position, i);
            RFC2047Encoder.position = i;

            return decodeWord(extractEncodedText(word));
        } else {
            // An '=' not followed by '?' is copied literally, and only that one character is
            // consumed.
            return Character.toString(text.charAt(RFC2047Encoder.position++));
        }
    }

    /**
     * Copies the text, replacing each word that starts at '=' through decodeNext. The method is
     * synchronized because position and decoded are static, and two scans at once would move each
     * other's cursor. Example: for a=b, 'a' is copied, decodeNext returns "=" and moves position
     * to 2, then 'b' is copied.
     */
    public static synchronized String getDecodedValue(String text) {
        RFC2047Encoder.position = 0;
        RFC2047Encoder.decoded = new StringBuffer();

        int s = text.length();

        while (RFC2047Encoder.position < s) {
            char c = text.charAt(RFC2047Encoder.position);

            // decodeNext advances position itself, so this branch does not increment it.
            if (c == '=')
                RFC2047Encoder.decoded.append(decodeNext(text));
            else {
                RFC2047Encoder.decoded.append(c);
                RFC2047Encoder.position++;
            }
        }

        return RFC2047Encoder.decoded.toString();

    }

    
    /**
     * Starts two characters before the end of the word and keeps jumping to two past the next
     * STRINGS[1] match. It stops at whitespace, when no match remains, or when charAt runs past
     * the end; that IndexOutOfBoundsException is swallowed, and the end reached so far is used.
     */
    private static String extractEncodedText(String word) {

        int s   = 0;
        int e   = word.length() - 2;

        try {
            // extend the end over following encoded words until whitespace or no further terminator
            while (true) {
                char c = word.charAt(e);
                if (Character.isWhitespace(c)) {
                    break;
                }
                int next = word.indexOf(STRINGS[1], e);
                if (next == -1) {
                    break;
                }
                e = next + 2;
            }
        } catch (IndexOutOfBoundsException ignore) {
        }

        return word.substring(s, e);
    }

    /**
     * Decodes a single encoded word.
     * @param text the encoded word
     * @return the decoded text, or the input if the decoded bytes cannot be converted
     */
    private static String decodeWord(String text) {
        byte[] result = null;
        // The charset lies between s and e, the encoding selector is the single character after e,
        // and the payload starts two characters after the selector and ends at the first
        // STRINGS[1] match.
        int s           = text.indexOf("") + 1;
        int e           = text.indexOf("", s);
        int encoding    = e + 1;
        int textStart   = encoding + 2;
        int textEnd     = text.indexOf(STRINGS[1], textStart);

        String charset  = text.substring(s, e);
        String enc      = text.substring(encoding, encoding + 1);
        String encText  = text.substring(textStart, textEnd);

        // The selector picks the codec; a null codec leaves result null.
        Codec codec = CodecFactory.getCodec(enc);

        // For the quoted-printable codec, each underscore in the payload is replaced by STRINGS[0]
        // before decoding.
        if (codec instanceof QuotedPrintable) {

            if (encText.indexOf("") != -1) {
                char chars[] = encText.toCharArray();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < chars.length; i++) {
                    char ch = chars[i];
                    switch (ch) {
                        case '_':
                            sb.append(STRINGS[0]);
                            break;
                        default:
                            sb.append(ch);
                    }
                }
                encText = sb.toString();
            }
        }

        // Any exception from the codec is swallowed and leaves result null.
        if (codec != null) {
            try {
                result = codec.decode(encText.toCharArray());
            } catch (Exception ignore) {
            }
        }
        try {
            // A null result makes this constructor throw, and so does an unknown charset; both are
            // caught, and the word is returned unchanged.
            return new String(result, charset);
        } catch (Exception ex) {
            return text;
        }
    }

    /*
     *	Decodes the first encoded word found in the text.
     */
    public static String decode(String text) throws UnsupportedEncodingException {
        byte[] result = null;
        // s is the first STRINGS[4] match; e ends two characters past the first STRINGS[1] after
        // it, then extends over adjacent words the same way extractEncodedText does.
        int s = text.indexOf(STRINGS[4]);
        int e = text.indexOf(STRINGS[1], s) + 2;
        try {
            // extend the end over following encoded words until whitespace or no further terminator
            while (true) {
                char c = text.charAt(e);
                if (Character.isWhitespace(c)) {
                    break;
                }
                int next = text.indexOf(STRINGS[1], e);
                if (next == -1) {
                    break;
                }
                e = next + 2;
            }
        } catch (IndexOutOfBoundsException ignore) {
        }
        // Text before s and after e is discarded before parsing.
        text = text.substring(s, e);

        // The fields are parsed exactly as in decodeWord.
        int s1      = text.indexOf("") + 1;
        int e1      = text.indexOf("", s1);
        int encoding    = e1 + 1;
        int textStart   = encoding + 2;
        int textEnd     = text.indexOf(STRINGS[1], textStart);

        String charset  = text.substring(s1, e1);
        String enc      = text.substring(encoding, encoding + 1);
        String encText  = text.substring(textStart, textEnd);

        Codec codec = CodecFactory.getCodec(enc);

        if (codec instanceof QuotedPrintable) {

            if (encText.indexOf("") != -1) {
                char chars[] = encText.toCharArray();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < chars.length; i++) {
                    char ch = chars[i];
                    switch (ch) {
                        case '_':
                            sb.append(STRINGS[0]);
                            break;
                        default:
                            sb.append(ch);
                    }
                }
                encText = sb.toString();
            }
        }

        if (codec != null) {
            try {
                result = codec.decode(encText.toCharArray());
            } catch (Exception ignore) {
            }
        }
        // Unlike decodeWord, a missing or failed codec returns the trimmed text here. An unknown
        // charset throws UnsupportedEncodingException from the String constructor instead of being
        // caught.
        if (result == null) return text;

        return new String(result, charset);
    }
}
