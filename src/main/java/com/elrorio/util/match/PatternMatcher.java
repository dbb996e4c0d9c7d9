package com.elrorio.util.match;

/**
 * Matches file names against a compiled pattern.
 */
public interface PatternMatcher extends FileNameMatcher {
}
