/*
 * Member-derived alarm for an unreachable remote data service, with resource type MANAGER and a
 * dispatch limit given by the caller.
 */
package com.soltavex.tungsten.cluster.manager.alarm;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/** This is DS Alarm for the remote services.
 *
 */
public class RemoteDataServiceUnreachableAlarm extends MemberDerivedAlarm
{
    private static final long serialVersionUID = 2496675520420161472L;

    public RemoteDataServiceUnreachableAlarm(
            ClusterResourceNotification notification,
            String description, int dispatchCount, AlarmSeverity severity)
    {
        super(notification, description, dispatchCount, severity);

    }

    public String getMemberName()
    {
        // Reads the stored notification on each call, so a later setNotification changes the
        // result.
        return getNotification().getMemberName();
    }

}
