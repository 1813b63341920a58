/*
 * Alarm for a failed node, built through the three-argument MemberDerivedAlarm constructor, so it
 * keeps the notification's resource type and gets Integer.MAX_VALUE as its dispatch limit.
 */
package com.soltavex.tungsten.cluster.manager.alarm;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/**
 * This ClusterAlarm is dispatched when a Node has failed.
 *
 */
public class NodeFailedAlarm extends MemberDerivedAlarm
{
    private static final long serialVersionUID = 2496675520420161472L;

    public NodeFailedAlarm(ClusterResourceNotification notification,
            String description, AlarmSeverity severity)
    {
        super(notification, description, severity);
    }

}
