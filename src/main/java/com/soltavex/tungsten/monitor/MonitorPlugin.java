package com.soltavex.tungsten.monitor;

/**
 * Lifecycle hooks; either step reports failure as MonitorException.
 */
public interface MonitorPlugin
{
    /** Prepare the plugin for use */
    public void prepare() throws MonitorException;
    
    /** Release the plugin resources */
    public void release() throws MonitorException;
}
