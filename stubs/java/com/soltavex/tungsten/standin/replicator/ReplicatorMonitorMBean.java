// Stand-in for the maker's replicator program, which is not available: the JMX interface of the
// replicator monitor MBean (attribute AppliedLatency) that the manager's checkers read.
package com.soltavex.tungsten.standin.replicator;

import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;

/**
 * Attribute AppliedLatency: seconds between the creation and the application of the last event.
 */
public interface ReplicatorMonitorMBean
{
    public DynamicMBeanHelper createHelper() throws Exception;

    public Double getAppliedLatency();
}
