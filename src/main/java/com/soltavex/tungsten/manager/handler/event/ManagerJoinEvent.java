/*
 * Wraps one cluster manager ID in a SystemEvent, passing false to its constructor. The string form
 * shows only that ID.
 */
package com.soltavex.tungsten.manager.handler.event;

import com.soltavex.tungsten.manager.common.ClusterManagerID;

/**
 * Announces that a cluster manager is joining.
 */
public class ManagerJoinEvent extends SystemEvent
{
    static final long serialVersionUID = 1L;
    private ClusterManagerID clusterManagerID;
    
    public ManagerJoinEvent(ClusterManagerID clusterManagerID)
    {
        super(false);
        this.clusterManagerID = clusterManagerID;
    }
    
    public String toString()
    {
        // String.format prints a null ID as the text null instead of throwing.
        return String.format("clusterManagerID=%s", clusterManagerID);
    }

    public ClusterManagerID getClusterManagerID()
    {
        return clusterManagerID;
    }

}
