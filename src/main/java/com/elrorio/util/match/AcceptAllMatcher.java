package com.elrorio.util.match;

/**
 * Matcher that accepts every text; the same as {@link MatchAllMatcher}.
 */
public class AcceptAllMatcher extends MatchAllMatcher {
}
