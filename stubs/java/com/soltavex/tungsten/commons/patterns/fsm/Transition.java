/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * A guarded move from an input state to an output state, with an optional
 * action that runs on the way.
 */
public class Transition
{
    private final String name;
    private final Guard  guard;
    private final State  input;
    private final Action action;
    private final State  output;

    public Transition(Guard guard, State input, Action action, State output)
    {
        this(input + "->" + output, guard, input, action, output);
    }

    Transition(String name, Guard guard, State input, Action action,
            State output)
    {
        this.name = name;
        this.guard = guard;
        this.input = input;
        this.action = action;
        this.output = output;
    }

    public String getName()
    {
        return name;
    }

    public State getOutput()
    {
        return output;
    }

    State getInput()
    {
        return input;
    }

    Guard getGuard()
    {
        return guard;
    }

    Action getAction()
    {
        return action;
    }

    public String toString()
    {
        return name;
    }
}
