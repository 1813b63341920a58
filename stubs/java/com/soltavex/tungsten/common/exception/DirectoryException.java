// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.exception;

public class DirectoryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DirectoryException(String message)
    {
        super(message);
    }

    public DirectoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
