// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * Tells that the cluster configuration changed; the properties carry the change.
 */
public class ClusterConfigurationNotification extends ClusterResourceNotification
{
    private static final long serialVersionUID = 1L;

    public ClusterConfigurationNotification(String clusterName,
            String memberName, String source, String resourceName,
            ResourceState resourceState, TungstenProperties resourceProps)
    {
        super(NotificationStreamID.MONITORING, clusterName, memberName,
                resourceName, ResourceType.CONFIGURATION, source,
                resourceState, resourceProps);
    }
}
