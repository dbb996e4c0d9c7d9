package com.elrorio.zip;

/**
 * An archive format that compresses and decompresses files.
 */
public interface Archive {
}
