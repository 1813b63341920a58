/*
 * Payload-free state-machine event with a handled flag. The flag is false from construction until
 * setHandled changes it.
 */
package com.soltavex.tungsten.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;

public class OnlineEvent extends Event
{
    private boolean handled = false;

    public OnlineEvent()
    {
        super(null);
    }

    public void setHandled(boolean handled)
    {
        this.handled = handled;
    }

    public boolean isHandled()
    {
        return handled;
    }
}
