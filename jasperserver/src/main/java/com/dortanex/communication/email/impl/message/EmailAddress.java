/*
 * Immutable wrapper of one address string, read by MessageBuilder.
 */
package com.dortanex.communication.email.impl.message;

public class EmailAddress {

    final String address;

    public EmailAddress(String address) {
        this.address = address;
    }
}
