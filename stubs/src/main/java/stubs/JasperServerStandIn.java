/*
 * Stand-in for a JasperServer: no registry here serves one. Serves a folder as a JasperServer repository
 * on localhost: ManagementService.list over SOAP and the files' bytes over the REST resource URL.
 */
package stubs;

import com.dortanex.jasperserver.services.repository.ManagementService;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

@WebService(endpointInterface = "com.dortanex.jasperserver.services.repository.ManagementService",
        targetNamespace = "http://www.dortanex.com/jasperserver/services/repository",
        serviceName = "ManagementServiceService", portName = "repository")
public class JasperServerStandIn implements ManagementService {

    private static final Pattern URI_STRING = Pattern.compile("uriString=\"([^\"]*)\"");

    private final Path repository;

    public JasperServerStandIn(Path repository) {
        this.repository = repository;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("JasperServer stand-in serving " + args[1] + " at http://localhost:" + server.getAddress().getPort() + "/jasperserver");
    }

    public static HttpServer start(int port, Path repository) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        JasperServerStandIn standIn = new JasperServerStandIn(repository);
        // No credentials are checked here, unlike JasperServer, whose repository service requires
        // login.
        Endpoint.create(standIn).publish(server.createContext("/jasperserver/services/repository"));
        server.createContext("/jasperserver/rest/resource", standIn::download);
        server.start();
        return server;
    }

    /** Lists the folder the request's uriString names, as JasperServer's repository service does */
    @Override
    public String list(String requestXmlString) {
        Matcher uriString = URI_STRING.matcher(requestXmlString);
        String folder = uriString.find() ? uriString.group(1) : "/";
        StringBuilder result = new StringBuilder("<operationResult><returnCode>0</returnCode>");
        File[] files = repository.resolve("." + folder).toFile().listFiles();
        for (File file : files == null ? new File[0] : files) {
            result.append(String.format("<resourceDescriptor name=\"%s\" wsType=\"%s\" uriString=\"%s/%1$s\" isNew=\"false\"><creationDate>%d</creationDate></resourceDescriptor>",
                    file.getName(), file.isDirectory() ? "folder" : "contentResource", folder, file.lastModified()));
        }
        return result.append("</operationResult>").toString();
    }

    private void download(HttpExchange exchange) throws IOException {
        Path file = repository.resolve("." + exchange.getRequestURI().getPath().substring("/jasperserver/rest/resource".length()));
        byte[] data = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
        try (OutputStream body = exchange.getResponseBody()) {
            if (data != null) {
                body.write(data);
            }
        }
    }
}
