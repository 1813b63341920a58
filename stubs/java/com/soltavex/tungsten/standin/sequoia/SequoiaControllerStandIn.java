// Stand-in for a Sequoia controller, which is not available: its main class. It serves over JMX
// (RMI registry port, connector on port + 1) the controller, virtual database and backend MBeans
// whose attributes the monitor's SequoiaBackendChecker reads.
package com.soltavex.tungsten.standin.sequoia;

import com.soltavex.tungsten.common.jmx.JmxManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Usage: SequoiaControllerStandIn -host name -port n [-service name] [-domain name] -vdb name
 * [datasource.properties ...]
 * <p>
 * One virtual database with one backend per data source file (keys name, url, driver, as in
 * cluster-home/cluster/&lt;service&gt;/datasource/). Defaults: service "controller", domain
 * "sequoia".
 */
public class SequoiaControllerStandIn
{
    private static Logger logger = Logger.getLogger(SequoiaControllerStandIn.class);

    public static void main(String[] argv) throws Exception
    {
        if (System.getProperty("log4j.configuration") == null)
            BasicConfigurator.configure();

        String host = null;
        int port = -1;
        String service = "controller";
        String domain = "sequoia";
        String vdb = null;
        int i = 0;
        for (; i + 1 < argv.length && argv[i].startsWith("-"); i += 2)
        {
            if (argv[i].equals("-host"))
                host = argv[i + 1];
            else if (argv[i].equals("-port"))
                port = Integer.parseInt(argv[i + 1]);
            else if (argv[i].equals("-service"))
                service = argv[i + 1];
            else if (argv[i].equals("-domain"))
                domain = argv[i + 1];
            else if (argv[i].equals("-vdb"))
                vdb = argv[i + 1];
            else
                break;
        }
        if (host == null || port < 0 || vdb == null)
        {
            System.err.println("Usage: SequoiaControllerStandIn -host name -port n [-service name] [-domain name] -vdb name [datasource.properties ...]");
            System.exit(1);
        }

        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        Controller controller = new Controller(host + ":" + port);
        controller.getVirtualDatabaseNames().add(vdb);
        VirtualDataBase database = new VirtualDataBase();
        for (; i < argv.length; i++)
        {
            Properties ds = new Properties();
            InputStream in = new FileInputStream(new File(argv[i]));
            try
            {
                ds.load(in);
            }
            finally
            {
                in.close();
            }
            String name = ds.getProperty("name");
            Hashtable<String, String> keys = new Hashtable<String, String>();
            keys.put("type", "VirtualDataBase.Backend");
            keys.put("VirtualDataBase", vdb);
            keys.put("name", name);
            server.registerMBean(new Backend(ds.getProperty("url"), ds
                    .getProperty("driver")), new ObjectName(domain, keys));
            database.getAllBackendNames().add(name);
        }
        Hashtable<String, String> keys = new Hashtable<String, String>();
        keys.put("type", "VirtualDataBase");
        keys.put("name", vdb);
        server.registerMBean(database, new ObjectName(domain, keys));
        server.registerMBean(controller, new ObjectName(domain, "type", "Controller"));

        new JmxManager(host, port + 1, port, service).start();
        logger.info(String.format(
                "Sequoia controller stand-in %s: virtual database '%s', backends %s, JMX service '%s', domain '%s'",
                controller.getControllerName(), vdb, database.getAllBackendNames(), service, domain));
        Thread.currentThread().join();
    }
}
