/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Decides whether a transition may be taken for an event. The state machine
 * takes the first transition out of the current state whose guard accepts.
 */
public interface Guard
{
    public boolean accept(Event event, Entity entity, State state);
}
