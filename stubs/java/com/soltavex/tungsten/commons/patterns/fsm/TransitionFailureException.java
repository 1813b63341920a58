/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * A transition failed: an action threw this exception or an unchecked
 * exception. The machine does not move to the output state and the exception
 * reaches the caller of StateMachine.applyEvent.
 */
public class TransitionFailureException extends FiniteStateException
{
    private static final long serialVersionUID = 1L;
    private final Transition  transition;

    public TransitionFailureException(String message, Event event,
            Entity entity, Transition transition, int actionType,
            Throwable cause)
    {
        super(message, cause);
        this.transition = transition;
    }

    /** Returns the transition that failed. */
    public Transition getTransition()
    {
        return transition;
    }
}
