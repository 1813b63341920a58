/*
 * Alarm for a heartbeat gap; the constructor forwards every argument to MemberDerivedAlarm, so the
 * resource type is set to MANAGER and dispatchCount becomes the dispatch limit before expiry.
 */
package com.soltavex.tungsten.cluster.manager.alarm;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/** This ClusterAlarm is dispatched when a missing Heartbeat is detected.
 * 
 *
 */
public class MemberHeartbeatGapAlarm extends MemberDerivedAlarm
{
    private static final long serialVersionUID = 2496675520420161472L;

    public MemberHeartbeatGapAlarm(ClusterResourceNotification notification,
            String description, int dispatchCount, AlarmSeverity severity)
    {
        super(notification, description, dispatchCount, severity);
    }

}
