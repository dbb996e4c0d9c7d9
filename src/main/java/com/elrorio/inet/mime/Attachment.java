package com.elrorio.inet.mime;

/**
 * A MIME body part that is attached to an e-mail message.
 */
public class Attachment extends MimeMessage {
}
