/*
 * Adapts a compiled java.util.regex.Pattern to PatternMatcher. matches demands that the whole
 * input match, not just a substring.
 */
package com.elrorio.util.match;

import java.util.regex.Pattern;

public class RegexMatcher implements PatternMatcher {

    private final Pattern pattern;

    public RegexMatcher(Pattern pattern) {
        this.pattern = pattern;
    }

    public boolean matches(String value) {
        // Matcher.matches is anchored at both ends. For example, "abc" against pattern "b" is
        // false, while "abc" against "a.c" is true. A fresh Matcher is created on every call.
        return pattern.matcher(value).matches();
    }

    @Override
    public String toString() {
        // The text form combines the label with Pattern.toString, which is the source regex
        // string.
        return label + pattern + '}';
    }

    private static final String label;

    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 123;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 100;
                    break;
                case 3:
                    key = 1;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        label = new String(chars).intern();
    }
}
