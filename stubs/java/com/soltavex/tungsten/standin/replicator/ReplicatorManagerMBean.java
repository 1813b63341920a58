// Stand-in for the maker's replicator program, which is not available: the JMX interface of the
// replicator status MBean that the manager's replicator checker reads.
package com.soltavex.tungsten.standin.replicator;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;

/**
 * Attribute Status: the replicator status as TungstenProperties.
 */
public interface ReplicatorManagerMBean
{
    public DynamicMBeanHelper createHelper() throws Exception;

    public TungstenProperties getStatus();
}
