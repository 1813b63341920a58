package com.soltavex.tungsten.manager.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;

/**
 * Maps member UUIDs to the responses of those members.
 */
public class ClusterManagerResponseMap extends HashMap<String, ClusterManagerResponse>
{
    private static final long serialVersionUID = 5738321816940830171L;

    /**
     * Creates a new <code>ClusterManagerResponseMap</code> object
     */
    public ClusterManagerResponseMap()
    {
    }
    /**
     * Creates a new <code>ClusterManagerResponseMap</code> object
     */
    public ClusterManagerResponseMap(Map<String, ClusterManagerResponse> memberResponses)
    {
        super(memberResponses); 
    }

    /**
     * Creates a new <code>ClusterManagerResponseMap</code> object
     */
    public ClusterManagerResponseMap(SortedMap<String, ClusterManagerResponse> memberResponses)
    {
        // Entries are copied into a HashMap, so the sorted order is not kept.
        super(memberResponses); 
    }

    public ClusterManagerResponse firstResponse()
    {
        // HashMap iteration order is unspecified, so the entry returned is arbitrary. It is null
        // when the map is empty.
        Iterator<Map.Entry<String, ClusterManagerResponse>> iter = entrySet().iterator();
        if (iter.hasNext())
            return iter.next().getValue();
        else
            return null;
    }
}
