package com.elrorio.inet.util;

import java.util.Arrays;
import java.util.Vector;
import java.util.zip.CRC32;

/**
 * Implementation class for YEnc in pure Java.
 */
public class YEnc implements Codec {
  private YEncHeader  header;
  private YEncTrailer trailer;
  private YEncPart    part;
  private int         maxLineLength = 128;
  private static final String[] decodedStrings;

  static {
String[] result = new String[11];
char[] chars0 = "".toCharArray();
int length0 = chars0.length;
char[] copy0 = chars0;
for (int index0 = 0; (length0 = length0) > index0; index0++) {
char[] target0 = copy0;
int pos0 = index0;
char ch0 = target0[pos0];
int key0;
switch (index0 % 5) {
case 0: key0 = 42; break;
case 1: key0 = 117; break;
case 2: key0 = 93; break;
case 3: key0 = 108; break;
default: key0 = 102; break;
}
target0[pos0] = (char) (ch0 ^ key0);}
 String decoded0 = new String(copy0).intern();
 int lastLength0 = length0;
result[0] = decoded0;
char[] chars1 = "".toCharArray();
int length1 = chars1.length;
char[] copy1 = chars1;
for (int index1 = 0; (length1 = length1) > index1; index1++) {
char[] target1 = copy1;
int pos1 = index1;
char ch1 = target1[pos1];
int key1;
switch (index1 % 5) {
case 0: key1 = 42; break;
case 1: key1 = 117; break;
case 2: key1 = 93; break;
case 3: key1 = 108; break;
default: key1 = 102; break;
}
target1[pos1] = (char) (ch1 ^ key1);}
 String decoded1 = new String(copy1).intern();
 int lastLength1 = length1;
result[1] = decoded1;
char[] chars2 = "".toCharArray();
int length2 = chars2.length;
char[] copy2 = chars2;
for (int index2 = 0; (length2 = length2) > index2; index2++) {
char[] target2 = copy2;
int pos2 = index2;
char ch2 = target2[pos2];
int key2;
switch (index2 % 5) {
case 0: key2 = 42; break;
case 1: key2 = 117; break;
case 2: key2 = 93; break;
case 3: key2 = 108; break;
default: key2 = 102; break;
}
target2[pos2] = (char) (ch2 ^ key2);}
 String decoded2 = new String(copy2).intern();
 int lastLength2 = length2;
result[2] = decoded2;
char[] chars3 = "".toCharArray();
int length3 = chars3.length;
char[] copy3 = chars3;
for (int index3 = 0; (length3 = length3) > index3; index3++) {
char[] target3 = copy3;
int pos3 = index3;
char ch3 = target3[pos3];
int key3;
switch (index3 % 5) {
case 0: key3 = 42; break;
case 1: key3 = 117; break;
case 2: key3 = 93; break;
case 3: key3 = 108; break;
default: key3 = 102; break;
}
target3[pos3] = (char) (ch3 ^ key3);}
 String decoded3 = new String(copy3).intern();
 int lastLength3 = length3;
result[3] = decoded3;
char[] chars4 = "".toCharArray();
int length4 = chars4.length;
char[] copy4 = chars4;
for (int index4 = 0; (length4 = length4) > index4; index4++) {
char[] target4 = copy4;
int pos4 = index4;
char ch4 = target4[pos4];
int key4;
switch (index4 % 5) {
case 0: key4 = 42; break;
case 1: key4 = 117; break;
case 2: key4 = 93; break;
case 3: key4 = 108; break;
default: key4 = 102; break;
}
target4[pos4] = (char) (ch4 ^ key4);}
 String decoded4 = new String(copy4).intern();
 int lastLength4 = length4;
result[4] = decoded4;
char[] chars5 = "".toCharArray();
int length5 = chars5.length;
char[] copy5 = chars5;
for (int index5 = 0; (length5 = length5) > index5; index5++) {
char[] target5 = copy5;
int pos5 = index5;
char ch5 = target5[pos5];
int key5;
switch (index5 % 5) {
case 0: key5 = 42; break;
case 1: key5 = 117; break;
case 2: key5 = 93; break;
case 3: key5 = 108; break;
default: key5 = 102; break;
}
target5[pos5] = (char) (ch5 ^ key5);}
 String decoded5 = new String(copy5).intern();
 int lastLength5 = length5;
result[5] = decoded5;
char[] chars6 = "".toCharArray();
int length6 = chars6.length;
char[] copy6 = chars6;
for (int index6 = 0; (length6 = length6) > index6; index6++) {
char[] target6 = copy6;
int pos6 = index6;
char ch6 = target6[pos6];
int key6;
switch (index6 % 5) {
case 0: key6 = 42; break;
case 1: key6 = 117; break;
case 2: key6 = 93; break;
case 3: key6 = 108; break;
default: key6 = 102; break;
}
target6[pos6] = (char) (ch6 ^ key6);}
 String decoded6 = new String(copy6).intern();
 int lastLength6 = length6;
result[6] = decoded6;
char[] chars7 = "".toCharArray();
int length7 = chars7.length;
char[] copy7 = chars7;
for (int index7 = 0; (length7 = length7) > index7; index7++) {
char[] target7 = copy7;
int pos7 = index7;
char ch7 = target7[pos7];
int key7;
switch (index7 % 5) {
case 0: key7 = 42; break;
case 1: key7 = 117; break;
case 2: key7 = 93; break;
case 3: key7 = 108; break;
default: key7 = 102; break;
}
target7[pos7] = (char) (ch7 ^ key7);}
 String decoded7 = new String(copy7).intern();
 int lastLength7 = length7;
result[7] = decoded7;
char[] chars8 = "".toCharArray();
int length8 = chars8.length;
char[] copy8 = chars8;
for (int index8 = 0; (length8 = length8) > index8; index8++) {
char[] target8 = copy8;
int pos8 = index8;
char ch8 = target8[pos8];
int key8;
switch (index8 % 5) {
case 0: key8 = 42; break;
case 1: key8 = 117; break;
case 2: key8 = 93; break;
case 3: key8 = 108; break;
default: key8 = 102; break;
}
target8[pos8] = (char) (ch8 ^ key8);}
 String decoded8 = new String(copy8).intern();
 int lastLength8 = length8;
result[8] = decoded8;
char[] chars9 = "".toCharArray();
int length9 = chars9.length;
char[] copy9 = chars9;
for (int index9 = 0; (length9 = length9) > index9; index9++) {
char[] target9 = copy9;
int pos9 = index9;
char ch9 = target9[pos9];
int key9;
switch (index9 % 5) {
case 0: key9 = 42; break;
case 1: key9 = 117; break;
case 2: key9 = 93; break;
case 3: key9 = 108; break;
default: key9 = 102; break;
}
target9[pos9] = (char) (ch9 ^ key9);}
 String decoded9 = new String(copy9).intern();
 int lastLength9 = length9;
result[9] = decoded9;
char[] chars10 = "".toCharArray();
int length10 = chars10.length;
char[] copy10 = chars10;
for (int index10 = 0; (length10 = length10) > index10; index10++) {
char[] target10 = copy10;
int pos10 = index10;
char ch10 = target10[pos10];
int key10;
switch (index10 % 5) {
case 0: key10 = 42; break;
case 1: key10 = 117; break;
case 2: key10 = 93; break;
case 3: key10 = 108; break;
default: key10 = 102; break;
}
target10[pos10] = (char) (ch10 ^ key10);}
 String decoded10 = new String(copy10).intern();
 int lastLength10 = length10;
result[10] = decoded10;

 decodedStrings = result;
}

