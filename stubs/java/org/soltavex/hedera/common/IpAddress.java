// Stand-in that replaces part of the maker's commons library.
package org.soltavex.hedera.common;

import java.io.Serializable;

/**
 * Network address (host and port) of a group member.
 */
public class IpAddress implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String      host;
    private final int         port;

    public IpAddress(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    public String getHost()
    {
        return host;
    }

    public int getPort()
    {
        return port;
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof IpAddress))
            return false;
        IpAddress other = (IpAddress) o;
        return port == other.port
                && (host == null ? other.host == null : host.equals(other.host));
    }

    public int hashCode()
    {
        return (host == null ? 0 : host.hashCode()) * 31 + port;
    }

    public String toString()
    {
        return host + ":" + port;
    }
}
