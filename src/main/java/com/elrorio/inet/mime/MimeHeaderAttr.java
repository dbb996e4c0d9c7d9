/*
 * Holds one MIME header attribute as a name/value pair, built either by parsing raw bytes split at
 * the first '=' or from a name and a value that is RFC 2047 encoded through RFC2047Encoder.
 * Parsing trims both parts, getValueString decodes stored encoded values, and getValue also strips
 * double quotes. Several methods branch on the shared static MimeMessage.sign, so their results
 * depend on that value.
 */
package com.elrorio.inet.mime;

import com.elrorio.util.ByteBuffer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class MimeHeaderAttr implements MimeConstants, Serializable {
    /**
     * Characters that make containsSpecialChar report true, which in turn makes the constructor
     * wrap the encoded value.
     */
    private static final char[] specialChars;
    protected String name;
    protected String value;
    
    /**
     * Looked up by index: 0, 1 and 3 prefix exception messages, 2 is passed to ByteBuffer.toString
     * in parse, 4 is the charset for the two-argument constructor, and 5 is searched for in
     * getValueString.
     */
    private static final String[] strings;

    static {
        // Decodes the XOR-obfuscated string table.
        final String[] encoded = new String[]{"", "", "", "", "", ""};
        final String[] strings2 = new String[6];
        // Each character is XORed with a key that repeats every five positions, so positions 0 and
        // 5 share key 37; interning lets equal entries share one instance.
        for (int n = 0; n < encoded.length; ++n) {
            final char[] array = encoded[n].toCharArray();
            for (int n2 = 0; n2 < array.length; ++n2) {
                final char c = array[n2];
                int i;
                switch (n2 % 5) {
                    case 0: {
                        i = 37;
                        break;
                    }
                    case 1: {
                        i = 88;
                        break;
                    }
                    case 2: {
                        i = 28;
                        break;
                    }
                    case 3: {
                        i = 85;
                        break;
                    }
                    default: {
                        i = 25;
                        break;
                    }
                }
                array[n2] = (char)(c ^ i);
            }
            strings2[n] = new String(array).intern();
        }
        strings = strings2;
        specialChars = new char[]{};
    }
    
    /**
     * Both fields start empty so that a later parse replaces them.
     */
    public MimeHeaderAttr() {
        this.name = "";
        this.value = "";
    }
    
    /**
     * getBytes uses the platform default charset, while parse reads the bytes back with
     * strings[2].
     */
    public MimeHeaderAttr(final String text) throws MimeException {
        this();
        this.parse(text.getBytes());
    }
    
    public MimeHeaderAttr(final byte[] array) throws MimeException {
        this();
        this.parse(array);
    }
    
    public MimeHeaderAttr(final String name, final String value) throws MimeException {
        this(name, value, MimeHeaderAttr.strings[4]);
    }
    
    /**
     * The name is stored as given and the value is replaced by its encoded form; an unsupported
     * charset becomes a MimeException naming that charset.
     */
    public MimeHeaderAttr(final String name, final String value, final String charset) throws MimeException {
        final int sign = MimeMessage.sign;
        this.name = name;
        this.value = value;
        try {
            this.value = this.encodeValue(value, charset);
            // The check uses the original argument, not the encoded value. When sign is 0, a match
            // returns without wrapping and otherwise containsSpecialChar decides; when sign is
            // nonzero, this match alone decides.
            boolean quote = value.startsWith("");
            if (sign == 0) {
                if (quote) {
                    return;
                }
                quote = this.containsSpecialChar();
            }
            if (!quote) {
                return;
            }
            this.value = "" + this.value + "";
        }
        catch (UnsupportedEncodingException ex) {
            throw new MimeException(MimeHeaderAttr.strings[0] + charset);
        }
    }
    
    private String encodeValue(final String value, final String charset) throws UnsupportedEncodingException {
        return RFC2047Encoder.encode(value, charset, 0);
    }
    
    protected void parse(final byte[] array) throws MimeException {
        this.parse(new ByteBuffer(array));
    }
    
    /**
     * Example: "charset = utf-8 " is trimmed, split at index 8 into "charset " and " utf-8", then
     * trimmed to "charset" and "utf-8". Text without '=' becomes the name and leaves the value
     * null.
     */
    protected void parse(final ByteBuffer byteBuffer) throws MimeException {
        final int sign = MimeMessage.sign;
        try {
            final String text = byteBuffer.toString(MimeHeaderAttr.strings[2]).trim();
            final int index = text.indexOf(61);
            String attrName;
            String attrValue = null;
            if (index == -1) {
                attrName = text;
            }
            else {
                attrName = text.substring(0, index);
                attrValue = text.substring(index + 1);
            }
            this.name = attrName;
            this.value = attrValue;
            String check = this.name;
            // When sign is 0, each part is trimmed only if it is non-null.
            if (sign == 0) {
                if (check != null) {
                    this.name = this.name.trim();
                }
                check = this.value;
            }
            if (check != null) {
                this.value = this.value.trim();
            }
        }
        catch (UnsupportedEncodingException ex) {
            throw new MimeException(MimeHeaderAttr.strings[3], ex);
        }
        catch (StringIndexOutOfBoundsException ex2) {
            throw new MimeException(MimeHeaderAttr.strings[1] + byteBuffer.toString(), ex2);
        }
    }
    
    public String getName() {
        return this.name;
    }
    
    public void setName(final String name) {
        this.name = name;
    }
    
    /**
     * A null value yields null; otherwise the value from getValueString is passed to
     * MimeMessage.removeChar with the double-quote character.
     */
    public String getValue() throws MimeException {
        return this.value == null ? null : MimeMessage.removeChar(this.getValueString(), '\"');
    }
    
    /**
     * When sign is 0, a value containing strings[5] is returned decoded by RFC2047Encoder;
     * otherwise the stored value is returned unchanged.
     */
    public String getValueString() {
        String s = this.value;
        final int sign = MimeMessage.sign;
        if (sign == 0) {
            if (s != null && s.indexOf(MimeHeaderAttr.strings[5]) != -1) {
                return RFC2047Encoder.getDecodedValue(this.value);
            }
            s = this.value;
        }
        return s;
    }
    
    public void setValue(final String value) {
        this.value = value;
    }
    
    /**
     * When sign is 0, a non-null value gives the name followed by the value, and a null value
     * gives the name alone; when sign is nonzero, the value is returned.
     */
    @Override
    public String toString() {
        String s = this.value;
        final int sign = MimeMessage.sign;
        if (sign == 0) {
            if (s != null) {
                return this.name + "" + this.value;
            }
            s = this.name;
        }
        return s;
    }
    
    /**
     * The inner break only exits the inner loop, so once a match is found the result stays true
     * for the rest of the scan; an empty value gives false, and a nonzero sign returns false at
     * the first character.
     */
    private boolean containsSpecialChar() {
        final int sign = MimeMessage.sign;
        boolean found = false;
        final char[] charArray = this.value.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            final char c = charArray[i];
            if (sign != 0) {
                return false;
            }
            for (int j = 0; j < MimeHeaderAttr.specialChars.length; ++j) {
                if (c == MimeHeaderAttr.specialChars[j]) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
}