  /** Creates a new YEnc instance. */
  public YEnc() {
  }

  /**
   * Creates a new <code>YEnc</code> object
   *
   * @param maxLineLength a <code>int</code> giving the maximum length of encoded lines
   */
  public YEnc(int maxLineLength) {
    this.maxLineLength = maxLineLength;
  }

  /**
   * Description copied from interface: Codec
   *
   * @param inputData The data to be decoded in yencoding.
   *
   * @return a byte[] containing the decoded data
   *
   * @exception Exception thrown in case of bad yencode data.
   */
  public byte[] decode(char[] inputData) throws Exception {
    int i;
    header  = null;
    trailer = null;
    part    = null;

    byte[] outData = new byte[0];

    long position  = 0;
    CRC32 crcCheck = new CRC32();
    CRC32 pcrc     = new CRC32();
    Vector lines   = splitLines(inputData);

    header  = null;
    trailer = null;
    part    = null;
    for (int lineno = 0; lineno < lines.size(); lineno++) {
      char[] curline = (char[]) lines.get(lineno);
      if (YEncUtil.isHeader(curline)) {
        header = new YEncHeader();
        header.parseHeader(curline);
        outData = new byte[allocationSize(header.getSize(), inputData.length)];
      } else if (YEncUtil.isTrailer(curline)) {
        trailer = new YEncTrailer();
        trailer.parseTrailer(curline);
      } else if (YEncUtil.isPart(curline)) {
        part = new YEncPart();
        part.parsePart(curline);
        outData = new byte[allocationSize(part.getEnd() - part.getBegin() + 1, inputData.length)];
      } else if ((header != null) && (trailer == null)) {
        for (int k = 0; k < curline.length; k++) {
          i = curline[k];
          if (i == 61) {
            if (k == (curline.length - 1)) {
              throw new Exception(decodedStrings[10]);
            } else {
              k++;
              curline[k] = (char) ((curline[k] - 64) % 255);
            }
          }

          i = YEncUtil.YDecode(curline[k]);
          if (position >= outData.length) {
            throw new Exception("yEnc data exceeds the declared size");
          }
          outData[(int) position++] = (byte) i;

          crcCheck.update(i);
          pcrc.update(i);
        }
      }
    }

    if (trailer != null) {
      if ((trailer.getCRC() != -1) && (part == null)) {
        if (trailer.getCRC() != crcCheck.getValue()) {
          throw new Exception(decodedStrings[9]);
        }
      }

      if (trailer.getPCRC() != -1) {
        if (trailer.getPCRC() != pcrc.getValue()) {
          throw new Exception(decodedStrings[8]);
        }
      }
    }

    if (header == null) {
      throw new Exception(decodedStrings[7]);
    }

    if (trailer == null) {
      ;
    }

    return outData;
  }

