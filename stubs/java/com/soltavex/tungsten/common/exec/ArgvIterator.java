// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.exec;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an argument vector one argument at a time.
 */
public class ArgvIterator implements Iterator<String>, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String[]    argv;
    private int               index            = 0;

    public ArgvIterator(String[] argv)
    {
        this.argv = argv == null ? new String[0] : argv.clone();
    }

    public boolean hasNext()
    {
        return index < argv.length;
    }

    /**
     * Returns the next argument.
     * 
     * @throws NoSuchElementException if there are no more arguments
     */
    public String next()
    {
        if (index >= argv.length)
            throw new NoSuchElementException("No more arguments");
        return argv[index++];
    }
}
