/*
 * Ranks monitoring event levels from INFO at 1 to FATAL at 5, with RECOVERY placed above ERROR.
 */
package com.soltavex.tungsten.cluster.manager.event;

/** Defines the level types
 * 
 *
 */
public enum ClusterMonitoringEventLevel
{
    INFO(1), WARN(2), ERROR(3), RECOVERY(4), FATAL(5);
    private final int rank;

    ClusterMonitoringEventLevel(int rank)
    {
        this.rank = rank;
    }

    public int getRank()
    {
        return rank;
    }
}
