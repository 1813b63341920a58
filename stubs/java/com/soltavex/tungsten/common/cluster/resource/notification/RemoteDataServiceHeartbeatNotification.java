// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;

/**
 * Heartbeat (or its absence) of a data service at another site.
 */
public class RemoteDataServiceHeartbeatNotification
        extends ClusterResourceNotification
{
    private static final long serialVersionUID = 1L;

    /**
     * @param memberName manager of the remote service that answered, may be null
     */
    public RemoteDataServiceHeartbeatNotification(String clusterName,
            String memberName, String remoteServiceName,
            ResourceState resourceState)
    {
        super(NotificationStreamID.MONITORING, clusterName, memberName,
                remoteServiceName, ResourceType.CLUSTER, memberName,
                resourceState, null);
    }
}
