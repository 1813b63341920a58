// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

/**
 * Components that own trace vectors.
 */
public enum TraceVectorComponent
{
    manager
}
