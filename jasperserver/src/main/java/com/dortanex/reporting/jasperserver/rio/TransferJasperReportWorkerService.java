/*
 * Wraps a newly created TransferJasperReportWorker in a SpaceComponentAdaptor and passes any
 * ManagementService it is given on to the adaptor's component.
 */
package com.dortanex.reporting.jasperserver.rio;

import com.dortanex.infrastructure.rio.space.component.SpaceComponentAdaptor;
import com.dortanex.jasperserver.services.repository.ManagementService;
import com.dortanex.reporting.jasperserver.impl.TransferJasperReportWorker;

public class TransferJasperReportWorkerService extends SpaceComponentAdaptor<TransferJasperReportWorker>
{

	public TransferJasperReportWorkerService() {
		// Each service instance creates its own worker rather than sharing one.
		super(new TransferJasperReportWorker());
	}

	public void setJasperService(ManagementService jasperService)
	{
		getSpaceComponent().setJasperService(jasperService);
	}
	
}
