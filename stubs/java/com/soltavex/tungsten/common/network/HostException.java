/*
 * Stand-in that replaces part of the maker's commons library: host address checks.
 */
package com.soltavex.tungsten.common.network;

/**
 * A host could not be checked.
 */
public class HostException extends Exception
{
    private static final long serialVersionUID = 1L;

    public HostException(String message)
    {
        super(message);
    }

    public HostException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
