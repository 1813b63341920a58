/*
 * Stand-in that replaces part of the maker's commons library: ordering helpers.
 */
package com.soltavex.tungsten.common.patterns.order;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A bounded buffer that keeps the most recent elements: once it holds
 * capacity elements, each add drops the oldest one. Iteration runs from the
 * oldest to the newest element over a copy taken when the iterator is made,
 * so other threads may add in the meantime.
 */
public class RingBuffer<T> implements Iterable<T>, Serializable
{
    private static final long serialVersionUID = 1L;
    private final Object[]    elements;
    private int               next             = 0;
    private int               size             = 0;

    public RingBuffer(int capacity)
    {
        if (capacity <= 0)
            throw new IllegalArgumentException(
                    "Ring buffer capacity must be positive: " + capacity);
        elements = new Object[capacity];
    }

    public synchronized void add(T element)
    {
        elements[next] = element;
        next = (next + 1) % elements.length;
        if (size < elements.length)
            size++;
    }

    public Iterator<T> iterator()
    {
        return snapshot().iterator();
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        for (T element : snapshot())
            builder.append(element).append('\n');
        return builder.toString();
    }

    @SuppressWarnings("unchecked")
    private synchronized List<T> snapshot()
    {
        List<T> list = new ArrayList<T>(size);
        int first = (next - size + elements.length) % elements.length;
        for (int i = 0; i < size; i++)
            list.add((T) elements[(first + i) % elements.length]);
        return list;
    }
}
