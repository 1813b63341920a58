package com.soltavex.tungsten.manager.gcs.gms;

import java.io.Serializable;

import org.soltavex.hedera.common.GroupIdentifier;
import org.soltavex.hedera.common.Member;

/**
 * This class defines a MemberStatusMessage
 */
public class MemberStatusMessage implements Serializable
{
    /**
     * Changing this breaks deserialization of messages serialized with the current value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Both constructors assign every field, so these defaults never outlast construction; a null
     * argument is stored as null.
     */
    MemberStatus              status           = MemberStatus.UNDEFINED;

    /**
     * Member and GroupIdentifier must be serializable too, or serializing this message fails with
     * NotSerializableException.
     */
    Member                    member           = null;

    GroupIdentifier           groupId          = null;

    /**
     * Null when built with the three-argument constructor.
     */
    Member                    statusSender     = null;

    /**
     * Creates a new <code>MemberStatusMessage</code> object
     * 
     * @param status the member status
     * @param member the member
     * @param groupId the group identifier
     * @param statusSender the member sending the status
     */
    public MemberStatusMessage(MemberStatus status, Member member,
            GroupIdentifier groupId, Member statusSender)
    {
        this.status = status;
        this.member = member;
        this.groupId = groupId;
        this.statusSender = statusSender;
    }

    /**
     * Creates a new <code>MemberStatusMessage</code> object
     * 
     * @param status the member status
     * @param member the member
     * @param groupId the group identifier
     */
    public MemberStatusMessage(MemberStatus status, Member member,
            GroupIdentifier groupId)
    {
        // Delegates with a null statusSender; callers of getStatusSender must handle null.
        this(status, member, groupId, null);
    }

    /**
     * Returns the status value.
     * 
     * @return Returns the status.
     */
    public MemberStatus getStatus()
    {
        return status;
    }

    /**
     * Sets the status value.
     * 
     * @param status The status to set.
     */
    public void setStatus(MemberStatus status)
    {
        this.status = status;
    }

    /**
     * Returns the member value.
     * 
     * @return Returns the member.
     */
    public Member getMember()
    {
        return member;
    }

    /**
     * Sets the member value.
     * 
     * @param member The member to set.
     */
    public void setMember(Member member)
    {
        this.member = member;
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
     * Returns the statusSender value.
     * 
     * @return Returns the statusSender.
     */
    public Member getStatusSender()
    {
        return statusSender;
    }

    /**
     * Sets the statusSender value.
     * 
     * @param statusSender The statusSender to set.
     */
    public void setStatusSender(Member statusSender)
    {
        this.statusSender = statusSender;
    }
}
