// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;

/**
 * Heartbeat of a manager; the manager is the resource.
 */
public class ManagerHeartbeat extends ClusterResourceNotification
{
    private static final long serialVersionUID = 1L;

    public ManagerHeartbeat(String clusterName, String memberName,
            String source)
    {
        super(NotificationStreamID.MONITORING, clusterName, memberName,
                memberName, ResourceType.MANAGER, source, ResourceState.ONLINE,
                null);
    }
}
