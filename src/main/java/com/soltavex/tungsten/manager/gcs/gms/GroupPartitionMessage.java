package com.soltavex.tungsten.manager.gcs.gms;

import java.io.Serializable;
import java.util.List;

import org.soltavex.hedera.common.Group;
import org.soltavex.hedera.common.GroupIdentifier;

/**
 * This class defines a GroupPartitionMessage
 */
public class GroupPartitionMessage implements Serializable
{
    /**
     * Changing this breaks deserialization of messages serialized with the current value.
     */
    private static final long serialVersionUID = 1L;

    GroupIdentifier           groupId;

    List<Group>               mergedGroups;

    /**
     * Creates a new <code>GroupPartitionMessage</code> object
     * 
     */
    public GroupPartitionMessage(GroupIdentifier groupId, List mergedGroups)
    {
        // Both arguments are stored as passed, not copied; the constructor takes a raw List, so
        // its elements are not checked to be Group.
        this.groupId = groupId;
        this.mergedGroups = mergedGroups;
    }

    /**
     * Returns the groupId value.
     * 
     * @return Returns the groupId.
     */
    public GroupIdentifier getGroupId()
    {
        return groupId;
    }

    /**
     * Sets the groupId value.
     * 
     * @param groupId The groupId to set.
     */
    public void setGroupId(GroupIdentifier groupId)
    {
        this.groupId = groupId;
    }

    /**
     * Returns the mergedGroups value.
     * 
     * @return Returns the mergedGroups.
     */
    public List<Group> getMergedGroups()
    {
        return mergedGroups;
    }

    /**
     * Sets the mergedGroups value.
     * 
     * @param mergedGroups The mergedGroups to set.
     */
    public void setMergedGroups(List<Group> mergedGroups)
    {
        this.mergedGroups = mergedGroups;
    }
}
