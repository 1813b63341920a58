/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Work done by a StateMachine during a transition. The actionType tells which
 * kind of action is running: 1 = exit action of the state being left, 2 =
 * action of the transition itself, 3 = entry action of the state being
 * entered. Throwing TransitionRollbackException or TransitionFailureException
 * leaves the machine in the state it was in before the transition.
 */
public interface Action
{
    public void doAction(Event event, Entity entity, Transition transition,
            int actionType) throws TransitionRollbackException,
            TransitionFailureException;
}
