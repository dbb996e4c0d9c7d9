/*
 * Tests FileTransferRemoteSort and its name, size and date comparators on a fixed set of remote
 * entries. The helper wraps the entries in an Enumeration, sorts them and collects the names, so
 * each assertion pins one full expected order: directories first, then links, then plain files,
 * each group ordered by the chosen key. With ascending off, the whole order is reversed, group
 * order included. A second test sorts lists with the comparators directly and expects an entry
 * with a null name or date to come first.
 */
package com.elrorio.filetransfer;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import org.junit.jupiter.api.Test;

class FileTransferRemoteSortTest {

    /**
     * The record's component names match the getter names, so the generated accessors serve as the
     * FileTransferRemoteFile methods.
     */
    record Entry(String getFilename, long getFilesize, Date getFileDate, boolean isDirectory, boolean isLink)
        implements FileTransferRemoteFile {
    }

    /**
     * Mixed-case names, one link and distinct dates and sizes, so each comparator yields a
     * different order.
     */
    private static final List<Entry> ENTRIES = List.of(
        new Entry("b.txt", 30, new Date(2000), false, false),
        new Entry("Zdir", 0, new Date(1000), true, false),
        new Entry("link", 0, new Date(4000), false, true),
        new Entry("A.txt", 10, new Date(3000), false, false),
        new Entry("adir", 0, new Date(5000), true, false));

    private static List<String> sorted(FileTransferRemoteComparator comparator, boolean ascending) {
        FileTransferRemoteSort sort = new FileTransferRemoteSort(Collections.enumeration(ENTRIES), comparator);
        if (!ascending) {
            sort.setAscendent(false);
        }
        List<String> names = new ArrayList<>();
        // The sort returns a raw Enumeration, so each element is cast back to read its name.
        for (Enumeration e = sort.sort(); e.hasMoreElements(); ) {
            names.add(((FileTransferRemoteFile) e.nextElement()).getFilename());
        }
        return names;
    }

    @Test
    void ordersDirectoriesLinksThenFiles() {
        // Ascending by name puts adir before Zdir, so the expected name order ignores case.
        assertEquals(List.of("adir", "Zdir", "link", "A.txt", "b.txt"), sorted(new FileTransferRemoteSort.FileNameComparator(), true));
        assertEquals(List.of("b.txt", "A.txt", "link", "Zdir", "adir"), sorted(new FileTransferRemoteSort.FileNameComparator(), false));
        // Zdir and adir both have size 0; the files follow by size, 10 before 30.
        assertEquals(List.of("Zdir", "adir", "link", "A.txt", "b.txt"), sorted(new FileTransferRemoteSort.FileSizeComparator(), true));
        // Directories by date give Zdir (1000) then adir (5000); files give b.txt (2000) then
        // A.txt (3000).
        assertEquals(List.of("Zdir", "adir", "link", "b.txt", "A.txt"), sorted(new FileTransferRemoteSort.FileDateComparator(), true));
    }

    @Test
    void missingDateOrNameSortsFirst() {
        List<Entry> files = List.of(new Entry("b", 0, new Date(2000), false, false), new Entry(null, 0, null, false, false),
            new Entry("a", 0, new Date(1000), false, false));
        List<Entry> byDate = new ArrayList<>(files);
        Collections.sort(byDate, new FileTransferRemoteSort.FileDateComparator());
        // The entry with null name and date (index 1) is expected first under both comparators.
        assertEquals(List.of(files.get(1), files.get(2), files.get(0)), byDate);
        List<Entry> byName = new ArrayList<>(files);
        Collections.sort(byName, new FileTransferRemoteSort.FileNameComparator());
        assertEquals(List.of(files.get(1), files.get(2), files.get(0)), byName);
    }
}
