// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.exception;

public class DirectoryNotFoundException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DirectoryNotFoundException(String message)
    {
        super(message);
    }

    public DirectoryNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
