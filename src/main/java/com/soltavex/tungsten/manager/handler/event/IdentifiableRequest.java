/*
 * Lets events, trackers and aborted requests be matched by connection and request ID.
 */
package com.soltavex.tungsten.manager.handler.event;

public interface IdentifiableRequest
{
    public long getConnectionID();
    public long getRequestID();
    public boolean isEqual(long connectionID, long requestID);
}
