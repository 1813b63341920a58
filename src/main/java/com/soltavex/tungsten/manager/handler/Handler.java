/*
 * Lifecycle contract for a handler: activated with a HandlerContext, which may throw, fed
 * ActionEvents through handleEvent, then deactivated.
 */
package com.soltavex.tungsten.manager.handler;

import com.soltavex.tungsten.manager.handler.event.ActionEvent;

import java.io.Serializable;

/**
 * This interface defines a Handler
 */
public interface Handler extends Serializable
{
    public void activate(HandlerContext ctx) throws Exception;

    public void handleEvent(ActionEvent event);

    public void deactivate();
}
