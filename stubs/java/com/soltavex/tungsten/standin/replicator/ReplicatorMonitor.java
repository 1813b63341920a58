// Stand-in for the maker's replicator program, which is not available: the replicator monitor
// MBean (attribute AppliedLatency) that the manager's checkers read.
package com.soltavex.tungsten.standin.replicator;

import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.MethodDesc;

/**
 * Reports the applied latency of the replicator held by an OpenReplicatorManager.
 */
public class ReplicatorMonitor implements ReplicatorMonitorMBean
{
    private final OpenReplicatorManager replicator;

    public ReplicatorMonitor(OpenReplicatorManager replicator)
    {
        this.replicator = replicator;
    }

    @MethodDesc(description = "Returns a DynamicMBeanHelper to facilitate dynamic JMX calls", usage = "createHelper")
    public DynamicMBeanHelper createHelper() throws Exception
    {
        return JmxManager.createHelper(this.getClass());
    }

    public Double getAppliedLatency()
    {
        return replicator.getAppliedLatency();
    }
}
