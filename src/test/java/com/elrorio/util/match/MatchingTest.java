/*
 * Checks the matcher factories and the file filters built on them. One compiled wildcard pattern
 * feeds FilePatternFilter and DirectoryPatternFilter, which pick out only plain files or only
 * directories. Matchers from RegexMatcherFactory must match a whole name, are case-sensitive
 * unless caseInsensitive is set, and take Pattern flags through the constructor. Bad patterns from
 * either factory raise MatcherException.
 */
package com.elrorio.util.match;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.regex.Pattern;
import com.elrorio.util.WildcardPattern;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MatchingTest {

    @TempDir
    Path dir;

    private TreeSet<String> names(File[] files) {
        TreeSet<String> result = new TreeSet<>();
        // Only the names are kept, sorted, so the order in which listFiles returns entries does
        // not matter.
        Arrays.stream(files).forEach(f -> result.add(f.getName()));
        return result;
    }

    @Test
    void wildcardAndRegexMatchersFilterFilesAndDirectories() throws Exception {
        Files.createFile(dir.resolve("a.txt"));
        Files.createFile(dir.resolve("b.log"));
        Files.createDirectory(dir.resolve("docs.txt"));
        Files.createDirectory(dir.resolve("src"));
        File root = dir.toFile();

        PatternMatcher wildcard = new WildcardMatcherFactory().compile("*.txt");
        assertEquals(new TreeSet<>(Arrays.asList("a.txt")), names(root.listFiles(new FilePatternFilter(wildcard))));
        assertEquals(new TreeSet<>(Arrays.asList("docs.txt")), names(root.listFiles(new DirectoryPatternFilter(wildcard))));

        // the FTP client holds the regex factory as a FileNameMatcherFactory and calls create
        FileNameMatcherFactory regex = new RegexMatcherFactory();
        FileNameMatcher matcher = regex.create("[ab]\\.(txt|log)");
        assertTrue(matcher.matches("b.log"));
        assertFalse(matcher.matches("B.log"));
        // "xb.log" fails because the pattern must cover the whole name, not just part of it.
        assertFalse(matcher.matches("xb.log"));
        assertTrue(new RegexMatcherFactory().caseInsensitive().create("b\\.LOG").matches("B.log"));
        // With Pattern.LITERAL the dot is an ordinary character, so "AxB" fails while case is
        // still folded.
        FileNameMatcher literal = new RegexMatcherFactory(Pattern.LITERAL).caseInsensitive().create("a.B");
        assertTrue(literal.matches("A.b"));
        assertFalse(literal.matches("AxB"));
    }

    @Test
    void wildcardRulesAndBadPatterns() throws IOException {
        WildcardMatcherFactory factory = new WildcardMatcherFactory();
        assertAll(
            () -> assertTrue(factory.create("file?.t*").matches("file1.txt")),
            () -> assertFalse(factory.create("file?.t*").matches("file12.txt")),
            () -> assertTrue(factory.create("*").matches("")),
            () -> assertTrue(factory.create("a*b*c").matches("aXXbYYc")),
            () -> assertFalse(factory.create("a*b*c").matches("aXXbYY")),
            () -> assertFalse(factory.create("a*b").matches("a")),
            () -> assertTrue(factory.create("*?.txt").matches("a.txt")),
            () -> assertTrue(Pattern.matches(WildcardPattern.toRegex("a+b"), "a+b")));
        assertThrows(MatcherException.class, () -> new RegexMatcherFactory().create("(unclosed"));
        assertThrows(MatcherException.class, () -> factory.create(""));
    }
}
