package com.elrorio.util.match;

/**
 * Compiles patterns into matchers.
 */
public interface MatcherFactory extends FileNameMatcherFactory {

    /**
     * Compiles the pattern.
     *
     * @param pattern the pattern.
     * @return the matcher.
     * @throws MatcherException if the pattern is not valid.
     */
    PatternMatcher compile(String pattern) throws MatcherException;

    /**
     * Same as {@link #compile(String)}.
     */
    default PatternMatcher create(String pattern) throws MatcherException {
        // Lets a MatcherFactory serve as a FileNameMatcherFactory, taking each expression as a
        // pattern.
        return compile(pattern);
    }
}
