package com.elrorio.filetransfer;

import java.util.Date;

/**
 * A file in a remote listing.
 */
public interface FileTransferRemoteFile {

  /**
   * Each listing entry reports its name, size, date and kind.
   */
  String getFilename();

  long getFilesize();

  Date getFileDate();

  boolean isDirectory();

  boolean isLink();
}
