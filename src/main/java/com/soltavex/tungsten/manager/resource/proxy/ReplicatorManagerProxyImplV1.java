/*
 * Forwards replicator control requests from the cluster manager to the replicator on a given host,
 * using the inherited execRMMethod of DynamicMBeanExec. Most calls check the returned
 * RequestStatus, turn anything other than SUCCESS into a ClusterManagerException, and cast
 * chooseResponse() to the expected result type. Role and URI changes go through
 * updateDynamicProperties or setMasterUri. Reads such as role, state and the master URIs are each
 * taken from a fresh status() call. The waiting methods (online, offline, setRoleToMaster,
 * pollForState and the two seqno pollers) loop over status or state reads with sleeps in between.
 * They stop on a match, on an ERROR state, when their deadline passes, or when a call fails.
 * Capabilities are a fixed set kept in a static field, so every instance shares them.
 */
package com.soltavex.tungsten.manager.resource.proxy;

import com.soltavex.tungsten.common.cluster.resource.ReplicatorCapabilities;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.RequestStatus.Status;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.core.SuccessCriterion;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.exception.ConnectionException;
import com.soltavex.tungsten.manager.jmx.DynamicMBeanExec;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The target host name is passed in on each call rather than stored, so every remote request names
 * its host explicitly. The polling constants DEFAULT_POLLING_INTERVAL_MSECS and
 * MAX_POLLING_INTERVAL_MSECS come from the superclass.
 */
public class ReplicatorManagerProxyImplV1 extends DynamicMBeanExec implements ReplicatorManagerProxy
{
    /**
     * Used only by purge to record the returned count; progress and wait messages elsewhere go
     * through CLUtils.println at detailed or debug level.
     */
    private static Logger      logger                 = Logger.getLogger(ReplicatorManagerProxyImplV1.class);

    // Name of the UI component that holds replicator.
    protected static final String COMPONENT_REPLICATOR   = "replicator";

    // Names of replicator methods.
    protected static final String REPLICATOR_MANAGER   = "OpenReplicatorManager";
    /**
     * Passed to the superclass constructor together with the port, COMPONENT_REPLICATOR and
     * REPLICATOR_MANAGER; every later execRMMethod call relies on that setup.
     */
    protected static final String REPLICATOR_MBEAN_SERVICE = "replicator";

    /**
     * Each of these strings is the remote operation name handed to execRMMethod, so renaming one
     * changes which replicator operation is invoked.
     */
    protected static final String ONLINE               = "online";
    protected static final String OFFLINE              = "offline";
    protected static final String CONFIGURE            = "configure";
    protected static final String FLUSH                = "flush";
    protected static final String PURGE                = "purge";
    protected static final String HEARTBEAT            = "heartbeat";
    protected static final String WAIT_FOR_SEQNO       = "waitForAppliedSequenceNumber";
    protected static final String WAIT_FOR_STATE       = "waitForState";
    protected static final String STATUS               = "status";
    protected static final String PROPERTIES           = "properties";
    protected static final String SET_ROLE             = "setRole";
    protected static final String SET_MASTER_URI       = "setMasterUri";
    protected static final String UPDATEDYNPROPS       = "updateDynamicProperties";
    protected static final String BACKUP               = "backup";
    protected static final String RESTORE              = "restore";
    protected static final String DIAG                 = "diag";
    protected static final String CONSISTENCY_CHECK   = "consistencyCheck";
    // Parameters. 
    protected static final String PARAM_TIMEOUT        = "timeout";

    // Capabilities of the replicator resource.  
    private static ReplicatorCapabilities capabilities = null;

