/*
 * Starts the manager's HTTP API: it registers the helper and context with the API bridge
 * singleton, then starts a server on the given URI and port serving the resources package. Last it
 * mounts a ClusterHTTPHandler at "/manager".
 */
package com.soltavex.tungsten.manager.service;

import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.manager.api.ManagerApiBridge;
import com.soltavex.tungsten.manager.api.server.APIServerLauncher;

import java.io.IOException;

import javax.naming.ConfigurationException;

public class ClusterHTTPService
{
    private ClusterManagementHelper cluster    = null;
    private String                  context    = null;

    public ClusterHTTPService(ClusterManagementHelper cluster, String context, String listenUri, int port) throws IOException, ConfigurationException
    {
        this.context = context;
        this.cluster = cluster;

        ManagerApiBridge.INSTANCE.init(cluster, context);

        APIServerLauncher grizzlyServerLauncher = new APIServerLauncher();
        grizzlyServerLauncher.setup(listenUri, port, context, "com.soltavex.tungsten.manager.api.resources");
        grizzlyServerLauncher.startServer();
        // The handler's path and root context are fixed to "/manager", whatever context was passed
        // in.
        grizzlyServerLauncher.addContext("/manager", new ClusterHTTPHandler("/manager", cluster));

    }

    public ClusterManagementHelper getCluster()
    {
        return cluster;
    }

    /**
     * Only replaces this field; the bridge and handler keep the helper they got in the
     * constructor.
     */
    public void setCluster(ClusterManagementHelper cluster)
    {
        this.cluster = cluster;
    }

    public String getContext()
    {
        return context;
    }

    public void setContext(String context)
    {
        this.context = context;
    }
}
