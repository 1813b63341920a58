// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

/**
 * One parsed command line: its tokens and whether it runs in the background.
 */
public class Command
{
    private final String[] tokens;
    private final boolean  background;

    public Command(String[] tokens, boolean background)
    {
        this.tokens = tokens;
        this.background = background;
    }

    public String[] getTokens()
    {
        return tokens;
    }

    public boolean isBackground()
    {
        return background;
    }

    public String toString()
    {
        return CLUtils.printArgs(tokens) + (background ? " &" : "");
    }
}
