/*
 * Follows one ActionEvent from dispatch to outcome under a string name, timing it in milliseconds.
 * startTime is taken at construction. completionTime holds -1 until a response or an exception
 * arrives. setResponse always stamps the current time. setException stamps it only while the
 * request is still pending, so a response followed by an exception keeps the response time.
 * Connection and request IDs come from the wrapped action event, so matching needs that event and
 * its destination address to be set.
 */
package com.soltavex.tungsten.manager.handler.event;

import java.io.Serializable;

public class ActionEventTracker implements Serializable, IdentifiableRequest
{
    private static final long serialVersionUID = -3372603074238556468L;
    private String            identifier       = null;
    private ActionEvent       actionEvent      = null;
    private Serializable      response         = null;
    private long              startTime;
    /**
     * The value -1 marks a pending request; toString and setException both test for it.
     */
    private long              completionTime   = -1;
    private Exception         exception;

    public ActionEventTracker(String identifier, ActionEvent actionEvent)
    {
        this.identifier = identifier;
        this.actionEvent = actionEvent;
        startTime = System.currentTimeMillis();
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public ActionEvent getActionEvent()
    {
        return actionEvent;
    }

    public void setActionEvent(ActionEvent actionEvent)
    {
        this.actionEvent = actionEvent;
    }

    public Serializable getResponse()
    {
        return response;
    }

    public void setResponse(Serializable response)
    {
        // A later call overwrites both the response and its completion time.
        this.response = response;
        this.completionTime = System.currentTimeMillis();
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime(long startTime)
    {
        this.startTime = startTime;
    }

    public long getCompletionTime()
    {
        return completionTime;
    }

    public void setCompletionTime(long completionTime)
    {
        this.completionTime = completionTime;
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;

        // A time already set by a response or an earlier exception is kept.
        if (completionTime == -1)
            completionTime = System.currentTimeMillis();
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder
                .append(String
                        .format(
                                "NAME: %s, EventType=%s, %s\nEVENT:\n%s\nRESPONSE: %s\nEXCEPTION: %s\n",
                                getIdentifier(), getActionEvent().getClass()
                                        .getSimpleName(),
                                (completionTime != -1) ? String.format(
                                        "COMPLETED IN %d MS",
                                        (completionTime - startTime)) : "PENDING",
                                getActionEvent(),
                                (response != null) ? "VALID" : "NULL",
                                (exception != null) ? exception : ""));

        return builder.toString();
    }

    @Override
    public long getConnectionID()
    {
        return actionEvent.getSourceConnectionID();
    }

    @Override
    public long getRequestID()
    {
        // The request ID is the client request ID carried by the destination address, not the one
        // in the event identifier.
        return actionEvent.getDestinationAddress().getClientRequestID();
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
