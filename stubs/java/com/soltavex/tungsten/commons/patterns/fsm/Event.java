/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Base class of the events applied to a StateMachine. The data is an optional
 * payload that subclasses interpret.
 */
public class Event
{
    private final Object data;

    public Event(Object data)
    {
        this.data = data;
    }

    public Object getData()
    {
        return data;
    }
}
