/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Thrown by an action to undo a transition: the machine stays in the state it
 * was in before the transition, and the exception reaches the caller of
 * StateMachine.applyEvent.
 */
public class TransitionRollbackException extends FiniteStateException
{
    private static final long serialVersionUID = 1L;
    private final Transition  transition;

    public TransitionRollbackException(String message, Event event,
            Entity entity, Transition transition, int actionType,
            Exception cause)
    {
        super(message, cause);
        this.transition = transition;
    }

    /** Returns the transition that was rolled back. */
    public Transition getTransition()
    {
        return transition;
    }
}
