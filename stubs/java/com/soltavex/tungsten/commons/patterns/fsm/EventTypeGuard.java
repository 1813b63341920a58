/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Guard that accepts events that are instances of a given class.
 */
public class EventTypeGuard implements Guard
{
    private final Class<?> type;

    public EventTypeGuard(Class<?> type)
    {
        this.type = type;
    }

    public boolean accept(Event event, Entity entity, State state)
    {
        return type.isInstance(event);
    }

    public String toString()
    {
        return "EventTypeGuard(" + type.getSimpleName() + ")";
    }
}
