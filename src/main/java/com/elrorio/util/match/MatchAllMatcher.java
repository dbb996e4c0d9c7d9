package com.elrorio.util.match;

/**
 * Matcher that matches every text.
 */
public class MatchAllMatcher implements PatternMatcher {

    /**
     * Null and empty texts match too; the text is never read.
     */
    public boolean matches(String text) {
        return true;
    }
}
