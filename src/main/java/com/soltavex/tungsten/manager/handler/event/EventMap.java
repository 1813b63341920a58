/*
 * Collects the events of one request, starting with the first one, in a TreeMap from source member
 * name to a Vector of that member's events. Connection and request IDs always come from the first
 * event, so later events are grouped without being checked against them. toString lists members in
 * sorted name order, each with its events in arrival order.
 */
package com.soltavex.tungsten.manager.handler.event;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Groups the events of one request by the member name of their source
 * cluster manager.
 */
public class EventMap implements IdentifiableRequest
{
    private Event                             firstEvent  = null;
    /**
     * A TreeMap keeps member names sorted for toString; each Vector keeps the order in which that
     * member's events were added.
     */
    private Map<String, Vector<Event>> responseMap = new TreeMap<String, Vector<Event>>();

    public EventMap(Event firstEvent)
    {
        this.firstEvent = firstEvent;
        add(firstEvent);
    }
    
    /**
     * The event's identifier and its cluster manager ID must not be null, since the member name is
     * read through both.
     */
    public void add(Event event)
    {
        Vector<Event> vector = responseMap.get(event.getEventID()
                .getClusterManagerID().getMemberName());
        
        // The first event from a member creates that member's list; later events from the same
        // member are appended to it.
        if (vector == null)
        {
            vector = new Vector<Event>();
            responseMap.put(event.getEventID().getClusterManagerID()
                    .getMemberName(), vector);
        }
        
        vector.add(event);
    }

    /**
     * Delegates to the first event, whatever events were added later.
     */
    public long getConnectionID()
    {
        return firstEvent.getConnectionID();
    }

    public long getRequestID()
    {
        return firstEvent.getRequestID();
    }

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


    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        for (String member : responseMap.keySet())
        {
            builder.append(String.format("\nmember %s\n{\n", member));

            for (Event event : responseMap.get(member))
            {
                builder.append(String.format("%s\n", event));
            }

            builder.append("\n}\n");
        }

        return builder.toString();
    }

}
