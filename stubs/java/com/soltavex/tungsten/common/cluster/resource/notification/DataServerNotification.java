// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.DataServer;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * State of a database server as found by a checker, with the last check error if any.
 */
public class DataServerNotification extends ClusterResourceNotification
{
    private static final long serialVersionUID = 1L;

    private DataServer        dataServer;
    private Exception         lastException    = null;

    public DataServerNotification(String clusterName, String memberName,
            String resourceName, ResourceState resourceState, String source,
            DataServer dataServer, TungstenProperties resourceProps)
    {
        super(NotificationStreamID.MONITORING, clusterName, memberName,
                resourceName, ResourceType.DATASERVER, source, resourceState,
                resourceProps);
        this.dataServer = dataServer;
    }

    /** Records the error of the last check; null clears it. */
    public void setLastException(Exception lastException)
    {
        this.lastException = lastException;
    }

    /**
     * Adds the data server and the last error to the notification properties.
     */
    public TungstenProperties toProperties()
    {
        TungstenProperties props = super.toProperties();
        if (dataServer != null)
        {
            putString(props, "dataServerHost", dataServer.getHost());
            putString(props, "dataServerUrl", dataServer.getUrl());
            props.setLong("lastResponseTime", dataServer.getLastResponseTime());
            props.setLong("minResponseTime", dataServer.getMinResponseTime());
            props.setLong("maxResponseTime", dataServer.getMaxResponseTime());
        }
        if (lastException != null)
            putString(props, "lastException", lastException.toString());
        return props;
    }
}
