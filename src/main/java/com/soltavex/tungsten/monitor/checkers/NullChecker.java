package com.soltavex.tungsten.monitor.checkers;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.monitor.MonitorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Null checker that does nothing other than return an empty list of
 * notifications.
 */
public class NullChecker extends Checker
{

    /**
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.monitor.checkers.Checker#check()
     */
    public List<ClusterResourceNotification> check() throws MonitorException
    {
        // A new list on every call, so callers may modify it freely.
        List<ClusterResourceNotification> retVal = new ArrayList<ClusterResourceNotification>();
        
        return retVal;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.monitor.MonitorPlugin#prepare()
     */
    public void prepare() throws MonitorException
    {
        // Nothing to do.

    }

    /**
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.monitor.MonitorPlugin#release()
     */
    public void release() throws MonitorException
    {
        // Nothing to do.

    }

}
