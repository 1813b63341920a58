// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;

/**
 * State of a manager, raised by the manager itself.
 */
public class ManagerNotification extends ClusterResourceNotification
{
    private static final long serialVersionUID = 1L;

    public ManagerNotification(NotificationStreamID streamID,
            String clusterName, String memberName, String resourceName,
            ResourceState resourceState)
    {
        super(streamID, clusterName, memberName, resourceName,
                ResourceType.MANAGER, memberName, resourceState, null);
    }
}
