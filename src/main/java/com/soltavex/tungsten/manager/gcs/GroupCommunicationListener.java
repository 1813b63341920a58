/*
 * Callback contract for the three kinds of incoming traffic: application events, membership
 * events, and monitoring notifications about cluster resources.
 */
package com.soltavex.tungsten.manager.gcs;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.manager.handler.event.Event;

public interface GroupCommunicationListener
{
    public void receiveMessage(Event msg);
    
    public void receiveMembershipMessage(GroupCommunicationEvent event);

    public void receiveMonitoringNotification(ClusterResourceNotification notification);
}
