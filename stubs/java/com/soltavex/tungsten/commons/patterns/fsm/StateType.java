/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Kind of a state: the single START state a machine begins in, ordinary
 * ACTIVE states, and END states that have no way out.
 */
public enum StateType
{
    START, ACTIVE, END
}
