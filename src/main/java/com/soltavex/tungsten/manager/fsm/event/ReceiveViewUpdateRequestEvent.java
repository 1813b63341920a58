/*
 * State-machine event holding the member map from a received view-update request. The constructor
 * copies the map into a new TreeMap, so later changes to the caller's map are not seen.
 * getMemberMap returns that internal copy, not a further copy.
 */
package com.soltavex.tungsten.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;
import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.util.TreeMap;

public class ReceiveViewUpdateRequestEvent extends Event
{
    TreeMap<String, ClusterManagerID> memberMap = null;

    public ReceiveViewUpdateRequestEvent(TreeMap<String, ClusterManagerID> memberMap)
    {
        super(null);
        this.memberMap = new TreeMap<String, ClusterManagerID>(memberMap);
    }

    public TreeMap<String, ClusterManagerID> getMemberMap()
    {
        return memberMap;
    }
}
