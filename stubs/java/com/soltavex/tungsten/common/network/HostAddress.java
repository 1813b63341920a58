/*
 * Stand-in that replaces part of the maker's commons library: host address checks.
 */
package com.soltavex.tungsten.common.network;

import java.net.InetAddress;

/**
 * A resolved host: its name and IP address.
 */
public class HostAddress
{
    private final InetAddress address;

    HostAddress(InetAddress address)
    {
        this.address = address;
    }

    InetAddress getInetAddress()
    {
        return address;
    }

    public String getHostAddress()
    {
        return address.getHostAddress();
    }

    public String getHostName()
    {
        return address.getHostName();
    }

    public String toString()
    {
        return getHostName() + "/" + getHostAddress();
    }
}
