/*
 * Turns an EMailMessage into a MimeMessage for the given session, copying the subject, the sender,
 * each TO recipient, the sent date and the body with its content type.
 */
package com.dortanex.communication.email.impl.message;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public final class MessageBuilder {

    private MessageBuilder() {
    }

    public static MimeMessage buildMessage(EMailMessage eMailMessage, Session session) throws MessagingException {
        MimeMessage message = new MimeMessage(session);
        message.setSubject(eMailMessage.subject);
        // from and createdAt must be set, or buildMessage throws NullPointerException; an address
        // InternetAddress can't parse throws AddressException.
        message.setFrom(new InternetAddress(eMailMessage.from.address));
        for (EmailAddress to : eMailMessage.toRecipients) {
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(to.address));
        }
        message.setSentDate(eMailMessage.createdAt.getTime());
        message.setContent(eMailMessage.body, eMailMessage.contentType);
        return message;
    }
}
