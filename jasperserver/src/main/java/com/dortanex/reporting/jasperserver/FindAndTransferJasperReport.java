/*
 * Request entry that asks the worker to list one report folder and to queue an FTP transfer for
 * each recent report it finds. The worker copies the credential and FTP fields into every transfer
 * request it builds.
 */
package com.dortanex.reporting.jasperserver;

import com.dortanex.infrastructure.jini.space.soa.ServiceRequestEntry;

public class FindAndTransferJasperReport extends ServiceRequestEntry {
    public String resourceURL;
    public String reportFolderPath;
    public String reportResourceUsername;
    public String reportResourcePassword;
    /**
     * Inserted into the XPath filter as an xs:dayTimeDuration literal, so it must use that form,
     * for example P1D.
     */
    public String maxAgeOfReports;
    public String ftpServerLocation;
    public String ftpServerUsername;
    public String ftpServerPassword;
    public String appendTimeStamp;

    private static final long serialVersionUID = 8546911909648613797L;

    @Override
    public String toString() {
        // Leaves out the four credential fields and appendTimeStamp; the worker logs this text
        // when listing fails.
        return "FindAndTransferJasperReport{" +
                "reportFolderPath='" + reportFolderPath + '\'' +
                ", resourceURL='" + resourceURL + '\'' +
                ", maxAgeOfReports='" + maxAgeOfReports + '\'' +
                ", ftpServerLocation='" + ftpServerLocation + '\'' +
                ", appendTimeStamp='" + appendTimeStamp + '\'' +
                '}';
    }

}
