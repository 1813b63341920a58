// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * State of a replicator; the properties are the replicator's status.
 */
public class ReplicatorNotification extends ClusterResourceNotification
{
    private static final long serialVersionUID = 1L;

    /**
     * @param source checker that produced the notification
     * @param resourceName replicator name (its source id)
     * @param resourceProps replicator status; its "state" entry, when present, is the state text
     */
    public ReplicatorNotification(String clusterName, String memberName,
            String source, String resourceName, ResourceState resourceState,
            TungstenProperties resourceProps)
    {
        super(NotificationStreamID.MONITORING, clusterName, memberName,
                resourceName, ResourceType.REPLICATOR, source, resourceState,
                resourceProps);
        if (resourceProps != null && resourceProps.getString("state") != null)
            this.state = resourceProps.getString("state");
    }

    /**
     * Maps the state text a replicator reports onto a resource state. ONLINE and SYNCHRONIZING
     * come from ONLINE and GOING-ONLINE states, SUSPECT from an OFFLINE:ERROR state, OFFLINE from
     * other OFFLINE or GOING-OFFLINE states and STOPPED from STOPPED or STOPPING. A null or
     * unrecognised text gives UNKNOWN.
     */
    public static ResourceState replicatorStateToResourceState(String replicatorState)
    {
        if (replicatorState == null)
            return ResourceState.UNKNOWN;
        String state = replicatorState.trim().toUpperCase();
        if (state.startsWith("ONLINE"))
            return ResourceState.ONLINE;
        if (state.startsWith("GOING-ONLINE"))
            return ResourceState.SYNCHRONIZING;
        if (state.startsWith("OFFLINE:ERROR"))
            return ResourceState.SUSPECT;
        if (state.startsWith("OFFLINE") || state.startsWith("GOING-OFFLINE"))
            return ResourceState.OFFLINE;
        if (state.startsWith("STOPP"))
            return ResourceState.STOPPED;
        try
        {
            return ResourceState.valueOf(state);
        }
        catch (IllegalArgumentException e)
        {
            return ResourceState.UNKNOWN;
        }
    }
}
