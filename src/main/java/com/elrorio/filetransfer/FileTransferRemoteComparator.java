package com.elrorio.filetransfer;

import java.util.Comparator;

/**
 * Compares remote files in ascending or descending order.
 */
public abstract class FileTransferRemoteComparator implements Comparator {

  /**
   * Ascending by default; setAscendent(false) selects the descending order.
   */
  protected boolean isAscendent = true;

  public void setAscendent(boolean ascendent) {
    this.isAscendent = ascendent;
  }
}
