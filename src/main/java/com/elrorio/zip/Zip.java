/*
 * Builds and extracts zip archives on the local file system and notifies registered listeners once
 * for each file written into an archive or extracted from one. The public compress methods open a
 * ZipOutputStream and hand each file or directory to addToStream, which walks directories
 * recursively. While it walks, it tracks the entry prefix in the currentPath field. That field is
 * instance state, so compress calls on one object all read and rewrite the same prefix. The
 * decompress method reads entries in order, rejects any entry whose canonical path leaves the
 * target directory, creates parent directories, and copies each entry's bytes. Every failure is
 * rethrown as ArchiveException with the original exception as its cause.
 */
package com.elrorio.zip;

import com.elrorio.util.LicenseChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Zip implements Archive {
    public static final char ForwardSlash = '/';
    public static final char BackSlash = '\\';
    private String currentPath = "";
    private final transient Vector archiveListeners = new Vector();

    public static final int BUF_SIZE = 1024;

    private static final String[] strings = new String[]{"", "", ""};

    /**
     * Construction fails with a RuntimeException that carries the checker's log when the license
     * check does not pass, so no instance exists without a passing check.
     */
    public Zip() {
        LicenseChecker licenceChecker = new LicenseChecker();

        if (!licenceChecker.checkLicense()) {
            throw new RuntimeException(licenceChecker.getLog());
        }
    }

    public void compress(final File file) throws ArchiveException {
        try {
            // A directory's archive is placed inside that directory and named after it with the
            // strings[0] suffix. addToStream later skips this file by its absolute path.
            File destFile = file.isDirectory() ? new File(file.getAbsolutePath() + File.separator + file.getName() + strings[0]) : new File(file.getAbsolutePath() + strings[0]);
            compress(file, destFile);
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        }
    }

    public void compress(final File src, File dest) throws ArchiveException {
//      set the output stream
        ZipOutputStream zos = null;
        try {
            String name;
            // When dest is a directory, the archive goes inside it and takes src's name. Otherwise
            // the suffix is appended to dest's path only when dest's name does not already contain
            // it.
            if (dest.isDirectory()) {
                name = dest.getAbsolutePath() + File.separator + src.getName() + strings[0];
            } else {
                name = dest.getName();
                if (name.indexOf(strings[0]) == -1) {
                    name = dest.getPath() + strings[0];
                } else {
                    name = dest.getName();
                }
            }
            if (!dest.getName().equals(name))
                dest = new File(name);
            OutputStream os = new FileOutputStream(dest);
            zos = new ZipOutputStream(os);

            addToStream(zos, src, "", dest);
            zos.close();
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception ie) {
                }
            }
        }
    }

    /**
     * Writes inputFile into out and descends into subdirectories. Because path is the parent's
     * prefix, entry names follow the directory tree below the first directory compressed.
     */
    private void addToStream(ZipOutputStream out, File inputFile, String path, File zipFile) throws ArchiveException {

        FileInputStream in = null;
        ZipEntry ze = null;
        byte[] b = new byte[BUF_SIZE];
        int len;

        File[] fList;

        if (inputFile.isDirectory()) {
            // For a directory "proj" holding "src", currentPath becomes "proj", then "proj" +
            // File.separator + "src" during the recursive call.
            if (path.length() == 0) {
                currentPath = inputFile.getName();
            } else {
                currentPath = path + File.separator + inputFile.getName();
            }
            fList = inputFile.listFiles();
        } else {
            fList = new File[1];
            fList[0] = inputFile;
        }

        if (fList.length != 0) {
            for (int i = 0; i < fList.length; i++) {
                try {
                    File child = fList[i];

                    // The output archive can lie inside the tree being compressed, and adding it
                    // would read a file that is still being written.
                    if (child.getAbsolutePath().equals(zipFile.getAbsolutePath())) {
                        // the archive being written is not added to itself
                    } else if (child.isDirectory()) {
                        addToStream(out, child, currentPath, zipFile);

                        // This undoes the segment the recursive call appended, so "proj/src"
                        // becomes "proj" again before the next sibling is processed.
                        int separatorLocation = currentPath.lastIndexOf(File.separator);
                        currentPath = currentPath.substring(0, separatorLocation);
                    } else {
                        in = new FileInputStream(child);

                        // A single file compressed on its own gets just its name as the entry,
                        // with no directory prefix.
                        if (inputFile.isFile() && fList.length == 1) {
                            ze = new ZipEntry(child.getName());
                        } else {
                            ze = new ZipEntry(currentPath + File.separator + child.getName());
                        }
                        out.putNextEntry(ze);

                        // read returns -1 at end of file, so the loop copies at most BUF_SIZE
                        // bytes on each pass until the file is exhausted.
                        while ((len = in.read(b)) > 0) {
                            out.write(b, 0, len);
                        }

                        fireCompressedEvent(new ArchiveCompressedEvent(this, child));

                        out.closeEntry();
                        in.close();
                    }
                } catch (Exception e) {
                    throw new ArchiveException(e.getMessage(), e);
                } finally {
                    if (out != null) {
                        try {
                            out.closeEntry();
                            if (in != null)
                                in.close();
                        } catch (Exception e2) {
                        }
                    }
                }
            }
        } else {
            // An empty directory has no children to carry its path, so an entry ending in the
            // separator records it in the archive.
            try {
                ze = new ZipEntry(currentPath + File.separator);
                out.putNextEntry(ze);
            } catch (IOException e) {
                throw new ArchiveException(e.getMessage(), e);
            }
        }
    }

    /**
     * Each element of src must be a File, because it is cast without a check. Entries from all
     * elements go into one archive at dest.
     */
    public void compress(final File dest, final Vector src) throws ArchiveException {
//      set the output stream
        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(dest));
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        }
        ZipEntry ze = null;
        byte[] b = new byte[BUF_SIZE];
        int len = 0;
        for (int i = 0; i < src.size(); i++) {
            try {
                File currentFile = (File) src.get(i);
                if (!currentFile.getAbsolutePath().equals(dest.getAbsolutePath())) {
                    FileInputStream is;
                    // Each element is reset to the root prefix, so a directory element starts its
                    // own top-level path instead of extending the previous element's path.
                    currentPath = "";
                    if (currentFile.isDirectory()) {
                        addToStream(zos, currentFile, currentPath, dest);
                    } else {
                        is = new FileInputStream(currentFile);
                        // The name here is the reset currentPath, then File.separator, then the
                        // file name.
                        ze = new ZipEntry(currentPath + File.separator + currentFile.getName());
                        zos.putNextEntry(ze);

                        while ((len = is.read(b)) > 0) {
                            zos.write(b, 0, len);
                        }

                        fireCompressedEvent(new ArchiveCompressedEvent(this, currentFile));

                        zos.closeEntry();
                        is.close();
                    }
                }
            } catch (Exception e) {
                throw new ArchiveException(e.getMessage(), e);
            }
        }
        try {
            // finish writes the archive's central directory, and without it the output is not a
            // readable zip.
            zos.finish();
            zos.close();
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        }
    }

    public void decompress(File file) throws ArchiveException {
        // getAbsoluteFile makes sure a bare relative name such as "a.zip" still has a parent
        // directory, which becomes the extraction target.
        decompress(file, file.getAbsoluteFile().getParentFile());
    }

    private boolean isFileEntry(ZipEntry entry) {
        boolean result = true;
        if (entry.getName().endsWith(String.valueOf(Zip.ForwardSlash))
                && entry.getName().endsWith(String.valueOf(Zip.BackSlash))) {
            result = false;
        }
        return result;
    }

    public void decompress(File zipFile, File directory) throws ArchiveException {
//          set the input stream
        ZipInputStream zis = null;
        try {
            InputStream is = null;
            BufferedOutputStream bos = null;
            FileOutputStream fos = null;
            is = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(is));

            ZipEntry ze = null;
            byte[] b = new byte[BUF_SIZE];
            int len = 0;

            // getNextEntry positions the stream at the start of each entry's data, and the inner
            // read loop consumes only that entry.
            while ((ze = zis.getNextEntry()) != null) {

                if (isFileEntry(ze)) {
                    String destPath = "";
                    //converts backslashes in the paths to forward slashes
                    String filePath = directory.getAbsolutePath().replace(Zip.BackSlash, Zip.ForwardSlash);
                    String fileName = ze.getName().replace(Zip.BackSlash, Zip.ForwardSlash);
                    // The check runs for each file entry, so an archive with no such entries never
                    // reaches it even when directory does not exist.
                    if (!directory.isDirectory()) {
                        throw new ArchiveException(strings[2] + directory.getName() + strings[1]);
                    } else {
                        destPath = filePath + Zip.ForwardSlash + fileName;
                    }

                    // refuse entries that would be extracted outside the target directory
                    String targetDir = directory.getCanonicalPath();
                    // Canonical paths resolve ".." segments and links before comparing. The
                    // separator is appended to the prefix so that a target "/data/out" does not
                    // accept "/data/outside/x".
                    String entryPath = new File(destPath).getCanonicalPath();
                    if (!entryPath.equals(targetDir) && !entryPath.startsWith(
                            targetDir.endsWith(File.separator) ? targetDir : targetDir + File.separator)) {
                        throw new ArchiveException("Entry is outside of the target directory: " + ze.getName());
                    }

                    // destPath always contains '/' because it was joined with one. For
                    // "/t/a/b.txt", "/t/a" is created. For "/t/dir/", the slash is the last
                    // character, so only the directory is created and no file is written.
                    int endSlash = destPath.lastIndexOf(Zip.ForwardSlash);
                    //check if directory exist otherwise make a new directory
                    ensureDirectory(destPath.substring(0, endSlash));
                    if (endSlash == (destPath.length() - 1)) {
                        //do nothing

                    } else {
                        fos = new FileOutputStream(destPath);
                        bos = new BufferedOutputStream(fos, BUF_SIZE);
                        // zis.read returns -1 at the end of the current entry, not the end of the
                        // archive.
                        while ((len = zis.read(b, 0, BUF_SIZE)) != -1) {
                            bos.write(b, 0, len);
                        }
                        bos.flush();
                        bos.close();
                        fos.flush();
                        fos.close();
                    }

                    // Listeners are notified for directory-style entries too, with the directory
                    // as the event's file.
                    fireDecompressedEvent(new ArchiveDecompressedEvent(this, new File(destPath)));
                }
            }
        } catch (Exception e) {
            throw new ArchiveException(e.getMessage(), e);
        } finally {
            try {
                zis.close();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * mkdirs creates every missing parent. Its boolean result is not checked, so a failure appears
     * later when the FileOutputStream is opened.
     */
    private void ensureDirectory(String destPath) {
        File file = new File(destPath);
        if (!file.exists())
            file.mkdirs();
    }

    public void addArchiveListener(ArchiveListener listener) {
        archiveListeners.addElement(listener);
    }

    public void removeArchiveListener(ArchiveListener listener) {
        archiveListeners.removeElement(listener);
    }

    /**
     * The listener list is copied before iterating, so listeners added or removed during a
     * callback do not change the current notification pass.
     */
    protected synchronized void fireCompressedEvent(ArchiveCompressedEvent evt) {
        Vector listenerList;
        if (archiveListeners.size() > 0) {
            listenerList = (Vector) archiveListeners.clone();
        } else {
            return;
        }

        for (Enumeration e = listenerList.elements(); e.hasMoreElements(); ) {
            ((ArchiveListener) e.nextElement()).compressed(evt);
        }
    }

    protected synchronized void fireDecompressedEvent(ArchiveDecompressedEvent evt) {
        Vector listenerList;
        if (archiveListeners.size() > 0) {
            listenerList = (Vector) archiveListeners.clone();
        } else {
            return;
        }

        for (Enumeration e = listenerList.elements(); e.hasMoreElements(); ) {
            ((ArchiveListener) e.nextElement()).decompressed(evt);
        }
    }
}
