/*
 * Base for alarms tied to a cluster member. The four-argument constructor replaces the resource
 * type copied from the notification with MANAGER, while the three-argument one keeps the
 * notification's type and uses Integer.MAX_VALUE as the dispatch limit.
 */
package com.soltavex.tungsten.cluster.manager.alarm;

import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/**
 * This tracks a Cluster Alarm and its attributes.
 * 
 *
 */
public class MemberDerivedAlarm extends ClusterAlarm
{
    private static final long serialVersionUID = 2496675520420161472L;

    public MemberDerivedAlarm(ClusterResourceNotification notification,
            String description, int dispatchCount, AlarmSeverity severity)
    {
        super(notification, description, dispatchCount, severity);
        // This runs after super, so it overwrites the type ClusterAlarm copied from the
        // notification.
        setResourceType(ResourceType.MANAGER);
    }

    public MemberDerivedAlarm(ClusterResourceNotification notification,
            String description, AlarmSeverity severity)
    {
        super(notification, description, Integer.MAX_VALUE, severity);
    }
}
