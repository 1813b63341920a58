// Stand-in for the maker's replicator program, which is not available: the JMX interface of its
// replicator control MBean, limited to the operations the cluster manager invokes by name.
package com.soltavex.tungsten.standin.replicator;

import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Operations of the replicator control MBean. The manager reaches them through its directory as
 * /service/host/replicator/OpenReplicatorManager/operation with named arguments, so every
 * parameter carries a @ParamDesc name in the implementation.
 */
public interface OpenReplicatorManagerMBean
{
    public DynamicMBeanHelper createHelper() throws Exception;

    public void online() throws Exception;

    public void online2(Map<String, String> controlParams) throws Exception;

    public void offline() throws Exception;

    public void offlineDeferred(Map<String, String> controlParams) throws Exception;

    public void configure(Map<String, String> config) throws Exception;

    public String flush(long timeout) throws Exception;

    public int purge(Map<String, String> controlParams) throws Exception;

    public String heartbeat(Map<String, String> controlParams) throws Exception;

    public boolean waitForAppliedSequenceNumber(String seqno, long timeout) throws Exception;

    public boolean waitForState(String stateName, long timeout) throws Exception;

    public Serializable status() throws Exception;

    public Serializable capabilities() throws Exception;

    public Map<String, String> properties(String key) throws Exception;

    public void setRole(String role, String uri) throws Exception;

    public void setMasterUri(String uri) throws Exception;

    public void updateDynamicProperties(Map<String, String> dynamicProperties) throws Exception;

    public String backup(String backupAgentName, String storageAgentName, int timeout)
            throws Exception;

    public boolean restore(String uri, int timeout) throws Exception;

    public String diag() throws Exception;

    public String consistencyCheck(String method, String schemaName, String tableName,
            int rowOffset, int rowLimit) throws Exception;

    public String trace(String vectorPath, boolean enableFlag) throws Exception;

    public String traceEnable(boolean enableFlag) throws Exception;

    public String traceList() throws Exception;

    public String traceReset() throws Exception;

    public ArrayList<HashMap<String, String>> extractEvents(long afterSeqno) throws Exception;
}
