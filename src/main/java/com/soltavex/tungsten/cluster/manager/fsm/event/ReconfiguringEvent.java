/*
 * Event carrying a sorted snapshot of cluster membership, keyed by member name.
 */
package com.soltavex.tungsten.cluster.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;
import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.util.TreeMap;

public class ReconfiguringEvent extends Event
{
    // Snapshot copy of cluster membership
    TreeMap<String, ClusterManagerID> memberMap;

    public ReconfiguringEvent(TreeMap<String, ClusterManagerID> memberMap)
    {
        super(null);
        // Copying means later changes to the caller's map do not reach this event; a null argument
        // throws NullPointerException.
        this.memberMap = new TreeMap<String, ClusterManagerID>(memberMap);
    }

    /**
     * Returns the event's own copy, so edits through it change what later readers see.
     */
    public TreeMap<String, ClusterManagerID> getMemberMap()
    {
        return memberMap;
    }
}
