// Stand-in for the maker's replicator program, which is not available: the replicator status
// MBean that the manager's replicator checker reads (attribute Status).
package com.soltavex.tungsten.standin.replicator;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.MethodDesc;

/**
 * Reports the status of the replicator held by an OpenReplicatorManager.
 */
public class ReplicatorManager implements ReplicatorManagerMBean
{
    private final OpenReplicatorManager replicator;

    public ReplicatorManager(OpenReplicatorManager replicator)
    {
        this.replicator = replicator;
    }

    @MethodDesc(description = "Returns a DynamicMBeanHelper to facilitate dynamic JMX calls", usage = "createHelper")
    public DynamicMBeanHelper createHelper() throws Exception
    {
        return JmxManager.createHelper(this.getClass());
    }

    public TungstenProperties getStatus()
    {
        return new TungstenProperties(replicator.statusMap());
    }
}
