package com.soltavex.tungsten.manager.handler.event;

import java.io.Serializable;

/**
 * This class defines a SystemEvent.
 */
public class SystemEvent implements Serializable
{

    private static final long serialVersionUID = 1L;
    /**
     * Set only through the constructor, since there is no setter. It stays false unless the
     * boolean constructor is used.
     */
    private boolean OOB = false;
    
    public SystemEvent()
    {
    }
    
    public SystemEvent(boolean OOB)
    {
        this.OOB = OOB;
    }
    
    /**
     * Returns true if this an OOB event
     *
     * @return true if this an OOB {@link SystemEvent}
     */
    public boolean isOOB()
    {
        return OOB;
    }

    @Override
    public String toString()
    {
        // For example, a default event prints "OOB=false".
        return String.format("OOB=%s", OOB);
    }
}
