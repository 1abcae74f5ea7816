package com.dortanex.communication.ftp;

import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;

import net.jini.core.entry.Entry;

public class FileTransferResponse implements Entry {

    private static final long serialVersionUID = 1L;

    /** The component the response is addressed to */
    public String destinationComponent;

    /** The sourceProcess of the request */
    public String destinationProcess;

    /**
     * The request being answered; its fileName and destinationDirectory go into failure mails.
     */
    public FileTransferRequest responseTo;

    /**
     * Success, Failed with failureReason, or Refused with refusalMessage. The worker reads only
     * the field that matches.
     */
    public ResponseClassifier classifier;

    public String failureReason;

    public String refusalMessage;
}
