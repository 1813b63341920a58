/*
 * Alarm for a stopped manager that adds no state or behaviour of its own; its constructor passes
 * every argument to MemberDerivedAlarm, so the resource type becomes MANAGER.
 */
package com.soltavex.tungsten.cluster.manager.alarm;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/** Dispatched when a Manager has stopped
 *
 */
public class ManagerStoppedAlarm extends MemberDerivedAlarm
{
    private static final long serialVersionUID = 2496675520420161472L;

    public ManagerStoppedAlarm(ClusterResourceNotification notification,
            String description, int dispatchCount, AlarmSeverity severity)
    {
        super(notification, description, dispatchCount, severity);
    }

}
