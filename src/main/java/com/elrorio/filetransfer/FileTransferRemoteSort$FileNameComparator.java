package com.elrorio.filetransfer;

public class FileTransferRemoteSort$FileNameComparator extends FileTransferRemoteComparator{
  public int compare(Object o1, Object o2) {
    FileTransferRemoteFile f1 = (FileTransferRemoteFile) o1;
    FileTransferRemoteFile f2 = (FileTransferRemoteFile) o2;
    String s1 = f1.getFilename();
    String s2 = f2.getFilename();
    int diff;
    if (s1 == null)
      diff = s2 == null ? 0 : -1;
    else
      diff = s2 == null ? 1 : s1.compareToIgnoreCase(s2);
    return isAscendent ? diff : -diff;
  }
}
