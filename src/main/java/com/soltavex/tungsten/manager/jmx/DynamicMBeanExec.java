package com.soltavex.tungsten.manager.jmx;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.directory.Directory;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.ResultFormatter;
import com.soltavex.tungsten.manager.client.GlobalRequestTracker;
import com.soltavex.tungsten.manager.common.EventAddress;
import com.soltavex.tungsten.manager.core.ClusterManagerResponse;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.core.SuccessCriterion;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Manage and interact with the Cluster manager
 * 
 */
public class DynamicMBeanExec
{
    /**
     * Passing this as a member name addresses every member and selects ALL_MEMBERS where the
     * criterion is derived from the name.
     */
    public static final String  MEMBERNAME_ALL                    = "*";

    private static final String MANAGER_URL_FORMAT                = "resource://%s/%s/%s/%s/%s";
    private static final String MANAGER_RESOURCE_FORMAT           = "resource://%s/%s/ClusterManagementHandler";

    private ServiceManagerMBean serviceMgr                        = null;
    protected long              connectionID                      = -1;
    protected String            dataServiceName                   = null;

    private String              mbeanServiceName                  = null;
    private int                 mbeanServicePort                  = 0;

    private String              component                         = null;
    private String              className                         = null;
    private String              memberName                        = null;

    private String              RM_METHOD_ADDRESS_FORMAT          = null;

    /**
     * Passed unchanged to serviceMgr.execute as the timeout value.
     */
    public static final long    NO_TIMEOUT                        = -1;

    protected static final long DEFAULT_POLLING_INTERVAL_MSECS    = 250;
    /**
     * Also used as the timeout for the connect request.
     */
    protected static final long MAX_POLLING_INTERVAL_MSECS        = 30000;

    protected String sessionID                          = null;

    public DynamicMBeanExec(ServiceManagerMBean serviceMgr,
            long connectionID, String dataServiceName,
            String mbeanServiceName, int mbeanServicePort, String component,
            String className) throws Exception
    {
        this.serviceMgr = serviceMgr;
        this.connectionID = connectionID;
        this.dataServiceName = dataServiceName;
        this.mbeanServicePort = mbeanServicePort;
        this.mbeanServiceName = mbeanServiceName;
        this.component = component;
        this.className = className;
        this.memberName = serviceMgr.getMemberName();

        RM_METHOD_ADDRESS_FORMAT = String.format(MANAGER_URL_FORMAT,
                dataServiceName, "%s", mbeanServiceName, className, "%s");

        // The session id must exist before connect, because connect and most later requests carry
        // it. close() later disconnects with the same id.
        sessionID = UUID.randomUUID().toString();

        // Registers the new session during construction, waiting up to MAX_POLLING_INTERVAL_MSECS
        // (30000 ms). If no member answers successfully, the constructor throws and no instance is
        // produced.
        connect(sessionID, MAX_POLLING_INTERVAL_MSECS);
    }

    public DynamicMBeanExec(ServiceManagerMBean serviceMgr,
            long connectionID, String dataServiceName) throws Exception
    {
        this.serviceMgr = serviceMgr;
        this.connectionID = connectionID;
        this.dataServiceName = dataServiceName;
        // This constructor sets no MBean service, class or component, and leaves the port at -1.
        this.mbeanServicePort = -1;
        this.mbeanServiceName = null;
        this.component = null;
        this.className = null;
        this.memberName = serviceMgr.getMemberName();

        sessionID = UUID.randomUUID().toString();

        connect(sessionID, MAX_POLLING_INTERVAL_MSECS);
    }

    public String close() throws Exception
    {
        // Without a session there is nothing to disconnect, so no request is sent and null is
        // returned.
        if (sessionID != null)
            return disconnect(sessionID);
        else
            return null; 
    }

    /**
     * Executes a directory command
     * 
     * @param args the directory command and arguments
     * @param memberName host to send it to
     * @param timeout timeout in msecs
     * @return RequestStatus
     */
    public RequestStatus execDirectoryCommand(String[] args, String memberName,
            long timeout)
    {
        Map<String, Object> eventData = new HashMap<String, Object>();

        eventData.put("sessionID", sessionID);
        eventData.put("args", args);

        SuccessCriterion criterion = SuccessCriterion.ALL_MEMBERS;
        // MEMBERNAME_ALL.equals(null) is false, so a null member gets ANY_MEMBER.
        // getDestinationAddress then routes it to the local member.
        if (!MEMBERNAME_ALL.equals(memberName))
            criterion = SuccessCriterion.ANY_MEMBER;

        // HashMap is Serializable, so the cast holds. Every value put into the map must be
        // serializable too for the event to be sent.
        return execute(connectionID, getDestinationAddress(connectionID,
                dataServiceName, memberName), "directory",
                (Serializable) eventData, criterion, timeout, false);
    }

