// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;

/**
 * Heartbeat of a cluster member.
 */
public class ClusterMemberHeartbeat extends ClusterResourceNotification
{
    private static final long serialVersionUID = 1L;

    public ClusterMemberHeartbeat(String clusterName, String memberName,
            String resourceName, ResourceState resourceState, String source)
    {
        super(NotificationStreamID.MONITORING, clusterName, memberName,
                resourceName, ResourceType.MEMBER, source, resourceState, null);
    }
}
