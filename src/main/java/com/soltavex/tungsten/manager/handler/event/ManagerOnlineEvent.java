/*
 * Carries the ID of one cluster manager in a SystemEvent built with false. The setter allows the
 * ID to be replaced after construction, and the string form shows only that ID.
 */
package com.soltavex.tungsten.manager.handler.event;

import com.soltavex.tungsten.manager.common.ClusterManagerID;

public class ManagerOnlineEvent extends SystemEvent
{
    static final long serialVersionUID = 1L;
    private ClusterManagerID clusterManagerID;
    
    public ManagerOnlineEvent(ClusterManagerID clusterManagerID)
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

    public void setClusterManagerID(ClusterManagerID clusterManagerID)
    {
        this.clusterManagerID = clusterManagerID;
    }
}
