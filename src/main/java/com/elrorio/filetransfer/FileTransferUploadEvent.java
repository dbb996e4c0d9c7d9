/*
 * Immutable record of one upload, holding remote filename and path, local path, size and time,
 * dispatched to a listener's upload callback by accept; toString joins these fields with labels
 * built once when the class loads.
 */
package com.elrorio.filetransfer;

public class FileTransferUploadEvent extends FileTransferEvent{

  private final String filename;
  private final String path;
  private final String localPath;
  private final long size;
  private final long time;
  private static final String[] TEXTS;

  static {
    // Filled once in the static initializer, so toString never rebuilds the labels.
    String[] texts = new String[4];
    texts[0] = decode("");
    texts[1] = decode("");
    texts[2] = decode("");
    texts[3] = decode("");
    TEXTS = texts;
  }

  // Decodes an XOR-encoded string literal
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Each character is XORed with one of five keys picked by its position modulo 5; XOR undoes
      // itself, so applying decode twice returns the input.
      switch (i % 5) {
        case 0:
          key = 84;
          break;
        case 1:
          key = 22;
          break;
        case 2:
          key = 44;
          break;
        case 3:
          key = 94;
          break;
        default:
          key = 72;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning lets equal results share one String instance.
    return new String(chars).intern();
  }

  public FileTransferUploadEvent(Object source, String filename, String path , String localPath, long size, long time) {
    super(source);
    this.filename = filename;
    this.path = path;
    this.localPath = localPath;
    this.size = size;
    this.time = time;
  }

  public String getFilename() {
    return filename;
  }

  public String getPath() {
    return path;
  }

  public String getLocalPath() {
    return localPath;
  }

  public long getSize() {
    return size;
  }

  public long getTime() {
    return time;
  }

  public void accept(FileTransferListener listener) {
    if(listener==null)return;
    listener.upload(this);
  }

  public String toString(){
    // Labels are placed in index order 1, 0, 3, 2 between filename, size, time and path.
    return TEXTS[1] + filename + TEXTS[0] + size + TEXTS[3] + time + TEXTS[2] + path;
  }
}
