/*
 * Stand-in for Rio, which no registry here serves: does Rio's part for the two service beans from a
 * properties file, with the in-memory JavaSpace, then writes one FindAndTransferJasperReport.
 */
package stubs;

import com.dortanex.reporting.jasperserver.FindAndTransferJasperReport;
import com.dortanex.reporting.jasperserver.proxy.JasperServerProxy;
import com.dortanex.reporting.jasperserver.rio.TransferJasperReportWorkerService;

import java.io.FileReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import net.jini.core.lease.Lease;

public class RioStandIn {

    public static void main(String[] args) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(args[0])) {
            properties.load(reader);
        }
        Map<String, Object> parameters = new HashMap<>();
        properties.stringPropertyNames().forEach(name -> parameters.put(name, properties.getProperty(name)));

        JasperServerProxy proxy = new JasperServerProxy();
        proxy.setParameters(parameters);
        proxy.start();

        InMemoryJavaSpace space = new InMemoryJavaSpace();
        TransferJasperReportWorkerService worker = new TransferJasperReportWorkerService();
        worker.setJasperService(proxy);
        worker.setJavaSpace(space);
        worker.setParameters(parameters);
        worker.start();

        FindAndTransferJasperReport request = new FindAndTransferJasperReport();
        for (Field field : FindAndTransferJasperReport.class.getFields()) {
            if (properties.containsKey(field.getName())) {
                field.set(request, properties.getProperty(field.getName()));
            }
        }
        space.write(request, null, Lease.FOREVER);
        Thread.currentThread().join();
    }
}
