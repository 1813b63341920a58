// Stand-in for the maker's replicator program, which is not available: the JMX interface of the
// replication service MBean that the manager's open-source replicator checker calls.
package com.soltavex.tungsten.standin.replicator;

import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;

import java.util.Map;

/**
 * Operations replicatorStatus(name) and status(), both answering with string maps.
 */
public interface ReplicationServiceManagerMBean
{
    public DynamicMBeanHelper createHelper() throws Exception;

    public Map<String, String> replicatorStatus(String name) throws Exception;

    public Map<String, String> status() throws Exception;
}
