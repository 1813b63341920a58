/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Runs a built StateTransitionMap for one entity, starting in the map's START
 * state. applyEvent picks the first transition out of the current state whose
 * guard accepts the event and runs, in order, the exit action of the current
 * state, the transition's action and the entry action of the output state
 * (exit and entry actions only when the output state differs). Only when all
 * of them succeed does the machine move to the output state and tell its
 * listeners. A TransitionRollbackException or TransitionFailureException from
 * an action, or an unchecked exception (reported as a failure), leaves the
 * machine in the state it was in and reaches the caller.
 */
public class StateMachine
{
    private static Logger                   logger              = Logger.getLogger(StateMachine.class);

    private static final int                EXIT_ACTION         = 1;
    private static final int                TRANSITION_ACTION   = 2;
    private static final int                ENTRY_ACTION        = 3;

    private final StateTransitionMap        map;
    private final Entity                    entity;
    private final List<StateChangeListener> listeners           = new CopyOnWriteArrayList<StateChangeListener>();
    private final LinkedList<Event>         chainedEvents       = new LinkedList<Event>();
    private volatile State                  state;
    private boolean                         forwardChainEnabled = false;
    private boolean                         inTransition        = false;

    public StateMachine(StateTransitionMap map, Entity entity)
    {
        if (map.getStartState() == null)
            throw new IllegalArgumentException(
                    "State transition map has not been built");
        this.map = map;
        this.entity = entity;
        this.state = map.getStartState();
    }

    public void addListener(StateChangeListener listener)
    {
        listeners.add(listener);
    }

    /**
     * When enabled, an event applied from inside an action of this machine is
     * queued and applied as soon as the current transition completes. When
     * disabled, such a call fails with a FiniteStateException.
     */
    public synchronized void setForwardChainEnabled(boolean enabled)
    {
        this.forwardChainEnabled = enabled;
    }

    /**
     * Returns the current state, waiting for a transition in progress on
     * another thread to finish.
     */
    public synchronized State getState()
    {
        return state;
    }

    /**
     * Returns the current state without waiting: while a transition is in
     * progress this is the state it started from.
     */
    public State getImmediateState()
    {
        return state;
    }

    public synchronized void applyEvent(Event event)
            throws FiniteStateException
    {
        if (inTransition)
        {
            if (!forwardChainEnabled)
                throw new FiniteStateException(String.format(
                        "Event %s applied during a transition from state %s; forward chaining is disabled",
                        eventName(event), state));
            chainedEvents.add(event);
            return;
        }

        inTransition = true;
        try
        {
            transition(event);
            while (!chainedEvents.isEmpty())
                transition(chainedEvents.removeFirst());
        }
        finally
        {
            chainedEvents.clear();
            inTransition = false;
        }
    }

    private void transition(Event event) throws FiniteStateException
    {
        State source = state;
        Transition transition = map.findTransition(event, entity, source);
        if (transition == null)
            throw new TransitionNotFoundException(String.format(
                    "No transition from state %s accepts event %s", source,
                    eventName(event)), source);

        State target = transition.getOutput();
        boolean changing = (target != source);
        if (logger.isDebugEnabled())
            logger.debug(String.format("Transition %s on event %s",
                    transition.getName(), eventName(event)));

        if (changing)
            runAction(source.getExitAction(), event, transition, EXIT_ACTION);
        runAction(transition.getAction(), event, transition, TRANSITION_ACTION);
        if (changing)
            runAction(target.getEntryAction(), event, transition, ENTRY_ACTION);

        state = target;

        if (changing)
        {
            for (StateChangeListener listener : listeners)
            {
                try
                {
                    listener.stateChanged(entity, source, target);
                }
                catch (RuntimeException e)
                {
                    logger.warn("State change listener failed", e);
                }
            }
        }
    }

    private void runAction(Action action, Event event, Transition transition,
            int actionType) throws TransitionRollbackException,
            TransitionFailureException
    {
        if (action == null)
            return;
        try
        {
            action.doAction(event, entity, transition, actionType);
        }
        catch (RuntimeException e)
        {
            throw new TransitionFailureException(String.format(
                    "Action of transition %s failed: %s",
                    transition.getName(), e), event, entity, transition,
                    actionType, e);
        }
    }

    private static String eventName(Event event)
    {
        return event == null ? "null" : event.getClass().getSimpleName();
    }
}
