/*
 * Wraps a JAX-WS client for a remote repository management service behind the same
 * ManagementService interface. setParameters merges configuration over a default WSDL resource
 * path and requires an endpoint URL. start, run before the bean is advertised, loads the WSDL from
 * the classpath and builds the client port. It then sets the address, credentials, optional
 * timeouts and a message-logging handler on that port. list only logs and forwards each request to
 * the port, so setParameters must run before start, and start before list.
 */
package com.dortanex.reporting.jasperserver.proxy;

import com.dortanex.infrastructure.logging.xml.ws.LogMessage;
import com.dortanex.jasperserver.services.repository.ManagementService;
import com.dortanex.jasperserver.services.repository.ManagementServiceService;
import com.dortanex.util.duration.DurationUtility;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jws.WebParam;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.Handler;

import org.rioproject.bean.PreAdvertise;
import org.rioproject.bean.SetParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JasperServerProxy implements ManagementService {

    /**
     * setParameters copies entries over these defaults, so a supplied wsdlResource replaces this
     * classpath path while every other key comes only from configuration.
     */
    private  Map<String, Object> parameters = new HashMap<String, Object>() {
        private static final long serialVersionUID = 1915093991152656640L;

        {
            put("wsdlResource", "contracts/jasperserver-soap-backup.wsdl");
        }
    };

    private static final Logger logger = LoggerFactory.getLogger(JasperServerProxy.class);

    /** Client proxy to the remote management service */
    private ManagementService endpoint;

    private List<Handler> handlerChain = new ArrayList<>();

    @PreAdvertise
    public void start() {
        try {
            // String.valueOf turns a missing key into the text "null" rather than throwing, so the
            // lookup then fails through the not-found branch below.
            URL wsdl = getClass().getClassLoader().getResource(String.valueOf(parameters.get("wsdlResource")));
            if (wsdl == null) {
                throw new RuntimeException("WSDL resource '" + parameters.get("wsdlResource")
                        + "' does not exist, unable to create endpoint");
            }
            logger.debug("Creating Jasper management service using WSDL: " + wsdl);
            ManagementServiceService managementServiceService =
                    new ManagementServiceService(wsdl,
                            new QName("http://www.dortanex.com/jasperserver/services/repository", "ManagementServiceService"));

            // get the client proxy to the service
            this.endpoint = managementServiceService.getRepository();

            // set the endpoint address
            BindingProvider bindingProvider = (BindingProvider) endpoint;
            // Address, username and password are taken as raw map values; an absent username or
            // password key puts null into the request context.
            bindingProvider.getRequestContext().put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY,
                    parameters.get("endpoint.url"));
            logger.info("Hooked up to: " + parameters.get("endpoint.url"));

            // set the username and password
            bindingProvider.getRequestContext().put(BindingProvider.USERNAME_PROPERTY,
                    parameters.get("endpoint.authentication.username"));
            bindingProvider.getRequestContext().put(BindingProvider.PASSWORD_PROPERTY,
                    parameters.get("endpoint.authentication.password"));

            // modify the timeout
            if (parameters.containsKey("endpoint.call.timeout")) {
                // One duration drives both the connect and request timeouts, converted to
                // milliseconds and narrowed to int, so an ISO value such as PT30S gives 30000.
                try {
                    bindingProvider.getRequestContext().put("com.sun.xml.ws.connect.timeout",
                            Long.valueOf(DurationUtility.asMilliseconds(parameters.get("endpoint.call.timeout"))).intValue());
                    bindingProvider.getRequestContext().put("com.sun.xml.ws.request.timeout",
                            Long.valueOf(DurationUtility.asMilliseconds(parameters.get("endpoint.call.timeout"))).intValue());
                    logger.info("Configured connect and request timeout to: " + parameters.get("endpoint.call.timeout"));
                } catch (IllegalArgumentException e) {
                    // A parse failure is reported by message only, while any other failure keeps
                    // its cause; both are wrapped again by the outer catch.
                    throw new RuntimeException("Invalid 'endpoint.call.timeout' (must be ISO duration): " + e.getMessage());
                } catch (Exception e) {
                    throw new RuntimeException("Failed to configure timeout settings", e);
                }
            }

            // The list is a field, so each call to start appends to the same list before it is
            // installed on the binding.
            handlerChain.add(new LogMessage("Jasper ManagementServices"));

            // default message logging
            bindingProvider.getBinding().setHandlerChain(handlerChain);
        } catch (Exception e) {
            // Every failure, including the RuntimeExceptions thrown above, is logged and
            // rewrapped, so callers get a RuntimeException whose cause holds the original.
            logger.error("Failed to start " + getClass().getSimpleName(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public String list(@WebParam(name = "requestXmlString",
            targetNamespace = "http://www.dortanex.com/jasperserver/services/repository",
            partName = "requestXmlString") String requestXmlString) throws RemoteException {
        logger.debug("Calling jasper server list service with request "+requestXmlString);
        // endpoint is assigned only in start, so calling list before start dereferences null.
        return this.endpoint.list(requestXmlString);
    }

    @SetParameters
    public void setParameters(Map<String, Object> parameters) {
        // putAll runs before the check, so a map without endpoint.url still overwrites existing
        // entries before the exception is raised.
        this.parameters.putAll(parameters);

        if (!parameters.containsKey("endpoint.url")) {
            throw new RuntimeException("Missing required configuration parameter: endpoint.url");
        }
    }
}
