package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.exception.ManagerException;
import com.soltavex.tungsten.manager.handler.event.Event;

import java.util.Collection;

/**
 * Interface EventRouter
 */
public interface EventRouter
{

    /**
     * Routes an event received from the cluster to the queue manager and/or
     * the local handlers.
     * 
     * @param event The event to route.
     * @param members The cluster members to which the event applies
     */
    public void onEvent(Event event, Collection<ClusterManagerID> members)
            throws ManagerException;
}
