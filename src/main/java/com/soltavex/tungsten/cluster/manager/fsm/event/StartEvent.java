/*
 * Payload-free event that ClusterFSM posts first to drive START to INITIALIZING.
 */
package com.soltavex.tungsten.cluster.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;

public class StartEvent extends Event
{

    public StartEvent()
    {
        super(null);
    }

}
