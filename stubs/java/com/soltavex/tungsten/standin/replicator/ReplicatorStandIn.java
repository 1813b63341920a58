// Stand-in for the maker's replicator program, which is not available: its main class. It starts
// an RMI registry and a JMX connector server and registers the replicator MBeans the cluster
// manager imports and calls.
package com.soltavex.tungsten.standin.replicator;

import com.soltavex.tungsten.common.jmx.JmxManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Usage: ReplicatorStandIn [-props file] [-host name] [-port n] [-beanPort n] [-masterPort n]
 * [-service name] [-dataService name] [-role master|slave|relay] [-master host]
 * [-backupDir dir] [-maps]
 * <p>
 * The properties file is read first (for example the replicator's static-&lt;service&gt;.properties
 * that the manager also reads); its keys replicator.rmi_port, replicator.role,
 * replicator.master.connect.uri and replicator.resource* are used, and options override them.
 * The data service name defaults to X of a file named static-X.properties. -maps makes the status
 * and capabilities operations answer with plain maps, as the open-source manager proxy expects.
 */
public class ReplicatorStandIn
{
    private static Logger logger = Logger.getLogger(ReplicatorStandIn.class);

    public static void main(String[] argv) throws Exception
    {
        if (System.getProperty("log4j.configuration") == null)
            BasicConfigurator.configure();

        File propsFile = null;
        String host = null;
        String port = null;
        String beanPort = null;
        String masterPort = null;
        String service = "replicator";
        String dataService = null;
        String role = null;
        String master = null;
        String backupDir = null;
        boolean maps = false;

        for (int i = 0; i < argv.length; i++)
        {
            String arg = argv[i];
            if (arg.equals("-maps"))
            {
                maps = true;
                continue;
            }
            if (i + 1 >= argv.length)
                usage("Missing value for " + arg);
            String value = argv[++i];
            if (arg.equals("-props"))
                propsFile = new File(value);
            else if (arg.equals("-host"))
                host = value;
            else if (arg.equals("-port"))
                port = value;
            else if (arg.equals("-beanPort"))
                beanPort = value;
            else if (arg.equals("-masterPort"))
                masterPort = value;
            else if (arg.equals("-service"))
                service = value;
            else if (arg.equals("-dataService"))
                dataService = value;
            else if (arg.equals("-role"))
                role = value;
            else if (arg.equals("-master"))
                master = value;
            else if (arg.equals("-backupDir"))
                backupDir = value;
            else
                usage("Unknown option " + arg);
        }

        Properties props = new Properties();
        if (propsFile != null)
        {
            InputStream in = new FileInputStream(propsFile);
            try
            {
                props.load(in);
            }
            finally
            {
                in.close();
            }
            String fileName = propsFile.getName();
            if (dataService == null && fileName.startsWith("static-")
                    && fileName.endsWith(".properties"))
                dataService = fileName.substring("static-".length(), fileName.length()
                        - ".properties".length());
        }
        if (dataService == null)
            usage("No data service name: give -dataService or a -props file named static-<service>.properties");
        if (host == null)
            host = InetAddress.getLocalHost().getHostName();
        int rmiPort = Integer.parseInt(port != null ? port : props.getProperty(
                "replicator.rmi_port", "10000").trim());
        int connectorPort = beanPort != null ? Integer.parseInt(beanPort) : rmiPort + 1;
        int masterRmiPort = masterPort != null ? Integer.parseInt(masterPort) : rmiPort;
        if (role == null)
            role = props.getProperty("replicator.role", "slave").trim();
        String masterUri = master != null ? "thl://" + master + "/" : props
                .getProperty("replicator.master.connect.uri");
        File backups = new File(backupDir != null ? backupDir : new File(
                System.getProperty("java.io.tmpdir"), "replicator-backups-" + host).getPath());

        OpenReplicatorManager replicator = new OpenReplicatorManager(dataService, host,
                masterRmiPort, service, role, masterUri, props, propsFile, backups, maps);

        final JmxManager jmxManager = new JmxManager(host, connectorPort, rmiPort, service);
        jmxManager.start();
        JmxManager.registerMBean(replicator, OpenReplicatorManager.class);
        JmxManager.registerMBean(new ReplicatorManager(replicator), ReplicatorManager.class);
        JmxManager.registerMBean(new ReplicatorMonitor(replicator), ReplicatorMonitor.class);
        JmxManager.registerMBean(new ReplicationServiceManager(replicator),
                ReplicationServiceManager.class);
        replicator.start();
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                jmxManager.stop();
            }
        });

        logger.info(String.format(
                "Replicator stand-in for service '%s' on host %s: role %s, JMX service '%s' at RMI port %d, backups in %s",
                dataService, host, role, service, rmiPort, backups));
        Thread.currentThread().join();
    }

    private static void usage(String message)
    {
        System.err.println(message);
        System.err.println("Usage: ReplicatorStandIn [-props file] [-host name] [-port n] [-beanPort n]"
                + " [-masterPort n] [-service name] [-dataService name] [-role master|slave|relay]"
                + " [-master host] [-backupDir dir] [-maps]");
        System.exit(1);
    }
}
