// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * Marks a synchronization point of the cluster.
 */
public class ClusterSynchronizationNotification extends ClusterResourceNotification
{
    private static final long serialVersionUID = 1L;

    public ClusterSynchronizationNotification(String clusterName,
            String memberName, String source, ResourceType resourceType,
            String resourceName, ResourceState resourceState,
            TungstenProperties resourceProps)
    {
        super(NotificationStreamID.MONITORING, clusterName, memberName,
                resourceName, resourceType, source, resourceState,
                resourceProps);
    }
}
