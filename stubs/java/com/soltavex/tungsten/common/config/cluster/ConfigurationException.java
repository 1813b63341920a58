// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.config.cluster;

/**
 * Checked exception for a cluster configuration that cannot be found, read or
 * written.
 */
public class ConfigurationException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message)
    {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
