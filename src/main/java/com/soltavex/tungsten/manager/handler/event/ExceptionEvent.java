/*
 * Sends an exception back as the payload of an action response. Through the four-argument parent
 * constructor, progress is set to 1, so the response counts as complete. The second constructor
 * answers the same request as an earlier response.
 */
package com.soltavex.tungsten.manager.handler.event;

import com.soltavex.tungsten.manager.common.EventAddress;
import com.soltavex.tungsten.manager.exception.HandlerException;

public class ExceptionEvent extends ActionResponseEvent
{
    private static final long serialVersionUID = 5944060827611245214L;

    public ExceptionEvent(EventIdentifier eventID, ActionEvent requestEvent,
            EventAddress source, Exception exception)
    {
        super(eventID, requestEvent, source, exception);
    }

    public ExceptionEvent(EventIdentifier eventID,
            ActionResponseEvent responseEvent, EventAddress source,
            Exception exception)
    {
        // The request event is taken from the earlier response, so the exception replies to the
        // original action.
        super(eventID, responseEvent.getRequestEvent(), source, exception);
    }

    public HandlerException getHandlerException()
    {
        // Any exception other than a HandlerException throws ClassCastException here.
        return (HandlerException) getPayload();
    }

    public String toString()
    {
        Object he = getPayload();
        return "\nEventType=ExceptionEvent\n" + super.toString()
                + "\nException: " + he.toString();
    }

}
