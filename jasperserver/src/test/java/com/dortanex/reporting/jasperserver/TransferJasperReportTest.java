/*
 * End-to-end tests of the JasperReport transfer worker, run over an in-memory space against a
 * local HTTP server that serves a temporary folder as a JasperServer repository. One server and
 * one JasperServerProxy are shared by all tests, while each test gets a fresh space and worker
 * wired to that proxy. Each test writes a request entry and takes the entry the worker should
 * produce. Together they check file transfers, process entries, mails, delayed republishing and
 * entries put back after failures.
 */
package com.dortanex.reporting.jasperserver;

import static org.junit.jupiter.api.Assertions.*;

import com.dortanex.communication.email.SendMailRequest;
import com.dortanex.communication.ftp.FileTransferRequest;
import com.dortanex.communication.ftp.FileTransferResponse;
import com.dortanex.infrastructure.jini.space.scheduling.PublishLaterRequestEntry;
import com.dortanex.infrastructure.jini.space.soa.ResponseClassifier;
import com.dortanex.reporting.jasperserver.impl.TransferJasperReportProcess;
import com.dortanex.reporting.jasperserver.impl.TransferJasperReportWorker;
import com.dortanex.reporting.jasperserver.proxy.JasperServerProxy;
import com.dortanex.reporting.jasperserver.rio.TransferJasperReportWorkerService;
import com.dortanex.util.creation.contextual.Contextually;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import net.jini.core.entry.Entry;
import net.jini.core.lease.Lease;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.InMemoryJavaSpace;
import stubs.JasperServerStandIn;

class TransferJasperReportTest {

    static HttpServer jasperServer;
    static String resourceURL;
    static JasperServerProxy proxy = new JasperServerProxy();
    /**
     * These are instance fields, so with JUnit's default per-method lifecycle each test gets its
     * own space and worker.
     */
    InMemoryJavaSpace space = new InMemoryJavaSpace();
    TransferJasperReportWorkerService worker = new TransferJasperReportWorkerService();

    @BeforeAll
    static void startJasperServer(@TempDir Path repository) throws Exception {
        Path flights = Files.createDirectories(repository.resolve("flights"));
        Files.writeString(flights.resolve("flight_report_a"), "a");
        // Dated back 3 × 86400000 ms, that is three days, so it falls outside the P1D age limit
        // used below.
        Files.setLastModifiedTime(Files.writeString(flights.resolve("flight_report_b"), "b"), FileTime.fromMillis(System.currentTimeMillis() - 3 * 86400000L));
        Files.writeString(flights.resolve("other"), "other");
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        jasperServer = JasperServerStandIn.start(0, repository);
        String jasperserver = "http://localhost:" + jasperServer.getAddress().getPort() + "/jasperserver";
        resourceURL = jasperserver + "/rest/resource";
        // endpoint.url points at the SOAP list service published under /services/repository, while
        // resourceURL is the path file bytes are downloaded from.
        proxy.setParameters(Map.of("endpoint.url", jasperserver + "/services/repository", "endpoint.call.timeout", "PT10S"));
        proxy.start();
    }

    @AfterAll
    static void stopJasperServer() {
        jasperServer.stop(0);
    }

    @BeforeEach
    void startWorker() throws Exception {
        worker.setJasperService(proxy);
        worker.setJavaSpace(space);
        worker.setParameters(Map.of("toEMailAddress", "ops@mailer.example"));
        worker.start();
    }

    /**
     * Writes the entry, then waits up to timeout ms for an entry matching answer; null means none
     * came in time.
     */
    Entry write(Entry entry, Entry answer, long timeout) throws Exception {
        space.write(entry, null, Lease.FOREVER);
        return space.take(answer, null, timeout);
    }

    @Test
    void findsRecentFlightReportsAndTransfersThem() throws Exception {
        FindAndTransferJasperReport find = new FindAndTransferJasperReport();
        find.resourceURL = resourceURL;
        find.reportFolderPath = "/flights";
        find.maxAgeOfReports = "P1D";
        find.ftpServerLocation = "/incoming";
        find.ftpServerUsername = "ftp";
        find.reportResourceUsername = "jasper";
        FileTransferRequest transfer = (FileTransferRequest) write(find, new FileTransferRequest(), 20000);
        // Of the three files only flight_report_a is taken as recent; the final assertNull checks
        // that no other transfer follows within 2 s.
        assertEquals("flight_report_a", transfer.fileName);
        assertEquals("a", new String(transfer.fileData));
        assertEquals(TransferJasperReportWorker.class.getCanonicalName(), transfer.sourceComponent);
        TransferJasperReportProcess process = new TransferJasperReportProcess();
        // The transfer's sourceProcess is the id of its process entry, so a template holding just
        // that id finds the process.
        process.id = transfer.sourceProcess;
        TransferJasperReportRequest request = ((TransferJasperReportProcess) space.take(process, null, 1000)).startedBy;
        assertEquals(resourceURL + "/flights/flight_report_a?fileData=true", request.reportResourceUrl);
        assertEquals("/incoming ftp jasper", request.ftpServerLocation + " " + request.ftpServerUsername + " " + request.reportResourceUsername);
        assertNull(space.take(new FileTransferRequest(), null, 2000));
    }

