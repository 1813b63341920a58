package com.soltavex.tungsten.cluster.manager.alarm;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

import java.io.Serializable;

/** This tracks a Cluster Alarm and its attributes.
 * 
 *
 */
public class ClusterAlarm implements Serializable
{
    private static final long serialVersionUID = 1987937561252489790L;
    private String           description        = null;
    private AlarmState       state              = AlarmState.UNDEFINED;
    private AlarmSeverity    severity           = AlarmSeverity.INFORMATION;
    /**
     * One dispatch is counted from the start, so an alarm built with a maximum of 1 reports
     * expired before any increment().
     */
    private int              dispatchCount      = 1;
    private int              maxDispatchCount   = 1;
    private boolean          expired            = false;
    private ResourceType     resourceType;
    private ResourceState    resourceState;
    private String           resourceName;
    private long             timeTriggered;
    private long             timeExpired;
    /**
     * Counted separately from dispatches; only incrementTracker() changes it.
     */
    private long             trackerCount       = 0;

    public long getTrackerCount()
    {
        return trackerCount;
    }

    ClusterResourceNotification notification     = null;

    /**
     * The dispatchCount argument sets the maximum number of dispatches, not the starting count.
     * The notification must be non-null; its type, name and state are read once here, and
     * setNotification later does not update them.
     */
    public ClusterAlarm(ClusterResourceNotification notification,
            String description, int dispatchCount, AlarmSeverity severity)
    {
        this.notification = notification;
        this.description = description;
        this.maxDispatchCount = dispatchCount;
        this.resourceState = notification.getResourceState();
        this.resourceType = notification.getResourceType();
        this.resourceName = notification.getResourceName();
        this.severity = severity;
        // Start point for getDuration().
        this.timeTriggered = System.currentTimeMillis();
    }

    public ClusterAlarm(ClusterResourceNotification notification,
            String description, AlarmSeverity severity)
    {
        // With Integer.MAX_VALUE the count limit is effectively never reached, so the alarm
        // expires only through setExpired(true).
        this(notification, description, Integer.MAX_VALUE, severity);
    }

    /**
     * Resets the count to 0 rather than the initial 1, so an alarm with maximum 3 gets three more
     * increments before expiring. timeExpired is left as it was.
     */
    public void extend()
    {
        this.dispatchCount = 0;
        this.expired = false;

    }

    public AlarmState getState()
    {
        return state;
    }

    public void setState(AlarmState state)
    {
        this.state = state;
    }

    public boolean getExpired()
    {

        // Either condition counts, so setExpired(false) alone does not clear an alarm whose count
        // has reached its maximum.
        return expired | (dispatchCount >= maxDispatchCount);
    }

    /**
     * With maximum 3 the count goes 1 to 2, then 2 to 3, and the second call marks it expired.
     * Every call past the limit stamps timeExpired again.
     */
    public void increment()
    {
        dispatchCount++;
        if (dispatchCount >= maxDispatchCount)
        {
            expired = true;
            timeExpired = System.currentTimeMillis();
        }
    }

    /**
     * Returns the resourceType value.
     * 
     * @return Returns the resourceType.
     */
    public ResourceType getResourceType()
    {
        return resourceType;
    }

    /**
     * Returns the resourceName value.
     * 
     * @return Returns the resourceName.
     */
    public String getResourceName()
    {
        return resourceName;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public AlarmSeverity getSeverity()
    {
        return severity;
    }

    public void setSeverity(AlarmSeverity severity)
    {
        this.severity = severity;
    }

    public int getDispatchCount()
    {
        return dispatchCount;
    }

    public void setDispatchCount(int dispatchCount)
    {
        this.dispatchCount = dispatchCount;
    }

    public int getMaxDispatchCount()
    {
        return maxDispatchCount;
    }

    public void setMaxDispatchCount(int maxDispatchCount)
    {
        this.maxDispatchCount = maxDispatchCount;
    }

    /**
     * Returns the notification value.
     * 
     * @return Returns the notification.
     */
    public ClusterResourceNotification getNotification()
    {
        return notification;
    }

    /**
     * Sets the notification value.
     * 
     * @param notification The notification to set.
     */
    public void setNotification(ClusterResourceNotification notification)
    {
        this.notification = notification;
    }

    public String toString()
    {

        // Type, name and state come from the notification, not the fields, so the setters do not
        // affect this text.
        return String.format("%s: %s: %s %s(%s), MAX DISPATCH=%d, DISPATCH=%d, EXPIRED=%s", getClass()
                .getSimpleName(),
                severity.toString(), notification.getResourceType()
                        .toString(), notification.getResourceName(),
                notification.getResourceState(), getMaxDispatchCount(),
                getDispatchCount(), getExpired());
    }

    /**
     * Returns the resourceState value.
     * 
     * @return Returns the resourceState.
     */
    public ResourceState getResourceState()
    {
        return resourceState;
    }

    /**
     * Sets the resourceState value.
     * 
     * @param resourceState The resourceState to set.
     */
    public void setResourceState(ResourceState resourceState)
    {
        this.resourceState = resourceState;
    }

    /**
     * Sets the resourceType value.
     * 
     * @param resourceType The resourceType to set.
     */
    public void setResourceType(ResourceType resourceType)
    {
        this.resourceType = resourceType;
    }

    /**
     * Sets the resourceName value.
     * 
     * @param resourceName The resourceName to set.
     */
    public void setResourceName(String resourceName)
    {
        this.resourceName = resourceName;
    }

    /**
     * Returns the serialVersionUID value.
     * 
     * @return Returns the serialVersionUID.
     */
    public static long getSerialVersionUID()
    {
        return serialVersionUID;
    }

    /**
     * Returns the timeTriggered value.
     * 
     * @return Returns the timeTriggered.
     */
    public long getTimeTriggered()
    {
        return timeTriggered;
    }

    /**
     * Sets the timeTriggered value.
     * 
     * @param timeTriggered The timeTriggered to set.
     */
    public void setTimeTriggered(long timeTriggered)
    {
        this.timeTriggered = timeTriggered;
    }

    /**
     * Returns the timeExpired value.
     * 
     * @return Returns the timeExpired.
     */
    public long getTimeExpired()
    {
        return timeExpired;
    }

    /**
     * Sets the timeExpired value.
     * 
     * @param timeExpired The timeExpired to set.
     */
    public void setTimeExpired(long timeExpired)
    {
        this.timeExpired = timeExpired;
    }

    /**
     * Sets the expired value.
     * 
     * @param expired The expired to set.
     */
    public void setExpired(boolean expired)
    {
        this.expired = expired;
    }

    /**
     * Once expired with a recorded time, the duration is fixed. Otherwise it keeps growing, e.g.
     * after setExpired(true), which leaves timeExpired at 0.
     */
    public long getDuration()
    {
        if (expired && timeExpired > 0)
            return timeExpired - timeTriggered;
        else
            return System.currentTimeMillis() - timeTriggered;
    }

    /**
     * Returns the new value, so the first call returns 1.
     */
    public long incrementTracker()
    {
        trackerCount += 1;
        return trackerCount;
    }

}
