package com.soltavex.tungsten.manager.common;

import java.io.Serializable;

import org.soltavex.hedera.common.IpAddress;
import org.soltavex.hedera.common.Member;

/**
 * Identity of one cluster manager in its group communication group. Requests are routed by UUID
 * and addressed by member name, so the UUID is the member name: two IDs are equal when their
 * member names are equal.
 */
public class ClusterManagerID implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String            groupName;
    private String            memberName;
    private Member            member;
    private String            groupCommunicationIdentity;
    private boolean           online           = false;

    /**
     * Creates the ID of a manager that is not yet online.
     * 
     * @param groupName the group the manager belongs to
     * @param memberName the manager's member name, also its UUID
     * @param member the manager as a group communication member
     * @param groupCommunicationIdentity the manager's address in the group communication
     */
    public ClusterManagerID(String groupName, String memberName, Member member,
            String groupCommunicationIdentity)
    {
        this.groupName = groupName;
        this.memberName = memberName;
        this.member = member;
        this.groupCommunicationIdentity = groupCommunicationIdentity;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public String getMemberName()
    {
        return memberName;
    }

    /**
     * Returns the member name: event addresses carry the member name where a UUID is matched.
     */
    public String getUUID()
    {
        return memberName;
    }

    public Member getMember()
    {
        return member;
    }

    public IpAddress getIpAddress()
    {
        return (member == null) ? null : member.getAddress();
    }

    public String getGroupCommunicationIdentity()
    {
        return groupCommunicationIdentity;
    }

    public boolean isOnline()
    {
        return online;
    }

    public void setOnline(boolean online)
    {
        this.online = online;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof ClusterManagerID))
            return false;
        String otherUUID = ((ClusterManagerID) o).getUUID();
        return (getUUID() == null) ? otherUUID == null : getUUID().equals(
                otherUUID);
    }

    public int hashCode()
    {
        return (getUUID() == null) ? 0 : getUUID().hashCode();
    }

    public String toString()
    {
        return String.format("%s@%s(%s, %s)", memberName, groupName,
                (online ? "ONLINE" : "JOINING"), getIpAddress());
    }
}
