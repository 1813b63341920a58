// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

/**
 * Identifies the stream (rules engine entry point) a notification belongs to.
 */
public enum NotificationStreamID
{
    MONITORING, CONTROL
}
