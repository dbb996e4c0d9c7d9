/*
 * PatternMatcher that hands all matching to a WildcardPattern. The String constructor builds that
 * pattern itself.
 */
package com.elrorio.util.match;

import com.elrorio.util.WildcardPattern;

public class WildcardMatcher implements PatternMatcher {

    private final WildcardPattern pattern;

    public WildcardMatcher(WildcardPattern pattern) {
        this.pattern = pattern;
    }

    public WildcardMatcher(String pattern) {
        // Any exception from the WildcardPattern constructor propagates here unwrapped, unlike
        // WildcardMatcherFactory.compile, which wraps it in MatcherException.
        this(new WildcardPattern(pattern));
    }

    public boolean matches(String text) {
        // The result comes entirely from WildcardPattern.matches; this class does not normalise
        // the text first.
        return pattern.matches(text);
    }

    @Override
    public String toString() {
        // Combines the label with the WildcardPattern's own toString.
        return label + pattern + '}';
    }

    private static final String label;

    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 70;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 102;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        label = new String(chars).intern();
    }
}
