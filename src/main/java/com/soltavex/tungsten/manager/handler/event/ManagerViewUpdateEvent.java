package com.soltavex.tungsten.manager.handler.event;

import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.util.Map;
import java.util.TreeMap;

/**
 * Defines ManagerViewUpdateEvent
 * 
 */

public class ManagerViewUpdateEvent extends SystemEvent
{
    final static long                      serialVersionUID = 1L;
    private ClusterManagerID               sourceMember     = null;
    /**
     * Held as a private TreeMap copy, so it is sorted by member name in natural String order.
     */
    private Map<String, ClusterManagerID> memberMap;

    public ManagerViewUpdateEvent(ClusterManagerID sourceMember,
            Map<String, ClusterManagerID> memberMap)
    {
        super();
        this.sourceMember = sourceMember;
        // Copying means later changes to the caller's map do not reach this event. A null map
        // throws NullPointerException here.
        this.memberMap = new TreeMap<String, ClusterManagerID>(memberMap);
    }

    /**
     * Returns the member map.
     * 
     * @return Returns the member map.
     */
    public Map<String, ClusterManagerID> getMemberMap()
    {
        // Returns the internal copy itself, so changes made through it alter this event.
        return memberMap;
    }

    /**
     * Returns the sourceMember.
     * 
     * @return Returns the sourceMember.
     */
    public ClusterManagerID getSourceMember()
    {
        return sourceMember;
    }

    /**
     * Sets the sourceMember value.
     * 
     * @param sourceMember The sourceMember to set.
     */
    public void setSourceMember(ClusterManagerID sourceMember)
    {
        this.sourceMember = sourceMember;
    }

}
