/*
 * Stand-in that replaces part of the maker's commons library: resource notification.
 */
package com.soltavex.tungsten.common.patterns.notification;

import java.io.Serializable;

/**
 * A member of a notification group, identified by the host it runs on.
 */
public class NotificationGroupMember implements Serializable
{
    private static final long serialVersionUID = 1L;
    private final String      host;

    public NotificationGroupMember(String host)
    {
        this.host = host;
    }

    public String getHost()
    {
        return host;
    }

    public String toString()
    {
        return "NotificationGroupMember(" + host + ")";
    }
}
