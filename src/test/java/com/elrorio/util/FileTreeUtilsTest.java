/*
 * Builds a small tree in a temporary directory to check that listFiles returns files at any depth
 * and listDirectories returns subdirectories parent first, then checks the relative path helpers
 * on plain File paths.
 */
package com.elrorio.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.TreeSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileTreeUtilsTest {

    @TempDir
    Path dir;

    @Test
    void listsTreeAndGivesRelativePaths() throws Exception {
        Files.createDirectories(dir.resolve("s/t"));
        Files.createFile(dir.resolve("a"));
        Files.createFile(dir.resolve("s/t/b"));
        File root = dir.toFile();
        // Compared as sets because the test fixes no order for files, while the directory list on
        // the next line is compared in order.
        assertEquals(new TreeSet<>(List.of(root + "/a", root + "/s/t/b")), new TreeSet<>(FileTreeUtils.listFiles(root)));
        assertEquals(List.of(root + "/s", root + "/s/t"), FileTreeUtils.listDirectories(root));

        // remote paths held in File objects: no file system access
        File base = new File("/pub");
        assertEquals("", PathUtils.getRelativePath(base, new File("/pub/x.txt")));
        assertEquals("s/t", PathUtils.relativePath(base, new File("/pub/s/t/x.txt")));
        // The "./" segment in the child is skipped, leaving "s" as the parent path relative to
        // "pub".
        assertEquals("s", FileTreeUtils.getRelativeParentPath(new File("pub"), new File("pub/./s/x")));
        // "/public" starts with the text "/pub" but is not below it, so the result is null.
        assertNull(FileTreeUtils.getRelativeParentPath(base, new File("/public/x.txt")));
        assertEquals("", FileTreeUtils.getRelativePath(base, new File("/pub/"), false));
        assertEquals("s/t", FileTreeUtils.getRelativePath(base, new File("/pub/s/t"), false));
        assertNull(FileTreeUtils.getRelativePath(base, new File("/other"), false));
    }
}
