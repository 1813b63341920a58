/*
 * Wraps a handler-layer event so it can travel through the state machine as an Event. The wrapped
 * event is kept in its own field, and the base data slot stays null.
 */
package com.soltavex.tungsten.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;

public class ApplicationEvent extends Event
{
    private com.soltavex.tungsten.manager.handler.event.Event event = null;

    public ApplicationEvent(Object data)
    {
        super(data);
    }

    public ApplicationEvent(com.soltavex.tungsten.manager.handler.event.Event event)
    {
        super(null);
        this.event = event;
    }

    /**
     * Returns null when the object was built with the Object constructor, which stores its
     * argument only as base data.
     */
    public com.soltavex.tungsten.manager.handler.event.Event getEvent()
    {
        return event;
    }
}
