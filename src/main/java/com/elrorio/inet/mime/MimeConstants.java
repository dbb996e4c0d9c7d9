package com.elrorio.inet.mime;

/**
 * The common type of the MIME classes.  No constant of it is in use.
 */
public interface MimeConstants {
}
