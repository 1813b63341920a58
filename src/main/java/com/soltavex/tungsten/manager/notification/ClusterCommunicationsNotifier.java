/*
 * Wraps each cluster resource notification in a MonitoringEvent and sends it through the group
 * communication service passed to the constructor. A send failure is logged, not rethrown. The
 * other notifier methods keep no state: prepare, release, addListener and run are empty, and
 * getNotificationGroupMembers returns null.
 */
package com.soltavex.tungsten.manager.notification;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.manager.gcs.ClusterCommunicationService;
import com.soltavex.tungsten.manager.gcs.GroupCommunicationException;
import com.soltavex.tungsten.manager.handler.event.MonitoringEvent;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Forwards cluster resource notifications to the group communication service
 * as monitoring events.
 */
public class ClusterCommunicationsNotifier implements ResourceNotifier
{
    private static final Logger              logger = Logger.getLogger(ClusterCommunicationsNotifier.class);
    private ClusterCommunicationService gcsComm = null;

    public ClusterCommunicationsNotifier(ClusterCommunicationService gcsComm)
    {
        this.gcsComm = gcsComm;
    }

    public void prepare() throws Exception
    {
    }

    /**
     * Synchronized, so concurrent notifications pass through the shared gcsComm one at a time. A
     * GroupCommunicationException is logged together with the notification and swallowed, so the
     * caller gets no exception for a failed send.
     */
    public synchronized void notifyListeners(
            ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        MonitoringEvent event = new MonitoringEvent(notification);

        try
        {
            gcsComm.send(event);
        }
        catch (GroupCommunicationException g)
        {
            logger.error(String.format(
                    "Exception while processing notification %s",
                    notification), g);
        }
    }

    public void release()
    {
    }

    public void addListener(ResourceNotificationListener listener)
    {
    }

    public Map<String, NotificationGroupMember> getNotificationGroupMembers()
    {
        // Returns null, not an empty map, so a caller must check for null before iterating.
        return null;
    }

    public void run()
    {
    }

}
