/*
 * Records a request that was given up on, keyed by its connection and request IDs, with the
 * exception that caused it and, when built from an event, that event too. The two IDs are fixed at
 * construction and drive isEqual, so the record can be matched against other IdentifiableRequest
 * objects.
 */
package com.soltavex.tungsten.manager.handler.event;

public class AbortedRequest implements IdentifiableRequest
{
    private long  connectionID;
    private long  requestID;
    private Exception exception;
    /**
     * Stays null when the raw-ID constructor is used; toString then prints NONE in its place.
     */
    private Event event;
    
    public AbortedRequest(long connectionID, long requestID, Exception exception)
    {
        this.connectionID = connectionID;
        this.requestID = requestID;
        this.exception = exception;
    }

    /**
     * Copies the two IDs out of the event and keeps the event itself.
     */
    public AbortedRequest(Event event, Exception exception)
    {
        this.connectionID = event.getConnectionID();
        this.requestID = event.getRequestID();
        this.exception = exception;
        this.event = event;
    }

    public long getConnectionID()
    {
        return connectionID;
    }

    public long getRequestID()
    {
        return requestID;
    }

    /**
     * True only when both the connection ID and the request ID match.
     */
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

    public Exception getException()
    {
        return exception;
    }
    
    /**
     * A null exception prints as UNKNOWN.
     */
    public String toString()
    {
        return String
                .format("%d : %d ABORTED. EXCEPTION:\n%s\nEVENT:\n%s\n",
                        getConnectionID(), getRequestID(), getException() == null ? "UNKNOWN"
                                : getException().toString(),
                                event != null ? event.toString() : "NONE");
    }
}
