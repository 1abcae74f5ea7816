/*
 * Mutable holder of a mail's subject, body, sender, creation time, content type and TO list. It is
 * filled through setters, and MessageBuilder reads it directly through the package-private fields.
 */
package com.dortanex.communication.email.impl.message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** An e-mail, made into a MimeMessage by MessageBuilder */
public class EMailMessage {

    String subject;
    String body;
    EmailAddress from;
    Calendar createdAt;
    String contentType;
    /**
     * The list is never replaced, so callers add recipients to the list that getToRecipients
     * returns. Its order becomes the order of the TO recipients in the built message.
     */
    final List<EmailAddress> toRecipients = new ArrayList<>();

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setFrom(EmailAddress from) {
        this.from = from;
    }

    public void setCreatedAt(Calendar createdAt) {
        this.createdAt = createdAt;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<EmailAddress> getToRecipients() {
        return toRecipients;
    }
}
