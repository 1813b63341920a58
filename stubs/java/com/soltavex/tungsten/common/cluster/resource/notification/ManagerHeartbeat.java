// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource.notification;

/**
 * Heartbeat of a manager; the manager is the resource.
 */
public interface ManagerHeartbeat
{
}
