package com.elrorio.filetransfer;

public class FileTransferRemoteSort$FileSizeComparator extends FileTransferRemoteComparator{
  public int compare(Object o1, Object o2) {
    FileTransferRemoteFile f1 = (FileTransferRemoteFile) o1;
    FileTransferRemoteFile f2 = (FileTransferRemoteFile) o2;
    Long l1 = new Long(f1.getFilesize());
    Long l2 = new Long(f2.getFilesize());
    int diff;
    if (l1 == null)
      diff = l2 == null ? 0 : l1.compareTo(l2);
    else
      diff = l1.compareTo(l2);
    return isAscendent ? diff : -diff;
  }
}