    /**
     * Executes a linux terminal command
     * 
     * @param command
     * @return RequestStatus
     * @throws ClusterManagerException
     */
    protected RequestStatus executeOSCommand(String memberName, String command)
            throws ClusterManagerException
    {
        Map<String, Object> eventData = new HashMap<String, Object>();
        // Unlike most commands, no sessionID is sent. The call uses NO_TIMEOUT.
        eventData.put("command", command);

        return execute(connectionID, getDestinationAddress(connectionID,
                dataServiceName, memberName), "oscommand",
                (Serializable) eventData, SuccessCriterion.ANY_MEMBER,
                NO_TIMEOUT, false);
    }

    /**
     * Instruct the receiver to sleep for the number of milliseconds given here
     * 
     * @param milliseconds
     * @return RequestStatus
     * @throws ClusterManagerException
     */
    protected RequestStatus execSleepCommand(String milliseconds, String memberName)
            throws ClusterManagerException
    {
        Map<String, Object> eventData = new HashMap<String, Object>();

        eventData.put("sessionID", sessionID);
        eventData.put("milliseconds", milliseconds);

        return execute(connectionID, getDestinationAddress(connectionID,
                dataServiceName, memberName), "sleep",
                (Serializable) eventData, SuccessCriterion.ANY_MEMBER,
                NO_TIMEOUT, false);
    }

    /**
     * pings the destination and waits for response which it looks for in the
     * response queue
     * 
     * @param memberName target member to ping
     */
    protected RequestStatus execPingCommand(String memberName,
            int timeoutMsecs)
    {
        Map<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("sessionID", sessionID);

        // Waits for every addressed member to reply within timeoutMsecs.
        return execute(connectionID, getDestinationAddress(connectionID,
                dataServiceName, memberName), "ping", (Serializable) eventData,
                SuccessCriterion.ALL_MEMBERS, timeoutMsecs, false);
    }

    /**
     * Gets a summary of the system status at the destination. Waits for a
     * response from which it returns
     * 
     * @param memberName
     * @return RequestStatus
     */
    protected RequestStatus execSystemStatus(String memberName,
            boolean detailed)
    {
        Map<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("sessionID", sessionID);

        String operation = null;
        // The detailed flag selects the "details" operation; otherwise "summary" is used.
        if (detailed)
            operation = "details";
        else
            operation = "summary";

        return execute(connectionID, getDestinationAddress(connectionID,
                dataServiceName, memberName), operation,
                (Serializable) eventData, SuccessCriterion.ALL_MEMBERS,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, false);
    }

    /**
     * Perform garbage collection at destination. Waits for a response from
     * which it returns
     * 
     * @param memberName
     * @return RequestStatus
     */
    protected RequestStatus execGC(String memberName)
    {
        Map<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("sessionID", sessionID);

        String operation = null;

        return execute(connectionID, getDestinationAddress(connectionID,
                dataServiceName, memberName), "gc", (Serializable) eventData,
                SuccessCriterion.ALL_MEMBERS,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, false);
    }

    /**
     * Execute a configuration command at a member's or members' replicators.
     * Waits for a response from all members
     * 
     * @param args command arguments
     * @return RequestStatus
     */
    protected RequestStatus execConfigurationCommand(Map<String, Object> args,
            String memberName)
    {
        return execConfigurationCommand(args, memberName, true);
    }

    /**
     * Execute a configuration command at a member's or members' replicators.
     * Waits for a response
     * 
     * @param args command arguments
     * @param allMembers if true then waits for all members to respond. If
     *            false then it returns as soon as it gets one good or bad
     *            response
     * @return RequestStatus
     */
    protected RequestStatus execConfigurationCommand(Map<String, Object> args,
            String memberName, boolean allMembers)
    {
        Map<String, Object> eventData = new HashMap<String, Object>();
        // The caller's entries are copied into a fresh map. No sessionID is added, so only those
        // entries are sent.
        eventData.putAll(args);

        SuccessCriterion criterion = SuccessCriterion.ALL_MEMBERS;

        // With allMembers false, the call returns on the first member reply, good or bad.
        if (!allMembers)
            criterion = SuccessCriterion.ANY_MEMBER;

        return execute(connectionID, getDestinationAddress(connectionID,
                dataServiceName, memberName), "configuration",
                (Serializable) eventData, criterion,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, false);
    }

