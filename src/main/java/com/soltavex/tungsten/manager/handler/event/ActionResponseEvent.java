/*
 * Answers an ActionEvent with a serializable payload from a source address and a progress figure.
 * The four-argument constructor marks the action as finished with progress 1, while the
 * five-argument one narrows a double progress to float. Both read the request's event identifier
 * at construction, so the request event must not be null. A response whose request had no
 * identifier counts as a broadcast.
 */
package com.soltavex.tungsten.manager.handler.event;

import com.soltavex.tungsten.manager.common.EventAddress;

import java.io.Serializable;
import java.util.HashMap;

public class ActionResponseEvent extends Event
{
    static final long          serialVersionUID = 1L;
    private ActionEvent        requestEvent;
    private EventAddress       sourceAddress;
    private Serializable       payload;
    private EventIdentifier    requestEventIdentifier;
    /**
     * Stored as float; isComplete compares it exactly with 1.0.
     */
    private float              progress;

    public ActionResponseEvent(EventIdentifier eventID,
            ActionEvent requestEvent, EventAddress sourceAddress,
            Serializable payload)
    {
        super(eventID);
        this.requestEventIdentifier = requestEvent.getEventID();
        this.payload = payload;
        this.sourceAddress = sourceAddress;
        this.requestEvent = requestEvent;

        // The default behavior of the ActionResponseEvent is to
        // assume that the requested action has been completed.
        this.progress = 1;
    }

    public ActionResponseEvent(EventIdentifier eventID,
            ActionEvent requestEvent, EventAddress sourceAddress,
            Serializable payload, double progress)
    {
        super(eventID);
        this.requestEventIdentifier = requestEvent.getEventID();
        this.requestEvent = requestEvent;
        this.payload = payload;
        this.sourceAddress = sourceAddress;
        this.progress = (float) progress;
    }

    public EventAddress getSourceAddress()
    {
        return sourceAddress;
    }

    public Serializable getPayload()
    {
        return payload;
    }

    public boolean isBroadcast()
    {
        // Null here only when the request event had no identifier at construction.
        return (requestEventIdentifier == null);
    }

    public EventIdentifier getRequestEventId()
    {
        return requestEventIdentifier;
    }

    public float getProgress()
    {
        return progress;
    }

    public boolean isComplete()
    {
        // A progress of 0.5 gives false. Progress 1.0 passed as a double narrows to exactly 1.0f
        // and gives true.
        return (1.0 == progress);
    }

    public String toString()
    {
        String payloadString = "\n";
        Object payload = getPayload();
        if (null != payload)
        {
            // A HashMap payload prints one key:value line per entry in the map's iteration order.
            // Any other payload uses its own toString, and null prints as null.
            if (payload instanceof HashMap)
            {
                HashMap responseHashMap = (HashMap) payload;
                for (Object name : responseHashMap.keySet())
                {
                    payloadString += name + ":" + responseHashMap.get(name)
                            + "\n";
                }
            }
            else
            {
                payloadString += payload.toString();
            }
        }
        else
        {
            payloadString = "null";
        }

        return "\nEventType=ActionResponseEvent\n" + super.toString()
                + "\nProgress: " + progress + "\nCompleted: " + isComplete()
                + "\nPayload: " + payloadString;
    }

    public ActionEvent getRequestEvent()
    {
        return requestEvent;
    }
}
