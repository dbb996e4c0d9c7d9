/*
 * Accepts only directories whose simple name satisfies a PatternMatcher. When the static
 * RegexMatcherFactory.guardFlag is set, every directory is accepted without asking the matcher.
 */
package com.elrorio.util.match;

import com.elrorio.util.Checks;

import java.io.File;
import java.io.FileFilter;

public class DirectoryPatternFilter implements FileFilter {

    private final PatternMatcher matcher;

    public DirectoryPatternFilter(PatternMatcher matcher) {
        Checks.requireNonNull(matcher);
        this.matcher = matcher;
    }

    public boolean accept(File pathname) {
        boolean staticMode = RegexMatcherFactory.guardFlag;
        // isDirectory is evaluated first and && short-circuits, so the matcher only sees names of
        // existing directories. getName is the last path segment, not the full path.
        boolean directory = pathname.isDirectory();
        if (staticMode) {
            return directory;
        }
        return directory && matcher.matches(pathname.getName());
    }

    @Override
    public String toString() {
        // Renders as the label, then the matcher's own toString, then a closing brace.
        return label + matcher + '}';
    }

    private static final String label;

    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        label = new String(chars).intern();
    }
}