    /**
     * Synchronize the directory of replicas in the given data service with the
     * source
     * 
     * @param source the directory source
     * @param sourceMemberName the source member name
     * @return RequestStatus
     */
    protected RequestStatus synchronizeDirectory(Directory source,
            String sourceMemberName)
    {
        Map<String, Object> eventData = new HashMap<String, Object>();

        eventData.put("sessionID", sessionID);
        eventData.put("sourceMemberName", sourceMemberName);
        eventData.put("source", source);

        // The merge is always sent to every member, and all must succeed within the default RMI
        // timeout.
        return execute(connectionID, getDestinationAddress(connectionID,
                dataServiceName, MEMBERNAME_ALL), "merge",
                (Serializable) eventData, SuccessCriterion.ALL_MEMBERS,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, false);
    }

    /**
     * Executes a remote method call.
     * 
     * @param methodName
     * @param args
     * @param memberName
     * @param criterion
     * @param timeoutMsecs
     * @param asyncFlag
     * @return RequestStatus
     */
    public RequestStatus execRMMethod(String methodName,
            Map<String, Object> args, String memberName,
            SuccessCriterion criterion, long timeoutMsecs, boolean asyncFlag)
    {
        Map<String, Object> eventData = new HashMap<String, Object>();
        // The method URL goes inside the event data; the event address itself targets the member's
        // ClusterManagementHandler.
        eventData.put("url",
                getMethodURL(dataServiceName, memberName, methodName));
        eventData.put("sessionID", sessionID);
        eventData.put("args", args);

        EventAddress eventAddr = getDestinationAddress(connectionID,
                dataServiceName, memberName);

        return execute(connectionID, eventAddr, "execute",
                (Serializable) eventData, criterion, timeoutMsecs, asyncFlag);
    }

    public RequestStatus execRMMethod(String methodName,
            Map<String, Object> args, String memberName)
    {
        SuccessCriterion criterionToUse = null;
        // A null memberName throws NullPointerException here, unlike the other entry points, which
        // fall back to the local member. Only "*" waits for every member; any other name succeeds
        // on the first good reply.
        if (!memberName.equals(MEMBERNAME_ALL))
            criterionToUse = SuccessCriterion.ANY_MEMBER;
        else
            criterionToUse = SuccessCriterion.ALL_MEMBERS;

        return execRMMethod(methodName, args, memberName, criterionToUse,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, false);
    }

    protected EventAddress getDestinationAddress(long connectionID,
            String serviceName, String memberName)
    {
        EventAddress addr = new EventAddress(
                serviceMgr,
                connectionID,
                String.format(MANAGER_RESOURCE_FORMAT, serviceName,
                        memberName == null ? this.memberName : memberName));

        // Every address built here records its request id with GlobalRequestTracker before the
        // request is sent. Building an address without sending it still updates the tracker.
        GlobalRequestTracker.setRequestID(addr.getRequestID());

        return addr;
    }

    // Connect to the cluster manager for this data service.
    public String connect(String sessionID) throws Exception
    {
        return connect(sessionID, MAX_POLLING_INTERVAL_MSECS);
    }

    // Connect to the cluster manager for this data service.
    private String connect(String sessionID, long timeoutMsecs)
            throws Exception
    {
        String[] args = new String[]{"connect",sessionID};

        Map<String, Object> eventData = new HashMap<String, Object>();

        eventData.put("sessionID", sessionID);
        eventData.put("args", args);

        // The connect request is addressed to the local member only, so ANY_MEMBER needs just that
        // one reply.
        String members = serviceMgr.getMemberName(); 
        
        RequestStatus status = execute(connectionID, getDestinationAddress(
                connectionID, dataServiceName, members),
                "directory", (Serializable) eventData,
                SuccessCriterion.ANY_MEMBER, timeoutMsecs, false);

        // Only fails when the overall status is not SUCCESS and no member succeeded at all. A
        // partial success still counts as connected.
        if (status.getStatus() != RequestStatus.Status.SUCCESS
                && status.getSuccessCount() == 0)
        {
            throw new ClusterManagerException(
                    status,
                    String.format(
                            "Failed to execute the directory command '%s'.\nCluster may be in transition.\n%s",
                            CLUtils.printArgs(args), status.getException()), status.getException());
        }

        // Get the successful response from any of the the
        // cluster managers.

        try
        {
            // Any failure to read the chosen reply as a string map is wrapped in a
            // ClusterManagerException carrying the status. This covers a wrong type or a missing
            // reply.
            @SuppressWarnings("unchecked")
            Map<String, String> response = (Map<String, String>) status
                    .chooseResponse();

            // Returns null if the reply has no "result" entry.
            return response.get("result");
        }
        catch (Exception e)
        {
            throw new ClusterManagerException(status,
                    String.format("Unable to get valid response"), e);
        }
    }

