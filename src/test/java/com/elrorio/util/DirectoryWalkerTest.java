/*
 * Builds small trees in a temporary directory and checks DirectoryWalker's patterns, recursion,
 * directory listing, symbolic links and depth limit. The walk helper collects each result as a
 * path relative to the root, in a sorted set so the walk order does not matter.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryWalkerTest {

    @TempDir
    Path dir;

    private TreeSet<String> walk(String patterns, boolean recurse, boolean dirs) throws Exception {
        TreeSet<String> names = new TreeSet<>();
        // Results are relativized against the real path, so they stay relative even if the
        // temporary directory is reached through a link.
        Path root = dir.toRealPath();
        DirectoryWalker walker = new DirectoryWalker(dir.toString(), patterns, recurse, dirs, false);
        while (walker.hasMoreElements()) {
            names.add(root.relativize(((File) walker.nextElement()).toPath()).toString());
        }
        return names;
    }

    @Test
    void listsMatchingEntriesOfATree() throws Exception {
        Files.createDirectories(dir.resolve("sub/deep"));
        for (String name : new String[] {"a.txt", "b.log", "sub/c.txt", "sub/deep/d.txt", "sub/deep/e.bin"}) {
            Files.createFile(dir.resolve(name));
        }
        assertEquals(new TreeSet<>(java.util.List.of("a.txt", "sub/c.txt", "sub/deep/d.txt")), walk("*.txt", true, false));
        // '|' separates alternatives and '?' matches exactly one character; without recursion only
        // top-level entries are seen.
        assertEquals(new TreeSet<>(java.util.List.of("a.txt", "b.log")), walk("?.txt|*.log", false, false));
        // With directories included, sub is listed even though it does not match "a*".
        assertEquals(new TreeSet<>(java.util.List.of("a.txt", "sub")), walk("a*", false, true));
    }

    @Test
    void walksThroughLinkedDirectoriesAndMatchesEachAlternativeAlone(@TempDir Path elsewhere) throws Exception {
        Path target = Files.createDirectories(elsewhere.resolve("target"));
        for (String name : new String[] {"o1.txt", "o2.txt", "o3.txt"}) {
            Files.createFile(elsewhere.resolve(name));
        }
        Files.createFile(target.resolve("t.txt"));
        Files.createFile(dir.resolve("z.txt"));
        Files.createSymbolicLink(dir.resolve("link"), target);
        // The link is followed into target, but the o*.txt files beside target stay out of reach.
        assertEquals(new TreeSet<>(java.util.List.of("link/t.txt", "z.txt")), walk("*.txt", true, false));
        // A root that is a file yields nothing.
        assertFalse(new DirectoryWalker(dir.resolve("z.txt").toString(), "*", true, false, false).hasMoreElements());

        DirectoryWalker walker = new DirectoryWalker(dir.toString(), "*", false, false, false);
        assertTrue(walker.matches("a*", "a"));
        // Each alternative has to match the whole name on its own; "axc" matches neither "a*b" nor
        // "c".
        assertFalse(walker.matches("a*b|c", "axc"));
    }

    @Test
    void walkGoesNoDeeperThanMaxDepth() throws Exception {
        // maxDepth nested directories put deep.txt beyond the limit, so only a.txt is found.
        Path deepest = Files.createDirectories(dir.resolve("d/".repeat(DirectoryWalker.maxDepth)));
        Files.createFile(deepest.resolve("deep.txt"));
        Files.createFile(dir.resolve("a.txt"));
        assertEquals(new TreeSet<>(java.util.List.of("a.txt")), walk("*.txt", true, false));
    }
}
