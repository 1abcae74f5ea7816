/*
 * Process entry created in the context of a transfer request: its id links FTP responses back to
 * it, and startedBy supplies the report URL for failure emails.
 */
package com.dortanex.reporting.jasperserver.impl;

import com.dortanex.infrastructure.jini.space.soa.ProcessEntry;
import com.dortanex.reporting.jasperserver.TransferJasperReportRequest;
import com.dortanex.util.creation.contextual.InContextOf;

@InContextOf({TransferJasperReportRequest.class})
public class TransferJasperReportProcess extends ProcessEntry<TransferJasperReportRequest> {

    private static final long serialVersionUID = 3730358606543785397L;

}
