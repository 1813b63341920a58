// Stand-in that replaces part of the maker's commons library.
package org.soltavex.hedera.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Composition of a communication group: its identifier and its members.
 */
public class Group implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final GroupIdentifier groupIdentifier;
    private final List<Member>    members;

    public Group(GroupIdentifier groupIdentifier, List<Member> members)
    {
        this.groupIdentifier = groupIdentifier;
        this.members = members == null
                ? new ArrayList<Member>()
                : new ArrayList<Member>(members);
    }

    public GroupIdentifier getGroupIdentifier()
    {
        return groupIdentifier;
    }

    /** Members as text, one per line. */
    public String getStringMembers()
    {
        StringBuilder builder = new StringBuilder();
        for (Member member : members)
            builder.append(member).append('\n');
        return builder.toString();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Group))
            return false;
        Group other = (Group) o;
        return (groupIdentifier == null
                ? other.groupIdentifier == null
                : groupIdentifier.equals(other.groupIdentifier))
                && members.equals(other.members);
    }

    public int hashCode()
    {
        return (groupIdentifier == null ? 0 : groupIdentifier.hashCode()) * 31
                + members.hashCode();
    }

    public String toString()
    {
        return groupIdentifier + members.toString();
    }
}
