/*
 * State-machine event for a manager asking to join. The joining member's ID is stored as the base
 * event data and read back by a cast.
 */
package com.soltavex.tungsten.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;
import com.soltavex.tungsten.manager.common.ClusterManagerID;

public class JoinRequestEvent extends Event
{
    public JoinRequestEvent(Object data)
    {
        super(data);
    }

    public JoinRequestEvent(ClusterManagerID joiningMember)
    {
        super(joiningMember);
    }

    /**
     * Throws ClassCastException if the Object constructor was given something other than a
     * ClusterManagerID.
     */
    public ClusterManagerID getJoiningMember()
    {
        return (ClusterManagerID) getData();
    }
}
