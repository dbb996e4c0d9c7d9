package com.elrorio.inet.file;

/**
 * Accepts files whose name matches a wildcard pattern: <code>*</code>
 * stands for any sequence of characters, <code>?</code> for one character.
 */
public class WildcardFileFilter implements JFileFilter {

    private final String pattern;

    /**
     * Creates a filter with the specified pattern.
     *
     * @param pattern wildcard pattern
     */
    public WildcardFileFilter(String pattern) {
        this.pattern = pattern;
    }

    public boolean accepts(JFile file) {
        return matches(file.getFilename(), 0, 0);
    }

    private boolean matches(String name, int n, int p) {
        while (p < pattern.length()) {
            char c = pattern.charAt(p);
            if (c == '*') {
                for (int i = n; i <= name.length(); i++) {
                    if (matches(name, i, p + 1)) {
                        return true;
                    }
                }
                return false;
            }
            if (n >= name.length() || (c != '?' && c != name.charAt(n))) {
                return false;
            }
            n++;
            p++;
        }
        return n == name.length();
    }
}
