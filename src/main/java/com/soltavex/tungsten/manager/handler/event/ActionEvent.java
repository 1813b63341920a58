/*
 * Carries a named action, its serializable data and a parsed destination address from a source
 * connection, with a success criterion that defaults to ALL_MEMBERS. The short constructor
 * delegates to the full one, which fills every field. The destination address and source
 * connection ID are what ActionEventTracker reads to match a tracked request by connection and
 * request ID. setOriginalAddress and setCriterion let the address and criterion change after
 * construction.
 */
package com.soltavex.tungsten.manager.handler.event;

import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.manager.common.EventAddress;
import com.soltavex.tungsten.manager.common.ParsedEventAddress;
import com.soltavex.tungsten.manager.core.SuccessCriterion;

import java.io.Serializable;

public class ActionEvent extends Event
{
    static final long          serialVersionUID    = 1L;
    /**
     * The initial values 1 and ALL_MEMBERS are always overwritten, since every constructor ends in
     * the seven-argument one, which assigns both.
     */
    private long               sourceConnectionID  = 1;
    private Serializable       eventData;
    private String             actionString;
    private ParsedEventAddress destinationAddress;
    private EventAddress       originalAddress;
    private SuccessCriterion   criterion           = SuccessCriterion.ALL_MEMBERS;

    /**
     * Creates an action event whose success criterion is
     * {@link SuccessCriterion#ALL_MEMBERS}.
     */
    public ActionEvent(EventIdentifier eventID, String actionString,
            Serializable eventData, ParsedEventAddress destinationAddress,
            EventAddress originalAddress, long connectionID)
    {
        this(eventID, actionString, eventData, destinationAddress,
                originalAddress, connectionID, SuccessCriterion.ALL_MEMBERS);
    }

    public ActionEvent(EventIdentifier eventID, String actionString,
            Serializable eventData, ParsedEventAddress destinationAddress,
            EventAddress originalAddress, long connectionID,
            SuccessCriterion criterion)
    {
        super(eventID);
        this.actionString = actionString;
        this.eventData = eventData;
        this.destinationAddress = destinationAddress;
        this.sourceConnectionID = connectionID;
        this.originalAddress = originalAddress;
        this.criterion = criterion;
    }

    public Serializable getEventData()
    {
        return eventData;
    }

    public String getActionString()
    {
        return actionString;
    }

    public ParsedEventAddress getDestinationAddress()
    {
        return destinationAddress;
    }

    public String toString()
    {
        Serializable eventData = null;
        String eventDataString = "NULL";

        eventData = getEventData();
        if (eventData != null)
        {
            if (eventData instanceof Iterable)
                eventDataString = CLUtils.iterableToString((Iterable) eventData);
        }

        return String.format(
                "EventType=%s, address=%s?%s\n%s\nevent data=\n%s\n", getClass()
                        .getSimpleName(), destinationAddress, actionString,
                getEventID(), eventDataString);
    }

    public String toShortString()
    {
        // Reads the local index from the event identifier, so it needs a non-null identifier.
        return String.format(
                "localIndex=%d, Action: %s\nDestination: %s", getEventID()
                        .getLocalIndex(), actionString, destinationAddress);
    }

    /**
     * Serves as the connection ID of an ActionEventTracker that wraps this event.
     */
    public long getSourceConnectionID()
    {
        return sourceConnectionID;
    }

    public EventAddress getOriginalAddress()
    {
        return originalAddress;
    }

    public void setOriginalAddress(EventAddress originalAddress)
    {
        this.originalAddress = originalAddress;
    }

    public SuccessCriterion getCriterion()
    {
        return criterion;
    }

    public void setCriterion(SuccessCriterion criterion)
    {
        this.criterion = criterion;
    }
}
