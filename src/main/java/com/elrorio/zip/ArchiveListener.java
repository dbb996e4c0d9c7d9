package com.elrorio.zip;

import java.util.EventListener;

/**
 * Receives the files an archive has compressed or decompressed.
 */
public interface ArchiveListener extends EventListener {

  /**
   * Called when a file has been compressed.
   *
   * @param event the event.
   */
  void compressed(ArchiveCompressedEvent event);

  /**
   * Called when a file has been decompressed.
   *
   * @param event the event.
   */
  void decompressed(ArchiveDecompressedEvent event);
}
