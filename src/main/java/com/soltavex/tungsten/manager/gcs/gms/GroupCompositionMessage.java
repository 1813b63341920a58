package com.soltavex.tungsten.manager.gcs.gms;

import java.io.Serializable;

import org.soltavex.hedera.common.Group;
import org.soltavex.hedera.common.IpAddress;

/**
 * This class defines a GroupCompositionMessage
 */
public class GroupCompositionMessage implements Serializable
{

    /**
     * Changing this breaks deserialization of messages serialized with the current value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Group and IpAddress must be serializable too, or serializing this message fails with
     * NotSerializableException.
     */
    Group                     group;

    /**
     * The only constructor assigns all three fields, so these initial values never outlast
     * construction.
     */
    IpAddress                 sender           = null;

    int                       gmsStatus        = -1;

    /**
     * Creates a new <code>GroupCompositionMessage</code> object
     * 
     * @param group the group
     * @param sender the sender address
     * @param gmsStatus the gms status
     */
    public GroupCompositionMessage(Group group, IpAddress sender, int gmsStatus)
    {
        this.group = group;
        this.sender = sender;
        this.gmsStatus = gmsStatus;
    }

    /**
     * Returns the group value.
     * 
     * @return Returns the group.
     */
    public Group getGroup()
    {
        return group;
    }

    /**
     * Sets the group value.
     * 
     * @param group The group to set.
     */
    public void setGroup(Group group)
    {
        this.group = group;
    }

    /**
     * Returns the sender value.
     * 
     * @return Returns the sender.
     */
    public IpAddress getSender()
    {
        return sender;
    }

    /**
     * Sets the sender value.
     * 
     * @param sender The sender to set.
     */
    public void setSender(IpAddress sender)
    {
        this.sender = sender;
    }

    /**
     * Returns the gmsStatus value.
     * 
     * @return Returns the gmsStatus.
     */
    public int getGmsStatus()
    {
        return gmsStatus;
    }

    /**
     * Sets the gmsStatus value.
     * 
     * @param gmsStatus The gmsStatus to set.
     */
    public void setGmsStatus(int gmsStatus)
    {
        this.gmsStatus = gmsStatus;
    }

}
