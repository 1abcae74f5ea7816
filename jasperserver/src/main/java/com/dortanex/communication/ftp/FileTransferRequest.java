/*
 * Space request entry for an FTP upload: the file's bytes and name, the destination directory with
 * its login, and a retryFor value, on top of the inherited request fields.
 */
package com.dortanex.communication.ftp;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

public class FileTransferRequest extends ServiceRequestEntry {

    private static final long serialVersionUID = 1L;

    public byte[] fileData;

    public String destinationDirectory;

    public String destinationUsername;

    public String destinationPassword;

    public String fileName;

    public String retryFor;
}