  /**
   * Description copied from interface: Codec
   *
   * @param inputData The raw binary data to be encoded as a char text string.
   *
   * @return the encoded data in a char[]
   */
  public char[] encode(byte[] inputData) {
    return encode(inputData, decodedStrings[4]);
  }

  /**
   * Encodes the given data, naming it with the given file name.
   *
   * @param inputData The raw byte[] data to be encoded as a char[].
   * @param filename a String to set as the name of the file to be encoded
   *
   * @return the encoded data in a char[]
   */
  public char[] encode(byte[] inputData, String filename) {
    CRC32 crc     = new CRC32();
    int linelen   = 0;
    StringBuffer tmpOutData = new StringBuffer();
    char[] outData;

    if ((filename == null) || (filename.length() == 0)) {
      filename = decodedStrings[4];
    }

    tmpOutData.append(decodedStrings[6]
                      + maxLineLength + decodedStrings[5]
                      + inputData.length + decodedStrings[2]
                      + filename + decodedStrings[0]);
    linelen = 0;

    char oChar;

    for (int i = 0; i < inputData.length; i++) {
      crc.update(inputData[i]);

      oChar = YEncUtil.YEncode((char) inputData[i]);

      boolean shouldescape = YEncUtil.YShouldEscape(oChar, linelen, maxLineLength);

      if (shouldescape) {
        tmpOutData.append("");
        tmpOutData.append(YEncUtil.YEscape(oChar));
        linelen++;
      } else {
        tmpOutData.append(oChar);
      }

      linelen++;

      if (linelen >= maxLineLength) {
        tmpOutData.append(decodedStrings[0]);
        linelen = 0;
      }
    }

    tmpOutData.append(decodedStrings[0]);
    tmpOutData.append(decodedStrings[3]
                      + inputData.length + decodedStrings[1]
                      + Long.toHexString(crc.getValue()));

    outData = new char[tmpOutData.length()];
    tmpOutData.getChars(0, tmpOutData.length(), outData, 0);

    return outData;
  }

