/*
 * Stand-in that replaces part of the maker's commons library: ordering helpers.
 */
package com.soltavex.tungsten.common.patterns.order;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A counter that only moves forward, used to tell whether progress was made
 * between two snapshots taken with clone().
 */
public class Sequence
{
    private final AtomicLong value;

    public Sequence(int start)
    {
        this((long) start);
    }

    private Sequence(long value)
    {
        this.value = new AtomicLong(value);
    }

    public void next()
    {
        value.incrementAndGet();
    }

    /** Returns true if this sequence is further along than the other. */
    public boolean isAfter(Sequence other)
    {
        return value.get() > other.value.get();
    }

    /** Returns a snapshot of the current value. */
    public Sequence clone()
    {
        return new Sequence(value.get());
    }

    public String toString()
    {
        return Long.toString(value.get());
    }
}
