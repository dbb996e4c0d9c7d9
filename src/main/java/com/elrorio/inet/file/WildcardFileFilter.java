package com.elrorio.inet.file;

import com.elrorio.util.WildcardPattern;

/**
 * Accepts files whose name matches a wildcard pattern.
 *
 * @see WildcardPattern
 */
public class WildcardFileFilter implements JFileFilter {

    private final WildcardPattern pattern;

    /**
     * Creates a filter with the specified pattern.
     *
     * @param pattern wildcard pattern
     */
    public WildcardFileFilter(String pattern) {
        // The pattern is built once. accepts tests only the file name, not the path.
        this.pattern = new WildcardPattern(pattern);
    }

    public boolean accepts(JFile file) {
        return pattern.matches(file.getFilename());
    }
}
