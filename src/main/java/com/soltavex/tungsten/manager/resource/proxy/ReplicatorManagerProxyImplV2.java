/*
 * Extends the V1 replicator proxy with a second set of remote calls. Each operation packs its
 * arguments into a name-to-value map and passes them, with a remote method name, to the inherited
 * execRMMethod for one host. Any non-SUCCESS RequestStatus it gets back is turned into a
 * ClusterManagerException. Replicator capabilities are fetched once and kept in a shared field,
 * and consistencyCheck, heartbeat and flush read that cache before doing any work. Going online
 * takes two steps: the online request, then, unless the call is asynchronous, polling until the
 * ONLINE state has been seen twice. Each setRoleTo method goes through setRole.
 */
package com.soltavex.tungsten.manager.resource.proxy;

import com.soltavex.tungsten.common.cluster.resource.ReplicatorCapabilities;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.core.SuccessCriterion;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ReplicatorManagerProxyImplV2
        extends ReplicatorManagerProxyImplV1
{
    private static final Logger logger = Logger
            .getLogger(ReplicatorManagerProxyImplV2.class);

    /**
     * Remote method names used by online, offlineDeferred, capabilities and the wait-for-event
     * call, in that order.
     */
    protected static final String     ONLINE              = "online2";
    protected static final String     OFFLINE_DEFERRED    = "offlineDeferred";
    protected static String           CAPABILITIES        = "capabilities";
    protected static String           WAIT_FOR_EVENT      = "waitForAppliedEventId";
    /**
     * Filled by the first successful capabilities() call and never cleared. The cache is not keyed
     * by host, so the first host's answer serves every later call for any host.
     */
    protected ReplicatorCapabilities  capabilities;
    protected final static String     COMPONENT_REPLICATOR_V2           = "replicator";

    /** MBeanServer reference for the replicator. */
    protected final static String REPLICATOR_MBEAN_SERVICE_V2   = "replicator";

    /** Replicator management class name. */
    protected final static String     REPLICATOR_MANAGER_V2             = "OpenReplicatorManager";
    
    public ReplicatorManagerProxyImplV2(ServiceManagerMBean serviceMgr,
            long connectionID, String dataServiceName, String defaultHostName,
            int replicatorPort) throws Exception
    {
        super(serviceMgr, connectionID, dataServiceName, defaultHostName,
                replicatorPort);
    }

    @Override
    public void online(String hostName, String role, TungstenProperties params,
            boolean asyncFlag) throws ClusterManagerException
    {
        // Counts confirmed ONLINE polls. The loop below stops once this passes 1: the first pass
        // takes it to 1 (1 <= 1, so it loops again), and the second takes it to 2 (the loop ends).
        // That gives two polls and two 2-second sleeps.
        int stateConfirmedCount = 0;
        Map<String, Object> args = new HashMap<String, Object>();
        // params must be non-null, because map() is called on it directly.
        args.put("controlParams", params.map());

        CLUtils.println(
                String.format("WAITING FOR REPLICATOR '%s' TO REACH STATE ONLINE", hostName),
                CLLogLevel.detailed);
        // Sends the online request, asking for success from all members. When asyncFlag is true,
        // the method returns right after this call without checking the state.
        ReplicatorManagerProxyImplV2.this.execRMMethod(ONLINE, args, hostName,
                SuccessCriterion.ALL_MEMBERS, -1, asyncFlag);
        if (!asyncFlag)
        {
            // The online call above is not trusted on its own, so confirm
            // twice that the replicator is online, with 2 seconds between
            // confirmations.
            do
            {
                // Waits until the replicator reports ONLINE, using the inherited polling interval.
                pollForState(hostName, "ONLINE", DEFAULT_POLLING_INTERVAL_MSECS, 0);
                stateConfirmedCount++;
                
                CLUtils.println(
                        String.format("CONFIRMING ONLINE STATE"),
                        CLLogLevel.detailed);                 
                // wait for 2 seconds
                try
                {
                    // Any exception from this sleep, including an interrupt, is ignored and the
                    // loop carries on.
                    Thread.sleep(2000);
                }
                catch (Exception e)
                {

                }
            } while (stateConfirmedCount <= 1);

        }
    }

    @Override
    public void offlineDeferred(String hostName, TungstenProperties params)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("controlParams", params.map());

        // Always synchronous (last argument false). The request goes out before the log line, so
        // the message is only printed if no exception was thrown.
        ReplicatorManagerProxyImplV2.this.execRMMethod(OFFLINE_DEFERRED, args,
                hostName, SuccessCriterion.ALL_MEMBERS, -1, false);

        CLUtils.println(
                String.format("OFFLINE DEFERRED FOR '%s'", hostName),
                CLLogLevel.debug);
    }

    @Override
    public String consistencyCheck(String masterHostName, String schemaTable,
            String rowSpan) throws ClusterManagerException
    {
        // Capabilities are read from the master host, or from the cache if an earlier call already
        // filled it.
        ReplicatorCapabilities rc = capabilities(masterHostName);
        if (rc.isConsistencyCheck())
        {
           return super.consistencyCheck(masterHostName, schemaTable, rowSpan);
        }
        else
        {
            // Unsupported consistency checks raise an error, whereas heartbeat below returns a
            // message instead.
            throw new ClusterManagerException("Consistency checks not supported for this replicator type");
        }
    }

    @Override
    public String heartbeat(String masterHostName, String name)
            throws ClusterManagerException
    {
        ReplicatorCapabilities rc = capabilities(masterHostName);
        if (rc.isHeartbeat())
        {
            // The heartbeat name travels inside controlParams under the key heartbeatName.
            TungstenProperties hbParams = new TungstenProperties();
            hbParams.setString("heartbeatName", name);
            Map<String, Object> args = new HashMap<String, Object>();
            args.put("controlParams", hbParams.map());
            RequestStatus status = execRMMethod("heartbeat", args,
                    masterHostName);
            // On success, the chosen response is expected to be a String and is returned as is.
            if (status.getStatus() == RequestStatus.Status.SUCCESS)
                return (String) status.chooseResponse();
            else
                throw new ClusterManagerException(status, String.format(
                        "Failed to insert heartbeat event on host '%s'",
                        masterHostName), status.getException());
        }
        else
        {
            // An unsupported heartbeat is reported as a return value, not an exception, so callers
            // cannot tell it apart from a result by type.
            return "Heartbeat not supported for this replicator type";
        }
    }

    @Override
    public void setShunned(String hostName) throws ClusterManagerException
    {
        // No remote call is made; the role is left as it was and only a warning is logged.
        logger.warn("Call to set replicator role to 'shunned'");
    }

    @Override
    public void setRoleToMaster(String hostName) throws ClusterManagerException
    {
        this.setRole(hostName, "master", "none://none/");
    }

    /**
     * Makes the host a relay with no upstream, using the same fixed URI as for a master.
     */
    public void setRoleToRelay(String hostName) throws ClusterManagerException
    {
        this.setRole(hostName, "relay", "none://none/");
    }

    @Override
    public void setRoleToSlave(String hostName, String masterConnectUri)
            throws ClusterManagerException
    {
        this.setRole(hostName, "slave", masterConnectUri);
    }

    @Override
    public void setRoleToRelay(String hostName, String masterConnectUri)
            throws ClusterManagerException
    {
        this.setRole(hostName, "relay", masterConnectUri);
    }

    /**
     * Sends the role and URI as two named arguments to the remote setRole method. Any non-SUCCESS
     * status becomes an exception that names the host and the requested role.
     */
    public void setRole(String hostName,String role,String uri) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("role", role);
        args.put("uri", uri);
        RequestStatus status = execRMMethod("setRole", args, hostName);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Failed to set replicator '%s' role to '%s'", hostName,
                    role), status.getException());
        }
    }
    
    /**
     * timeout is in seconds. It is sent to the replicator unchanged, and also used to bound the
     * call itself.
     */
    public void waitForState(String hostName, String state, long timeout)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("stateName", state);
        args.put("timeout", timeout);
        // A positive timeout in seconds is passed on to the call in milliseconds
        long execTimeout = timeout > 0 ? timeout * 1000 : -1;
        RequestStatus status = execRMMethod("waitForState", args, hostName,
                SuccessCriterion.ALL_MEMBERS, execTimeout, false);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Wait for state %s failed on replicator '%s'", state,
                    hostName), status.getException());
        }

        // Check whether replicator is in correct state.
        String currentState = getState(hostName);
        // This is a substring match. Waiting for "ONLINE" passes when the current state is
        // "ONLINE", and also for any longer state text that contains ONLINE.
        if (currentState.contains(state))
        {
            // Do nothing.
        }
        else if (currentState.contains("ERROR"))
        {
            throw new ClusterManagerException(
                    String.format(
                            "Replicator '%s' is an error state '%s'",
                            hostName,
                            currentState));
        }
    }
    
    @Override
    public String flush(String hostName, long timeout)
            throws ClusterManagerException
    {
        ReplicatorCapabilities rc = capabilities(hostName);
        if (rc.isFlush())
        {
            Map<String, Object> args = new HashMap<String, Object>();
            // Unlike waitForState, the timeout is sent as given, with no unit conversion.
            args.put("timeout", timeout);
            RequestStatus status = execRMMethod("flush", args, hostName);
            if (status.getStatus() == RequestStatus.Status.SUCCESS)
            {
                // The seqno comes back as a String, the first response chosen from the status.
                String seqno = (String) status.chooseResponse();
                logger.debug("flush returned seqno: " + seqno);
                return seqno;
            }
            else
                throw new ClusterManagerException(status, String.format(
                        "Flush failed on replicator '%s'", hostName),
                        status.getException());
        }
        else
            throw new ClusterManagerException(
                    "Flush not supported for this replicator type");
    }

    @Override
    synchronized public ReplicatorCapabilities capabilities(String hostName) throws ClusterManagerException
    {
        if (capabilities == null)
        {
            // Sent with no arguments, and the first successful member is enough (ANY_MEMBER).
            RequestStatus status = ReplicatorManagerProxyImplV2.this
                    .execRMMethod(CAPABILITIES, null, hostName,
                            SuccessCriterion.ANY_MEMBER, -1, false);

            if (status.getStatus() == RequestStatus.Status.SUCCESS)
            {
                TungstenProperties cprops = (TungstenProperties) status
                        .chooseResponse();
                try
                {
                    // A failure to parse the returned properties is wrapped in a
                    // ClusterManagerException, and the cache stays null so the next call tries
                    // again.
                    capabilities = new ReplicatorCapabilities(cprops);
                }
                catch (Exception e)
                {
                    throw new ClusterManagerException(
                            "Error reading capabilities from properties: "
                                    + e.getMessage(), e);
                }
            }
            else
                throw new ClusterManagerException(status, String.format(
                        "Failed to get status for replicator '%s'", hostName),
                        status.getException());
        }
        return capabilities;
    }

}
