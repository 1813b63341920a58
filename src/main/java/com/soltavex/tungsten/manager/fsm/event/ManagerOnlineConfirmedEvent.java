/*
 * State-machine event confirming that a manager is online, with the confirmed member stored as
 * base event data. The no-argument constructor leaves the data null, so getConfirmedMember then
 * returns null.
 */
package com.soltavex.tungsten.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;
import com.soltavex.tungsten.manager.common.ClusterManagerID;

public class ManagerOnlineConfirmedEvent extends Event
{
    public ManagerOnlineConfirmedEvent(ClusterManagerID confirmedMember)
    {
        super(confirmedMember);
    }

    public ManagerOnlineConfirmedEvent()
    {
        super(null);
    }

    public ClusterManagerID getConfirmedMember()
    {
        return (ClusterManagerID) super.getData();
    }
}
