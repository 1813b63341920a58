/*
 * State-machine event whose base data is an outgoing message. Both constructors pass their
 * argument straight to the base Event.
 */
package com.soltavex.tungsten.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;

import java.io.Serializable;

public class SendMessageEvent extends Event
{
    public SendMessageEvent(Object data)
    {
        super(data);
    }

    /**
     * Java picks this overload for Serializable arguments because it is more specific than Object;
     * the effect is the same.
     */
    public SendMessageEvent(Serializable msg)
    {
    	super(msg);
    }
}
