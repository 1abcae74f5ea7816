/*
 * JAX-WS endpoint interface for the repository's list operation, which takes a request XML
 * document as a string and returns the result XML as a string. BARE style sends that string as the
 * whole body part.
 */
package com.dortanex.jasperserver.services.repository;

import java.rmi.RemoteException;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/** Endpoint interface of the JasperServer repository web service */
@WebService(name = "ManagementService", targetNamespace = "http://www.dortanex.com/jasperserver/services/repository")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface ManagementService {

    @WebResult(name = "listReturn", targetNamespace = "http://www.dortanex.com/jasperserver/services/repository", partName = "listReturn")
    String list(@WebParam(name = "requestXmlString",
            targetNamespace = "http://www.dortanex.com/jasperserver/services/repository",
            partName = "requestXmlString") String requestXmlString) throws RemoteException;
}
