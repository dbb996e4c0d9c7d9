/*
 * Converts byte arrays to and from Base64 text, and offers this as a Format through instance
 * methods that delegate to the static ones. Encoding packs each group of three bytes into a 24-bit
 * value and writes four alphabet characters, padding a short final group. The public format
 * methods break the output into CRLF-separated lines. Decoding looks each character up in the
 * codes table built by the static block, skips any character without an entry, and gathers six
 * bits per valid character until a whole byte is ready. The alphabet, the codes table and the
 * message strings are built once at class load.
 */
package com.elrorio.util;

import java.util.Arrays;

@Marker
public class Base64Format
  implements Format {

  private static char[] encode(byte[] data, int lineLength) {
    Checks.checkRange(lineLength, 0L, encodedStrings[0]);
    // Sized for the worst case of four characters plus a CRLF pair per input group, so every 3
    // bytes reserve 6 chars; the array is trimmed to outIndex at the end.
    char[] out = new char[(data.length + 2) / 3 * 6];
    int lineChars = 0;
    int outIndex = 0;
    for (int inIndex = 0; inIndex < data.length; inIndex += 3) {
      boolean hasThird = false;
      boolean hasSecond = false;
      // The group is built big-endian into 24 bits, and missing trailing bytes stay zero. For the
      // bytes 0x4D 0x61 the value becomes 0x4D6100, which gives alphabet indexes 19, 22 and 4,
      // then 64 for the absent third byte.
      int value = (0xFF & data[inIndex]) << 8;
      if (inIndex + 1 < data.length) {
        value |= 0xFF & data[inIndex + 1];
        hasSecond = true;
      }
      value <<= 8;
      if (inIndex + 2 < data.length) {
        value |= 0xFF & data[inIndex + 2];
        hasThird = true;
      }
      // index 64 of the alphabet is the padding character
      out[outIndex + 3] = alphabet[hasThird ? value & 0x3F : 64];
      // Characters are written right to left, each shift dropping the six bits already used.
      value >>= 6;
      out[outIndex + 2] = alphabet[hasSecond ? value & 0x3F : 64];
      value >>= 6;
      out[outIndex + 1] = alphabet[value & 0x3F];
      value >>= 6;
      out[outIndex] = alphabet[value & 0x3F];

      // lineChars grows in steps of four from 4, so a line length of 0, or one not divisible by
      // four, never matches and all output stays on one line; with 72, a CRLF follows every 18th
      // group.
      lineChars += 4;
      // break the output into lines of the requested length
      if (lineChars == lineLength) {
        out[outIndex + 4] = '\r';
        out[outIndex + 5] = '\n';
        outIndex += 2;
        lineChars = 0;
      }
      outIndex += 4;
    }
    char[] result = new char[outIndex];
    System.arraycopy(out, 0, result, 0, outIndex);
    return result;
  }

  private static byte[] decode(char[] data) {
    // characters outside the alphabet are skipped
    int validChars = data.length;
    // A first pass counts the valid characters so the output can be sized exactly; chars above 255
    // are rejected before they are used to index codes.
    for (int j = 0; j < data.length; j++) {
      if (data[j] > 255 || codes[data[j]] < 0)
        validChars--;
    }
    // Four characters give three bytes, a leftover of three gives two bytes, two gives one, and a
    // single one gives none, so 6 valid characters yield 4 bytes.
    int outLength = validChars / 4 * 3;
    if (validChars % 4 == 3)
      outLength += 2;
    if (validChars % 4 == 2)
      outLength++;
    byte[] out = new byte[outLength];
    int shift = 0;
    int accum = 0;
    int outIndex = 0;
    for (int n = 0; n < data.length; n++) {
      int value = data[n] > 255 ? -1 : codes[data[n]];
      if (value >= 0) {
        // Each valid character adds six bits to accum. Whenever eight or more bits are pending,
        // the top eight of them form the next byte, and shift keeps count of the bits still
        // waiting; four characters add 24 bits and emit three bytes.
        accum <<= 6;
        shift += 6;
        accum |= value;
        if (shift >= 8) {
          shift -= 8;
          out[outIndex++] = (byte) (accum >> shift & 0xFF);
        }
      }
    }
    // The bytes actually produced are checked against the precomputed length.
    if (outIndex != out.length)
      throw new RuntimeException(encodedStrings[1] + outIndex + encodedStrings[2] + out.length + "");
    return out;
  }

  public static String formatData(byte[] data) {
    // Output is broken into lines of 72 characters.
    return new String(encode(data, 72));
  }

  public static String formatData(byte[] data, int offset, int length) {
    // Only the slice of length bytes starting at offset is copied and encoded, with the same
    // 72-character lines.
    Checks.checkBounds(data, offset, length);
    byte[] part = new byte[length];
    System.arraycopy(data, offset, part, 0, part.length);
    return new String(encode(part, 72));
  }

  public static byte[] parseData(String text) {
    Checks.requireNonNull(text);
    return decode(text.toCharArray());
  }

  /**
   * These Format methods delegate to the static versions, so instances carry no state.
   */
  public String format(byte[] data) {
    return formatData(data);
  }

  public String format(byte[] data, int offset, int length) {
    return formatData(data, offset, length);
  }

  public byte[] parse(String text) {
    return parseData(text);
  }

  private static char[] decodeChars(String s) {
    char chars[] = s.toCharArray();
    if (chars.length < 2)
      chars[0] = (char) (chars[0] ^ 3);
    return chars;
  }

  /**
   * XORs each character in place with one of five keys chosen by its position modulo 5, then
   * interns the result.
   */
  private static String decodeString(char chars[]) {
    int i = 0;
    for (int j = chars.length; i < j; i++)
      switch (i % 5) {
      case 0:
        chars[i] = (char) (chars[i] ^ 0x37);
        break;

      case 1:
        chars[i] = (char) (chars[i] ^ 0x15);
        break;

      case 2:
        chars[i] = (char) (chars[i] ^ 0x76);
        break;

      case 3:
        chars[i] = (char) (chars[i] ^ 0x74);
        break;

      default:
        chars[i] = (char) (chars[i] ^ 3);
        break;
      }

    return (new String(chars)).intern();
  }

  private static final String encodedStrings[] = {
      /* 0 */ decodeString(decodeChars("")),
      /* 1 */ decodeString(decodeChars("")),
      /* 2 */ decodeString(decodeChars("")),
  };

  private static char[] alphabet;
  private static byte[] codes;

  static {
    // encode indexes this array from 0 to 64 and uses index 64 for padding.
    alphabet = decodeString(decodeChars(""))
        .toCharArray();

    // Reverse lookup for decoding: every byte value starts at -1, meaning not in the alphabet.
    // Uppercase letters then map to 0-25, lowercase to 26-51, digits to 52-61, '+' to 62 and '/'
    // to 63.
    codes = new byte[256];
    Arrays.fill(codes, (byte) -1);

    for (int i = 65; i <= 90; i++)
      codes[i] = (byte) (i - 65);
    for (int i = 97; i <= 122; i++)
      codes[i] = (byte) (26 + i - 97);
    for (int i = 48; i <= 57; i++)
      codes[i] = (byte) (52 + i - 48);
    codes[43] = 62;
    codes[47] = 63;
  }
}
