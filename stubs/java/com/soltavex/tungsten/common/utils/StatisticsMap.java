// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * A named set of Long counters. increment() and decrement() create a counter
 * that does not exist yet.
 */
public class StatisticsMap
{
    private final String          name;
    private final Map<String, Long> statistics = new TreeMap<String, Long>();

    public StatisticsMap(String name)
    {
        this.name = name;
    }

    /** Registers a counter at 0; an existing counter is kept. */
    public synchronized void addLongStatistic(String key)
    {
        if (!statistics.containsKey(key))
            statistics.put(key, Long.valueOf(0));
    }

    /** Returns the value of a counter, or null if it does not exist. */
    public synchronized Object get(String key)
    {
        return statistics.get(key);
    }

    /** Adds one to a counter and returns the new value as a Long. */
    public synchronized Object increment(String key)
    {
        return add(key, 1);
    }

    /** Subtracts one from a counter and returns the new value as a Long. */
    public synchronized Object decrement(String key)
    {
        return add(key, -1);
    }

    private Long add(String key, long delta)
    {
        Long value = statistics.get(key);
        value = Long.valueOf((value == null ? 0 : value.longValue()) + delta);
        statistics.put(key, value);
        return value;
    }

    /** Sets an existing counter back to 0. */
    public synchronized void clear(String key)
    {
        if (statistics.containsKey(key))
            statistics.put(key, Long.valueOf(0));
    }

    /** Returns a copy of the counters by name. */
    public synchronized Map<String, Long> getMap()
    {
        return new TreeMap<String, Long>(statistics);
    }

    public synchronized String toString()
    {
        return name + " " + statistics;
    }
}
