/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The states and transitions of a state machine. States and transitions are
 * added first, then build() checks the map; a built map accepts no more
 * changes. Transitions out of a state are tried in the order they were added.
 */
public class StateTransitionMap
{
    private final List<State>                  states      = new ArrayList<State>();
    private final Map<State, List<Transition>> transitions = new IdentityHashMap<State, List<Transition>>();
    private State                              startState  = null;
    private boolean                            built       = false;

    public StateTransitionMap()
    {
    }

    public synchronized void addState(State state) throws FiniteStateException
    {
        checkNotBuilt();
        if (state == null)
            throw new FiniteStateException("State may not be null");
        for (State s : states)
        {
            if (s == state || s.toString().equals(state.toString()))
                throw new FiniteStateException("Duplicate state: " + state);
        }
        states.add(state);
        transitions.put(state, new ArrayList<Transition>());
    }

    public synchronized void addTransition(Transition transition)
            throws FiniteStateException
    {
        checkNotBuilt();
        if (transition == null)
            throw new FiniteStateException("Transition may not be null");
        if (transition.getGuard() == null)
            throw new FiniteStateException("Transition " + transition.getName()
                    + " has no guard");
        checkKnown(transition, transition.getInput());
        checkKnown(transition, transition.getOutput());
        transitions.get(transition.getInput()).add(transition);
    }

    /**
     * Adds, for each of the given states, a transition from the state to itself
     * that is taken when the guard accepts and runs the action. All of them
     * carry the group name.
     */
    public synchronized void addTransitionGroup(String name, Guard guard,
            State[] groupStates, Action action) throws FiniteStateException
    {
        if (groupStates == null)
            throw new FiniteStateException("Transition group " + name
                    + " has no states");
        for (State s : groupStates)
            addTransition(new Transition(name, guard, s, action, s));
    }

    /**
     * Checks the map: exactly one START state, and no transition out of an END
     * state.
     */
    public synchronized void build() throws FiniteStateException
    {
        checkNotBuilt();
        State start = null;
        for (State s : states)
        {
            if (s.getType() == StateType.START)
            {
                if (start != null)
                    throw new FiniteStateException(String.format(
                            "More than one start state: %s, %s", start, s));
                start = s;
            }
            else if (s.getType() == StateType.END
                    && !transitions.get(s).isEmpty())
                throw new FiniteStateException(
                        "End state has outgoing transitions: " + s);
            if (s.getParent() != null && !transitions.containsKey(s.getParent()))
                throw new FiniteStateException(String.format(
                        "Parent %s of state %s is not in the map",
                        s.getParent(), s));
        }
        if (start == null)
            throw new FiniteStateException("No start state defined");
        startState = start;
        built = true;
    }

    synchronized State getStartState()
    {
        return startState;
    }

    /**
     * Returns the first transition out of the state, or else out of its
     * parents, whose guard accepts the event; null if there is none.
     */
    synchronized Transition findTransition(Event event, Entity entity,
            State state)
    {
        for (State s = state; s != null; s = s.getParent())
        {
            List<Transition> list = transitions.get(s);
            if (list == null)
                continue;
            for (Transition t : list)
            {
                if (t.getGuard().accept(event, entity, state))
                    return t;
            }
        }
        return null;
    }

    private void checkNotBuilt() throws FiniteStateException
    {
        if (built)
            throw new FiniteStateException("State transition map is already built");
    }

    private void checkKnown(Transition transition, State state)
            throws FiniteStateException
    {
        if (state == null || !transitions.containsKey(state))
            throw new FiniteStateException(String.format(
                    "Transition %s refers to a state that is not in the map: %s",
                    transition.getName(), state));
    }
}
