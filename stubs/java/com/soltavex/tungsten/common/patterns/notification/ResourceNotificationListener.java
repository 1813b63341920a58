/*
 * Stand-in that replaces part of the maker's commons library: resource notification.
 */
package com.soltavex.tungsten.common.patterns.notification;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

/**
 * Receives the notifications a ResourceNotifier delivers.
 */
public interface ResourceNotificationListener
{
    public void notify(ClusterResourceNotification notification)
            throws ResourceNotificationException;
}
