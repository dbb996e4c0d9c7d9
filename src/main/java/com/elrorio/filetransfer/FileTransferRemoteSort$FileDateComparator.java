package com.elrorio.filetransfer;

import java.util.Date;

public class FileTransferRemoteSort$FileDateComparator extends FileTransferRemoteComparator{
  public int compare(Object o1, Object o2) {
    FileTransferRemoteFile f1 = (FileTransferRemoteFile) o1;
    FileTransferRemoteFile f2 = (FileTransferRemoteFile) o2;
    Date d1 = f1.getFileDate();
    Date d2 = f2.getFileDate();
    int diff;
    if (d1 == null)
      diff = d2 == null ? 0 : -1;
    else
      diff = d2 == null ? 1 : d1.compareTo(d2);
    return isAscendent ? diff : -diff;
  }
}
