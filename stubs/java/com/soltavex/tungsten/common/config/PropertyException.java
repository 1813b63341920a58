// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.config;

/**
 * Unchecked exception for a missing required property, a value that cannot be
 * parsed, or a property that cannot be applied to a bean.
 */
public class PropertyException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public PropertyException(String message)
    {
        super(message);
    }

    public PropertyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
