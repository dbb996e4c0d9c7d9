package com.elrorio.inet.email;

import com.elrorio.inet.mime.Attachment;
import com.elrorio.inet.mime.MimeException;
import com.elrorio.inet.mime.MimeMessage;

/**
 * An e-mail message: a MIME message that carries attachments as its parts.
 */
public class EmailMessage extends MimeMessage {

    /**
     * Adds an attachment as a part of the message.
     *
     * @param attachment the attachment
     * @throws MimeException if the part cannot be added
     */
    public void addAttachment(Attachment attachment) throws MimeException {
        // Passes true. Because the call is dynamically dispatched, a subclass that overrides the
        // protected overload also receives these calls.
        addAttachment(attachment, true);
    }

    /**
     * Adds an attachment as a part of the message.  Subclasses that build their
     * own part tree pass <code>false</code>; the part is added the same way.
     *
     * @param attachment the attachment
     * @param flag       the caller's flag
     * @throws MimeException if the part cannot be added
     */
    protected void addAttachment(Attachment attachment, boolean flag) throws MimeException {
        addPart(attachment);
    }
}
