/*
 * Declares the operations the manager performs on a replicator running on a named host. They cover
 * going online and offline, role changes (master, slave, relay, shunned), state, status and
 * property queries, backup and restore, polling for an applied sequence number or a state, flush,
 * purge, capabilities and tracing. Every method takes the target host name as its first argument.
 * All methods except traceReset and traceList declare ClusterManagerException.
 * ReplicatorManagerFactory chooses the implementation from configuration.
 */
package com.soltavex.tungsten.manager.resource.proxy;

import com.soltavex.tungsten.common.cluster.resource.ReplicatorCapabilities;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.util.Map;

public interface ReplicatorManagerProxy
{
    public void online(String hostName, String uri, TungstenProperties attrs, boolean autoFellow)
            throws ClusterManagerException;

    public void offline(String hostName) throws ClusterManagerException;

    public void offlineDeferred(String hostName, TungstenProperties params)
            throws ClusterManagerException;

    public String diag(String hostName) throws ClusterManagerException;

    public String consistencyCheck(String hostName, String method, String schema)
            throws ClusterManagerException;

    public String heartbeat(String hostName, String name)
            throws ClusterManagerException;

    public void setRole(String hostName, String role)
            throws ClusterManagerException;

    public String getRole(String hostName) throws ClusterManagerException;

    public void setShunned(String hostName) throws ClusterManagerException;

    public String getMaster(String hostName) throws ClusterManagerException;

    public String getMasterConnectUri(String hostName) throws ClusterManagerException;

    public String getMasterListenUri(String hostName) throws ClusterManagerException;

    public void setRoleToMaster(String hostName) throws ClusterManagerException;

    public void setRoleToSlave(String hostName, String masterUri)
            throws ClusterManagerException;

    public void setRoleToRelay(String hostName, String masterUri)
            throws ClusterManagerException;

    public void setRemoteUri(String hostName, String uri)
            throws ClusterManagerException;

    public void updateDynamicProperties(String hostName,
            Map<String, String> changes) throws ClusterManagerException;

    /**
     * In the OSS implementation, the state is the "state" entry of status(hostName).
     */
    public String getState(String hostName) throws ClusterManagerException;

    /**
     * The timeout overload lets a caller bound the wait. The OSS implementation passes
     * timeoutMillis straight to its remote status call.
     */
    public TungstenProperties status(String hostName, long timeoutMillis) throws ClusterManagerException;

    public TungstenProperties status(String hostName)
            throws ClusterManagerException;

    /**
     * In the OSS implementation, filter is sent as the "key" argument of the remote properties
     * call, and the returned map is handed back as is.
     */
    public Map<String, String> properties(String hostName, String filter)
            throws ClusterManagerException;

    public void configure(String hostName) throws ClusterManagerException;

    /**
     * Here the timeout is an int, while status, flush and purge take long millisecond values.
     */
    public String backup(String hostName, String storageAgent,
            String backupAgent, int timeout) throws ClusterManagerException;

    public boolean restore(String hostName, String backupUri, int timeout)
            throws ClusterManagerException;

    public void pollForAppliedSequenceNumber(String hostName,
            String targetServiceName, long sequenceNumber)
            throws ClusterManagerException;

    public void pollForState(String hostName, String targetState,
            long sequenceNumber, long pollWait) throws ClusterManagerException;

    public String flush(String hostName, long timeoutMillis)
            throws ClusterManagerException;

    public int purge(String hostName, long timeoutMillis)
            throws ClusterManagerException;

    /**
     * The OSS implementation fetches capabilities once and returns the cached object on later
     * calls, whatever hostName is passed.
     */
    public ReplicatorCapabilities capabilities(String hostName)
            throws ClusterManagerException;

    public String trace(String hostName, String method, boolean enabled)
            throws ClusterManagerException;

    public String traceReset(String hostName);

    public String traceEnable(String hostName, boolean enabled)
            throws ClusterManagerException;

    public String traceList(String hostName);

    public String extractMaster(String hostName)
            throws ClusterManagerException;
   
}
