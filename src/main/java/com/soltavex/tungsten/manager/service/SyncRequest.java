package com.soltavex.tungsten.manager.service;

import java.io.Serializable;

/**
 * One synchronization job queued by the ClusterSynchronizationService: what
 * to synchronize, the data to send, whether the requester waits for an
 * acknowledgement, and whether the job completed.
 */
public class SyncRequest
{
    /**
     * The kinds of synchronization. The names match the resource type names of
     * the notifications that are turned into requests.
     */
    public static enum SyncType
    {
        CONFIGURATION, DIRECTORY, FLUSH, MANAGER
    }

    private SyncType     type;
    private Serializable payload;
    private boolean      needsAck;
    private boolean      completed = false;

    public SyncRequest(SyncType type, Serializable payload, boolean withAck)
    {
        this.type = type;
        this.payload = payload;
        this.needsAck = withAck;
    }

    public SyncType getType()
    {
        return type;
    }

    public Serializable getPayload()
    {
        return payload;
    }

    public boolean isNeedsAck()
    {
        return needsAck;
    }

    public void setCompleted(boolean completed)
    {
        this.completed = completed;
    }

    public String toString()
    {
        return String.format("SyncRequest(type=%s, needsAck=%s, completed=%s)",
                type, needsAck, completed);
    }
}