    private String disconnect(String sessionID) throws Exception
    {
        String[] args = new String[]{"disconnect",sessionID};

        Map<String, Object> eventData = new HashMap<String, Object>();

        eventData.put("sessionID", sessionID);
        eventData.put("args", args);
        
 String members = serviceMgr.getMemberName(); 
        
        RequestStatus status = execute(connectionID, getDestinationAddress(
                connectionID, dataServiceName, members),
                "directory", (Serializable) eventData,
                SuccessCriterion.ALL_MEMBERS, 3000, false);

        if (status.getStatus() != RequestStatus.Status.SUCCESS
                && status.getSuccessCount() == 0)
        {
            throw new ClusterManagerException(
                    status,
                    String.format(
                            "Failed to execute the directory command '%s'",
                            CLUtils.printArgs(args)), status.getException());
        }

        // Get the successful response from all of the the
        // cluster managers, there should be only 1 in this case

        try
        {
            @SuppressWarnings("unchecked")
            Map<String, String> response = (Map<String, String>) status
                    .chooseResponse();

            return response.get("result");
        }
        catch (Exception e)
        {
            throw new ClusterManagerException(status,
                    String.format("Unable to get valid response"), e);
        }
    }

    /**
     * Return a string representation of the response as a map for easier command
     * output.
     */
    public static String formatResponse(Object response)
    {
        if (response == null)
        {
            // A null response prints as an empty string rather than "null".
            return "";
        }
        else if (response instanceof String)
        {
            return (String) response;
        }
        else if (response instanceof Map)
        {
            // Unchecked cast: keys are assumed to be strings, as ResultFormatter.formatMap
            // expects.
            Map<String, Object> map = (Map<String, Object>) response;
            // A map whose only entry is a non-null "result" is unwrapped and formatted
            // recursively, so {"result": "ok"} prints as "ok". Any other map, including one with
            // "result" plus other keys, is formatted whole.
            if (map.size() == 1 && map.get("result") != null)
                return formatResponse(map.get("result"));
            else
                return ResultFormatter.formatMap(map);
        }
        else if (response instanceof TungstenProperties)
        {
            StringBuilder builder = new StringBuilder();
            TungstenProperties props = (TungstenProperties) response;
            // Each property becomes one line ending in a newline. Nested TungstenProperties are
            // turned into maps so that they go through the map branch above.
            for (String key : props.map().keySet())
            {
                Object result = props.getObject(key);
                if (result instanceof TungstenProperties)
                {
                    builder.append(formatResponse(((TungstenProperties) result)
                            .map())).append("\n");
                }
                else
                {
                    builder.append(formatResponse(result)).append("\n");
                }
            }
            return builder.toString();
        }
        else if (response instanceof ClusterManagerResponse)
        {
            // If we get the cluster manager response we should check
            // the result object rather than returning the raw
            // response.
            ClusterManagerResponse clusterManagerResponse = (ClusterManagerResponse) response;
            // Formats the wrapped result, not the response object itself.
            return formatResponse(clusterManagerResponse.getResult());
        }
        else
        {
            return response.toString();
        }
    }

    protected String getMethodURL(String serviceName, String memberName,
            String methodName)
    {
        String methodURL = String.format(RM_METHOD_ADDRESS_FORMAT,
                (memberName == null ? this.memberName : memberName), methodName);

        return methodURL;
    }

    /**
     * @return the serviceMgr
     */
    public ServiceManagerMBean getServiceMgr()
    {
        return serviceMgr;
    }

    /**
     * @param serviceMgr the serviceMgr to set
     */
    public void setServiceMgr(ServiceManagerMBean serviceMgr)
    {
        this.serviceMgr = serviceMgr;
    }

    /**
     * @return the connectionID
     */
    public long getConnectionID()
    {
        return connectionID;
    }

    /**
     * @param connectionID the connectionID to set
     */
    public void setConnectionID(long connectionID)
    {
        this.connectionID = connectionID;
    }

