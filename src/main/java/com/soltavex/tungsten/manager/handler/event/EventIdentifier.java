/*
 * Identifies one event by the cluster manager that created it and a local index, and also carries
 * the client connection and request IDs and an optional view ID. Ordering and equality use only
 * the local index and the cluster manager. The connection, request and view IDs and the creation
 * time play no part, so identifiers from different requests can still be equal. Creation time is
 * taken from the wall clock at construction.
 */
package com.soltavex.tungsten.manager.handler.event;

import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.io.Serializable;
import java.util.Date;

public class EventIdentifier implements Serializable, Comparable<Object>
{
    static final long      serialVersionUID = 1L;
    private ClusterManagerID clusterManagerID;
    /**
     * These three fields start at -1 when no real ID is known; viewID keeps that value until
     * setViewID is called.
     */
    private long             connectionID       = -1;
    private long             clientRequestID  = -1;
    private long             localIndex;
    private long             viewID           = -1;
    private long creationTime;
    
    /**
     * The -1 constant for an event with no local index.
     */
    public static long NO_INDEX = -1;
    
    public EventIdentifier(long connectionID, long clientRequestID, long localIndex,
            ClusterManagerID clusterManagerID)
    {
        // The assertion only runs when assertions are enabled; otherwise a null manager ID gets
        // through and fails later in compareTo or toString.
        assert clusterManagerID != null : "clusterManagerID was null";
        this.connectionID = connectionID;
        this.clientRequestID = clientRequestID;
        this.localIndex = localIndex;
        this.clusterManagerID = clusterManagerID;
        creationTime = System.currentTimeMillis();
        
        // A client request ID of -1 prints a banner and the current stack trace to standard
        // output, but the object is still built.
        if (clientRequestID == -1)
        {
            System.out.println("######### INVALID EVENT IDENTIFIER INITIALIZATION!!!! ############");
            Thread.dumpStack();
        }
    }


    public long getLocalIndex()
    {
        return localIndex;
    }


    public ClusterManagerID getClusterManagerID()
    {
        return clusterManagerID;
    }


    public long getCreationTime()
    {
        return creationTime;
    }


    /**
     * return 0 if the identifiers have the same local index and cluster
     * manager, -1 if object.localIndex is greater than this.localIndex, 1
     * if it is smaller; equal local indexes are ordered by cluster manager
     */
    public int compareTo(Object object)
    {
        EventIdentifier eventID = (EventIdentifier)object;
        if (this.localIndex == eventID.localIndex && this.clusterManagerID.equals(eventID.clusterManagerID)) 
            return 0;
        else
        {
            // With local indexes 5 and 7 the result is -1; with 7 and 5 it is 1. Equal indexes
            // from different managers fall back to comparing the managers' UUIDs.
            if (this.localIndex < eventID.localIndex)
                return -1;
            else if (this.localIndex > eventID.localIndex)
                return 1;
            else
                return this.clusterManagerID.getUUID().compareTo(eventID.clusterManagerID.getUUID());
        }
    }

    public boolean equals(Object object)
    {
        return compareTo(object) == 0;
    }

    public String toString() 
    {
        Date date = new Date(creationTime);
        StringBuilder builder = new StringBuilder();

        // The header shows the connection ID and client request ID, followed by creation time,
        // source manager, view and local index.
        builder.append(String.format("REQUEST(%d %d)\n", getConnectionID(), getClientRequestID()));
        builder.append("CreationTime: ").append(date.toString()).append("\n");
        builder.append("Source ClusterManagerID: " + clusterManagerID.toString()).append("\n");
        builder.append("Source ViewID: " + viewID).append("\n");
        builder.append("Source LocalIndex: ").append(localIndex).append("\n");

        return builder.toString();
    }


    public long getConnectionID()
    {
        return connectionID;
    }

    public long getViewID()
    {
        return viewID;
    }


    public void setViewID(long viewID)
    {
        this.viewID = viewID;
    }


    public long getClientRequestID()
    {
        return clientRequestID;
    }

}
