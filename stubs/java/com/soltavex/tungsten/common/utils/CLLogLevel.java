// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

/**
 * Console output levels; a larger level is more verbose.
 */
public enum CLLogLevel
{
    normal(1), detailed(2), debug(3), diag(4);

    private final int level;

    private CLLogLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }
}
