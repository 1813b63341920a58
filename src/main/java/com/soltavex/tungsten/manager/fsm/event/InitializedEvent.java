/*
 * State-machine event with no data; the constructor passes null as the base payload.
 */
package com.soltavex.tungsten.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;

public class InitializedEvent extends Event
{
    public InitializedEvent()
    {
        super(null);
    }
}
