// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.Serializable;

/**
 * Base of all notifications about the state of a cluster resource. Notifications travel between
 * managers and are inserted as facts into the rules engine.
 */
public class ClusterResourceNotification implements Serializable
{
    private static final long    serialVersionUID = 1L;

    protected NotificationStreamID streamID;
    protected String             clusterName;
    protected String             memberName;
    protected String             resourceName;
    protected ResourceType       resourceType;
    protected String             source;
    protected ResourceState      resourceState;
    protected String             state;
    protected TungstenProperties resourceProps;
    protected long               timeSent;
    protected long               timeReceived     = 0;

    /**
     * @param streamID stream the notification belongs to
     * @param clusterName cluster (data service) of the resource
     * @param memberName member that reports the resource
     * @param resourceName name of the resource
     * @param resourceType kind of the resource
     * @param source who produced the notification
     * @param resourceState state of the resource
     * @param resourceProps properties of the resource, may be null
     */
    public ClusterResourceNotification(NotificationStreamID streamID,
            String clusterName, String memberName, String resourceName,
            ResourceType resourceType, String source,
            ResourceState resourceState, TungstenProperties resourceProps)
    {
        this.streamID = streamID;
        this.clusterName = clusterName;
        this.memberName = memberName;
        this.resourceName = resourceName;
        this.resourceType = resourceType;
        this.source = source;
        this.resourceState = resourceState;
        this.state = resourceState == null ? null : resourceState.toString();
        this.resourceProps = resourceProps;
        this.timeSent = System.currentTimeMillis();
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public String getMemberName()
    {
        return memberName;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public ResourceType getResourceType()
    {
        return resourceType;
    }

    public String getSource()
    {
        return source;
    }

    public ResourceState getResourceState()
    {
        return resourceState;
    }

    /** Changes the state of this notification; the state text follows it. */
    public void setResourceState(ResourceState resourceState)
    {
        this.resourceState = resourceState;
        this.state = resourceState == null ? null : resourceState.toString();
    }

    /** State as text: the resource's own state text where it reports one, else the state name. */
    public String getState()
    {
        return state;
    }

    public TungstenProperties getResourceProps()
    {
        return resourceProps;
    }

    public void setResourceProps(TungstenProperties resourceProps)
    {
        this.resourceProps = resourceProps;
    }

    /** Creation time in epoch milliseconds. */
    public long getTimeSent()
    {
        return timeSent;
    }

    /** Arrival time in epoch milliseconds, 0 until stamped. */
    public long getTimeReceived()
    {
        return timeReceived;
    }

    public void setTimeReceived(long timeReceived)
    {
        this.timeReceived = timeReceived;
    }

    /**
     * Returns the fields of this notification as properties; the resource properties are nested
     * under "resourceProps" when present.
     */
    public TungstenProperties toProperties()
    {
        TungstenProperties props = new TungstenProperties();
        putString(props, "notificationType", getClass().getSimpleName());
        putString(props, "streamID", streamID == null ? null : streamID
                .toString());
        putString(props, "clusterName", clusterName);
        putString(props, "memberName", memberName);
        putString(props, "resourceName", resourceName);
        putString(props, "resourceType", resourceType == null
                ? null
                : resourceType.toString());
        putString(props, "source", source);
        putString(props, "resourceState", resourceState == null
                ? null
                : resourceState.toString());
        putString(props, "state", state);
        props.setLong("timeSent", timeSent);
        props.setLong("timeReceived", timeReceived);
        if (resourceProps != null)
            props.setObject("resourceProps", resourceProps);
        return props;
    }

    protected static void putString(TungstenProperties props, String key,
            String value)
    {
        if (value != null)
            props.setString(key, value);
    }

    public String toString()
    {
        return String.format("%s: %s/%s/%s/%s, STATE=%s, SOURCE=%s",
                getClass().getSimpleName(), clusterName, memberName,
                resourceType, resourceName, state, source);
    }
}
