/*
 * Enumerates, depth first, the files below a root directory whose name or path matches a '|'
 * separated wildcard pattern, and can report directories too. The walk keeps a per-depth stack of
 * entry indexes plus the current directory's path and listing, and re-lists a parent from disk
 * when it climbs back up. hasMoreElements and nextElement share needsAdvance, found and nextFile,
 * so advance runs once per element whichever of them is called first.
 */
package com.elrorio.util;

import java.io.File;
import java.util.Enumeration;

public class DirectoryWalker
	implements Enumeration
{

    /**
     * Walks only when the previous entry was consumed; found then gives the answer. With
     * ByteStrings.flag set, it returns needsAdvance without walking.
     */
    public boolean hasMoreElements()
    {
        boolean result = needsAdvance;
        if(!ByteStrings.flag)
        {
            if(result)
                advance();
            result = found;
        }
        return result;
    }

    /**
     * Walks first if hasMoreElements was not called, then sets needsAdvance so the following call
     * moves on; returns null once the walk is over.
     */
    public Object nextElement()
    {
        if(!ByteStrings.flag)
        {
            if(needsAdvance)
                advance();
            needsAdvance = true;
        }
        return nextFile;
    }

    // Walks the tree until the next matching entry is found or the root is exhausted.
    private void advance()
    {
        if(debug)
            System.out.println(messages[9] + currentDir);
        // entryIndexes[depth] is incremented before every return or descent, so resuming never
        // reports the same entry twice.
        while(depth != -1 && needsAdvance)
        {
            if(debug)
            {
                System.out.println(messages[11] + currentDir);
                System.out.println(messages[10] + Integer.toString(depth));
                System.out.println(messages[3] + pattern);
                System.out.println(messages[13] + Integer.toString(entryIndexes[depth]));
            }
            if(entries == null || entryIndexes[depth] == entries.length)
            {
                // current directory exhausted or not listable: go back up one level
                depth--;
                if(depth < 0)
                    break;
                // The trailing separator goes first so lastIndexOf finds the one before the last
                // name, e.g. /a/b/ becomes /a/b, then /a.
                if(currentDir.endsWith(File.separator))
                    currentDir = currentDir.substring(0, currentDir.length() - File.separator.length());
                currentDir = currentDir.substring(0, currentDir.lastIndexOf(File.separator));
                // The parent's index was moved past the child before descending, so the walk
                // resumes at the next sibling.
                entries = (new File(currentDir)).list();
                continue;
            }
            File file = new File(currentDir + File.separator + entries[entryIndexes[depth]]);
            if(debug)
                System.out.println(messages[12] + currentDir + File.separator + entries[entryIndexes[depth]]);
            // Directories are never tested against the pattern; they are only entered or, with
            // includeDirectories, reported.
            if(file.isDirectory())
            {
                // no deeper than maxDepth, which also ends a walk round a linked cycle
                boolean descend = recursive && depth + 1 < maxDepth;
                if(!descend && !includeDirectories)
                {
                    entryIndexes[depth]++;
                    continue;
                }
                if(descend && !includeDirectories)
                {
                    currentDir = file.getAbsolutePath();
                    entryIndexes[depth]++;
                    depth++;
                    entryIndexes[depth] = 0;
                    entries = (new File(currentDir)).list();
                    continue;
                }
                if(!descend)
                {
                    entryIndexes[depth]++;
                    nextFile = file;
                    needsAdvance = false;
                    found = true;
                    return;
                }
                // recursive and including directories: report the directory and descend into it
                currentDir = file.getAbsolutePath();
                entryIndexes[depth]++;
                nextFile = file;
                needsAdvance = false;
                found = true;
                // The reported directory has already been entered, so the next advance starts with
                // its first entry.
                depth++;
                entryIndexes[depth] = 0;
                entries = (new File(currentDir)).list();
                return;
            }
            boolean matched = matchFullPath ? matches(new String(pattern), file.getPath()) : matches(new String(pattern), file.getName());
            if(matched)
            {
                entryIndexes[depth]++;
                nextFile = file;
                needsAdvance = false;
                found = true;
                return;
            }
            entryIndexes[depth]++;
        }
        // Exhausted: found stays false and nextFile null on every later call.
        if(depth == -1)
        {
            nextFile = null;
            found = false;
            needsAdvance = false;
        }
    }

    // Wildcard match ('?' and '*') against a '|' separated list of alternatives.
    public boolean matches(String patterns, String text)
    {
        int i = 0;
        do
        {
            int k = 0;
            while(true)
            {
                boolean textEnd = k >= text.length();
                boolean alternativeEnd = i >= patterns.length() || patterns.charAt(i) == '|';
                if(textEnd && alternativeEnd)
                    return true;
                // A '?' needs a character and only '*' can match at the end of the text, so either
                // end alone fails this alternative.
                if(alternativeEnd || textEnd && patterns.charAt(i) != '*')
                    break;
                if(patterns.charAt(i) == '?')
                {
                    i++;
                    k++;
                }
                else if(patterns.charAt(i) == '*')
                {
                    i++;
                    // The rest of this alternative is tried against each suffix of the text from
                    // the empty one back to k, so the star absorbs text[k..l). E.g. *.log against
                    // a.log tries "", g, og, log, then matches .log at l=1.
                    int end = patterns.indexOf('|', i);
                    for(int l = text.length(); l >= k; l--)
                    {
                        if(matches(end == -1 ? patterns.substring(i) : patterns.substring(i, end), text.substring(l)))
                            return true;
                    }
                    break;
                }
                else if(patterns.charAt(i) == text.charAt(k))
                {
                    i++;
                    k++;
                }
                else
                {
                    break;
                }
            }
            // Next alternative; for *.txt|*.log it starts at index 6. A trailing '|' adds an empty
            // alternative matching only empty text.
            i = patterns.indexOf('|', i);
            if(i == -1)
                break;
            i++;
        } while(true);
        return false;
    }

    static boolean debug = false;
    /**
     * Fixes entryIndexes' length at construction; descent stops before depth reaches it.
     */
    public static int maxDepth = 100;
    public static int maxEntries = 1000;
    String pattern;
    int depth;
    String currentDir;
    String currentPath;
    // index of the next entry to examine at each depth
    int entryIndexes[];
    boolean found;
    boolean recursive;
    boolean includeDirectories;
    boolean matchFullPath;
    File nextFile;
    /**
     * True when nextFile is spent or not yet computed, so advance must run before the next result.
     */
    boolean needsAdvance;
    String entries[];
    private static final String messages[] = {
        "", "", "", "", "", "", "", "", "", "", "", "", "", ""
    };

    public DirectoryWalker(String rootPath, String patterns, boolean recurse, boolean withDirectories, boolean fullPath) {
        currentPath = null;
        currentDir = null;
        depth = 0;
        entryIndexes = new int[maxDepth];
        found = false;
        nextFile = null;
        needsAdvance = true;
        entries = null;

        File root = new File(rootPath);
        try {
            currentPath = root.getCanonicalPath();
        } catch(Exception e) {
            System.err.println(messages[6]);
            currentPath = root.getAbsolutePath();
        }
        currentDir = new String(currentPath);

        int i = 0;
        while (i < maxDepth) {
            entryIndexes[i] = 0;
            i++;
        }

        pattern = new String(patterns);
        recursive = recurse;
        includeDirectories = withDirectories;
        matchFullPath = fullPath;
        File start = new File(currentPath);
        // A root that cannot be listed gives null here, so the first advance climbs to depth -1
        // and the enumeration is empty.
        entries = start.list();

        if(debug) {
            try {
                System.out.print(messages[8] + start.getCanonicalPath());
            } catch(Exception e) {
                System.err.println(messages[6]);
                System.out.println(messages[4] + start.getAbsolutePath());
            }

            System.out.print(recurse ? messages[1] : "");
            System.out.print(withDirectories ? messages[2] : "");
            System.out.print(fullPath ? messages[7] : "");
            System.out.print(messages[0]);
            System.out.print(entries.length);
            System.out.println(messages[5]);
            System.out.println(messages[3] + patterns);
        }
    }
}
