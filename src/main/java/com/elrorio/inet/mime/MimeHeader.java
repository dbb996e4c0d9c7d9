package com.elrorio.inet.mime;

import com.elrorio.inet.email.EmailAddress;
import com.elrorio.inet.email.EmailAddressList;
import com.elrorio.util.ByteBuffer;
import com.elrorio.util.ByteBufferTokenizer;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class MimeHeader implements MimeConstants, Serializable {
    /** Header attributes separator */
    private static final byte[] delimiters = new byte[]{0x3b}; /* ; */


    /**
	 * The header name
	 */
    protected String name;

    /**
	 * The header value.
	 */
    protected String value;


    /**
	 * Vector of header attributes
	 */
    private Vector attributes = null;

    /**
	 * Whether the string is folding
	 */
    private boolean folding = true;

    /**
	 * Whether the string is formatted into folding lines
	 */
    private boolean folded = false;

    /**
	 * Constructor
	 * 
	 * @throws MimeException
	 */
    public MimeHeader() throws MimeException {
        this("", "", strings[7]);
    }

    /**
     * Constructor
     *
     * @param name
     * @param value
     * @throws MimeException
     */
    public MimeHeader(String name, String value) throws MimeException {
        this(name, value, strings[7]);
    }

    public MimeHeader(String name, String value, String charset) throws MimeException {
        this.name = name;
        this.value = value;
        this.attributes = new Vector();
        try {
            this.value = encodeHeaderValue(name,value,charset);

        }catch(UnsupportedEncodingException use) {
            throw new MimeException(strings[5]+charset);
        }
    }




    /**
	 * Constructor
	 * 
	 * @param input
	 *            the byte array to parse.
	 * @throws MimeException
	 *             if a parsing error occurs.
	 */
    public MimeHeader(byte[] input) throws MimeException {
        this();
        parse(input);
    }

    /**
	 * Parses a byte array.
	 * 
	 * @param input
	 *            the byte array to parse.
	 * @throws MimeException
	 *             if a parsing error occurs.
	 */
    protected void parse(byte[] input) throws MimeException {
        parse(new ByteBuffer(input));
    }

    /**
	 * Parses a ByteBuffer object.
	 * 
	 * @param input
	 *            the ByteBuffer object to parse.
	 * @throws MimeException
	 *             if a parsing error occurs.
	 */
    protected void parse(ByteBuffer input) throws MimeException {
        input = new ByteBuffer(unfold(input.toString()).getBytes());
        int colon;
        try {
            colon = input.indexOf((byte) 0x3a); /* : */
            ByteBuffer nameBuffer = input.getBuffer(0, colon);
            input = input.getBuffer(colon +1);
            if(input.startsWith(" ", strings[0])) {
                //Skip the leading space
                input = input.getBuffer(1);
            }
            this.name  = nameBuffer.toString(strings[0]);
            if(this.name.toLowerCase().startsWith(strings[4])
               || this.name.toLowerCase().startsWith(strings[1])) {
                ByteBufferTokenizer st = new ByteBufferTokenizer(input,
                        delimiters);

                this.value = st.nextToken().toString(strings[0]);

                while (st.hasMoreElements()) {
                    ByteBuffer  token= st.nextToken();
                    if(token.toString().trim().length() == 0)
                        break;
                    MimeHeaderAttr attr = new MimeHeaderAttr();
                    attr.parse(token);
                    addAttribute(attr);
                }
            }else {
                this.value = input.toString(strings[0]);
            }

        } catch (UnsupportedEncodingException e) {
            throw new MimeException(strings[2]);
        } catch(Exception e) {
            throw new MimeException(strings[3]+e,e);
        }
    }

    private String encodeHeaderValue(String name, String value, String charset) throws UnsupportedEncodingException {
        if(! name.equalsIgnoreCase(strings[18])) {
            if(!name.equalsIgnoreCase(strings[16])
                    && !name.equalsIgnoreCase(strings[11])) {
                if(name.equalsIgnoreCase(strings[17])
                || name.equalsIgnoreCase(strings[15])
                || name.equalsIgnoreCase(strings[12])
                || name.equalsIgnoreCase(strings[10]))
                {
                    EmailAddressList eal = new EmailAddressList(value);
                    Enumeration emails = eal.getEmailAddresses();

                    StringBuffer newValue = new StringBuffer();
                    int i = 0;
                    while(emails.hasMoreElements()) {
                        i++;
                        EmailAddress email = (EmailAddress) emails.nextElement();
                        String phrase = email.getName();
                        String eml = email.getEmail();
                        if(i != 1) {
                            newValue.append(strings[14]);
                        }

                        if(phrase == null || phrase.trim().length() == 0) {
                            newValue.append(eml);
                        }else {
                            StringBuffer phraseBuff = new StringBuffer();
                            phrase = phrase.trim();
                            eml = eml.trim();

                            if(!phrase.startsWith("")) {
                                //encode
                                phraseBuff.append(encodePhrase(phrase,charset,0));
                            }else if(phrase.endsWith("")) {
                                phraseBuff.append("");
                                phrase = phrase.substring(1,phrase.length()-1);
                                phraseBuff.append(encodePhrase(phrase,charset,0));
                                phraseBuff.append("");
                            }else {
                                //encode
                                phraseBuff.append(encodePhrase(phrase,charset,0));
                            }
                            phraseBuff.append(strings[13]+eml+"");
                            newValue.append(phraseBuff.toString());

                        }
                    }

                    return newValue.toString();
                }else {
                    //do we encode this header name or not
                    if(MimeMessage.instanceCount == 0)
                    {
                        value = encodePhrase(value,charset,name.length()+2);
                    }
                    return value;
                }
            }
        }
            return value;
    }

    private String encodePhrase(String phrase, String charset, int pad) throws UnsupportedEncodingException {
        if(MimeMessage.instanceCount == 0)
        {
            if(phrase == null) {
                phrase ="";
            }

            phrase = RFC2047Encoder.encode(phrase,charset,pad);
        }
        return phrase;
    }

    /**
	 * Gets the header name.
	 * 
	 * @return the header name.
	 */
    public String getName() {
        return this.name;
    }

    /**
	 * Gets the header value.
	 * 
	 * @return the header value.
	 */
    public String getValue() {
        return MimeMessage.removeChar(getValueString(),'"');
    }

    /**
     * Gets the header value as a string.
     *
     * @return the header value as a string.
     */
    public String getValueString() {
        String valueString;
        if(!name.toLowerCase().equals(strings[4])
                && !name.toLowerCase().equals(strings[1]))
        {
            if(this.value.indexOf(strings[6]) == -1)
            {
                valueString = this.value;
            }else {
                valueString = RFC2047Encoder.getDecodedValue(this.value);
            }
        }else {
            valueString = this.value;
        }
        return valueString;
    }


    /**
	 * Sets the header name.
	 * 
	 * @param name
	 *            the header name.
	 */
    public void setName(String name) {
        this.name = name;
    }

    /**
	 * Sets the header value.
	 * 
	 * @param value
	 *            the header value.
	 */
    public void setValue(String value) {
        this.value = value;
    }


    /**
	 * Adds an attribute. If an attribute with the given name already exists on the header, the new
	 * attribute replaces the old one.
	 * 
	 * @param attr
	 *            the Mime header attribute to add.
	 */
    public void addAttribute(MimeHeaderAttr attr) {
        int idx = -1;
        for(int i=0; i<attributes.size(); i++) {
            MimeHeaderAttr pattr = (MimeHeaderAttr)attributes.elementAt(i);
            if(pattr.name.toLowerCase().equals(attr.name.toLowerCase())) {
                idx = i;
            }
        }

        if (idx != -1) {
            attributes.set(idx, attr);
        }else {
            attributes.add(attr);
        }
    }

    /**
	 * Adds an attribute given its name and value.
	 * 
	 * @param name
	 *            the name of the attribute to add.
	 * @param value
	 *            the value of the attribute to add.
	 * @throws MimeException
	 *             if an invalid parameter value is encountered
	 * @see #addAttribute(MimeHeaderAttr)
	 */
    public void addAttribute(String name, String value) throws MimeException {
        addAttribute(new MimeHeaderAttr(name, value));
    }

    /**
	 * Removes the attribute at the given index.
	 * 
	 * @param idx
	 *            the index to the attribute to remove.
	 */
    public void removeAttribute(int idx) {
        this.attributes.removeElementAt(idx);
    }

    /**
	 * Gets an attribute given its name.
	 * 
	 * @param name
	 *            the name of the attribute to get.
	 * @return a MimeHeaderAttr object representing the attribute, or null if the attribute doesn't
	 *         exist.
	 */
    public MimeHeaderAttr getAttribute(String name) {
        for(int i=0; i<attributes.size(); i++) {
            MimeHeaderAttr mha = (MimeHeaderAttr)attributes.elementAt(i);

            if(mha.name.toLowerCase().equals(name.toLowerCase()))
                return mha;
        }
        return null;
    }

    /**
	 * Gets an enumeration of the attributes associated with ths header.
	 * 
	 * @return an enumeration of the attributes associated with ths header.
	 */
    public Enumeration getAttributes() {
        return this.attributes.elements();
    }

    /**
	 * Gets the string representation of the header.
	 * 
	 * @return the string representation of the header.
	 */
    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer(this.name);
        buf.append(strings[9]);
        buf.append(this.value);
        for(int i=0; i<attributes.size(); i++) {
            buf.append(strings[8]);
            MimeHeaderAttr mha = (MimeHeaderAttr)attributes.elementAt(i);
            buf.append(mha.toString());
        }
        folded = false; // the text above is rebuilt unfolded on every call
        return fold(buf.toString());
    }

    /**
	 * Folds a String object into lines of at most 75 characters of content.
	 * 
	 * @param input
	 *            the input string.
	 * @return the folded string, or the input itself if folding is off, the input is short
	 *         enough or the header was already folded.
	 */
    protected String fold(String input) {
        int columns = folding ? 75 : -1;
        if (columns == -1)
            return input;
        if ((input.length() <= columns) || folded) /* if it's short enough or already folded, leave as is */
            return input;
        StringBuffer output = new StringBuffer(); /* output StringBuffer */
        String line = null, buf = null; 
        /* we append the first part up to and including the separator */
        int pos = input.indexOf("");
        buf = input.substring(0, ++pos);
        line = input.substring(pos);
        output.append(buf);
        int last_space;
        boolean wrapped = false;
        while (true) {
            last_space = line.lastIndexOf(" ", columns);
            if (last_space <= 0) {
                /*
                 * no spaces found on the line: force a 'fold' at the column limit
                 * for the rest of the input
                 */
                try {
                    do {
                        pos = columns - (wrapped ? 0 : buf.length());
                        buf = line.substring(0, pos);
                        line = line.substring(pos);
                        if (wrapped) {
                            /* if wrapped, append on a new line with LWSP */
                            output.append(" " + buf);
                        } else {
                            /* append on same line */
                            wrapped = true;
                            /* LWSP not needed for first line */
                            output.append(buf);
                        }
                        if (line.length() <= columns) {
                            break;
                        }
                        output.append(strings[19]);
                    } while (true);
                    /* it's the last line, output and finish */
                    output.append(strings[20] + line);
                } catch (IndexOutOfBoundsException e) {
                    /*
                     * we've reached the end of the line
                     * add it, and get out
                     */
                    output.append(line + strings[19]);
                }
                break;
            }
            /* remove up to the last space */
            buf = line.substring(0, last_space);
            /* store the remainder */
            line = line.substring(last_space);
            if (wrapped) {
                /* if wrapped, append on a new line with LWSP */
                output.append(" " + buf);
            } else {
                /* append on same line */
                wrapped = true;
                /* LWSP not needed for first line */
                output.append(buf);
            }
            /* If we have anything left, progress onto a new line */
            if (line.length() > columns) { /* continue if there's more to process */
                output.append(strings[19]);
            } else {
                /* otherwise, it's the last line, output and finish */
                output.append(strings[20] + line);
                break;
            }
        }
        folded = true;
        return output.toString();
    }

    /**
	 * Removes the folding from a input string.
	 * 
	 * @param input
	 *            the input String.
	 * @return the input String with the folding removed.
	 */
    protected String unfold(String input) {
        StringBuffer out = new StringBuffer();
        StringTokenizer tok = new StringTokenizer(input, strings[19]);
        boolean first = true;
        while (tok.hasMoreElements()) {
            String line = ((String) tok.nextElement()).trim(); /* trim off WSP */
            if (first) /* don't add a space for the first one */
                out.append(line);
            else
                out.append(" " + line); /* Add a space to add in the LWSP bit we removed */
            first = false;
        }
        return out.toString();
    }

    /**
	 * Sets whether the header can be put into folding lines.
	 * 
	 * @param flag
	 *            true if the header can be put into folding lines.
	 */
    public void setFolding(boolean flag) {
        this.folding = flag;
    }

    /**
	 * Checks whether the header can be put into folding lines.
	 * 
	 * @return true if the header can be put into folding lines.
	 */
    public boolean isFolding() {
        return this.folding;
    }

    /**
	 * Checks whether the header is valid, which is true if the name of the header is not empty.
	 * 
	 * @return true if the header is valid, false otherwise.
	 */
    public boolean isValid() {
        String tmp = name == null ? "" : name.trim();
        return tmp.length() > 0;
    }



    private static final String[] strings;

    static {
        String values[] = new String[21];
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[0] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[1] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[2] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[3] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[4] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[5] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[6] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[7] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[8] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[9] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[10] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[11] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[12] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[13] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[14] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[15] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[16] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[17] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[18] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[19] = (new String(buffer)).intern();
        }
        {
            char buffer[] = ((String)((Object) (""))).toCharArray();
            for(int i = 0; i < buffer.length; i++)
                buffer[i] = (char)((int)buffer[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 77 : i % 5 == 2 ? 116 : i % 5 == 3 ? 122 : 89));

            values[20] = (new String(buffer)).intern();
        }
        strings = values;

    }

}
