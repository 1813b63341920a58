/*
 * Wraps a cluster resource notification as a system event, and shows the notification's own text
 * in place of the generic event text when one is held.
 */
package com.soltavex.tungsten.manager.handler.event;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/**
 * Defines MonitoringEvent, which contains {@link ClusterResourceNotification}
 * contents.
 */
public class MonitoringEvent extends SystemEvent
{
    final static long serialVersionUID = 1L;
    private ClusterResourceNotification notification       = null;

    /**
     * Relies on the no-argument SystemEvent constructor, so the event is never OOB; a null
     * notification is kept as is.
     */
    public MonitoringEvent(ClusterResourceNotification notification)
    {
        this.notification = notification;
    }
    
    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.handler.event.SystemEvent#toString()
     */
    public String toString()
    {
        // With no notification, falls back to the inherited OOB=false text.
        if (notification != null)
            return notification.toString();
        
        return super.toString();
    }

    /**
     * Returns the notification.
     * @return Returns the notification.
     */
    public ClusterResourceNotification getNotification()
    {
        return notification;
    }

}
