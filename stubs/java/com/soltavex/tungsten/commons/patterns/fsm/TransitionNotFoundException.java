/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * No transition out of the current state accepts the event. The machine stays
 * in that state.
 */
public class TransitionNotFoundException extends FiniteStateException
{
    private static final long serialVersionUID = 1L;
    private final State       state;

    public TransitionNotFoundException(String message, State state)
    {
        super(message);
        this.state = state;
    }

    /** Returns the state the event arrived in. */
    public State getState()
    {
        return state;
    }
}
