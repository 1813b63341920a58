/*
 * Envelope pairing a message type with a serializable payload; these are the elements of the
 * received-message queue that the dispatcher drains. The fields have no setters, so they cannot
 * change after construction.
 */
package com.soltavex.tungsten.manager.gcs;

import java.io.Serializable;

public class GroupCommunicationMessage
{
    /**
     * The UNDEFINED initializer is always replaced by the constructor argument, including when
     * that argument is null.
     */
    private GroupCommunicationMessageTypes type = GroupCommunicationMessageTypes.UNDEFINED;
    private Serializable payload = null;
    
    public GroupCommunicationMessage(GroupCommunicationMessageTypes type, Serializable payload)
    {
        this.type = type;
        this.payload = payload;
    }
    
    public String toString(){
        // Because the payload is formatted with %s, null prints as "null". A null type, however,
        // throws NullPointerException from toString.
        return String.format("type=%s\npayload=%s", type.toString(), payload);
    }
    
    public GroupCommunicationMessageTypes getType()
    {
        return type;
    }
    
    public Serializable getPayload()
    {
        return payload;
    }
    
}
