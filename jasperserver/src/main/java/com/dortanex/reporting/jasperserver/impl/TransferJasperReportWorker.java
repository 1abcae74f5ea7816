/*
 * Copies recent report files from a report repository to an FTP destination and reports failures
 * by email. findReportsAndTransfer lists a folder through the ManagementService, filters the names
 * by age and prefix with an XPath query, and turns each name into a TransferJasperReportRequest.
 * transferJasperReport downloads one file over a Basic-authenticated URL connection and emits a
 * FileTransferRequest together with a process entry; a connection error reschedules the same
 * request, while a missing file yields an email request. handleFileTransferResponse pairs each FTP
 * response with that process entry and emails on anything but success. setJasperService must be
 * called before any listing.
 */
package com.dortanex.reporting.jasperserver.impl;

import com.dortanex.communication.email.SendMailRequest;
import com.dortanex.communication.email.impl.message.EMailMessage;
import com.dortanex.communication.email.impl.message.EmailAddress;
import com.dortanex.communication.email.impl.message.MessageBuilder;
import com.dortanex.communication.ftp.FileTransferRequest;
import com.dortanex.communication.ftp.FileTransferResponse;
import com.dortanex.infrastructure.jini.space.component.annotations.Parameter;
import com.dortanex.infrastructure.jini.space.component.annotations.Take;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.jasperserver.services.repository.ManagementService;
import com.dortanex.reporting.jasperserver.FindAndTransferJasperReport;
import com.dortanex.reporting.jasperserver.TransferJasperReportRequest;
import com.dortanex.util.creation.contextual.Contextually;
import com.dortanex.util.duration.DurationUtility;
import com.dortanex.xpath.XPathBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;

