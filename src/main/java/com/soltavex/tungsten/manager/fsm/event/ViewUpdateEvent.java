/*
 * State-machine event carrying an installed member view. Any Map passed in is copied into a
 * TreeMap, so getMemberMap returns the entries sorted by key, whatever order the source map had.
 */
package com.soltavex.tungsten.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;
import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.util.Map;
import java.util.TreeMap;

public class ViewUpdateEvent extends Event
{
    Map<String, ClusterManagerID> memberMap = null;

    public ViewUpdateEvent(Map<String, ClusterManagerID> memberMap)
    {
        super(null);
        this.memberMap = new TreeMap<String, ClusterManagerID>(memberMap);
    }
    
    public Map<String, ClusterManagerID> getMemberMap()
    {
    	return memberMap;
    }
}
