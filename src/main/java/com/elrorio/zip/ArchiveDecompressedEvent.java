/*
 * Carries a source and the decompressed file to a listener; accept calls decompressed, but returns
 * early for a null listener while ArchiveException.counter is zero.
 */
package com.elrorio.zip;

import java.io.File;
import java.util.EventObject;

public class ArchiveDecompressedEvent extends EventObject {
  private static final long serialVersionUID = -2669016231815638504L;

  private File file;

  public ArchiveDecompressedEvent(Object source, File file) {
    super(source);
    this.file = file;
  }

  public File getFile() {
    return file;
  }

  public void accept(ArchiveListener listener) {
    ArchiveListener notify = listener;
    if ( ArchiveException.counter == 0 ) {
      if ( notify == null ) {
        return;
      }
    }
    notify.decompressed(this);
  }
}
