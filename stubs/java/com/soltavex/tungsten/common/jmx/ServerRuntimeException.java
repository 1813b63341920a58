// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.jmx;

/**
 * Unchecked failure of a JMX server or connector operation.
 */
public class ServerRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public ServerRuntimeException(String message)
    {
        super(message);
    }

    public ServerRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
