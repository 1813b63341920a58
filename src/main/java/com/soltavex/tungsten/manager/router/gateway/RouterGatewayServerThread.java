package com.soltavex.tungsten.manager.router.gateway;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.DataServicesConfiguration;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * This class is instantiated for each client that talks to RouterGatewayServer. It maintains
 * input and output streams and sends commands to the client, reading back
 * its replies over the same connection.
 */

public class RouterGatewayServerThread implements Runnable
{
    private static final Logger logger             = Logger
                                                           .getLogger(RouterGatewayServerThread.class);
    private int                 timeoutMsecs       = 0;
    private Socket              socket             = null;
    private String              routerHost         = "unknown";

    BufferedReader              in                 = null ;
    PrintWriter                 out                = null ;
    private boolean             done               = false;
    ClusterConfigurationService configService      = null ;

    /**
     * Creates a new RouterGatewayServerThread instance
     * @param s Socket connection to the client
     * @param timeoutMsecs Timeout in ms for client queries.
     */
    public RouterGatewayServerThread(Socket s, int timeoutMsecs)
    {
        socket = s;
        this.timeoutMsecs = timeoutMsecs;
    }

    /**
     * Enters a client handling loop until current handler is no more needed.
     */
    public void run()
    {
        try
        {
            configService = ClusterConfigurationService.getInstance(null, true);

            if (!configService.getServiceMgr().isSynchronizedWithCoordinator()) {
                configService.waitForClusterSynchronization();
            }
        }
        catch (ClusterManagerException c)
        {
            logger.error(String.format(
                    "Unable to start because of the following exception:\n%s",
                    c), c);
            shutdown();
            return;
        }

        SocketAddress clientAddr = socket.getRemoteSocketAddress();

        if (logger.isDebugEnabled())
            logger.debug("[SERVER] New client connection from: " + clientAddr);

        try
        {
            socket.setTcpNoDelay(true);
            // define a blocking-time limit on a socket from which it will wait
            // for information
            socket.setSoTimeout(timeoutMsecs);
            in = new BufferedReader(new InputStreamReader(
                    socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream());

            if (logger.isTraceEnabled())
                logger.trace("[SERVER] Starting handshake with " + clientAddr);

            doHandShake();

            if (logger.isTraceEnabled())
                logger.trace("[SERVER] Starting command loop");

            // Wait until shutdown method is called.
            synchronized (this)
            {
                while (!done)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
            if (logger.isTraceEnabled())
                logger.trace("[SERVER] Command loop ended - exiting");
        }
        catch (Exception e)
        {
            logger.error("[SERVER] Got error while talking to client "
                    + clientAddr, e);
            shutdown();
            return;
        }
        finally
        {
            RouterGatewayProxy.unregister(this);
        }
    }

    /** Starts client/server dialog by 
     * <ul>
     * <li><i>[C->S]</i> exchanging pertinent information about the client and server.</li>
     * <li><i>[S->C]</i> handing over relevant cluster map information.</li>
     * </ul>
     * @throws IOException If connection is prematurely terminated or the
     *             client properties cannot be read.
     */
    private void doHandShake() throws IOException
    {
        if (logger.isTraceEnabled())
            logger.trace("[SERVER] Handshake: reading client properties");

        TungstenProperties reusableTP = null;

        try
        {
            reusableTP = TungstenProperties.createFromStream(in);
        }
        catch (Exception e)
        {
            IOException ioe = new IOException(
                    "Unable to read properties from stream because of "
                            + e.getLocalizedMessage());

            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }

        if (logger.isInfoEnabled())
            logger.info("[SERVER] Handshake: router declared following properties: "
                    + reusableTP);

        if (logger.isTraceEnabled())
            logger.trace("[SERVER] Handshake: registering to command dispatcher");

        setRouterHost(reusableTP.getString("router.id"));

        RouterGatewayProxy.register(this);
        reusableTP.clear();

        if (logger.isInfoEnabled())
            logger.info("[SERVER] Handshake: handler " + toString()
                    + " initialized");

        if (logger.isTraceEnabled())
            logger.trace("[SERVER] Handshake: sending back cluster config");

        reusableTP.put("router.id", getRouterId());

        Set<String> managers = RouterGatewayServer.getServiceManager()
                .getClusterMemberMap().keySet();
        reusableTP.setStringList("managers", new ArrayList<String>(managers));
        reusableTP.setString("maintenanceMode",
                RouterGatewayServer.getServiceManager()
                        .thePolicyManagerMode());
        reusableTP.send(out);

        Map<String, Map<String, TungstenProperties>> clusterMap = null;
        try
        {
            clusterMap = ClusterConfigurationService.getDataServicesMap();
        }
        catch (Exception e)
        {
            logger.fatal("Could not get cluster map!");
        }

        reusableTP.clear();
        reusableTP.setClusterMap(filterCompositeDataServices(clusterMap, configService.getServiceMgr()
                .getGroupName()));

        if (logger.isTraceEnabled())
            logger.trace("[SERVER] Handshake: sending cluster map:"
                    + clusterMap);
        reusableTP.send(out);

        if (logger.isTraceEnabled())
            logger.trace("[SERVER] Handshake: finished!");
    }

    /**
     * Closes the connection with client and releases the waiting handler loop.
     */
    public void shutdown()
    {
        if (logger.isInfoEnabled())
            logger.info("[SERVER] Shutting down handler for router "
                    + getRouterId());

        if (out != null)
            out.close();

        try
        {
            if (in != null)
                in.close();
        }
        catch (IOException ignored)
        {
        }

        try
        {
            socket.close();
        }
        catch (IOException ignored)
        {
        }

        // Release the command/reply loop.
        synchronized (this)
        {
            done = true;
            notify();
        }
    }

    public synchronized TungstenProperties sendCommand(char command,
            int timeoutMsecs, TungstenProperties args) throws IOException
    {
        if (logger.isTraceEnabled())
            logger.info("Sending command " + command + " with args " + args);

        socket.setSoTimeout(timeoutMsecs);
        out.write((byte) command);

        if (args == null)
            args = new TungstenProperties();

        args.send(out);

        try
        {
            return TungstenProperties.createFromStream(in);
        }
        catch (Exception e)
        {
            IOException ioe = new IOException(
                    "Unable to read properties from stream because of "
                            + e.getLocalizedMessage());
            ioe.setStackTrace(e.getStackTrace());
            throw ioe;
        }
    }

    public void setRouterHost(String host)
    {
        routerHost = host;
    }

    public String getRouterHost()
    {
        return routerHost;
    }

    public String getRouterId()
    {
        return getRouterHost() + "#" + hashCode();
    }

    @Override
    public String toString()
    {
        return "RouterGatewayServerThread@" + getRouterId();
    }
    
    /**
     * Filter composite data services of a cluster map so that each of them only
     * keeps the entry for the given data service.
     * @param clusterMap The cluster map to filter composite data services from.
     * @param dataServiceName The data service name to keep.
     * @return The filtered cluster map.
     */
    public static Map<String, Map<String, TungstenProperties>> filterCompositeDataServices(Map<String, Map<String, TungstenProperties>> clusterMap, String dataServiceName)
    {
    	// Physical data services are left untouched; only composite ones are filtered.
        for (String repDataServiceName : clusterMap.keySet())
        {
            if (DataServicesConfiguration.isPhysicalDataService(repDataServiceName))
                continue;

            Map<String, TungstenProperties> dsMap = clusterMap
                    .get(repDataServiceName);
            Vector<String> datasources = new Vector<String>();
            datasources.addAll(dsMap.keySet());
            Vector<String> dsToRemove = null;

            for (String dsName : datasources)
            {
                if (!dataServiceName.equals(dsName))
                {
                    if (dsToRemove == null)
                        dsToRemove = new Vector<String>();

                    dsToRemove.add(dsName);
                }
            }

            if (dsToRemove != null)
                for (String s : dsToRemove)
                {
                    dsMap.remove(s);
                }
        }
		
		return clusterMap;
	}
}
