// Stand-in for the maker's replicator program, which is not available: the replication service
// MBean that the manager's open-source replicator checker calls. It serves the one replication
// service of this process.
package com.soltavex.tungsten.standin.replicator;

import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.MethodDesc;
import com.soltavex.tungsten.common.jmx.ParamDesc;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers status requests for the replication service held by an OpenReplicatorManager.
 */
public class ReplicationServiceManager implements ReplicationServiceManagerMBean
{
    private final OpenReplicatorManager replicator;

    public ReplicationServiceManager(OpenReplicatorManager replicator)
    {
        this.replicator = replicator;
    }

    @MethodDesc(description = "Returns a DynamicMBeanHelper to facilitate dynamic JMX calls", usage = "createHelper")
    public DynamicMBeanHelper createHelper() throws Exception
    {
        return JmxManager.createHelper(this.getClass());
    }

    @MethodDesc(description = "Returns the status of the named replication service", usage = "replicatorStatus <name>")
    public Map<String, String> replicatorStatus(
            @ParamDesc(name = "name", description = "replication service name") String name)
            throws Exception
    {
        if (!replicator.getDataServiceName().equals(name))
            throw new Exception(String.format("Unknown replication service '%s'; this process runs '%s'",
                    name, replicator.getDataServiceName()));
        return replicator.statusMap();
    }

    @MethodDesc(description = "Returns the status of this replication process", usage = "status")
    public Map<String, String> status() throws Exception
    {
        HashMap<String, String> all = replicator.statusMap();
        HashMap<String, String> result = new HashMap<String, String>();
        for (String key : new String[]{"resourceJdbcUrl", "resourceJdbcDriver", "resourceVendor",
                "uptimeSeconds", "currentTimeMillis", "host"})
            result.put(key, all.get(key));
        result.put("serviceNames", replicator.getDataServiceName());
        return result;
    }
}