    @Test
    void mailsAMissingReportAndRetriesAnUnreachableJasperServerLater() throws Exception {
        TransferJasperReportRequest request = new TransferJasperReportRequest();
        request.fileName = "flight_report_gone";
        request.reportResourceUrl = resourceURL + "/flights/flight_report_gone?fileData=true";
        String mail = new String(((SendMailRequest) write(request, new SendMailRequest(), 10000)).message);
        assertTrue(mail.contains("To: ops@mailer.example") && mail.contains("flight_report_gone could not found"), mail);

        // The socket is closed when the try block ends, leaving a local port that is most likely
        // not listening, so the request can't reach a server.
        try (ServerSocket closed = new ServerSocket(0)) {
            request.reportResourceUrl = "http://localhost:" + closed.getLocalPort() + "/jasperserver";
        }
        PublishLaterRequestEntry later = (PublishLaterRequestEntry) write(request, new PublishLaterRequestEntry(), 10000);
        // 600000 ms is ten minutes.
        assertEquals(600000L, later.writeAfterMS);
        assertEquals(request.reportResourceUrl, ((TransferJasperReportRequest) later.entry).reportResourceUrl);

        // a request whose mail can't be built is put back in the space
        worker.setParameters(Map.of("toEMailAddress", "ops at mailer"));
        request.reportResourceUrl = resourceURL + "/flights/flight_report_gone?fileData=true";
        space.write(request, null, Lease.FOREVER);
        // The pause lets the worker take the request before the test does, so the entry taken
        // below is the one put back.
        Thread.sleep(100);
        assertNotNull(space.take(new TransferJasperReportRequest(), null, 5000));
    }

    @Test
    void mailsAFailedFileTransferOnly() throws Exception {
        for (ResponseClassifier classifier : ResponseClassifier.values()) {
            TransferJasperReportRequest request = new TransferJasperReportRequest();
            // Gives the process a fresh id and this request as startedBy. The FileTransferRequest
            // made in its context below carries that id as sourceProcess.
            TransferJasperReportProcess process = Contextually.create(TransferJasperReportProcess.class, request);
            FileTransferResponse response = new FileTransferResponse();
            response.destinationComponent = TransferJasperReportWorker.class.getCanonicalName();
            response.destinationProcess = process.id;
            response.responseTo = Contextually.create(FileTransferRequest.class, process);
            response.classifier = classifier;
            response.failureReason = "disk full";
            response.refusalMessage = "not allowed";
            // a response that waited in vain for its process is put back, and served once the process comes
            Entry first = classifier == ResponseClassifier.Failed ? response : process;
            space.write(first, null, Lease.FOREVER);
            // Only for Failed is the response written first and left alone for 11 s before its
            // process is written; for the other classifiers the process is written first.
            Thread.sleep(first == response ? 11000 : 0);
            SendMailRequest mail = (SendMailRequest) write(first == response ? process : response, new SendMailRequest(), 3000);
            // Success must produce no mail and the other classifiers exactly one. Failed mails the
            // failureReason and Refused the refusalMessage, and the process is consumed in every
            // case.
            assertEquals(classifier == ResponseClassifier.Success, mail == null, classifier.name());
            assertTrue(mail == null || new String(mail.message).contains(classifier == ResponseClassifier.Failed ? "disk full" : "not allowed"));
            assertNull(space.take(process, null, 1));
        }
    }

    @Test
    void proxyRefusesParametersWithoutEndpointAndATimeoutThatIsNoDuration() {
        JasperServerProxy proxy = new JasperServerProxy();
        // Parameters without endpoint.url are refused at once, while a timeout that is not an ISO
        // duration only fails at start.
        assertThrows(RuntimeException.class, () -> proxy.setParameters(Map.of("endpoint.call.timeout", "PT1S")));
        proxy.setParameters(Map.of("endpoint.url", resourceURL, "endpoint.call.timeout", "ten seconds"));
        assertThrows(RuntimeException.class, proxy::start);
    }
}