  /**
   * Returns the buffer size for a declared yEnc size, which can never need
   * more bytes than there are encoded characters.
   *
   * @param size the size declared in the yEnc data
   * @param limit the number of encoded characters
   *
   * @return the buffer size to allocate
   *
   * @exception Exception thrown if the declared size is negative.
   */
  private static int allocationSize(long size, int limit) throws Exception {
    if (size < 0) {
      throw new Exception("Invalid yEnc size: " + size);
    }
    return (int) Math.min(size, (long) limit);
  }

  /**
   * Breaks the encoded input up into a Vector of char[] lines, each being one
   * line of text. Carriage returns are skipped.
   *
   * @param inputbuf a character buffer to be split into lines
   *
   * @return a Vector of character buffers, split by line
   */
  private Vector splitLines(char[] inputbuf) {
    char[] buffer    = new char[1024];
    int bufpos       = 0;
    Vector bufferVec = new Vector();

    for (int x = 0; x < inputbuf.length; x++) {
      if (inputbuf[x] == '\r') {
        continue;
      } else if (inputbuf[x] == '\n') {
        char[] outbuf = new char[bufpos];

        for (int k = 0; k < bufpos; k++) {
          outbuf[k] = buffer[k];
        }

        bufferVec.add(outbuf);
        bufpos = 0;
      } else {
        if (bufpos == buffer.length) {
          buffer = Arrays.copyOf(buffer, bufpos * 2);
        }
        buffer[bufpos++] = inputbuf[x];
      }
    }

    if (bufpos > 0) {
      bufferVec.add(Arrays.copyOf(buffer, bufpos));
    }

    return bufferVec;
  }

  /**
   * Returns the number of characters per line that can be stored in this
   * encoding.
   *
   * @return an int giving the maximum line length
   */
  public int getMaxLineLength() {
    return maxLineLength;
  }

  /**
   * Sets the length, in characters, of the encoded lines that are produced by
   * this codec.
   *
   * @param maxLineLength an int representing the maximum number of characters
   *                      per line for this encoding
   */
  public void setMaxLineLength(int maxLineLength) {
    this.maxLineLength = maxLineLength;
  }

  /**
   * Get the offset of this part of the file within the entire file, if a yenc
   * multipart encoding was decoded.
   *
   * @return a long with the offset from the beginning of the file
   */
  public long getBegin() {
    return part.getBegin();
  }

  /**
   * Get the offset of the end of this part of the file within the entire file,
   * if a yenc multipart encoding was decoded.
   *
   * @return a long with the offset of the end of this part
   */
  public long getEnd() {
    return part.getEnd();
  }

  /**
   * Get the length of a line, as given in the header.
   *
   * @return a long with the number of characters per line in the file
   */
  public long getLineLength() {
    return header.getLines();
  }

  /**
   * Get the name of the file if the last decode() call was to a yEnc encoded
   * file that was going to decode to a file.
   *
   * @return a String with the path to the file
   */
  public String getFileName() {
    return header.getFileName();
  }

  /**
   * Returns the size of the decoded data, as given in the header.
   *
   * @return a long with the size of the binary data, in bytes
   */
  public long getSize() {
    return header.getSize();
  }
}
