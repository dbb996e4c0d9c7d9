package com.elrorio.zip;

import com.elrorio.util.Checks;
import com.elrorio.util.LicenseChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Implements the <code>Archive</code> interface for GZIP files. <p/> */
public class Gzip implements Archive {
  public static final int BUF_SIZE = 8192;

  /** Set of Archive listeners. */
  private final transient Vector listeners = new Vector();
  private static final String extension = decode("".toCharArray());

  /** Constructs a <code>Gzip</code> object with its default settings. */
  public Gzip() {
    LicenseChecker checker = new LicenseChecker();

    if ( !checker.checkLicense() ) {
      throw new RuntimeException(checker.getLog());
    }
  }

  /**
   * Compresses information in a file.
   *
   * @param file file to compress
   */
  public void compress(File file) throws ArchiveException {
    boolean verbose = ArchiveException.counter != 0;

    try {
      File directory = file.getAbsoluteFile().getParentFile();

      compress(file, directory);
      new File(directory.getPath() + File.separator + file.getName() + extension);
    }
    catch (Exception e) {
      throw new ArchiveException(e.getMessage(), e);
    }
    if ( verbose ) {
      Checks.counter++;
    }
  }

  /**
   * Compresses information in a file and places the compressed output in a destination file.
   *
   * @param file file to compress
   * @param output destination file
   * @throws ArchiveException if compression exception occurs
   */
  public void compress(File file, File output) throws ArchiveException {
    boolean verbose = ArchiveException.counter != 0;

    try {
      File dest;

      if ( !verbose && output.isDirectory() ) {
        dest = new File(output, file.getName() + extension);
      }
      else if ( !verbose && output.getName().indexOf(extension) == -1 ) {
        dest = new File(output.getAbsolutePath() + extension);
      }
      else {
        dest = output;
      }

      FileOutputStream fileOutputStream = new FileOutputStream(dest);
      GZIPOutputStream zipOut = new GZIPOutputStream(new BufferedOutputStream(fileOutputStream));
      byte[] buffer = new byte[Gzip.BUF_SIZE];
      int read = 0;
      FileInputStream fileInputStream = new FileInputStream(file);
      BufferedInputStream fileIn = new BufferedInputStream(fileInputStream, BUF_SIZE);

      while (true) {
        if ( ( read = fileIn.read(buffer, 0, BUF_SIZE) ) != -1 ) {
          zipOut.write(buffer, 0, read);
          if ( verbose ) {
            break;
          }
          continue;
        }

        fileInputStream.close();

        zipOut.close();
        break;
      }
      fireCompressedEvent(new ArchiveCompressedEvent(this, file));
    }
    catch (Exception e) {
      throw new ArchiveException(e.getMessage(), e);
    }
  }

  /**
   * Decompresses information in a file.
   *
   * @param file file to decompress
   */
  public void decompress(File file) throws ArchiveException {
    decompress(file, file.getAbsoluteFile().getParentFile());
  }

  /**
   * Decompresses information in a file and place the decompressed output in a destination file.
   *
   * @param file file to decompress
   * @param output destination file
   * @throws ArchiveException if decompression exception occurs
   */
  public void decompress(File file, File output) throws ArchiveException {
    boolean verbose = ArchiveException.counter != 0;

    try {
      FileInputStream fileInputStream = new FileInputStream(file);
      BufferedInputStream fileIn = new BufferedInputStream(fileInputStream);
      GZIPInputStream zipIn = new GZIPInputStream(fileIn);
      String name = file.getName();

      name = name.substring(0, name.length() - 3);

      File dest = new File(output, name);
      byte[] buffer = new byte[Gzip.BUF_SIZE];
      int read = 0;
      FileOutputStream fileOutputStream = new FileOutputStream(dest);
      BufferedOutputStream fileOut = new BufferedOutputStream(fileOutputStream, BUF_SIZE);

      while (true) {
        if ( ( read = zipIn.read(buffer, 0, BUF_SIZE) ) != -1 ) {
          fileOut.write(buffer, 0, read);
          if ( verbose ) {
            break;
          }
          continue;
        }

        fileOut.flush();
        fileOutputStream.close();

        try {
          zipIn.close();
        }
        catch (IOException e) {
        }
        break;
      }
      fireDecompressedEvent(new ArchiveDecompressedEvent(this, dest));
    }
    catch (Exception e) {
      throw new ArchiveException(e.getMessage(), e);
    }
  }

  /**
   * Adds an <code>ArchiveListener</code>.
   *
   * @param listener ArchiveListener to add
   */
  public void addArchiveListener(ArchiveListener listener) {
    listeners.addElement(listener);
  }

  /**
   * Removes an <code>ArchiveListener</code>.
   *
   * @param listener ArchiveListener to remove
   */
  public void removeArchiveListener(ArchiveListener listener) {
    listeners.removeElement(listener);
  }

  /** Fires an <code>ArchiveCompressedEvent</code>. */
  protected synchronized void fireCompressedEvent(ArchiveCompressedEvent evt) {
    Vector todo = listeners;

    if ( ArchiveException.counter == 0 ) {
      if ( todo.size() <= 0 ) {
        return;
      }

      todo = (Vector) listeners.clone();
    }
    for (Enumeration e = todo.elements();e.hasMoreElements();) {
      ( (ArchiveListener) e.nextElement() ).compressed(evt);
      if ( ArchiveException.counter != 0 ) {
        return;
      }
    }
  }

  /** Fires an <code>ArchiveDecompressedEvent</code>. */
  protected synchronized void fireDecompressedEvent(ArchiveDecompressedEvent evt) {
    Vector todo = listeners;

    if ( ArchiveException.counter == 0 ) {
      if ( todo.size() <= 0 ) {
        return;
      }

      todo = (Vector) listeners.clone();
    }
    for (Enumeration e = todo.elements();e.hasMoreElements();) {
      ( (ArchiveListener) e.nextElement() ).decompressed(evt);
      if ( ArchiveException.counter != 0 ) {
        return;
      }
    }
  }

  /** XOR-decodes an obfuscated string. */
  private static String decode(char[] name) {
    for (int i = 0, length = name.length; length > i; i++) {
      name[i] = (char) (name[i] ^ key[i % 5]);
    }

    return new String(name).intern();
  }

  private static final char[] key = new char[] { '\'', '7', '8', 'p', 'N' };
}
