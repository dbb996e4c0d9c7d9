/*
 * Orders remote file entries held in an Enumeration by splitting them into directories, links and
 * plain files, sorting each group with a pluggable comparator and joining the groups. The
 * direction flag lives both here and in the comparator: setAscendent pushes it into the current
 * comparator, which reverses the order inside each group, while sort reverses the order of the
 * groups themselves. sort drains the stored Enumeration and replaces it with the result, so
 * calling it again works on the already sorted output.
 */
package com.elrorio.filetransfer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class FileTransferRemoteSort {
  private Enumeration data;
  private boolean ascendent = true;
  private FileTransferRemoteComparator comparator;

  public FileTransferRemoteSort(Enumeration enumeration, FileTransferRemoteComparator comparator) {
    data = enumeration;
    this.comparator = comparator;
  }

  public FileTransferRemoteComparator getComparator() {
    return comparator;
  }

  public void setComparator(FileTransferRemoteComparator comparator) {
    this.comparator = comparator;
  }

  public void setAscendent(boolean ascendent) {
    this.ascendent = ascendent;
    comparator.setAscendent(ascendent);
  }

  public boolean isAscendent() {
    return ascendent;
  }

  public void setData(Enumeration data) {
    this.data = data;
  }

  public Enumeration getData() {
    return data;
  }

  public Enumeration sort() {

    // Drains the enumeration once; every element must be a FileTransferRemoteFile or partition
    // throws ClassCastException.
    List list = toList(data);
    // Each flag is tested on its own, so an entry that is both a directory and a link lands in
    // both dirs and links and appears twice in the result.
    List dirs = partition(list, true, false);
    List links = partition(list, false, true);
    List files = partition(list, false, false);

    Collections.sort(dirs, comparator);
    Collections.sort(links, comparator);
    Collections.sort(files, comparator);

    List l = new ArrayList();
    // Ascending yields dirs, links, files; descending flips the groups as well as each group's
    // inner order, giving the exact reverse listing.
    if(ascendent){
      l.addAll(dirs);
      l.addAll(links);
      l.addAll(files);
    }else{
      l.addAll(files);
      l.addAll(links);
      l.addAll(dirs);
    }
    // Kept so that getData returns the sorted enumeration after this call.
    data = Collections.enumeration(l);
    return data;
  }

  private List toList(Enumeration enumeration) {
    List list = new ArrayList();
    while (enumeration.hasMoreElements())
      list.add(enumeration.nextElement());
    return list;
  }

  // Selects directories, links or plain files (neither directory nor link)
  private List partition(List list, boolean dirs, boolean links) {

    Iterator iterator = list.iterator();
    List result = new ArrayList();

    while (iterator.hasNext()) {
      FileTransferRemoteFile file = (FileTransferRemoteFile) iterator.next();
      if (file.isDirectory() && dirs) {
        result.add(file);
      } else if (file.isLink() && links) {
        result.add(file);
      } else if (!file.isDirectory() && !file.isLink() && !dirs && !links) {
        result.add(file);
      }
    }
    return result;
  }

  public static class FileNameComparator extends FileTransferRemoteComparator{
    public int compare(Object o1, Object o2) {
      FileTransferRemoteFile f1 = (FileTransferRemoteFile) o1;
      FileTransferRemoteFile f2 = (FileTransferRemoteFile) o2;
      String s1 = f1.getFilename();
      String s2 = f2.getFilename();
      int diff;
      // Null names come before any non-null name when ascending; case is ignored, so "a" and "A"
      // compare equal and keep their input order because Collections.sort is stable.
      if (s1 == null)
        diff = s2 == null ? 0 : -1;
      else
        diff = s2 == null ? 1 : s1.compareToIgnoreCase(s2);
      // Negating the difference turns the same comparison into a descending one.
      return isAscendent ? diff : -diff;
    }
  }

  public static class FileSizeComparator extends FileTransferRemoteComparator{
    public int compare(Object o1, Object o2) {
      FileTransferRemoteFile f1 = (FileTransferRemoteFile) o1;
      FileTransferRemoteFile f2 = (FileTransferRemoteFile) o2;
      // Sizes compare numerically, so 10 sorts before 200 when ascending.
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

  public static class FileDateComparator extends FileTransferRemoteComparator{
    public int compare(Object o1, Object o2) {
      FileTransferRemoteFile f1 = (FileTransferRemoteFile) o1;
      FileTransferRemoteFile f2 = (FileTransferRemoteFile) o2;
      Date d1 = f1.getFileDate();
      Date d2 = f2.getFileDate();
      int diff;
      // Null dates sort before any real date when ascending, mirroring the name comparator.
      if (d1 == null)
        diff = d2 == null ? 0 : -1;
      else
        diff = d2 == null ? 1 : d1.compareTo(d2);
      return isAscendent ? diff : -diff;
    }
  }
}
