/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * A state of a StateMachine. The name is usually an enum constant and
 * toString() returns its name. A state may have a parent, whose transitions
 * apply when the state itself has none for an event, and entry and exit
 * actions that run when the machine enters or leaves it from or to another
 * state.
 */
public class State
{
    private final Object    name;
    private final StateType type;
    private final State     parent;
    private final Action    entryAction;
    private final Action    exitAction;

    public State(Object name, StateType type)
    {
        this(name, type, null, null, null);
    }

    public State(Object name, StateType type, State parent,
            Action entryAction, Action exitAction)
    {
        this.name = name;
        this.type = type;
        this.parent = parent;
        this.entryAction = entryAction;
        this.exitAction = exitAction;
    }

    StateType getType()
    {
        return type;
    }

    State getParent()
    {
        return parent;
    }

    Action getEntryAction()
    {
        return entryAction;
    }

    Action getExitAction()
    {
        return exitAction;
    }

    public String toString()
    {
        return String.valueOf(name);
    }
}
