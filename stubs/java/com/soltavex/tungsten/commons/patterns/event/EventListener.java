/*
 * Stand-in that replaces part of the maker's commons library: event dispatching.
 */
package com.soltavex.tungsten.commons.patterns.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;

/**
 * Receives the events delivered by an EventDispatcher.
 */
public interface EventListener
{
    public void onEvent(Event event) throws Exception;
}
