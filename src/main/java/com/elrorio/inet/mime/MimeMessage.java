/*
 * Models a MIME entity as an ordered list of headers plus either a body or a list of nested parts,
 * and converts between that model and raw bytes. The byte-array constructor splits its input into
 * a header block and a body. It parses the headers, unfolding continuation lines, and for
 * multipart content with a boundary it turns each body block into a nested MimeMessage. getMessage
 * turns the model back into bytes. It returns the original array when nothing in the tree has
 * changed, and otherwise rebuilds the headers, the encoded body and the boundary-delimited parts
 * recursively. The header mutators keep the headers vector and headerIndex in step and mark the
 * message changed, which is what makes getMessage rebuild.
 */
package com.elrorio.inet.mime;

import com.elrorio.inet.util.Codec;
import com.elrorio.inet.util.CodecFactory;
import com.elrorio.inet.util.Uuencode;
import com.elrorio.util.BufferSplitter;
import com.elrorio.util.ByteBuffer;
import com.elrorio.util.Checks;
import com.elrorio.util.LicenseChecker;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MimeMessage implements MimeConstants, Serializable {

  /**
   * Body supplied by a caller through setBody or setBodyAsFile. getMessage encodes it with the
   * transfer-encoding codec, while getBodyData returns it unencoded.
   */
  protected byte[] definedBody;
  /**
   * Body bytes exactly as parsed from input, still transfer-encoded. The setters null it, so at
   * most one of the two body fields drives output.
   */
  protected byte[] messageBody;
  /**
   * Original input bytes, returned as-is by getMessage while isChanged() is false.
   */
  protected byte[] message;
  protected String contentType;
  protected String characterEncoding;
  /**
   * Every header in insertion order, duplicates included. This is the order used for output.
   */
  protected Vector headers;
  /**
   * Nested MimeMessage parts, written between boundary lines by getMessage.
   */
  protected Vector parts;
  /**
   * Maps a lower-cased header name to the most recently added or replaced header with that name.
   */
  protected Hashtable headerIndex;
  protected boolean changed;
  private File bodyFile;
  // while zero, every new message runs the license check
  public static int level;
  public static int instanceCount;
  public static int sign;
  /**
   * Filled once by the static initializer. Header names, charsets and separators throughout the
   * class are referenced by index into this table.
   */
  private static final String[] strings;

  static {
    strings = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode("")
    };
  }

  // XOR-decodes an entry of the string table
  private static String decode(String encoded) {
    // Each char is XORed with a key picked by its position modulo 5, so the key sequence repeats
    // every five characters. The result is interned so equal entries share one instance.
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 6;
          break;
        case 1:
          key = 88;
          break;
        case 2:
          key = 95;
          break;
        case 3:
          key = 82;
          break;
        default:
          key = 78;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

  public MimeMessage() {
    // Reads the static level once. The license check runs only when it is zero, and a failing
    // check aborts construction with a RuntimeException carrying the checker's log.
    int currentLevel = level;
    definedBody = null;
    messageBody = null;
    message = null;
    contentType = null;
    characterEncoding = null;
    headers = new Vector();
    parts = new Vector();
    headerIndex = new Hashtable();
    changed = false;
    bodyFile = null;
    LicenseChecker licenseChecker = new LicenseChecker();
    if (currentLevel == 0) {
      if (!licenseChecker.checkLicense()) {
        throw new RuntimeException(licenseChecker.getLog());
      }
      headers = new Vector();
      parts = new Vector();
    }
    // While Checks.level is nonzero, the shared static level is raised, so later instances skip
    // the check.
    if (Checks.level != 0) {
      currentLevel++;
      level = currentLevel;
    }
  }

  /**
   * Parses raw bytes into headers and body or parts. The array is kept by reference as the
   * unchanged output.
   */
  public MimeMessage(byte[] message) throws MimeException {
    definedBody = null;
    messageBody = null;
    this.message = null;
    contentType = null;
    characterEncoding = null;
    headers = new Vector();
    parts = new Vector();
    headerIndex = new Hashtable();
    changed = false;
    bodyFile = null;
    this.message = message;
    try {
      ByteBuffer buffer = new ByteBuffer(message);

      ByteBuffer headerBuffer = new ByteBuffer();
      ByteBuffer bodyBuffer = new ByteBuffer();

      // With the strings[8] marker present, the headers are everything before it, and the body
      // starts four bytes past the start of the match.
      int i = buffer.indexOf(strings[8].getBytes());
      if (i != -1) {
        headerBuffer.append(buffer.getBuffer(0, i));
        bodyBuffer.append(buffer.getBuffer(i + 4));
      }
      else {
        // header lines and their folded continuations come first, everything after is body
        BufferSplitter splitter = new BufferSplitter(buffer, strings[9].getBytes(), true, false);

        boolean inBody = false;
        while (splitter.hasMoreElements()) {
          ByteBuffer line = (ByteBuffer) splitter.nextElement();
          // A line stays in the header block while it starts with a space or tab or contains a
          // colon. The first line that fails this test switches permanently to body mode.
          if (!inBody && (line.indexOf((byte) ' ') == 0 || line.indexOf((byte) '\t') == 0
              || line.indexOf((byte) ':') != -1)) {
            headerBuffer.append(line);
            headerBuffer.append(strings[9].getBytes());
          }
          else {
            inBody = true;
            bodyBuffer.append(line);
            bodyBuffer.append(strings[9].getBytes());
          }
        }
      }

      parseHeaders(headerBuffer);
      parseParts(bodyBuffer);

    }
    catch (Exception e) {
      // Any parse failure is swallowed, leaving whatever headers and parts were parsed so far.
      changed = false;
    }
    finally {
      // Parsing calls addHeader and addPart, which set changed. Resetting it here lets getMessage
      // return the original bytes for an untouched message.
      changed = false;
    }
  }

  public byte[] getMessage() throws MimeException {
    // Untouched parsed messages round-trip byte-for-byte. Any change anywhere in the part tree
    // forces a rebuild.
    if (this.message != null && !isChanged()) {
      return message;
    }

    try {
      ByteBuffer buffer = new ByteBuffer();

      for (int i = 0; i < headers.size(); i++) {
        buffer.append(((MimeHeader) headers.elementAt(i)).toString(), strings[1]);
        buffer.append(strings[9], strings[1]);
      }

      if (definedBody != null && definedBody.length > 0) {
        buffer.append(strings[9], strings[1]); //add line sep.

        // Picks a codec from the Content-Transfer-Encoding value. With no header or no matching
        // codec, the body bytes are written unencoded.
        Codec encoder = CodecFactory.
            getCodec(getContentTransferEncoding());

        if (encoder != null) {
          char[] data = encoder.encode(definedBody);
          boolean uuencode = false;

          if (encoder instanceof Uuencode) {
            uuencode = true;
          }

          if (uuencode) {
            // Uuencoded output is broken with '\n' every 64 chars. For example, 130 chars gives a
            // newline before index 64 and before index 128, which makes lines of 64, 64 and 2.
            for (int i = 0; i < data.length; i++) {
              if (i % 64 == 0 && i > 0) {
                buffer.append('\n');
              }
              buffer.append(data[i]);
            }
          }
          else {
            buffer.append(new String(data), strings[1]);
          }
        }
        else {
          buffer.append(definedBody);
        }

        if (parts.size() > 0) {
          buffer.append(strings[9], strings[1]);
        }
      }
      else {
        // Parsed messages write the stored, still-encoded messageBody unchanged after the blank
        // separator.
        buffer.append(strings[9], strings[1]);
        if (messageBody != null && messageBody.length > 0) {
          buffer.append(messageBody);
          if (parts.size() > 0) {
            buffer.append(strings[9], strings[1]);
          }
        }
      }

      for (int i = 0; i < parts.size(); i++) {

        // Skips the extra separator before the first part when there is no defined body, because
        // the parsed-body branch already wrote one.
        if (i != 0 || (definedBody != null && definedBody.length > 0)) {
          buffer.append(strings[9], strings[1]);
        }

        buffer.append(strings[11], strings[1]);
        buffer.append(getBoundary(), strings[1]);
        buffer.append(strings[9], strings[1]);

        // Each part serializes recursively, so the rules above, including returning its original
        // bytes, apply at every depth.
        buffer.append(((MimeMessage) parts.elementAt(i)).getMessage());
      }

      // After the last part, a closing line is written with strings[11] on both sides of the
      // boundary.
      if (parts.size() > 0) {
        buffer.append(strings[9], strings[1]);
        buffer.append(strings[11], strings[1]);
        buffer.append(getBoundary(), strings[1]);
        buffer.append(strings[11], strings[1]);
        buffer.append(strings[9], strings[1]);
      }

      return buffer.toByteArray();
    }
    catch (UnsupportedEncodingException ex) {
      throw new MimeException(strings[18], ex);
    }
  }

  // a message is changed when it or any of its parts, at any depth, has changed since it was parsed
  private boolean isChanged() {
    for (int i = 0; i < parts.size(); i++) {
      if (((MimeMessage) parts.elementAt(i)).isChanged()) {
        return true;
      }
    }
    return changed;
  }

  private void parseParts(ByteBuffer buffer) throws
      UnsupportedEncodingException, MimeException {
    // A body is split into parts only when a content-type header exists, its value starts with
    // strings[5], and it carries a boundary attribute. Otherwise the whole body is kept as
    // messageBody.
    MimeHeader h = getHeader(strings[0]);

    if (h == null) {
      this.messageBody = buffer.toByteArray(); //plaintext
      return;
    }

    if (!h.getValue().toLowerCase().startsWith(strings[5])) { //not multipart
      this.messageBody = buffer.toByteArray(); //plaintext
      return;
    }

    MimeHeaderAttr boundary = h.getAttribute(strings[4]);

    if (boundary == null) {
      this.messageBody = buffer.toByteArray(); //plaintext
      return;
    }
    else {
      boundary = h.getAttribute(strings[4]);
    }

    // The split delimiter is strings[10] plus the unquoted boundary plus strings[9]. For a
    // boundary of "\"abc\"", removeChar leaves abc.
    String value = strings[10] +
        removeChar(boundary.value.trim(), '"') + strings[9];

    // Finds the closing marker, first in the strings[10] form and then in the strings[11] form.
    // Content after it is ignored, and without one the whole buffer is split.
    int i = buffer.indexOf(strings[10] +
        removeChar(boundary.value.trim(), '"') + strings[11],
        strings[1]);

    if (i == -1) {
      i = buffer.indexOf(strings[11] +
                         removeChar(boundary.value.trim(), '"') +
                         strings[11], strings[1]);
    }

    ByteBuffer buf = i == -1 ? buffer.getBuffer(0) : buffer.getBuffer(0, i);
    // Puts strings[9] in front when the content opens with strings[11], which changes what the
    // splitter sees at offset zero.
    if (buf.startsWith(strings[11], strings[1])) {
      ByteBuffer prefixed = new ByteBuffer();
      prefixed.append(strings[9], strings[1]);
      prefixed.append(buf);
      buf = prefixed;
    }

    BufferSplitter splitter = new BufferSplitter(buf, value.getBytes(strings[1]), true, false);
    // The text before the first boundary becomes this message's own body.
    if (splitter.hasMoreElements()) { //first block is the text before the first boundary
      ByteBuffer block = splitter.nextBuffer();
      this.messageBody = block.toByteArray();
    }

    while (splitter.hasMoreElements()) {
      ByteBuffer block = splitter.nextBuffer();
      // Each later block is parsed as a complete nested message with its own headers and possibly
      // its own parts.
      MimeMessage part = new MimeMessage(block.toByteArray());
      addPart(part);
    }
  }

  private void parseHeaders(ByteBuffer buffer) throws
      UnsupportedEncodingException, MimeException {
    // Header lines are split on CR LF only, unlike the constructor's split on strings[9].
    byte[] separator = new byte[] {13, 10};

    //parse headers, unfolding continuation lines
    BufferSplitter splitter = new BufferSplitter(buffer, separator, true);

    ByteBuffer currentLine = splitter.nextBuffer();
    ByteBuffer headerBuffer = new ByteBuffer();

    // A single-line header block is parsed as one header and kept only when MimeHeader reports it
    // valid.
    if (!splitter.hasMoreElements()) {
      MimeHeader h = new MimeHeader();
      h.parse(buffer);
      if (h.isValid()) {
        addHeader(h);
      }
    }

    while (splitter.hasMoreElements()) {
      boolean endedInContinuation = false;
      headerBuffer.append(currentLine);
      currentLine = splitter.nextBuffer();

      // Continuation lines are appended with their first whitespace character dropped, unfolding
      // the header onto one logical line.
      while (currentLine.startsWith(" ", strings[1])
          || currentLine.startsWith("\t", strings[1])) {
        headerBuffer.append(currentLine.getBuffer(1));
        if (!splitter.hasMoreElements()) {
          endedInContinuation = true;
          break;
        }
        currentLine = splitter.nextBuffer();
      }

      // Blank logical lines produce no header.
      if (headerBuffer.toString().trim().length() > 0) {
        MimeHeader h = new MimeHeader();
        h.parse(headerBuffer);
        addHeader(h);
      }
      headerBuffer = new ByteBuffer();

      // When the splitter runs out on a line that was not a continuation, that last line is still
      // pending and becomes its own header. It is added without a validity check.
      if (!splitter.hasMoreElements() && !endedInContinuation) {
        headerBuffer.append(currentLine);

        MimeHeader h = new MimeHeader();
        h.parse(headerBuffer);
        addHeader(h);
      }
    }
  }

  /**
   * Returns s with every occurrence of ch removed. It is used to strip quotes from boundary
   * values.
   */
  protected static String removeChar(String s, char ch) {
    int len = s.length();
    StringBuffer outbuf = new StringBuffer(len);

    for (int i = 0; i < len; i++) {
      char c = s.charAt(i);
      if (c != ch) {
        outbuf.append(c);
      }
    }
    return outbuf.toString();
  }

  /**
   * Keeps the field and replaces the first existing content-type header in place, so header order
   * is preserved.
   */
  public void setContentType(String contentType) throws MimeException {
    synchronized (this) {
      this.contentType = contentType;
    }

    MimeHeader typeHeader = new MimeHeader(strings[0], contentType);
    addReplaceHeader(typeHeader);
  }

  public String getContentType() {
    return contentType;
  }

  /**
   * Returns null when no strings[2] header is present, which makes getMessage and getBodyData
   * treat the body as unencoded.
   */
  public String getContentTransferEncoding() {
    MimeHeader h = getHeader(strings[2]);
    if (h == null) {
      return null;
    }

    return h.getValue();
  }

  /**
   * Records the file and sets definedBody to the bytes of strings[3]. The file itself is returned
   * only by getBodyAsFile.
   */
  public void setBodyAsFile(File file) {
    changed = true;
    this.bodyFile = file;
    this.definedBody = strings[3].getBytes();
    this.messageBody = null;
  }

  public File getBodyAsFile() {
    return bodyFile;
  }

  /**
   * Encodes with the platform default charset and leaves the headers untouched, unlike the
   * two-argument overload.
   */
  public void setBody(String body) {
    synchronized (this) {
      setBody(body.getBytes());
    }
  }

  public void setBody(String body, String charsetEncoding) throws
      MimeException {
    synchronized (this) {
      changed = true;
      try {
        //encode body according to requested charset
        definedBody = body.getBytes(charsetEncoding);
        this.messageBody = null;
      }
      catch (UnsupportedEncodingException e) {
        throw new MimeException(strings[17] + charsetEncoding + strings[15], e);
      }

      //set header
      MimeHeader h = getHeader(strings[0]);
      // Without a content-type header, one with value strings[14] is created.
      if (h == null) {
        h = new MimeHeader(strings[0], strings[14]);
      }

      String value = h.getValue().toLowerCase();

      // The charset attribute is added only for content types starting with strings[13], compared
      // in lower case.
      if (value.startsWith(strings[13])) {
        if (charsetEncoding == null) {
          h.addAttribute(new MimeHeaderAttr(strings[16], strings[12]));
        }
        else {
          h.addAttribute(new MimeHeaderAttr(strings[16], charsetEncoding));
        }
      }

      addReplaceHeader(h);
    }
  }

  /**
   * Stores the caller's array itself and clears the parsed body so getMessage writes this one.
   */
  public void setBody(byte[] body) {
    synchronized (this) {
      changed = true;
      definedBody = body;
      this.messageBody = null;
    }
  }

  /**
   * Reads the whole file into memory in 1024-byte chunks. The stream is closed in the finally
   * block even when a read fails.
   */
  public void setBody(java.io.File file) throws IOException {
    synchronized (this) {

      java.io.FileInputStream fis = new java.io.FileInputStream(file);
      try {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = 0;

        while ((len = fis.read(buffer)) != -1) {
          baos.write(buffer, 0, len);
        }

        this.setBody(baos.toByteArray());

      }
      catch (java.io.IOException ex) {
        throw ex;
      }
      finally {
        fis.close();
      }
    }
  }

  public String getHeaderValue(String name) {
    MimeHeader mh = getHeader(name);
    if (mh == null) {
      return null;
    }

    return mh.getValue();
  }

  /**
   * Tries the lower-cased key first, then compares every key ignoring case. Returns null when no
   * header matches, and the match is the last one added under that name.
   */
  public MimeHeader getHeader(String name) {
    MimeHeader h = (MimeHeader) headerIndex.get(name.toLowerCase());
    if (h == null) {
      Enumeration keys = headerIndex.keys();
      while (keys.hasMoreElements()) {
        String header = (String) keys.nextElement();
        if (header.equalsIgnoreCase(name)) {
          h = (MimeHeader) headerIndex.get(header);
          break;
        }
      }
    }

    return h;
  }

  /**
   * Decodes the transfer-decoded bytes with the header's charset attribute, or strings[20] when
   * there is none. An unsupported charset falls back to the platform default, and any other
   * failure gives an empty string, never null.
   */
  public String getBody() throws MimeException {
    String body = null;
    byte[] buf = null;

    try {
      String charset = null;

      MimeHeader h = getHeader(strings[0]);
      if (h != null) {
        MimeHeaderAttr attr = h.getAttribute(strings[16]);
        if (attr != null) {
          charset = attr.getValue();
        }
      }

      if (charset == null) {
        charset = strings[20];
      }

      buf = getBodyData();
      if (buf != null) {
        body = new String(buf, charset);
      }
    }
    catch (UnsupportedEncodingException e) {
      // the charset named in the header is not supported
      body = new String(buf);

    }
    catch (Exception e) {
    }

    if (body == null) {
      body = "";
    }
    return body;
  }

  public byte[] getBodyData() throws MimeException {

    byte[] buf = null;

    try {
      // Parsed bodies are read as text through strings[1] and decoded by the transfer-encoding
      // codec, while caller-defined bodies are returned as stored. On any exception the stack
      // trace is printed and null is returned.
      if (messageBody != null) {
        Codec decoder = null;
        MimeHeader h = getHeader(strings[2]);
        if (h != null) {
          decoder = CodecFactory.
            getCodec(h.getValue());
        }

        if (decoder != null) {
          String s = new String(messageBody, strings[1]);
          buf = decoder.decode(s.toCharArray());
        }
        else {
          buf = messageBody;
        }
      }
      else {
        buf = definedBody;
      }
    }
    catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    return buf;
  }

  /**
   * Prefers the parsed, still-encoded bytes and falls back to the defined body without decoding.
   * Returns null when neither is set.
   */
  public byte[] getRawBodyData() {
    byte[] buf = null;
    if (messageBody != null) {
      return messageBody;
    }
    else {
      buf = definedBody;
    }
    return buf;
  }

  /**
   * Returns the trimmed boundary attribute with any quotes kept, whereas parseParts strips quotes
   * before matching.
   */
  public String getBoundary() throws MimeException {
    MimeHeader h = getHeader(strings[0]);
    if (h == null) {
      return null;
    }

    MimeHeaderAttr boundary = h.getAttribute(strings[4]);
    if (boundary == null) {
      return null;
    }

    return boundary.getValue().trim();
  }

  /**
   * Gives the decimal text of a double from 0 up to but not including 1000.
   */
  private String randomSuffix() {
    return Double.toString(1000 * Math.random());
  }

  /**
   * Creates a boundary when none exists, built from strings[7], the current time in milliseconds
   * and a random suffix. An existing header starting with strings[5] (case-sensitive here) gets
   * the attribute, and otherwise a new strings[6] header replaces any content type.
   */
  public void addPart(MimeMessage message) throws MimeException {
    synchronized (this) {
      changed = true;
      parts.addElement(message);

      if (getBoundary() == null) {

        String boundary = new String(strings[7]) +
            Long.toString(System.currentTimeMillis()) +
            "" + randomSuffix();
        MimeHeader h = getHeader(strings[0]);
        MimeHeader multipartHeader = new MimeHeader(strings[0], strings[6]);
        if (h != null && h.getValue().startsWith(strings[5])) {
          multipartHeader = h;
        }
        multipartHeader.addAttribute(new MimeHeaderAttr(strings[4], boundary));
        addReplaceHeader(multipartHeader);
        // Set to strings[6] even when an existing multipart header was kept.
        this.contentType = new String(strings[6]);
      }

      // Every added part drops the strings[2] header, so a multipart body is written unencoded.
      removeHeader(strings[2]);
    }
  }

  public Enumeration getParts() {
    return parts.elements();
  }

  /**
   * Vector throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1, and getPart
   * behaves the same.
   */
  public void removePart(int index) {
    synchronized (this) {
      this.changed = true;
      parts.removeElementAt(index);
    }
  }

  public void removeParts() {
    synchronized (this) {
      this.changed = true;
      parts.clear();
    }
  }

  /**
   * Appends even when a header with the same name exists, and the index then points to the newest
   * one. A strings[19] name also updates the contentType field.
   */
  public void addHeader(MimeHeader header) {
    synchronized (this) {
      changed = true;
      String lowerName = header.name.toLowerCase();
      if (lowerName.equals(strings[19])) {
        this.contentType = header.value;
      }
      headers.addElement(header);
      headerIndex.put(header.getName().toLowerCase(), header);
    }
  }

  /**
   * Replaces only the first header with the same name, ignoring case, and leaves later duplicates
   * in the list. The contentType field changes only on the addHeader path.
   */
  public void addReplaceHeader(MimeHeader header) {
    synchronized (this) {
      changed = true;
      int idx = indexOfHeader(header.name);
      if (idx != -1) {
        headers.set(idx, header);
      }
      else {
        addHeader(header);
      }
      headerIndex.put(header.name.toLowerCase(), header);
    }
  }

  public void addReplaceHeader(String name, String value) throws MimeException {
    synchronized (this) {
      addReplaceHeader(new MimeHeader(name, value));
    }
  }

  private int indexOfHeader(String name) {
    int result = -1;

    for (int i = 0; i < headers.size(); i++) {
      MimeHeader h = (MimeHeader) headers.elementAt(i);
      if (h.name.toLowerCase().equals(name.toLowerCase())) {
        result = i;
        break;
      }
    }
    return result;
  }

  public void addHeader(String name, String value) throws MimeException {
    addHeader(new MimeHeader(name, value));
  }

  /**
   * Unknown names return without marking the message changed. Matches are collected first so
   * removal does not disturb the scan.
   */
  public void removeHeader(String name) {
    if (!headerIndex.containsKey(name.toLowerCase())) {
      return;
    }
    changed = true;

    Vector matching = new Vector();
    for (int i = 0; i < headers.size(); i++) {
      MimeHeader h = (MimeHeader) headers.elementAt(i);
      if (h.getName().equalsIgnoreCase(name)) {
        matching.add(h);
      }
    }

    for (int i = 0; i < matching.size(); i++) {
      headers.remove(matching.elementAt(i));
    }
    headerIndex.remove(name.toLowerCase());
  }

  /**
   * Enumerates the live vector, so later header changes show through.
   */
  public Enumeration getHeaders() {
    return headers.elements();
  }

  /**
   * Returns a snapshot of the case-insensitive matches in insertion order, which is empty when
   * none match.
   */
  public Enumeration getHeaders(String name) {
    Vector matchingHeaders = new Vector();
    for (int i = 0; i < headers.size(); i++) {
      MimeHeader h = (MimeHeader) headers.elementAt(i);
      if (h.getName().equalsIgnoreCase(name)) {
        matchingHeaders.addElement(h);
      }
    }
    return matchingHeaders.elements();
  }

  public MimeMessage getPart(int idx) {
    return (MimeMessage) parts.elementAt(idx);
  }
}
