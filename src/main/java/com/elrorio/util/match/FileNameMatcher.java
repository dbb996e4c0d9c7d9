package com.elrorio.util.match;

/**
 * Matches file names.
 */
public interface FileNameMatcher extends Matcher {
}
