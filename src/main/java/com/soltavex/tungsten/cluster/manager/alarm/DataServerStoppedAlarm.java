package com.soltavex.tungsten.cluster.manager.alarm;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/** This alarm is dispatched when we discovered that the dataserver has stopped.
 *
 */
public class DataServerStoppedAlarm extends ClusterAlarm
{
    private static final long serialVersionUID = 2496675520420161472L;

    /**
     * Keeps the resource type from the notification, unlike the counted MemberDerivedAlarm
     * constructor.
     */
    public DataServerStoppedAlarm(ClusterResourceNotification notification,
            String description, int dispatchCount, AlarmSeverity severity)
    {
        super(notification, description, dispatchCount, severity);
    }

}
