package com.elrorio.util.match;

/**
 * Creates file name matchers from expressions.
 */
public interface FileNameMatcherFactory {

    /**
     * Creates a matcher for the expression.
     *
     * @param expression the expression.
     * @return the matcher.
     * @throws MatcherException if the expression is not valid.
     */
    FileNameMatcher create(String expression) throws MatcherException;
}
