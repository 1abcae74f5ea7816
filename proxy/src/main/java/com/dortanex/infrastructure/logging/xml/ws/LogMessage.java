/*
 * handleFault reuses handleMessage, and both return true, so the handler chain always continues.
 * close does nothing and no headers are declared.
 */
package com.dortanex.infrastructure.logging.xml.ws;

import java.io.ByteArrayOutputStream;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logs each SOAP message and fault of the named service at debug */
public class LogMessage implements SOAPHandler<SOAPMessageContext> {

    private static final Logger logger = LoggerFactory.getLogger(LogMessage.class);

    private final String name;

    public LogMessage(String name) {
        this.name = name;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // Serializing the message takes work, so it is only done when debug is on.
        if (logger.isDebugEnabled()) {
            try {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                context.getMessage().writeTo(message);
                // An outbound property of true means a message being sent; false or absent is
                // logged as inbound.
                logger.debug(name + (Boolean.TRUE.equals(context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) ? " outbound: " : " inbound: ") + message);
            } catch (Exception e) {
                // A message that fails to serialize is noted without stopping the exchange.
                logger.debug(name + " message could not be logged", e);
            }
        }
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return handleMessage(context);
    }

    @Override
    public void close(MessageContext context) {
    }

    @Override
    public Set<QName> getHeaders() {
        return null;
    }
}
