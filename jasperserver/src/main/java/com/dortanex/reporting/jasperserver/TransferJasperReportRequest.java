/*
 * Entry describing one report download and its FTP upload; the worker builds one per listed report
 * and republishes it unchanged after a connection error.
 */
package com.dortanex.reporting.jasperserver;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

import javax.validation.constraints.NotNull;

public class TransferJasperReportRequest extends ServiceRequestEntry {

    private static final long serialVersionUID = 1L;

    /**
     * Bean Validation constraints on the download and destination fields; the FTP credentials and
     * appendTimeStamp carry none.
     */
    @NotNull
    public String reportResourceUrl;

    @NotNull
    public String reportResourceUsername;

    @NotNull
    public String reportResourcePassword;

    @NotNull
    public String fileName;

    @NotNull
    public String ftpServerLocation;

    public String ftpServerUsername;

    public String ftpServerPassword;

    public String appendTimeStamp;

    @Override
    public String toString() {
        // Prints only the URL, file name and inherited text, never the credentials.
        return "TransferJasperReportRequest{" +
                "reportResourceUrl='" + reportResourceUrl + '\'' +
                ", fileName='" + fileName + '\'' +
                ' ' + super.toString() +
                '}';
    }
}
