// Stand-in for the maker's connector (router) program, which is not available: its link to the
// router gateway of one manager (manager/router/gateway/RouterGatewayServer). It does the
// handshake, then answers each command the gateway sends from the RouterManager state.
package com.soltavex.tungsten.standin.connector;

import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * Connects to host:port, and connects again after a pause when the link is
 * lost. Protocol: the router sends its properties (router.id); the gateway
 * answers with its properties (managers, maintenanceMode) and the cluster map;
 * then each command is one character followed by its arguments, and the router
 * answers with one properties object (key "error" for a failure).
 */
public class GatewayClient implements Runnable
{
    private static Logger       logger     = Logger.getLogger(GatewayClient.class);
    static final int            RETRY_MSECS = 5000;

    private final RouterManager router;
    private final String        host;
    private final int           port;
    private volatile Socket     socket;
    private volatile boolean    stopped    = false;

    public GatewayClient(RouterManager router, String host, int port)
    {
        this.router = router;
        this.host = host;
        this.port = port;
    }

    public void run()
    {
        while (!stopped)
        {
            try
            {
                socket = new Socket(host, port);
                logger.info(String.format("Connected to the gateway at %s:%d", host, port));
                serve(new BufferedReader(new InputStreamReader(socket.getInputStream())),
                        new PrintWriter(socket.getOutputStream()));
            }
            catch (IOException e)
            {
                if (!stopped)
                    logger.info(String.format("No link to the gateway at %s:%d: %s", host, port, e));
            }
            close();
            try
            {
                if (!stopped)
                    Thread.sleep(RETRY_MSECS);
            }
            catch (InterruptedException e)
            {
                return;
            }
        }
    }

    private void serve(BufferedReader in, PrintWriter out) throws IOException
    {
        TungstenProperties hello = new TungstenProperties();
        hello.setString("router.id", router.getRouterId());
        hello.send(out);
        TungstenProperties managerProps = TungstenProperties.createFromStream(in);
        logger.info("Gateway properties: " + managerProps);
        router.setMaintenanceMode(managerProps.getString("maintenanceMode"));
        router.setClusterMap(TungstenProperties.createFromStream(in).getObject(
                TungstenProperties.CLUSTER_MAP));

        int command;
        while ((command = in.read()) != -1)
        {
            TungstenProperties args = TungstenProperties.createFromStream(in);
            TungstenProperties reply;
            try
            {
                reply = execute((char) command, args);
            }
            catch (Exception e)
            {
                logger.warn("Command " + (char) command + " failed", e);
                reply = new TungstenProperties();
                reply.setString("error", e.toString());
            }
            reply.send(out);
        }
    }

    /** Runs one gateway command; the commands are those of ClusterManagementHandler. */
    TungstenProperties execute(char command, TungstenProperties args)
    {
        logger.info("Command " + command + " " + args);
        TungstenProperties reply = new TungstenProperties();
        String service = args.getString("serviceName");
        switch (command)
        {
            case 'm' :
                for (TungstenProperties ds : router.getDataSourceMap(service).values())
                    reply.setObject(ds.getString("name"), ds);
                break;
            case 'c' :
                router.setClusterMap(args.getObject(TungstenProperties.CLUSTER_MAP));
                break;
            case 't' :
                reply = router.getSessionStatistics(service);
                break;
            case 'f' :
                router.offline();
                break;
            case 'n' :
                router.online();
                break;
            case 's' :
                reply.setString("result", ":" + router.statusText());
                break;
            case 'r' :
                router.removeDs(service, (TungstenProperties) args.getObject("dsToRemove"));
                break;
            case 'u' :
                router.updateDs(service, (TungstenProperties) args.getObject("dsToUpdate"));
                break;
            case 'p' :
                router.putNotification(args.subset("notification.", true));
                break;
            case 'a' :
                router.setMaintenanceMode(args.getString("maintenanceMode"));
                break;
            case 'e' :
                router.resetClusterView();
                break;
            case 'E' :
                reply.setString("result", router.traceEnable(args.getBoolean("enableFlag")));
                break;
            case 'T' :
                reply.setString("result", router.trace(args.getString("vectorPath"),
                        args.getBoolean("enableFlag")));
                break;
            case 'L' :
                reply.setString("result", router.traceList());
                break;
            case 'R' :
                reply.setString("result", router.traceReset());
                break;
            default :
                reply.setString("error", "Unknown command " + command);
        }
        return reply;
    }

    /** Stops connecting and drops the link. */
    public void stop()
    {
        stopped = true;
        close();
    }

    private void close()
    {
        Socket s = socket;
        socket = null;
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }
}
