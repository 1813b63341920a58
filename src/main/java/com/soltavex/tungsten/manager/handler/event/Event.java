package com.soltavex.tungsten.manager.handler.event;

import java.io.Serializable;

/**
 * Base for identified events. The connection and request IDs are read from the event identifier.
 */
public abstract class Event implements Serializable, IdentifiableRequest,
        Comparable<Object>
{
    static final long serialVersionUID = 1L;
    private EventIdentifier eventID;
    
    public Event(EventIdentifier eventID)
    {
        super();
        this.eventID = eventID;
    }
    
    public EventIdentifier getEventID()
    {
        return eventID;
    }
    
    /**
     * return 0 if the events have equal event identifiers or both have none,
     * -1 if only the other event has no identifier, 1 otherwise
     */
    public int compareTo(Object object)
    {
        // The argument must be an Event, otherwise a ClassCastException is thrown. This applies to
        // equals as well.
        Event anEvent = (Event)object;
                
        if (anEvent.eventID == null)
        {
            if (this.eventID == null)
                return 0;
            else
                return -1;
        }
        
        // Use equals rather than == so that distinct but equal identifier
        // instances compare as equal.
        if (this.eventID != null && anEvent.eventID.equals(this.eventID))
            return 0;

        return 1;
    }

    public boolean equals(Object object)
    {
        return compareTo(object) == 0;
    }

    public String toString() 
    {
        if (eventID != null)
            return eventID.toString();
        else
            return "No event identifier!";
    }

    @Override
    public long getConnectionID()
    {
        // Throws NullPointerException when the event has no identifier, whereas toString tolerates
        // that case.
        return eventID.getConnectionID();
    }

    @Override
    public long getRequestID()
    {
        return eventID.getClientRequestID();
    }

    @Override
    public boolean isEqual(long connectionID, long requestID)
    {
        if (getConnectionID() != connectionID)
        {
            return false;
        }
        
        if (getRequestID() != requestID)
        {
            return false;
        }
        
        return true;
    }

}
