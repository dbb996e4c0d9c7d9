/*
 * MatcherFactory for wildcard syntax: compiles a string into a WildcardMatcher and rethrows any
 * exception from parsing as a MatcherException.
 */
package com.elrorio.util.match;

import com.elrorio.util.WildcardPattern;

public class WildcardMatcherFactory implements MatcherFactory {

    public PatternMatcher compile(String pattern) throws MatcherException {
        try {
            return new WildcardMatcher(new WildcardPattern(pattern));
        } catch (Exception e) {
            throw new MatcherException(e);
        }
    }
}
