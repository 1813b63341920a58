/*
 * Maps each named URI path segment to its array index; MIN_PATH_ELEMENTS is the category index
 * plus one, so two.
 */
package com.soltavex.tungsten.manager.service;

public enum ClusterAPIPathElement
{
    root(0), category(1), service(2);

    private final int index;

    public static int MIN_PATH_ELEMENTS = category.getIndex() + 1;

    ClusterAPIPathElement(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return this.index;
    }

}