import net.jini.core.entry.Entry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class TransferJasperReportWorker {
    
    /**
     * Returns one transfer request per selected name, an empty list when nothing matches, or null
     * when listing or parsing throws.
     */
    public List<TransferJasperReportRequest> findReportsAndTransfer(@Take FindAndTransferJasperReport findAndTransferJasperReport){
        try{
            String listReturn = retrieveListOfReports(findAndTransferJasperReport.reportFolderPath);
            // Is null only when the list call itself returned null.
            NodeList recentDocumentNames = parseRetrievedResponse(listReturn, findAndTransferJasperReport.maxAgeOfReports);

            List<TransferJasperReportRequest> outputs = new ArrayList<>();

            if (!isEmpty(recentDocumentNames)) {
                for (int i = 0; i < recentDocumentNames.getLength(); i++) {
                    TransferJasperReportRequest transferJasperReportRequest = Contextually.create(TransferJasperReportRequest.class);
                    // The query selects @name attributes, so the node value is the report's file
                    // name.
                    transferJasperReportRequest.fileName = recentDocumentNames.item(i).getNodeValue();
                    // P7D is seven days in ISO 8601 duration notation.
                    transferJasperReportRequest.expireAfter = DurationUtility.asMilliseconds("P7D");
                    transferJasperReportRequest.ftpServerLocation = findAndTransferJasperReport.ftpServerLocation;
                    transferJasperReportRequest.ftpServerUsername = findAndTransferJasperReport.ftpServerUsername;
                    transferJasperReportRequest.ftpServerPassword = findAndTransferJasperReport.ftpServerPassword;
                    // No separator is inserted after resourceURL, so the folder path must supply
                    // it; with resourceURL R, folder /reports and name a.csv the URL is
                    // R/reports/a.csv?fileData=true.
                    transferJasperReportRequest.reportResourceUrl = findAndTransferJasperReport.resourceURL +
                            findAndTransferJasperReport.reportFolderPath + "/" +
                            recentDocumentNames.item(i).getNodeValue() + "?fileData=true";
                    transferJasperReportRequest.reportResourceUsername = findAndTransferJasperReport.reportResourceUsername;
                    transferJasperReportRequest.reportResourcePassword = findAndTransferJasperReport.reportResourcePassword;
                    outputs.add(transferJasperReportRequest);
                }
            }

            return outputs;
        }catch(Exception e){
            // The request's toString keeps the credentials out of this log line.
            logger.error("Failed to retrieve reports from the Jasper repo for transfer: " + findAndTransferJasperReport, e);
            return null;
        }
    }

    /**
     * Returns the FTP request plus process entry, a single email request, a single delayed
     * republish, or null when the download is empty.
     */
    public List<Entry> transferJasperReport( @Take TransferJasperReportRequest transferJasperReportRequest) {

        List<Entry> outputs = new ArrayList<Entry>();
        // Created in the request's context so that startedBy later yields this request.
        TransferJasperReportProcess processState = Contextually.create(TransferJasperReportProcess.class, transferJasperReportRequest);

        try {
            logger.info("Retrieving report from " + transferJasperReportRequest.reportResourceUrl + "with credntial " + transferJasperReportRequest.reportResourceUsername);
            URLConnection connection = new URL(transferJasperReportRequest.reportResourceUrl).openConnection();
            // For username u and password p the header is "Basic " followed by the base64 of
            // "u:p"; getBytes uses the platform charset.
            connection.setRequestProperty("Authorization", "Basic " + DatatypeConverter.printBase64Binary((transferJasperReportRequest.reportResourceUsername + ":" + transferJasperReportRequest.reportResourcePassword).getBytes()));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The body is copied in chunks of up to 16384 bytes until read returns -1.
            byte[] data = new byte[16384];

            int nRead;
            // Try-with-resources closes the stream even when a read fails, before the outer
            // catches run.
            try (InputStream input = connection.getInputStream()) {
                while ((nRead = input.read(data, 0, data.length)) != -1) {
                    buffer.write(data, 0, nRead);
                }
            }

            buffer.flush();

            if(buffer.toByteArray().length > 0)
            {
                // Created in the context of processState; the response names that process in
                // destinationProcess, which handleFileTransferResponse binds on.
                FileTransferRequest fileTransferRequest = Contextually.create(FileTransferRequest.class, processState);
                fileTransferRequest.fileData = buffer.toByteArray();
                fileTransferRequest.destinationDirectory = transferJasperReportRequest.ftpServerLocation;
                fileTransferRequest.destinationUsername =  transferJasperReportRequest.ftpServerUsername;
                fileTransferRequest.destinationPassword = transferJasperReportRequest.ftpServerPassword;
                // Same canonical name that getHandleFileTransferResponse puts in
                // destinationComponent.
                fileTransferRequest.sourceComponent= TransferJasperReportWorker.class.getCanonicalName();
                fileTransferRequest.fileName = transferJasperReportRequest.fileName;
                // PT23H, twenty-three hours, is passed as an ISO 8601 duration string.
                fileTransferRequest.retryFor = "PT23H";

                outputs.add(fileTransferRequest);
                // The process entry is emitted only on this path, so responses can match only
                // requests that really reached FTP.
                outputs.add(processState);
                return outputs;
            }
            else {
                logger.error("Report contained no data, not transferring via FTP: " + transferJasperReportRequest.fileName + " (from " + transferJasperReportRequest.reportResourceUrl + ")");
                // An empty body emits nothing and sends no email, unlike the missing-file case.
                return null;
            }
        } catch (FileNotFoundException e) {
            logger.error("Report does not exist: " + transferJasperReportRequest.fileName + " (from " + transferJasperReportRequest.reportResourceUrl + ")");
            String subject = "Notification of a failure to transfer a Jasper report ";
            String body = "The Jasper report " + transferJasperReportRequest.fileName + " could not found at resource location" + transferJasperReportRequest.reportResourceUrl;
            outputs.add(createSendEmailRequest(subject, body));
            return outputs;
        } catch (IOException e) {
            logger.error("Error connecting to Jasper server restful webservice to retrieve report", e);
            // retry the request later using a PublishLaterRequestEntry
            PublishLaterRequestEntry publishLaterRequestEntry = Contextually.create(PublishLaterRequestEntry.class);
            publishLaterRequestEntry.entry = transferJasperReportRequest;
            // PT10M, so the same request is written again ten minutes later and retried from
            // scratch.
            publishLaterRequestEntry.writeAfterMS = DurationUtility.asMilliseconds("PT10M");
            outputs.add(publishLaterRequestEntry);
            return outputs;
        }
    }

    /**
     * Takes a response matching the handleFileTransferResponse template, then the process entry
     * whose id equals its destinationProcess, waiting up to PT10S for it.
     */
    public Entry handleFileTransferResponse(@Take(id="response", template="handleFileTransferResponse") FileTransferResponse fileTransferResponse,
                                            @Take(bind="id = response.destinationProcess", waitUpTo="PT10S") TransferJasperReportProcess processState ){
        logger.info("Handling a fileTransferResponse" + fileTransferResponse);
        // Returns null on Success; any other classifier produces one email request.
        if(!fileTransferResponse.classifier.equals(ResponseClassifier.Success)){
            String subject = "Notification of a failure to transfer your Jasper report " + fileTransferResponse.responseTo.fileName + " to destination " + fileTransferResponse.responseTo.destinationDirectory;
            // A Failed response supplies failureReason; any other non-success classifier supplies
            // refusalMessage.
            String body =  "The Jasper report " + processState.startedBy.reportResourceUrl + " could not be transferred to destination " + fileTransferResponse.responseTo.destinationDirectory + " due to the following reason " + (fileTransferResponse.classifier.equals(ResponseClassifier.Failed) ? fileTransferResponse.failureReason : fileTransferResponse.refusalMessage);
            return createSendEmailRequest(subject, body);
        }

        return null;
     }

    /**
     * Sets only destinationComponent, so the template matches responses addressed to this class
     * whatever their other fields.
     */
    public FileTransferResponse getHandleFileTransferResponse(){
        FileTransferResponse template = new FileTransferResponse();
        template.destinationComponent= TransferJasperReportWorker.class.getCanonicalName();
        return template;
    }

    /**
     * Builds a plain-text email from the configured sender to the single configured recipient and
     * wraps its serialized MIME bytes in a SendMailRequest.
     */
    public SendMailRequest createSendEmailRequest(String subject, String body){
        SendMailRequest sendMailRequest = Contextually.create(SendMailRequest.class);
    
        try {
            EMailMessage eMailMessage = new EMailMessage();
            eMailMessage.setSubject(subject);
            eMailMessage.setBody(body);

            eMailMessage.setFrom(new EmailAddress(fromEMailAddress));
            eMailMessage.setCreatedAt(new GregorianCalendar());
            eMailMessage.getToRecipients().add(new EmailAddress(toEMailAddress));
            eMailMessage.setContentType("text/plain");

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // A default Session with empty Properties suffices because the message is only
            // serialized to bytes here, not sent.
            MessageBuilder.buildMessage(eMailMessage, Session.getDefaultInstance(new Properties(), null)).writeTo(byteArrayOutputStream);
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();

            sendMailRequest.message = byteArray;
            sendMailRequest.expectReply = false;
            Calendar relevantUntil = new GregorianCalendar();
            relevantUntil.setTime(new Date());
            // Retries and expiry both stop twenty-four hours after creation.
            relevantUntil.add(Calendar.HOUR, 24);

            sendMailRequest.retryUntil = relevantUntil;
            // expireAfter is set to that instant's epoch milliseconds.
            sendMailRequest.expireAfter = relevantUntil.getTime().getTime();
            return sendMailRequest;

        } catch (Exception e) {
            logger.error("There was a problem notify the relevant party of a failure to transfer a Jasper report", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends a list request for the folder with folderPath placed in uriString; the returned XML
     * describes the folder's resources.
     */
    private String retrieveListOfReports(String folderPath) throws RemoteException{
        return this.jasperService.list("<request operationName=\"list\" locale=\"en\"><resourceDescriptor name=\"\" wsType=\"folder\" uriString=\""+folderPath+"\" isNew=\"false\"><label>csv</label></resourceDescriptor></request>");
    }

    /**
     * Returns null for null input; any parsing or query failure becomes a RuntimeException, which
     * findReportsAndTransfer turns into its null result.
     */
    private NodeList parseRetrievedResponse(String listOfReports, String maxAgeOfReports){
        if(listOfReports == null)
            return null;

        try{
            DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
            domFactory.setNamespaceAware(true);
            // External general and parameter entities are not loaded and entity references stay
            // unexpanded when the response is parsed.
            domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            domFactory.setExpandEntityReferences(false);

            // parse Jasper xml response into a document
            DocumentBuilder parser = domFactory.newDocumentBuilder();

            // serialize the parsed response and parse it again before querying it
            StringWriter writer = new StringWriter();

            // A transformer with no stylesheet copies the parsed tree unchanged into the writer.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(new DOMSource(parser.parse(new ByteArrayInputStream(listOfReports.getBytes()))), new StreamResult(writer));

            Document listReturnDoc = parser.parse(new ByteArrayInputStream(writer.toString().getBytes()));

            // select the names of reports created within maxAgeOfReports using an xpath 2.0 expression
            String queryNamesOfRecentReports = new StringBuilder()
                    .append("//*:resourceDescriptor[  @wsType='contentResource'   and starts-with(@name,'flight_report_')   and (((current-dateTime() - ('1970-01-01T00:00:00' cast as xs:dateTime)) cast as xs:dayTimeDuration)   - (concat('PT', (creationDate cast as xs:decimal) div 1000 ,'S') cast as xs:dayTimeDuration)) lt '")
                    .append(maxAgeOfReports)
                    .append("' cast as xs:dayTimeDuration")
                    .append(" ]/@name{xmlns:xs='http://www.w3.org/2001/XMLSchema'}")
                    .toString();

            // Requested as a NODESET, so the result holds the matching @name attribute nodes.
            return (NodeList) XPathBuilder.newInstance().parse(queryNamesOfRecentReports).evaluate(listReturnDoc, XPathConstants.NODESET);
        }catch(Exception e){
            throw new RuntimeException("Failed to parse list of reports", e);
        }
    }

    private boolean isEmpty(Object value){
        // Only null makes a NodeList count as empty here; a list of length zero simply skips the
        // loop.
        return (value == null || value.equals(""));
    }

    /**
     * Must be set before findReportsAndTransfer runs, because retrieveListOfReports dereferences
     * this service.
     */
    public void setJasperService(ManagementService jasperService) {
        this.jasperService = jasperService;
    }
    
    /**
     * Supplied as a component parameter; it replaces the default sender used by
     * createSendEmailRequest.
     */
    @Parameter
    public void setFromEMailAddress(String fromEMailAddress) {
        this.fromEMailAddress = fromEMailAddress;
    }

    /**
     * Supplied as a component parameter; every failure email goes to this one recipient.
     */
    @Parameter
    public void setToEMailAddress(String toEMailAddress) {
        this.toEMailAddress = toEMailAddress;
    }

    private static final Logger logger = LoggerFactory.getLogger(TransferJasperReportWorker.class);

    private ManagementService jasperService;

    /**
     * Defaults used when the parameters are not supplied.
     */
    private String fromEMailAddress = "no-reply@mailer.example";
    private String toEMailAddress = "development@mailer.example";
}
