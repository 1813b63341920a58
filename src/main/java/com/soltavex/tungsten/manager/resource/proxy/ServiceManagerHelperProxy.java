/*
 * Calls service manager operations on cluster members over JMX. The constructor binds the
 * inherited DynamicMBeanExec to the "manager" service on port 9997, and most methods then put
 * their arguments in a map, name a remote method and call the inherited execRMMethod for one host.
 * Most methods turn a non-SUCCESS RequestStatus into a ClusterManagerException, while
 * policyManagerRawStatus, ping, systemStatus and garbageCollection report failure through their
 * return value instead. sleep, execOSCommand, ping, systemStatus, garbageCollection and dumpSystem
 * go through other inherited helpers, or straight to the service manager, rather than
 * execRMMethod.
 */
package com.soltavex.tungsten.manager.resource.proxy;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.OSCommandResult;
import com.soltavex.tungsten.manager.core.ActionResponseAggregator;
import com.soltavex.tungsten.manager.core.ClusterManagerResponse;
import com.soltavex.tungsten.manager.core.ClusterManagerResponseMap;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.core.SuccessCriterion;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.jmx.DynamicMBeanExec;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * ServiceManagerHelperProxy routes service manager method calls over JMX to
 * the destination machine.
 * 
 */
public class ServiceManagerHelperProxy extends DynamicMBeanExec
{

    /**
     * Component name, port, MBean service name and class name handed to DynamicMBeanExec by the
     * constructor to pick the remote endpoint.
     */
    private final static String COMPONENT_SERVICE_MGR        = "serviceManager";
    private final static int    SERVICE_MGR_PORT             = 9997;

    /** MBeanServer reference for the service manager. */
    private final static String SERVICEMGR_MBEAN_SERVICE = "manager";

    /** Service manager management class name. */
    private final static String     SERVICE_MGR                = "ServiceManager";

    /**
     * Remote method names passed to execRMMethod. The policy manager mode is set with
     * policyManagerMode but read with thePolicyManagerMode.
     */
    private final static String POLICYMANAGERMODE         = "policyManagerMode";
    private final static String SEND_NOTIFICATIONS        = "sendNotifications";
    private final static String GET_POLICYMANAGERMODE     = "thePolicyManagerMode";
    private final static String DIAG                      = "diag";
    private final static String STOP_INTERNAL_MONITOR     = "stopInternalMonitor";
    private final static String START_INTERNAL_MONITOR    = "startInternalMonitor";
    private final static String RESTART_INTERNAL_MONITOR  = "restartInternalMonitor";
    private final static String INTERNAL_MONITOR_STATUS   = "internalMonitorStatus";
    private final static String TRACK_REQUEST             = "trackRequest";
    private final static String POLICY_MANAGER_START      = "policyManagerStart";
    private final static String POLICY_MANAGER_STOP       = "policyManagerStop";
    private final static String POLICY_MANAGER_RESTART    = "policyManagerRestart";
    private final static String POLICY_MANAGER_STATUS     = "policyManagerStatus";
    private final static String VERBOSE                   = "verbose";
    private final static String POLICY_MANAGER_SUSPEND    = "policyManagerSuspend";

    /**
     * Creates a new <code>ServiceManagerHelperProxy</code> object
     * 
     * @param serviceMgr
     * @param connectionID
     * @param dataServiceName
     * @param defaultHostName
     * @throws Exception
     */
    public ServiceManagerHelperProxy(ServiceManagerMBean serviceMgr,
            long connectionID, String dataServiceName,
            String defaultHostName) throws Exception
    {
        // Every instance uses the same fixed service, port, component and class, so only the
        // service manager, connection and data service differ between proxies.
        super(serviceMgr, connectionID, dataServiceName, SERVICEMGR_MBEAN_SERVICE,
                SERVICE_MGR_PORT, COMPONENT_SERVICE_MGR, SERVICE_MGR);
    }

    /**
     * Sends the flag under the key verbose. On SUCCESS it returns the whole status rendered as
     * text, not a single member's result.
     */
    public String verbose(String host, boolean verbose)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("verbose", verbose);
        RequestStatus status = execRMMethod(VERBOSE, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot start the internal monitor"),
                    status.getException());

