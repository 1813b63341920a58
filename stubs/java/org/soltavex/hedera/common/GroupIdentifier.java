// Stand-in that replaces part of the maker's commons library.
package org.soltavex.hedera.common;

import java.io.Serializable;

/**
 * Name of a communication group.
 */
public class GroupIdentifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String      name;

    public GroupIdentifier(String name)
    {
        this.name = name;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof GroupIdentifier))
            return false;
        GroupIdentifier other = (GroupIdentifier) o;
        return name == null ? other.name == null : name.equals(other.name);
    }

    public int hashCode()
    {
        return name == null ? 0 : name.hashCode();
    }

    public String toString()
    {
        return name;
    }
}
