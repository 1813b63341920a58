/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Base of all state machine errors: an invalid map, or an event that could
 * not be applied.
 */
public class FiniteStateException extends Exception
{
    private static final long serialVersionUID = 1L;

    public FiniteStateException(String message)
    {
        super(message);
    }

    public FiniteStateException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
