/*
 * Alarm for an invalid membership that extends ClusterAlarm directly, so it keeps the resource
 * type, name and state copied from the notification, and dispatchCount becomes its dispatch limit.
 */
package com.soltavex.tungsten.cluster.manager.alarm;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/** This ClusterAlarm is dispatched when the membership is invalid.
 * 
 *
 */
public class MembershipInvalidAlarm extends ClusterAlarm
{
    private static final long serialVersionUID = 2496675520420161472L;

    public MembershipInvalidAlarm(ClusterResourceNotification notification,
            String description, int dispatchCount, AlarmSeverity severity)
    {
        super(notification, description, dispatchCount, severity);
    }

}
