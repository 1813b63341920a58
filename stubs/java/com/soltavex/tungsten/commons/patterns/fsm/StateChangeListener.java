/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Receives a call each time a StateMachine moves to a different state.
 */
public interface StateChangeListener
{
    public void stateChanged(Entity entity, State oldState, State newState);
}
