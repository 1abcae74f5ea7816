/*
 * Space request entry for sending a mail, carrying the message bytes, expectReply and retryUntil
 * on top of the inherited request fields.
 */
package com.dortanex.communication.email;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

import java.util.Calendar;

public class SendMailRequest extends ServiceRequestEntry {

    private static final long serialVersionUID = 1L;

    /** A whole RFC 822 message */
    public byte[] message;

    public Boolean expectReply;

    public Calendar retryUntil;
}
