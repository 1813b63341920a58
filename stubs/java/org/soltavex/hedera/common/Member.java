// Stand-in that replaces part of the maker's commons library.
package org.soltavex.hedera.common;

import java.io.Serializable;

/**
 * A member of a communication group: its name in the group and its network address. Two members
 * are equal when both name and address are equal.
 */
public class Member implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String      name;
    private final IpAddress   address;

    public Member(String name, IpAddress address)
    {
        this.name = name;
        this.address = address;
    }

    public String getName()
    {
        return name;
    }

    public IpAddress getAddress()
    {
        return address;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof Member))
            return false;
        Member other = (Member) o;
        return (name == null ? other.name == null : name.equals(other.name))
                && (address == null ? other.address == null : address
                        .equals(other.address));
    }

    public int hashCode()
    {
        return (name == null ? 0 : name.hashCode()) * 31
                + (address == null ? 0 : address.hashCode());
    }

    public String toString()
    {
        return address == null ? name : name + "(" + address + ")";
    }
}
