package com.elrorio.filetransfer;

import java.util.EventObject;

/**
 * Base class of the file transfer events.
 */
public abstract class FileTransferEvent extends EventObject {

  /**
   * Source is the object firing the event; EventObject rejects null.
   */
  public FileTransferEvent(Object source) {
    super(source);
  }
}
