/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * The object whose life cycle a StateMachine tracks. It is handed to guards,
 * actions and listeners unchanged.
 */
public interface Entity
{
}
