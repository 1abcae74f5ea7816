/*
 * JAX-WS client service that, built from a WSDL location and a service name, hands out a
 * ManagementService proxy for the port named repository.
 */
package com.dortanex.jasperserver.services.repository;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;

public class ManagementServiceService extends Service {

    public ManagementServiceService(URL wsdlDocumentLocation, QName serviceName) {
        super(wsdlDocumentLocation, serviceName);
    }

    public ManagementService getRepository() {
        return getPort(new QName("http://www.dortanex.com/jasperserver/services/repository", "repository"), ManagementService.class);
    }
}
