/*
 * Stand-in that replaces part of the maker's commons library: host address checks.
 */
package com.soltavex.tungsten.common.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of pinging a host: reachable if any method reached it, with one
 * notification per method tried.
 */
public class PingResponse
{
    private final List<PingNotification> notifications = new ArrayList<PingNotification>();
    private boolean                      reachable     = false;

    PingResponse()
    {
    }

    void addNotification(PingNotification notification)
    {
        notifications.add(notification);
        if (notification.isReachable())
            reachable = true;
    }

    public boolean isReachable()
    {
        return reachable;
    }

    public List<PingNotification> getNotifications()
    {
        return notifications;
    }
}
