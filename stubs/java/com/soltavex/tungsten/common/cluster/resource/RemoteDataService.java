// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

/**
 * A data service of another site, tracked by its heartbeats.
 */
public class RemoteDataService extends Resource
{
    private static final long serialVersionUID = 1L;

    private ResourceState     resourceState;

    public RemoteDataService(ResourceType type, String name,
            ResourceState resourceState)
    {
        super(type, name);
        this.resourceState = resourceState;
    }

    public ResourceState getResourceState()
    {
        return resourceState;
    }

    public void setResourceState(ResourceState resourceState)
    {
        this.resourceState = resourceState;
    }

    public String toString()
    {
        return String.format("%s: %s(%s)", type, name, resourceState);
    }
}