        return status.toString();
    }
    
    /**
     * The suspend flag is passed as a boolean under the key suspend. A false value is sent the
     * same way, so the remote side decides what it means.
     */
    public String policyManagerSuspend(String host, boolean suspend)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("suspend", suspend);
        RequestStatus status = execRMMethod(POLICY_MANAGER_SUSPEND, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot suspend the policy manager"),
                    status.getException());

        return status.toString();
    }
    
    /**
     * Passes an empty map rather than null for operations without arguments; diag is the exception
     * and passes null.
     */
    public String policyManagerStart(String host)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod(POLICY_MANAGER_START, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot start the policy manager"),
                    status.getException());

        return status.toString();
    }

    public String policyManagerStop(String host)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod(POLICY_MANAGER_STOP, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot stop the policy manager"),
                    status.getException());

        return status.toString();
    }

    public String policyManagerRestart(String host) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod(POLICY_MANAGER_RESTART, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot restart the policy manager"),
                    status.getException());
                     
        return status.toString();
    }
    
    public String policyManagerStatus(String host) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod(POLICY_MANAGER_STATUS, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot get policy manager status"),
                    status.getException());
        
        return status.toString();
    }
    
    /**
     * Never throws for a failed status: any non-SUCCESS result gives "UNKNOWN". This lets callers
     * show a status without handling errors.
     */
    public String policyManagerRawStatus(String host)
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod(POLICY_MANAGER_STATUS, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            return "UNKNOWN";
        
        // On success only the first member response is used, and its result must be a String or
        // the cast fails.
        return (String)status.getResponse().firstResponse().getResult();
    }           

    /**
     * The start, stop, restart and status calls for the internal monitor all follow the same
     * pattern: no arguments, exception on non-SUCCESS, and the status text on success.
     */
    public String startInternalMonitor(String host)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod(START_INTERNAL_MONITOR, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot start the internal monitor"),
                    status.getException());

        return status.toString();
    }

    public String stopInternalMonitor(String host)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod(STOP_INTERNAL_MONITOR, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot stop the internal monitor"),
                    status.getException());

        return status.toString();
    }

    public String restartInternalMonitor(String host)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod(RESTART_INTERNAL_MONITOR, args,
                host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot restart the internal monitor"),
                    status.getException());

        return status.toString();
    }

    public String internalMonitorStatus(String host)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod(INTERNAL_MONITOR_STATUS, args, host);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot get a status for the internal monitor"),
                    status.getException());
        return status.toString();
    }

    /**
     * Sends key and value as strings. Unlike most methods here, the exception on failure is built
     * from a message only and does not carry the status.
     */
    public String managerSetProperty(String host, String key, String value)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("key", key);
        args.put("value", value);
        RequestStatus status = execRMMethod("managerSetProperty", args, host);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(String.format(
                    "Cannot set property: %s=%s\nReason=%s", key, value,
                    status.getException().toString()));

        // The chosen response is turned into a string with toString, so any response type is
        // accepted.
        return status.chooseResponse().toString();
    }

    /**
     * Mirrors managerSetProperty with a single key argument, and reports the failure reason the
     * same way.
     */
    public String managerGetProperty(String host, String key)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("key", key);
        RequestStatus status = execRMMethod("managerGetProperty", args, host);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(String.format(
                    "Cannot get property for: %s\nReason=%s", key,
                    status.getException().toString()));

        return status.chooseResponse().toString();
    }

    /**
     * Both IDs are sent as decimal strings. For example, connectionID 7 and requestID 42 become
     * "7" and "42".
     */
    public String trackRequest(String host, long connectionID, long requestID)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("connectionID", Long.toString(connectionID));
        args.put("requestID", Long.toString(requestID));

        RequestStatus status = execRMMethod(TRACK_REQUEST, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Unable to track request"),
                    status.getException());

        // Returns the raw rendering of the status rather than the formatted toString used
        // elsewhere.
        return status.toStringRaw();
    }

    /**
     * The sleep always runs on the member this proxy's service manager belongs to. The duration is
     * passed on as the caller's string, without parsing.
     */
    public String sleep(String milliseconds) throws ClusterManagerException
    {
        String memberName = getServiceMgr().getMemberName();
        RequestStatus status = execSleepCommand(milliseconds, memberName);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Unable to execute the sleep command"),
                    status.getException());

        return (String) status.chooseResponse();
    }

    public Map<String, OSCommandResult> execOSCommand(String memberName,
            String command) throws ClusterManagerException
    {
        // One command may reach several members, and each member's outcome is collected below.
        RequestStatus status = executeOSCommand(memberName, command);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Unable to execute the operating system command command '%s'",
                            command), status.getException());

        // A TreeMap, so the results come back ordered by member name.
        Map<String, OSCommandResult> osCommandResults = new TreeMap<String, OSCommandResult>();
        for (Map.Entry<String, ClusterManagerResponse> managerResponseEntry : status
                .getResponse().getMemberResponses().entrySet())
        {
            ClusterManagerResponse response = managerResponseEntry.getValue();
            Serializable result = response.getResult();
            if (result != null)
            {
                // A result that is not an OSCommandResult is replaced by one with a null first
                // field, an explanatory message and code -1, so every member that answered gets an
                // entry.
                if (result instanceof OSCommandResult)
                    osCommandResults.put(response.getMemberName(),
                            (OSCommandResult) result);
                else
                    osCommandResults
                            .put(response.getMemberName(),
                                    new OSCommandResult(
                                            null,
                                            String.format("Unexpected response received for command '%s'",
                                                    response.getMemberName()),
                                            -1));
            }
            else
                osCommandResults.put(response.getMemberName(),
                        new OSCommandResult(null, String.format(
                                "Failed to execute command '%s'",
                                response.getMemberName()), -1));
        }

        return osCommandResults;
    }

    /**
     * Addressed to host "*" instead of one member. On success it returns the chosen response as a
     * String.
     */
    public String setPolicyManagerMode(String mode)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("mode", mode);

        RequestStatus status = execRMMethod(POLICYMANAGERMODE, args, "*");
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot set the policy manager to mode %s",
                            mode), status.getException());

        return (String) status.chooseResponse();
    }

    public boolean sendNotifications(boolean sendFlag)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("sendFlag", sendFlag);

        // Uses the same "*" host as setPolicyManagerMode.
        RequestStatus status = execRMMethod(SEND_NOTIFICATIONS, args, "*");
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot set send notification state to %s",
                            sendFlag), status.getException());

        // The response text is parsed as a Boolean: "true" in any letter case gives true, and any
        // other text gives false.
        return new Boolean(status.chooseResponse().toString()).booleanValue();
    }

    public String getPolicyManagerMode() throws Exception
    {
        // Looks up the mode on this proxy's own member, using the inherited getMemberName.
        return getPolicyManagerMode(getMemberName());
    }

    public String getPolicyManagerMode(String host) throws Exception
    {
        Map<String, Object> args = new HashMap<String, Object>();

        RequestStatus status = execRMMethod(GET_POLICYMANAGERMODE, args, host);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format("Cannot get the policy manager to mode"),
                    status.getException());

        // Only the first member response is read, and its result is cast to String.
        return (String) status.getResponse().firstResponse().getResult();
    }

    public String diag(String hostName) throws ClusterManagerException
    {
        // diag takes no arguments and passes null instead of an empty map.
        RequestStatus status = execRMMethod(DIAG, null, hostName);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status,
                    String.format(
                            "Cannot get diagnostic information on host '%s'",
                            hostName), status.getException());

        return status.toString();
    }

    /**
     * Any non-SUCCESS status, whatever its cause, gives false. No exception is raised, so the
     * caller cannot tell a timeout from a failure.
     */
    public boolean ping(String memberName, int timeoutMsecs)
    {
        RequestStatus status = execPingCommand(memberName, timeoutMsecs);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            return false;

        return true;
    }

    /**
     * Returns null on a failed status. Otherwise each member's result is expected to be a String,
     * and the results are joined with a blank line after each one.
     */
    public String systemStatus(String memberName, boolean detailed)
    {
        StringBuilder builder = new StringBuilder();
        RequestStatus status = execSystemStatus(memberName, detailed);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            return null;

        ActionResponseAggregator response = status.getResponse();
        ClusterManagerResponseMap responses = response.getMemberResponses();

        String statusProps;
        for (String responseHost : responses.keySet())
        {
            statusProps = (String) responses.get(responseHost).getResult();
            // Members with a null result are skipped, so the output can be empty even when the
            // status is SUCCESS.
            if (statusProps != null)
                builder.append(statusProps).append("\n\n");
        }

        return builder.toString();
    }

    /**
     * Returns null on a failed status. Each member's result is expected to be a TungstenProperties
     * holding nested properties under MEMORY_BEFORE and MEMORY_AFTER.
     */
    public String garbageCollection(String memberName)
    {
        StringBuilder builder = new StringBuilder();
        RequestStatus status = execGC(memberName);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            return null;

        ActionResponseAggregator response = status.getResponse();
        ClusterManagerResponseMap responses = response.getMemberResponses();

        TungstenProperties statusProps;
        for (String responseHost : responses.keySet())
        {
            statusProps = (TungstenProperties) responses.get(responseHost)
                    .getResult();
            if (statusProps != null)
            {
                // Each host adds two formatted blocks, before and after GC, and a blank line
                // follows only the second block.
                builder.append(CLUtils.formatProperties(
                        String.format("%s MEMORY BEFORE GC", responseHost),
                        (TungstenProperties) statusProps
                                .getObject("MEMORY_BEFORE"),
                        ""));
                builder.append(
                        CLUtils.formatProperties(
                                String.format("%s MEMORY AFTER GC", responseHost),
                                (TungstenProperties) statusProps
                                        .getObject("MEMORY_AFTER"),
                                ""))
                        .append("\n\n");
            }

        }

        return builder.toString();
    }

    /**
     * Calls the service manager's execute directly instead of execRMMethod. It sends the operation
     * "dump" with this proxy's session ID, needs all members to succeed, and uses the service
     * manager's default RMI timeout.
     */
    public String dumpSystem(String memberName) throws ClusterManagerException
    {
        Map<String, Object> eventData = new HashMap<String, Object>();
        // The HashMap is passed as the Serializable event payload, so any value put in it must be
        // serializable too.
        eventData.put("sessionID", this.sessionID);

        RequestStatus status = getServiceMgr().execute(connectionID,
                getDestinationAddress(connectionID, dataServiceName, memberName),
                "dump", (Serializable) eventData,
                SuccessCriterion.ALL_MEMBERS,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, false);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            // Only the exception text from the status ends up in the message; the status object
            // itself is not attached.
            throw new ClusterManagerException(String.format(
                    "UNABLE TO DUMP SYSTEM\nEXCEPTION:%s", status.getException()));
        }
        return status.toString();
    }

}
