/*
 * Serializable pair of a kind, either Message or Membership, and a serializable payload. Both are
 * set once in the constructor and exposed through getters.
 */
package com.soltavex.tungsten.manager.gcs;

import java.io.Serializable;

public class GroupCommunicationEvent implements Serializable
{
    /**
     * Fixed serial version; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -5226793378697033123L;
    public static enum Type {Message, Membership};
    
    private Type type;
    private Serializable msg;
    
    public GroupCommunicationEvent(Type type, Serializable msg)
    {
        this.type = type;
        this.msg = msg;
    }
    
    public Type getType()
    {
        return type;
    }
    
    public Serializable getMessage()
    {
        return msg;
    }
    
    @Override
    public String toString(){
        // Both fields are dereferenced through toString, so a null type or message throws
        // NullPointerException.
        return "type: '" + type.toString() + "', msg: '" + msg.toString() + "'";
    }
}
