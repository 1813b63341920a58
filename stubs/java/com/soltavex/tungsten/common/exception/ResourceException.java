// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.exception;

public class ResourceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ResourceException(String message)
    {
        super(message);
    }

    public ResourceException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
