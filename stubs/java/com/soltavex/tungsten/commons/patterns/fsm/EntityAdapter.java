/*
 * Stand-in that replaces part of the maker's commons library: finite state machine.
 */
package com.soltavex.tungsten.commons.patterns.fsm;

/**
 * Entity that wraps an arbitrary object carried across transitions.
 */
public class EntityAdapter implements Entity
{
    private final Object entity;

    public EntityAdapter(Object entity)
    {
        this.entity = entity;
    }

    public String toString()
    {
        return "EntityAdapter(" + entity + ")";
    }
}
