// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.config.TungstenProperties;

import java.util.Properties;

/**
 * An event about a resource sent by a user or script; the event data become the resource
 * properties.
 */
public class UserEventNotification extends ClusterResourceNotification
{
    private static final long serialVersionUID = 1L;

    /**
     * @param source host or component the event comes from
     * @param resourceName resource the event is about
     * @param state state text; it sets the resource state if it names a ResourceState, else the
     *            resource state is UNKNOWN
     * @param eventData event data, may be null
     */
    public UserEventNotification(String clusterName, String memberName,
            String source, String resourceName, String state,
            Properties eventData)
    {
        super(NotificationStreamID.MONITORING, clusterName, memberName,
                resourceName, ResourceType.UNDEFINED, source,
                toResourceState(state), toProperties(eventData));
        this.state = state;
    }

    private static ResourceState toResourceState(String state)
    {
        if (state == null)
            return ResourceState.UNKNOWN;
        try
        {
            return ResourceState.valueOf(state.trim().toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            return ResourceState.UNKNOWN;
        }
    }

    private static TungstenProperties toProperties(Properties eventData)
    {
        TungstenProperties props = new TungstenProperties();
        if (eventData != null)
            props.load(eventData);
        return props;
    }
}