    /**
     * Creates a new <code>ReplicatorManagerProxyImplV1</code> object
     * 
     * @param serviceMgr The service manager used to reach the replicator.
     * @param connectionID The connection identifier
     * @param dataServiceName The name of the data service hosting the replicator.
     * @param defaultHostName The name of the connection host
     * @param replicatorPort The replicator port
     * @throws Exception
     */
    public ReplicatorManagerProxyImplV1(ServiceManagerMBean serviceMgr, long connectionID, String dataServiceName, 
            String defaultHostName,
            int replicatorPort) 
                throws Exception
    {
        // The constructor only passes its arguments up. The proxy is ready for remote calls as
        // soon as the superclass constructor returns without throwing.
        super(serviceMgr, connectionID, dataServiceName, REPLICATOR_MBEAN_SERVICE, replicatorPort, COMPONENT_REPLICATOR, REPLICATOR_MANAGER);
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#online(String, String, TungstenProperties, boolean)
     */
    public void online(String hostName, String role, TungstenProperties params, boolean asyncFlag)
            throws ClusterManagerException
    {
        // role.toUpperCase() is evaluated here before any remote call, so a null role throws
        // NullPointerException and nothing is sent to the replicator.
        CLUtils.println(
                String.format("WAITING FOR REPLICATOR '%s' TO REACH STATE ONLINE:%s",
                        hostName, role.toUpperCase()), CLLogLevel.detailed);

        // The returned status is not inspected here. Whether the replicator came online is judged
        // only by the poll that follows, which throws if the replicator enters an ERROR state.
        execRMMethod(ONLINE, null, 
                hostName, SuccessCriterion.ALL_MEMBERS, -1, asyncFlag);
   
        // The format string has no placeholder, so the target is just "ONLINE". Because
        // pollForState matches by prefix, any state beginning with ONLINE ends the wait. A timeout
        // of 0 means the poll has no deadline.
        pollForState(hostName, 
                String.format("ONLINE", role.toUpperCase()),
                DEFAULT_POLLING_INTERVAL_MSECS, 0);
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#offline(java.lang.String)
     */
    public void offline(String hostName) throws ClusterManagerException
    {
        // Printed before the request so the operator sees which host is being waited on, even if
        // the poll below runs for a long time.
        CLUtils.println(
                String.format(
                        "WAITING FOR REPLICATOR '%s' TO REACH STATE OFFLINE",
                        hostName), CLLogLevel.detailed);

        // Go offline normally, but turn off wait for change.
        execRMMethod(OFFLINE, null, hostName, SuccessCriterion.ALL_MEMBERS, -1, false);
        // Poll to confirm the replicator is offline. 
        CLUtils.println(String.format(
                "WAITING FOR REPLICATOR STATE OFFLINE FOR '%s'", hostName),
                CLLogLevel.debug);
        // A zero timeout means no deadline. The call returns once the reported state starts with
        // OFFLINE, and throws if the state contains ERROR.
        pollForState(hostName, "OFFLINE", DEFAULT_POLLING_INTERVAL_MSECS, 0);
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#offlineDeferred(java.lang.String, com.soltavex.tungsten.common.config.TungstenProperties)
     */
    public void offlineDeferred(String hostName, TungstenProperties params)
            throws ClusterManagerException
    {
        // Always throws, whatever the arguments, so callers must handle deferred offline by other
        // means at this interface level.
        throw new ClusterManagerException("Offline deferred command not supported for this interface level");
    }


    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#diag(String)
     */
    public String diag(String hostName) throws ClusterManagerException
    {
        // Invoke diagnose on node.
        RequestStatus status = execRMMethod(DIAG, null, hostName);

        // This check recurs in most methods: a non-SUCCESS result becomes a
        // ClusterManagerException carrying both the status and its underlying exception for the
        // caller.
        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to get diag information for host '%s'", hostName),
                    status.getException());

        // chooseResponse picks the value to return, and the cast assumes the diag operation
        // answers with a String.
        return (String) status.chooseResponse();
    }


    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#consistencyCheck(String, String, String)
     */
    public String consistencyCheck(String masterHostName, String schemaTable, String rowspan) throws ClusterManagerException
    {
        // Schema and table are always set by the parsing below before use, or the method throws.
        String schemaName = null;
        String tableName = null;
        // Offset and limit stay -1 when rowspan is null, so the remote check receives -1 for both
        // in that case.
        int rowOffset = -1;
        int rowLimit = -1;
        // The checksum method is fixed; callers cannot choose another.
        String ccType = "md5";

        // Splits on a literal dot: "db1.orders" gives schema db1 and table orders, while "db1"
        // gives one part and the table becomes "*".
        String[] names = schemaTable.split("\\.");
        // Only one or two parts are accepted, so "a.b.c" (three parts) is rejected with the
        // message below.
        if (names.length <= 2 && names.length >= 1)
        {
            schemaName = names[0];
            if (names.length == 2)
                tableName = names[1];
            else
                tableName = "*";
        }
        else
            throw new ClusterManagerException("Schema/table name must be in the form schema[.table]. Found: " + schemaTable, null);

        // A rowspan of "100" gives offset 0 and limit 100; "10,100" gives offset 10 and limit 100.
        if (rowspan != null)
        {
            String[] limits = rowspan.split(",");
            // Three or more comma-separated parts, such as "1,2,3", are rejected before any
            // parsing.
            if (limits.length > 2)
                throw new ClusterManagerException("[[offset,]limit] option requires two comma-separated positive integer parameters: offset,limit" );
            else if (limits.length == 1)
            {
                rowOffset  = 0;
                // Integer.parseInt throws the unchecked NumberFormatException for text such as
                // "abc" or " 5". That exception is not turned into a ClusterManagerException here.
                rowLimit = Integer.parseInt(limits[0]);
            }
            else
            {
                rowOffset  = Integer.parseInt(limits[0]);
                rowLimit = Integer.parseInt(limits[1]);
            }

            // Runs after both branches, so "5,-1" and "-5" are both rejected after parsing
            // succeeds.
            if (rowOffset < 0 || rowLimit < 0)
                throw new ClusterManagerException("[[offset,]limit] option requires non-negative parameters" );
        }

        // These keys are the argument names the remote consistencyCheck operation receives; the
        // values are boxed into the Object-typed map.
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("method", ccType);
        args.put("schemaName", schemaName);
        args.put("tableName", tableName);
        args.put("rowOffset", rowOffset);
        args.put("rowLimit", rowLimit);

        // Invoke consistency check on node.
        RequestStatus status = execRMMethod(CONSISTENCY_CHECK, args, masterHostName, SuccessCriterion.ALL_MEMBERS, -1, false);

        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to invoke consistency check on host '%s'", masterHostName),
                    status.getException());

        // The returned text always starts with the two fixed lines. The replicator response is
        // appended only when it is not null.
        StringBuilder msg = new StringBuilder();
        msg.append("Consistency check issued. Check logs of replicators for further details.\n");
        msg.append("Eg.: service " + masterHostName + "/replicator tail\n");
        String response = (String) status.chooseResponse();
                
        if (response != null)
            msg.append(response);
        return msg.toString();
    }


    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#heartbeat(java.lang.String, java.lang.String)
     */
    public String heartbeat(String masterHostName, String name) throws ClusterManagerException
    {
        // Insert a heartbeat on the master node.
        Map<String, String> controlParams = new HashMap<String, String>();
        // The heartbeat name goes inside a nested controlParams map rather than as a top-level
        // argument. A null name is stored as is, because HashMap accepts null values.
        controlParams.put("heartbeatName", name);
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("controlParams", controlParams);
        // The three-argument overload is used, so the success criterion and timeout are the
        // superclass defaults.
        RequestStatus status = execRMMethod(HEARTBEAT, args, masterHostName);

        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to insert heartbeat event on host '%s'", masterHostName),
                    status.getException());

        return (String) status.chooseResponse();
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#setRole(String, String)
     */
    public void setRole(String hostName, String role)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        // The role string is forwarded unchecked; the replicator decides whether it is valid.
        args.put("role", role);
        RequestStatus status = execRMMethod(SET_ROLE, args, hostName);

        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to set replicator '%s' role to '%s'", hostName,
                    role), status.getException());
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#getRole(String)
     */
    public String getRole(String hostName) throws ClusterManagerException
    {
        // Each getter such as this one costs a full remote status call; a caller reading several
        // fields should call status() once and read them all from the result.
        TungstenProperties statusProps = status(hostName);
        return statusProps.getString("role");
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#setShunned(String)
     */
    public void setShunned(String hostName) throws ClusterManagerException
    {
        Map<String, String> props = new HashMap<String, String>();
        // Both properties travel in one updateDynamicProperties call, so the role and remote URI
        // change in the same request.
        props.put("replicator.role", "shunned");
        // the remote URI needs to be reset because we are alone in the cluster
        // and we are looking to ourselves to do piloting to pick a Master.
        // This property is set if not provided.
        props.put("replicator.thl.remote_uri", "thl://localhost/");

        // Succeeds or throws exactly as updateDynamicProperties does; nothing here waits for the
        // shunned role to show up in status.
        updateDynamicProperties(hostName, props);
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#getMaster(String)
     */
    public String getMaster(String hostName) throws ClusterManagerException
    {
        return extractMaster(getMasterConnectUri(hostName));
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#getMasterConnectUri(String)
     */
    public String getMasterConnectUri(String hostName) throws ClusterManagerException
    {
        // Reads masterConnectUri from the current status; no caching, so two calls may return
        // different values if the replicator changes role in between.
        TungstenProperties statusProps = status(hostName);
        return statusProps.getString("masterConnectUri");
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#getMasterListenUri(String)
     */
    public String getMasterListenUri(String hostName) throws ClusterManagerException
    {
        // Same pattern as getMasterConnectUri, but it reads the listen URI key from the status
        // properties.
        TungstenProperties statusProps = status(hostName);
        return statusProps.getString("masterListenUri");
    }
    
    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#setRoleToMaster(String)
     */
    public void setRoleToMaster(String hostName)
             throws ClusterManagerException
    {
        // Prepare properties.
        Map<String, String> props = new HashMap<String, String>();
        // The role and connect URI are sent together in one dynamic-property update.
        props.put("replicator.role", "master");
        // the remote URI needs to be reset because we are in a new
        // cluster where Task piloting ought not even come into the picture
        props.put("replicator.master.connect.uri", "none://none/");
        
        // Issue the set properties call.
        updateDynamicProperties(hostName, props);
        
        // Verify the transition completes successfully.
        String currentRole = null;
        // Has no deadline: the loop ends only when getRole returns exactly "master" or a status
        // call throws. Any other role keeps it polling once per second.
        while (!(currentRole = getRole(hostName)).equals("master"))
        {
            CLUtils.println(String.format(
                    "Waiting for the %s replicator %s to become a master",
                    hostName, currentRole), CLLogLevel.detailed);
            // sleepMsecs ignores interruption, so an interrupted thread still keeps polling here.
            sleepMsecs(1000);
        }
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#setRoleToSlave(String, String)
     */
    public void setRoleToSlave(String hostName, String masterUri)
            throws ClusterManagerException
    {
        // Prepare properties.
        Map<String, String> props = new HashMap<String, String>();
        // Unlike setRoleToMaster, this returns as soon as the update succeeds, without waiting for
        // the role to read "slave".
        props.put("replicator.role", "slave");
        props.put("replicator.thl.connect.uri", masterUri);

        // Issue the set properties call.
        updateDynamicProperties(hostName, props);
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#setRemoteUri(String, String)
     */
    public void setRemoteUri(String hostName, String masterHostName)
            throws ClusterManagerException
    {
        String newURI = String.format("thl://%s/", masterHostName);
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("uri", newURI);
        // Requires all members to succeed and passes no timeout (-1); the request is not
        // asynchronous.
        RequestStatus status = execRMMethod(SET_MASTER_URI, args, 
                hostName, SuccessCriterion.ALL_MEMBERS, 
                -1, false);
        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to set replicator '%s' master uri to '%s'",
                    hostName, newURI), status.getException());
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#updateDynamicProperties(String, Map)
     */
    public void updateDynamicProperties(String hostName,
            Map<String, String> props) throws ClusterManagerException
    {
        // The whole property map is sent as one argument named dynamicProperties, so every key in
        // it is applied in the same remote request.
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("dynamicProperties", props);
        RequestStatus status = execRMMethod(UPDATEDYNPROPS, args, 
                hostName, SuccessCriterion.ALL_MEMBERS, 
                -1, false);
        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to update dynamic properties for replicator '%s'",
                    hostName), status.getException());
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#getState(String)
     */
    public String getState(String hostName) throws ClusterManagerException
    {
        // Equivalent to status(hostName); only the "state" entry of the returned properties is
        // used.
        TungstenProperties replProps = status(hostName, -1);
        return replProps.getString("state");
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#status(String)
     */
    public TungstenProperties status(String hostName)
            throws ClusterManagerException
    {
        // A timeout of -1 is passed through to execRMMethod, the same value used by most calls
        // here that do not take a timeout.
        return status(hostName, -1);
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#status(String, long)
     */
    public TungstenProperties status(String hostName, long  timeoutMsecs)
            throws ClusterManagerException
    {
        // Unlike the control operations, status uses ANY_MEMBER, so a single successful member
        // response is enough to count as SUCCESS.
        RequestStatus status = execRMMethod(STATUS, null, 
                hostName, SuccessCriterion.ANY_MEMBER, 
                timeoutMsecs, false);
        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to get status for replicator '%s'", hostName),
                    status.getException());
        // The cast assumes the status operation returns TungstenProperties; every getter above
        // depends on that type.
        return (TungstenProperties) status.chooseResponse();
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#properties(String, String)
     */
    public Map<String, String> properties(String hostName, String key)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        // The key is forwarded as given and the replicator selects which properties to return. The
        // failure message below reuses the status wording.
        args.put("key", key);
        RequestStatus status = execRMMethod(PROPERTIES, args, 
                hostName, SuccessCriterion.ANY_MEMBER, 
                -1, false);
        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to get status for replicator '%s'", hostName),
                    status.getException());
        // Unchecked cast from the response object; a mismatched response type would only surface
        // when the caller reads entries.
        return (Map<String, String>) status.chooseResponse();
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#configure(java.lang.String)
     */
    public void configure(String hostName) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        // An explicit null config entry is placed in the map, which HashMap allows, so the remote
        // call still receives a config argument.
        args.put("config", null);
        RequestStatus status = execRMMethod(CONFIGURE, args, hostName);
        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to configure replicator '%s'", hostName),
                    status.getException());
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#backup(String,String,String,int)
     */
    public String backup(String hostName, String backupAgentName,
            String storageAgentName, int timeout)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("backupAgentName", backupAgentName);
        args.put("storageAgentName", storageAgentName);
        args.put(PARAM_TIMEOUT, timeout);
        // The timeout is passed to the replicator in seconds and also converted for the local
        // wait: 600 becomes 600000 ms, and 0 or less becomes -1.
        long execTimeout = timeout > 0 ? timeout * 1000 : -1;
        RequestStatus status = execRMMethod(BACKUP, args, 
                hostName, SuccessCriterion.ALL_MEMBERS, 
                execTimeout, false);
        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to backup replicator '%s'", hostName),
                    status.getException());
        else
            return (String) status.chooseResponse();
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#restore(java.lang.String, java.lang.String, int)
     */
    public boolean restore(String hostName, String uri, int timeout)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("uri", uri);
        args.put(PARAM_TIMEOUT, timeout);
        // Same conversion as in backup: 300 seconds gives an execTimeout of 300000 ms, and a
        // non-positive value gives -1.
        long execTimeout = timeout > 0 ? timeout * 1000 : -1;
        RequestStatus status = execRMMethod(RESTORE, args, 
                hostName, SuccessCriterion.ALL_MEMBERS, 
                execTimeout, false);
        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Failed to restore replicator '%s'", hostName),
                    status.getException());
        else
            return (Boolean) status.chooseResponse();
    }

    /**
     * {@inheritDoc}
     * Has been replaced by pollForAppliedSequenceNumber()
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#pollForAppliedSequenceNumber(String, String, long)
     */
    public void pollForAppliedSequenceNumberOld(String hostName,
            String seqnoToWaitForString, long pollingInterval,
            long timeoutMsecs) throws ClusterManagerException
    {
        // Kept alongside pollForAppliedSequenceNumber. It compares seqnos locally and backs off on
        // connection errors instead of waiting on the replicator.
        long expirationTime = 0;
        // Initial polling interval.
        long pollingIntervalToUse = pollingInterval;
        // Stays false unless the loop breaks on a reached seqno; the checks after the loop rely on
        // it.
        boolean seqnoApplied = false;

        // Output message.
        CLUtils.println(String.format(
                "WAITFOR SEQNO %s ON HOST %s: REQUESTED TIMEOUT MSECS: %d",
                seqnoToWaitForString, hostName, timeoutMsecs),
                CLLogLevel.debug);

            // Recalibrate timeout seconds.
            expirationTime = Long.MAX_VALUE;
            // For example, a timeoutMsecs of 30000 sets the deadline to now plus 30000 ms. A zero,
            // negative or Long.MAX_VALUE timeout leaves the deadline at Long.MAX_VALUE, so the
            // wait never expires.
            if (timeoutMsecs > 0 && timeoutMsecs != Long.MAX_VALUE)
            {
                // Force expiration time to Long.MAX_VALUE if
                // the timeout is so large it would overflow
                // and be treated as -Long.MAX_VALUE
                expirationTime = System.currentTimeMillis() + timeoutMsecs;
                // A very large timeout added to the current time wraps past Long.MAX_VALUE to a
                // negative number. Such a result is replaced by Long.MAX_VALUE.
                if (expirationTime <= 0)
                    expirationTime = Long.MAX_VALUE;
            }

            // Logs the remaining time computed from the deadline. For an unbounded wait this is
            // close to Long.MAX_VALUE minus the current time.
            CLUtils.println(
                    String.format(
                            "WAITFOR SEQNO %s ON HOST %s: ACTUAL WAIT TIME: %d MSECS",
                            seqnoToWaitForString, hostName, expirationTime
                                    - System.currentTimeMillis()),
                    CLLogLevel.debug);

            // Form a loop in which we wait until either (a) the seqno is
            // reached
            // or (b) we time out.
            while (expirationTime > System.currentTimeMillis())
            {
                try
                {
                    // Each pass makes a fresh remote status call, so the polling interval sets how
                    // often the replicator is queried.
                    TungstenProperties statusProps = status(hostName);
                    String state = statusProps.getString("state");
                    // The exception thrown for an ERROR state is raised inside the try, so the
                    // handler below catches it. It is rethrown unless its cause is a
                    // ConnectionException.
                    if (state.contains("ERROR"))
                    {
                        // If we have an error, return immediately.
                        CLUtils.println(
                                String.format("RETURNING BECAUSE OF ERROR"),
                                CLLogLevel.debug);
                        throw new ClusterManagerException(
                                String.format(
                                        "REPLICATOR '%s' ENTERED AN ERROR STATE WHILE WAITING",
                                        hostName));
                    }
                    String currentSeqnoString = statusProps.getString(
                            "appliedLastSeqno").trim();

                    CLUtils.println(
                            String.format("WAITFOR SEQNO %s: %s/%s",
                                    seqnoToWaitForString, state,
                                    currentSeqnoString), CLLogLevel.debug);

                    // Unbox to the right seqno type
                    Comparable currentSeqno = null;
                    Comparable seqnoToWaitFor = null;
                    // Only when seqnoType is "java.lang.Long" are both values parsed as numbers.
                    // Otherwise they stay Strings and compareTo is String's character-by-character
                    // order.
                    String seqnoType = (String) statusProps.get("seqnoType");

                    // The current seqno could contain e.g. "5000;150" while the
                    // seqnoToWaitFor could contain "5000". But that's okay,
                    // because
                    // they're both Seqnos (not Longs) and the compareTo()
                    // method of
                    // the Seqno class supports partial matching of values like
                    // this)
                    if ("java.lang.Long".equals(seqnoType))
                    {
                        // With Long seqnos, waiting for 5000 while 4999 is applied compares
                        // greater than zero, so the loop sleeps. Once 5000 or more is applied, it
                        // ends. Non-numeric text throws NumberFormatException, which is not caught
                        // here.
                        currentSeqno = new Long(currentSeqnoString);
                        seqnoToWaitFor = new Long(seqnoToWaitForString);
                    }
                    else
                    // Probably a Seqno
                    {
                        currentSeqno = currentSeqnoString;
                        seqnoToWaitFor = seqnoToWaitForString;
                    }

                    // We didn't get what we're waiting for. Sleep for the
                    // polling interval, then
                    // continue trying.
                    if (seqnoToWaitFor.compareTo(currentSeqno) > 0)
                    {
                        CLUtils.println(String.format("SLEEPING %d MSECS",
                                pollingIntervalToUse), CLLogLevel.debug);
                        // Sleeps for the current interval, which may already have been doubled by
                        // earlier connection failures.
                        sleepMsecs(pollingIntervalToUse);
                    }
                    else
                    {
                        // We got what we're waiting for; return immediately.
                        CLUtils.println(String.format(
                                "WAITFOR SEQNO %s: %s/%s: COMPLETE!",
                                seqnoToWaitForString, state, currentSeqnoString),
                                CLLogLevel.debug);
                        // Marking success before the break lets the post-loop check tell this exit
                        // apart from running out of time.
                        seqnoApplied = true;
                        break;
                    }
                }
                catch (ClusterManagerException ex)
                {
                    // Connection problems back off the polling interval and
                    // keep going until it grows too large; anything else is
                    // rethrown.
                    CLUtils.println(
                            String.format(
                                    "WAITFOR SEQNO %s ON HOST %s: EXCEPTION: %s",
                                    seqnoToWaitForString, hostName, ex),
                            CLLogLevel.debug);

                    // get the inner exception and test, if we get serious, rethrow
                    Throwable innerException = ex.getCause();
                    // Only a ConnectionException cause is retried. The interval doubles on each
                    // one, for example 1000, 2000, 4000 ms, and the exception is rethrown once the
                    // interval exceeds MAX_POLLING_INTERVAL_MSECS. The handler itself does not
                    // sleep, so the next status call follows at once.
                    if (innerException instanceof ConnectionException)
                    {
                        pollingIntervalToUse *= 2;
                        if (pollingIntervalToUse > MAX_POLLING_INTERVAL_MSECS)
                            throw ex;
                    }
                    else
                        throw ex;
                }
            }
        // If we did not reach the sequence number, this is a problem.
        if (!seqnoApplied)
        {
            // The timeout message reports the timeout as requested in milliseconds, not the time
            // actually spent waiting.
            if (expirationTime <= System.currentTimeMillis())
            {
                throw new ClusterManagerException(String.format(
                        "TIMED OUT AFTER %d MS WITHOUT REACHING SEQNO=%s",
                        timeoutMsecs, seqnoToWaitForString));
            }
            else
                throw new ClusterManagerException(String.format(
                        "RETURNING WITHOUT REACHING SEQNO=%s",
                        seqnoToWaitForString));
        }
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#pollForAppliedSequenceNumber(String, String, long)
     */
    public void pollForAppliedSequenceNumber(String hostName,
            String seqnoToWaitForString, long timeoutSeconds)
            throws ClusterManagerException
    {
        // Takes its timeout in seconds, unlike pollForAppliedSequenceNumberOld, which takes
        // milliseconds.
        long expirationTime = 0;
        boolean seqnoApplied = false;

        // Output message.
        CLUtils.println(String.format(
                "WAITFOR SEQNO %s ON HOST %s: REQUESTED TIMEOUT MSECS: %d",
                seqnoToWaitForString, hostName, timeoutSeconds), CLLogLevel.debug);

            // Recalibrate timeout seconds.
            expirationTime = Long.MAX_VALUE;
            // For example, 60 seconds gives a deadline of now plus 60000 ms. Zero, negative or
            // oversized values leave the deadline at Long.MAX_VALUE, so the wait is unbounded.
            if (timeoutSeconds > 0 && timeoutSeconds != Long.MAX_VALUE && timeoutSeconds*1000 != Long.MAX_VALUE)
            {
                // Force expiration time to Long.MAX_VALUE if
                // the timeout is so large it would overflow
                // and be treated as -Long.MAX_VALUE
                expirationTime = System.currentTimeMillis() + timeoutSeconds*1000;
                // The same wrap-around guard as in the older method: a sum that overflows to a
                // negative number becomes Long.MAX_VALUE.
                if (expirationTime <= 0)
                    expirationTime = Long.MAX_VALUE;
            }

            CLUtils.println(
                    String.format(
                            "WAITFOR SEQNO %s ON HOST %s: ACTUAL WAIT TIME: %d MSECS",
                            seqnoToWaitForString, hostName, expirationTime
                                    - System.currentTimeMillis()),
                    CLLogLevel.debug);

        // Form a loop in which we wait until either (a) the seqno is
        // reached or (b) we time out.
        while (expirationTime > System.currentTimeMillis())
        {
            try
            {
                // The status read is used only to detect an ERROR state. The seqno comparison
                // itself is done by the replicator through waitForAppliedSeqno.
                TungstenProperties statusProps = status(hostName);
                String state = statusProps.getString("state");
                if (state.contains("ERROR"))
                {
                    // If we have an error, return immediately.
                    CLUtils.println(
                            String.format("RETURNING BECAUSE OF ERROR"),
                            CLLogLevel.debug);
                    // Thrown inside the try, so the handler below logs it and rethrows it
                    // unchanged.
                    throw new ClusterManagerException(
                            String.format(
                                    "REPLICATOR '%s' ENTERED AN ERROR STATE WHILE WAITING",
                                    hostName));
                }

                // Each round therefore lasts about five seconds plus one status call; a 60-second
                // timeout allows roughly twelve rounds.
                CLUtils.println(String.format("WAITING UP TO 5 SECONDS FOR SEQNO %s TO BE REACHED OR EXCEEDED", seqnoToWaitForString), CLLogLevel.debug);

                // Wait for up to 5 seconds
                if (waitForAppliedSeqno(hostName, seqnoToWaitForString, 5))
                {
                    // We got what we're waiting for; return.
                    CLUtils.println(String.format("TARGET SEQNO %s WAS REACHED OR EXCEEDED", seqnoToWaitForString), CLLogLevel.debug);
                    // A false result from waitForAppliedSeqno leaves this unset, and the loop
                    // starts another round if the deadline has not passed.
                    seqnoApplied = true;
                    break;
                }
            }
            catch (ClusterManagerException c)
            {
                // Every ClusterManagerException is logged and rethrown. Unlike the older method,
                // connection failures are not retried with backoff.
                CLUtils.println(
                        String.format(
                                "WAITFOR SEQNO %s ON HOST %s: EXCEPTION: %s",
                                seqnoToWaitForString, hostName, c), CLLogLevel.debug);

                throw c;
            }
        }

        // If we did not reach the sequence number, this is a problem.
        if (!seqnoApplied)
        {
            // The message reports the requested timeout in seconds, matching this method's
            // parameter.
            if (expirationTime <= System.currentTimeMillis())
            {
                throw new ClusterManagerException(String.format(
                        "TIMED OUT AFTER %d SECONDS WITHOUT REACHING SEQNO=%s",
                        timeoutSeconds, seqnoToWaitForString));
            }
            else
                throw new ClusterManagerException(String.format(
                        "RETURNING WITHOUT REACHING SEQNO=%s",
                        seqnoToWaitForString));
        }
    }


    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#pollForState(java.lang.String, java.lang.String, long, long)
     */
    public void pollForState(String hostName, String state,
            long pollingInterval, long timeoutMsecs)
            throws ClusterManagerException
    {
        // There is no success flag here: the loop either breaks on a matching state, throws, or
        // simply ends when the deadline passes, in which case the method returns normally.
        long expirationTime = 0;
        // Initial polling interval.
        long pollingIntervalToUse = pollingInterval;

            // A timeout of 0 or less, as used by online and offline, sets the deadline to
            // Long.MAX_VALUE, so the poll waits until a match or an error.
            if (timeoutMsecs > 0)
                expirationTime = System.currentTimeMillis() + timeoutMsecs;
            else
                expirationTime = Long.MAX_VALUE;

            // Form a loop in which we wait until either (a) we receive the
            // replicator in
            // the target state or (b) we time out.
            while (expirationTime > System.currentTimeMillis())
            {
                try
                {
                    // getState costs one remote status call per pass.
                    String currentState = getState(hostName);
                    CLUtils.println(String.format(
                            "POLL FOR STATE %s: %s, state=%s", state, hostName,
                            currentState), CLLogLevel.detailed);
                    // The ERROR check comes before the prefix match, so a state containing ERROR
                    // always fails the wait, even if it starts with the target.
                    if (currentState.contains("ERROR"))
                    {
                        // If we have an error, return immediately.
                        throw new ClusterManagerException(String.format(
                                "Replicator '%s' is an error state '%s'",
                                hostName, currentState));
                    }
                    else if (currentState.startsWith(state))
                    {
                        // We got what we're waiting for; return immediately.
                        CLUtils.println(String.format(
                                "POLL FOR STATE %s RETURNING: %s, state=%s",
                                state, hostName, currentState),
                                CLLogLevel.detailed);
                        // Matching is by prefix: a target of "ONLINE" is satisfied by any state
                        // text that begins with ONLINE.
                        break;
                    }
                    else
                    // We're some other state and not in error. Sleep.
                    {
                        // sleepMsecs swallows interruption, so this loop cannot be ended by
                        // interrupting the thread.
                        sleepMsecs(pollingIntervalToUse);
                    }
                }
                catch (ClusterManagerException e)
                {
                    // Connection problems back off the polling interval and
                    // keep going until it grows too large; anything else is
                    // reported as a failed state transition.
                	Throwable innerException = e.getCause();
                    // The same backoff as the older seqno poll: the interval doubles on each
                    // connection failure until it exceeds MAX_POLLING_INTERVAL_MSECS, and then the
                    // exception is rethrown.
                    if (innerException instanceof ConnectionException)
                    {
                        pollingIntervalToUse *= 2;
                        if (pollingIntervalToUse > MAX_POLLING_INTERVAL_MSECS)
                            throw e;
                    }
                    else
                    {
                        // Building this message calls getState again, which is another remote
                        // call. If that call throws, its exception replaces this one.
                        throw new ClusterManagerException(
                                String.format(
                                        "Unable to make transition to state '%s'\nReplicator is in state '%s'\nException=%s\nCause=%s",
                                        state, getState(hostName), e,
                                        e.getCause() != null ? e.getCause()
                                                : "UNKNOWN"));
                    }
                }

            }
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#purge(String, long)
     */
    public int purge(String hostName, long timeout) throws ClusterManagerException
    {
        // Check whether the replicator supports flush.
        ReplicatorCapabilities rc = capabilities(hostName);

        // capabilities() in this class always sets flush to true on the shared set, so this branch
        // is taken.
        if (rc.isFlush())
        {
            // If it does, go for it.
            Map<String, Object> args = new HashMap<String, Object>();

            // Add in parameters.
            Map<String, String> controlParams = new HashMap<String, String>();
            // The timeout travels as a string inside controlParams. The remote call uses the
            // three-argument overload and gets no local exec timeout.
            controlParams.put("timeout", Long.toString(timeout));
            args.put("controlParams", controlParams);

            // Execute the purge call.
            RequestStatus status = execRMMethod(PURGE, args, hostName);
            if (status.getStatus() != Status.SUCCESS)
                throw new ClusterManagerException(status, String.format(
                        "Purge failed on replicator '%s'\n%s", hostName, status.getException()),
                        status.getException());
            
            // The response is cast to Integer and unboxed to the returned count, which is also
            // logged at debug level.
            int connectionsPurged = ( Integer) status.chooseResponse();
            logger.debug("purge returned count: "+ connectionsPurged);
            return connectionsPurged;
        }
        else
        {
            throw new ClusterManagerException(
                    "Purge not supported for this replicator type");
        }
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#flush(String, long)
     */
    public String flush(String hostName, long timeout) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        // The timeout is sent to the replicator unconverted, in seconds, alongside the millisecond
        // exec timeout computed below.
        args.put(PARAM_TIMEOUT, timeout);
        // For example, a timeout of 120 seconds becomes an exec timeout of 120000 ms, and 0 or
        // less (or one too long to count in ms) becomes -1.
        long execTimeout = timeout > 0 && timeout < Long.MAX_VALUE / 1000 ? timeout * 1000 : -1;
        RequestStatus status = execRMMethod(FLUSH, args, 
                hostName, SuccessCriterion.ALL_MEMBERS, 
                execTimeout, false);
        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Flush failed on replicator '%s'", hostName),
                    status.getException());

        // Returns the flush operation's reply as a String once all members have reported SUCCESS.
        return (String)status.chooseResponse();
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#removeTHL(String, long)
     */
    public String removeTHL(String hostName, long timeout) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put(PARAM_TIMEOUT, timeout);
        // Sends the same FLUSH operation with the same arguments as flush(). The
        // seconds-to-milliseconds conversion here lacks the upper bound that flush applies.
        long execTimeout = timeout > 0 ? timeout * 1000 : -1;
        RequestStatus status = execRMMethod(FLUSH, args, hostName, SuccessCriterion.ALL_MEMBERS, execTimeout, false);
        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "Flush failed on replicator '%s'", hostName),
                    status.getException());

        // The reply is the flush operation's String result, returned just as flush() returns it.
        return (String)status.chooseResponse();
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#waitForAppliedSeqno(String, String, long)
     */
    public boolean waitForAppliedSeqno(String hostName, String seqno,
			long timeout) throws ClusterManagerException
    {		
    	// Wait on the replicator until the seqno is applied or the timeout expires.
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        
        // LinkedHashMap keeps the arguments in insertion order, seqno first and then timeout,
        // unlike the HashMaps used by the other methods.
        args.put("seqno", seqno);
        // The timeout bounds the wait on the replicator side. The local exec timeout below is -1,
        // and pollForAppliedSequenceNumber passes 5 here for each round.
        args.put(PARAM_TIMEOUT, timeout);
        
        RequestStatus status = execRMMethod(WAIT_FOR_SEQNO, args, hostName, SuccessCriterion.ALL_MEMBERS,
                -1, false);

        if (status.getStatus() != Status.SUCCESS)
            throw new ClusterManagerException(status, String.format(
                    "%s failed on replicator '%s'",WAIT_FOR_SEQNO , hostName),
                    status.getException());
                    
		// True means the replicator reports the seqno reached or exceeded.
		// pollForAppliedSequenceNumber treats false as a signal to try another round.
		return (Boolean)status.chooseResponse();

	}

    /** 
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#extractMaster(java.lang.String)
     */
    public String extractMaster(String remoteUri)
            throws ClusterManagerException
    {
        try
        {
            URI aUri = new URI(remoteUri);
            return aUri.getHost();
        }
        catch (URISyntaxException e)
        {
            // The URISyntaxException is not attached as the cause; only the offending URI appears
            // in the message.
            throw new ClusterManagerException("Unable to parse master URI: "
                    + remoteUri);
        }
    }

    /**
     * Any exception from Thread.sleep, including InterruptedException, is ignored, so callers
     * continue their loops as if the full interval had passed.
     */
    private void sleepMsecs(long msecs)
    {
        try
        {
            Thread.sleep(msecs);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy#capabilities(String)
     */
    public synchronized ReplicatorCapabilities capabilities(
            String hostName) throws ClusterManagerException
    {
        // The set is built on first use and then stored in a static field, so later calls on any
        // instance return the same object. synchronized keeps two calls on the same proxy from
        // building it twice.
        if (capabilities == null)
        {
            // The contents are fixed: master and slave roles, pull model, joiner provisioning, and
            // flush, heartbeat and consistency check enabled. They are the same for any host name.
            ReplicatorCapabilities caps = new ReplicatorCapabilities();
            caps.addRole("master");
            caps.addRole("slave");
            caps.setModel("pull");
            caps.setProvisionDriver("joiner");
            caps.setFlush(true);
            caps.setHeartbeat(true);
            caps.setConsistencyCheck(true);

            capabilities = caps;
        }

        return capabilities;
    }
    
    /**
     * Relays are not supported in this version.
     */
    public void setRoleToRelay(String hostName, String masterUri)
            throws ClusterManagerException
    {
        // Always throws, whatever host or URI is given.
        throw new ClusterManagerException("setRoleToRelay not implemented.");
    }

}
