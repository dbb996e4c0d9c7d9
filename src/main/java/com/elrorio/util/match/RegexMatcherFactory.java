/*
 * Builds RegexMatchers from pattern strings using the Pattern flags collected in this factory, and
 * turns any compile failure into a MatcherException.
 */
package com.elrorio.util.match;

import java.util.regex.Pattern;

public class RegexMatcherFactory implements MatcherFactory {

    private int flags;

    public RegexMatcherFactory() {
        this(0);
    }

    public RegexMatcherFactory(int flags) {
        this.flags = flags;
    }

    public RegexMatcherFactory caseInsensitive() {
        // This mutates the factory in place and returns it for chaining. Matchers compiled later
        // ignore case; matchers compiled earlier keep the flags they were built with.
        flags |= Pattern.CASE_INSENSITIVE;
        return this;
    }

    /**
     * A bad regex (PatternSyntaxException) or a null pattern string is caught and wrapped in a
     * MatcherException.
     */
    public PatternMatcher compile(String pattern) throws MatcherException {
        try {
            return new RegexMatcher(Pattern.compile(pattern, flags));
        } catch (Exception e) {
            throw new MatcherException(e);
        }
    }

    public static boolean guardFlag;
}
