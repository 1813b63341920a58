/*
 * Payload-free event; ClusterFSM guards recognize it only by its class.
 */
package com.soltavex.tungsten.cluster.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;

public class InitializedEvent extends Event
{

    public InitializedEvent()
    {
        super(null);
    }

}
