/*
 * Stand-in that replaces part of the maker's commons library: resource notification.
 */
package com.soltavex.tungsten.common.patterns.notification;

import java.util.Map;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/**
 * Source of resource notifications. prepare() is called once before the
 * notifier runs in its own thread; notifyListeners delivers one notification
 * to the registered listeners.
 */
public interface ResourceNotifier extends Runnable
{
    public void prepare() throws Exception;

    public void notifyListeners(ClusterResourceNotification notification)
            throws ResourceNotificationException;

    public void addListener(ResourceNotificationListener listener);

    public Map<String, NotificationGroupMember> getNotificationGroupMembers();
}
