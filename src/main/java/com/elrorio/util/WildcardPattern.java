package com.elrorio.util;

import java.io.Serializable;

/**
 * A wildcard pattern containing only * and ? character. <p>''*'' Matches
 * zero or more characters. <p>''?'' Matches any single character.
 * <p>Note:WildcardPattern is immutable.</p>
 */
public class WildcardPattern implements Serializable {

  /**
   * Wild card character.
   */
  public static final char STAR_CHAR = '*';

  /**
   * WIld card string
   */
  public static final String STAR = "*";

  /**
   *  Wild card character.
   */
  public static final char QUESTION_CHAR = '?';

  /**
   *  Wild card character
   */
  public static final String QUESTION = "?";

  /**
   * DOT pattern char
   */
  private static final String DOT = ".";

  /**
   * Pattern string.
   */
  private String pattern;
  private static final String any = unscramble("");

  // Restores a string literal that is stored XOR-masked with a five-value key.
  private static String unscramble(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 107;
          break;
        case 1:
          key = 8;
          break;
        case 2:
          key = 7;
          break;
        case 3:
          key = 65;
          break;
        default:
          key = 61;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  /**
   * Returns true if the pattern contains a wildcard character.
   *
   * @param  pattern     Pattern to test.
   *
   * @return <code>true</code> if the pattern contains a wildcard
   *         character; otherwise, <code>false</code>.
   */
  public static boolean containsWildcard(String pattern) {
    return (pattern.indexOf(STAR) > -1 || pattern.indexOf(QUESTION) > -1);
  }


  /**
   * Returns a string that is equivalent to the pattern but with special
   * characters escaped so that the pattern can be used by Regex.
   *
   * @param pattern   Wildcard pattern
   *
   * @return String representing a regular expression equivalent to the
   *         wildcard pattern.
   */
  public static String toRegex(String pattern) {
    StringBuffer buf = new StringBuffer(pattern.length());
    buf.append('^');
    for(int i = 0, n = pattern.length(); i < n; i++) {
      char ch = pattern.charAt(i);
      switch (ch) {
        case '*':
          buf.append(any);
          break;
        case '?':
          buf.append(DOT);
          break;

        case '[':
        case ']':
        case '(':
        case ')':
        case '{':
        case '}':
        case '\\':
        case '|':
        case '.':
        case '^':
        case '$':
        case '+':
          buf.append("\\").append(ch);
          break;
        default:
          buf.append(ch);
      }
    }
    buf.append('$');
    return buf.toString();
  }

  /**
   * Creates a new WildcardPattern.
   *
   * @param pattern Pattern to use.
   */
  public WildcardPattern(String pattern) {
    Checks.checkString(pattern);
    this.pattern = pattern;
  }

  /**
   * Returns the pattern's string.
   *
   * @return pattern's string.
   */
  public String getPattern() {
    return pattern;
  }

  /**
   * Does a wildcard match operation on a string.
   *
   * @param  s  String to test for matching.
   *
   * @return <code>true</code> if <code>s</code> matches the WildcardPattern
   *         <code>false></code>otherwise
   */
  public boolean matches(String s) {
    Checks.checkNotNull(s);
    return matchAt(s, 0, this.pattern, 0);
  }

  private boolean matchAt(String s,
                          int sIndex,
                          String matchPattern,
                          int matchIndex) {
    if (matchIndex >= matchPattern.length())
      return (sIndex >= s.length());
    else if (sIndex >= s.length())
      return (matchPattern.charAt(matchIndex) == '*'
              && matchAt(s, sIndex, matchPattern, matchIndex+1));
    int matchCh = matchPattern.charAt(matchIndex);
    switch (matchCh) {
      case QUESTION_CHAR:
        return matchAt(s, sIndex+1, matchPattern, matchIndex+1);
      case STAR_CHAR: {
        matchIndex++;
        if (matchIndex >= matchPattern.length())
          return true;
        // the rest may start at any position, also when it begins with a wildcard
        for (int nextIndex = sIndex; nextIndex <= s.length(); nextIndex++)
          if (matchAt(s, nextIndex, matchPattern, matchIndex))
            return true;
        return false;
      }
    }
    if (matchCh == s.charAt(sIndex))
      return matchAt(s, sIndex+1, matchPattern, matchIndex+1);
    else
      return false;
  }

  /**
   * Indicates whether some other object is "equal to" this one.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;
    WildcardPattern that = (WildcardPattern)o;
    return pattern.equals(that.pattern);
  }

  /**
   * Returns a hash code value for the pattern.
   */
  @Override
  public int hashCode() {
    return pattern.hashCode();
  }

  /**
   * Returns a string representation of the pattern.
   *
   * @return pattern.
   */
  @Override
  public String toString() {
    return pattern;
  }

}
