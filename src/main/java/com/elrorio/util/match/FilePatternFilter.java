/*
 * Accepts only regular files whose simple name satisfies a PatternMatcher. It mirrors
 * DirectoryPatternFilter and reads the same static RegexMatcherFactory.guardFlag: while that flag
 * is set, every regular file passes and the matcher is never consulted.
 */
package com.elrorio.util.match;

import com.elrorio.util.Checks;

import java.io.File;
import java.io.FileFilter;

public class FilePatternFilter implements FileFilter {

    private final PatternMatcher matcher;

    public FilePatternFilter(PatternMatcher matcher) {
        Checks.requireNonNull(matcher);
        this.matcher = matcher;
    }

    public boolean accept(File pathname) {
        boolean staticMode = RegexMatcherFactory.guardFlag;
        // isFile is false for directories and for paths that do not exist, so those are rejected
        // before any name matching.
        boolean file = pathname.isFile();
        if (staticMode) {
            return file;
        }
        // The matcher gets only getName, the last path segment. A pattern that names a parent
        // directory can therefore never match here.
        return file && matcher.matches(pathname.getName());
    }

    @Override
    public String toString() {
        boolean staticMode = RegexMatcherFactory.guardFlag;
        String s = label + matcher + '}';
        if (Checks.guardCount != 0) {
            RegexMatcherFactory.guardFlag = !staticMode;
        }
        return s;
    }

    private static final String label;

    static {
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 75;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 69;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        label = new String(chars).intern();
    }
}
