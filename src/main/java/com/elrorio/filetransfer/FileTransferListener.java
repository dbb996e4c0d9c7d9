/*
 * Callback interface for file transfer events: a file renamed, a server response received and an
 * upload.
 */
package com.elrorio.filetransfer;

import java.util.EventListener;

/**
 * Receives file transfer events.
 */
public interface FileTransferListener extends EventListener {

  void renameFile(FileTransferRenameFileEvent event);

  void responseReceived(FileTransferResponseEvent event);

  void upload(FileTransferUploadEvent event);
}