    /**
     * @return the dataServiceName
     */
    public String getDataServiceName()
    {
        return dataServiceName;
    }

    /**
     * @param dataServiceName the dataServiceName to set
     */
    public void setDataServiceName(String dataServiceName)
    {
        this.dataServiceName = dataServiceName;
    }

    /**
     * @return the mbeanServiceName
     */
    public String getMbeanServiceName()
    {
        return mbeanServiceName;
    }

    /**
     * @param mbeanServiceName the mbeanServiceName to set
     */
    public void setMbeanServiceName(String mbeanServiceName)
    {
        this.mbeanServiceName = mbeanServiceName;
    }

    /**
     * @return the mbeanServicePort
     */
    public int getMbeanServicePort()
    {
        return mbeanServicePort;
    }

    /**
     * @param mbeanServicePort the mbeanServicePort to set
     */
    public void setMbeanServicePort(int mbeanServicePort)
    {
        this.mbeanServicePort = mbeanServicePort;
    }

    /**
     * @return the component
     */
    public String getComponent()
    {
        return component;
    }

    /**
     * @param component the component to set
     */
    public void setComponent(String component)
    {
        this.component = component;
    }

    /**
     * @return the className
     */
    public String getClassName()
    {
        return className;
    }

    /**
     * @param className the className to set
     */
    public void setClassName(String className)
    {
        this.className = className;
    }

    /**
     * @return the memberName
     */
    public String getMemberName()
    {
        return memberName;
    }

    /**
     * @param memberName the memberName to set
     */
    public void setMemberName(String memberName)
    {
        this.memberName = memberName;
    }

    /**
     * Enables (or disables) trace output on a specified replicator.
     * @param hostName
     * @param enableFlag
     * @return response string
     * @throws ClusterManagerException
     */
    public String traceEnable(String hostName, boolean enableFlag) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("enableFlag", enableFlag);
        RequestStatus status = execRMMethod("traceEnable", args, hostName);
        // Any status other than SUCCESS becomes an exception carrying that status and its cause.
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format("trace enable failed on replicator '%s'", hostName),status.getException());
        }
        return status.toString();
    }

    /**
     * Sets trace auto-disable on a specified replicator.
     * 
     * @param hostName the host whose replicator is addressed
     * 
     * @param enableFlag whether auto-disable is to be enabled
     */
    public String traceAutoDisable(String hostName, boolean enableFlag) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("enableFlag", enableFlag);
        RequestStatus status = execRMMethod("traceAUtoDisable", args, hostName);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format("trace enable failed '%s'", hostName),status.getException());
        }
        return status.toString();
    }

    /**
     * Enables (or disables) trace along a specified vector path
     * 
     * @param hostName
     * @param vectorPath vector path to enable or disable
     * @return response
     * @throws ClusterManagerException
     */
    public String trace(String hostName, String vectorPath, boolean enableFlag) throws  ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("vectorPath", vectorPath);
        args.put("enableFlag", enableFlag);
        RequestStatus status = execRMMethod("trace", args, hostName);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format("trace '%s' failed on replicator '%s'", vectorPath, hostName),status.getException());
        }

        return status.toString();
    }

    public String traceList(String hostName)
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod("traceList", args, hostName);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            // Unlike the trace setters, failure here returns a fixed text instead of throwing.
            return "TRACE LISTING NOT AVAILABLE";
        }
        else
        {
            return status.toString();
        }
    }

    public String traceReset(String hostName)
    {
        Map<String, Object> args = new HashMap<String, Object>();
        RequestStatus status = execRMMethod("traceReset", args, hostName);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            // Failure returns "FAILED" rather than throwing.
            return "FAILED";
        }
        else
        {
            return status.toString();
        }
    }

    public RequestStatus execute(long connectionID,
            EventAddress destinationAddress, String actionString,
            Serializable eventData, SuccessCriterion criterion, long timeout,
            boolean asyncFlag)
    {
        // Logs "connectionID requestID : action(data)" at diag level before sending. The ids shown
        // are the address's own, which may differ from the connectionID argument.
        CLUtils.println(String.format("%d  %d : %s(%s)",
                destinationAddress.getConnectionID(),
                destinationAddress.getRequestID(), actionString, eventData), CLLogLevel.diag);

        // The connectionID argument, not the field, is what is passed on.
        return serviceMgr.execute(connectionID, destinationAddress,
                actionString, eventData, criterion, timeout, asyncFlag);
    }
}
