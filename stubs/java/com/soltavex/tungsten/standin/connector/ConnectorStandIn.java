// Stand-in for the maker's connector (router) program, which is not available: its main class.
// It registers with the router gateway of each manager in its settings and serves the
// RouterManager MBean over JMX for the managers' older router protocol.
package com.soltavex.tungsten.standin.connector;

import com.soltavex.tungsten.common.jmx.JmxManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;

/**
 * Usage: ConnectorStandIn &lt;connector.properties&gt;
 * <p>
 * Keys: router.id (the name the managers list), managers (host:port of each
 * manager's router gateway, comma separated), router.host and router.rmi_port
 * (JMX service "router"; the bean port is router.rmi_port + 1).
 */
public class ConnectorStandIn
{
    private static Logger             logger  = Logger.getLogger(ConnectorStandIn.class);

    private final RouterManager       router;
    private final List<GatewayClient> clients = new ArrayList<GatewayClient>();

    /** Creates the router and starts one gateway client per "host:port" in managers. */
    public ConnectorStandIn(String routerId, String managers)
    {
        router = new RouterManager(routerId);
        for (String manager : managers.split(","))
        {
            String[] hostPort = manager.trim().split(":");
            GatewayClient client = new GatewayClient(router, hostPort[0],
                    Integer.parseInt(hostPort[1]));
            clients.add(client);
            Thread t = new Thread(client, "GatewayClient-" + manager.trim());
            t.setDaemon(true);
            t.start();
        }
    }

    public RouterManager getRouter()
    {
        return router;
    }

    /** Drops every gateway link, as a connector that goes away. */
    public void stop()
    {
        for (GatewayClient client : clients)
            client.stop();
    }

    public static void main(String[] argv) throws Exception
    {
        if (System.getProperty("log4j.configuration") == null)
            BasicConfigurator.configure();
        if (argv.length != 1)
        {
            System.err.println("Usage: ConnectorStandIn <connector.properties>");
            System.exit(1);
        }
        Properties props = new Properties();
        InputStream in = new FileInputStream(argv[0]);
        try
        {
            props.load(in);
        }
        finally
        {
            in.close();
        }

        ConnectorStandIn connector = new ConnectorStandIn(props.getProperty(
                "router.id").trim(), props.getProperty("managers").trim());
        int rmiPort = Integer.parseInt(props.getProperty("router.rmi_port", "10999").trim());
        final JmxManager jmxManager = new JmxManager(props.getProperty(
                "router.host", "localhost").trim(), rmiPort + 1, rmiPort, "router");
        jmxManager.start();
        JmxManager.registerMBean(connector.getRouter(), RouterManager.class);
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            public void run()
            {
                jmxManager.stop();
            }
        });
        logger.info(String.format("Connector stand-in '%s': managers %s, JMX service 'router' at RMI port %d",
                connector.getRouter().getRouterId(), props.getProperty("managers"), rmiPort));
        Thread.currentThread().join();
    }
}
