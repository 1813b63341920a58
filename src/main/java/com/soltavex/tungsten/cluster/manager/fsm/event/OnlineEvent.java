/*
 * Payload-free event carrying a mutable handled flag for its consumers.
 */
package com.soltavex.tungsten.cluster.manager.fsm.event;

import com.soltavex.tungsten.commons.patterns.fsm.Event;

public class OnlineEvent extends Event {
	
	/**
	 * Starts false and changes only through setHandled.
	 */
	private boolean handled = false;
	
	public OnlineEvent(){
		super(null);
	}
	
	public void setHandled(boolean handled){
		this.handled = handled;
	}
	
	public boolean isHandled(){
		return handled;
	}	
}
