/*
 * Carries a copy of a map from cluster member names to manager IDs as a system event.
 */
package com.soltavex.tungsten.manager.handler.event;

import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.util.TreeMap;

public class ManagerViewUpdateRequestEvent extends SystemEvent
{
    final static long                      serialVersionUID = 1L;
    TreeMap<String, ClusterManagerID>      memberMap;

    public ManagerViewUpdateRequestEvent(TreeMap<String, ClusterManagerID> memberMap)
    {
        // The map is copied, so later caller edits do not change the event; a null map throws
        // NullPointerException.
        this.memberMap = new TreeMap<String, ClusterManagerID>(memberMap);
    }
        
    public TreeMap<String, ClusterManagerID> getMemberMap()
    {
        return memberMap;
    }
}
