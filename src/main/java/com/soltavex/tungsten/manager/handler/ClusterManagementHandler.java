package com.soltavex.tungsten.manager.handler;

import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.cluster.resource.notification.DataServerNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.RemoteDataServiceHeartbeatNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ReplicatorNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ClusterConfiguration;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.directory.Directory;
import com.soltavex.tungsten.common.directory.ResourceNode;
import com.soltavex.tungsten.common.exception.DirectoryNotFoundException;
import com.soltavex.tungsten.common.jmx.DynamicMBeanOperation;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.Command;
import com.soltavex.tungsten.common.utils.CommandLineParser;
import com.soltavex.tungsten.manager.client.ClientException;
import com.soltavex.tungsten.manager.client.ClientParser;
import com.soltavex.tungsten.manager.client.Job;
import com.soltavex.tungsten.manager.client.JobControlManager;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerException;
import com.soltavex.tungsten.manager.common.ClusterManagementURL;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.exception.HandlerException;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;
import com.soltavex.tungsten.manager.handler.event.ActionEventTracker;
import com.soltavex.tungsten.manager.handler.event.ManagerRequestDiag;
import com.soltavex.tungsten.manager.resource.physical.Operation;
import com.soltavex.tungsten.manager.resource.physical.ResourceManager;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.resource.shared.ResourceConfiguration;
import com.soltavex.tungsten.manager.router.gateway.RouterGatewayProxy;
import com.soltavex.tungsten.manager.router.gateway.RouterGatewayServer;
import com.soltavex.tungsten.manager.router.gateway.RouterGatewayServerThread;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;

import java.io.Serializable;
import java.rmi.UnmarshalException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * 
 * Process JMX events to perform various activities.
 * 
 */
public class ClusterManagementHandler implements Handler, Runnable
{
    private static final long              serialVersionUID          = 1L;
    /**
     * Set by activate and used to send both successful responses and wrapped HandlerExceptions
     * back for an event.
     */
    HandlerContext                         handlerContext;
    static Logger                          logger                    = Logger
                                                                             .getLogger(ClusterManagementHandler.class);
    // Directory from the service manager
    Directory                              directory                 = null;
    /**
     * Directory system session used for the handler's own work (node creation, removal, listing
     * and the background JMX calls), as opposed to the caller-supplied session used by directory
     * commands.
     */
    String                                 handlerSessionID          = null;
    /**
     * Runs this object's run() loop; it is started at the end of activate and the loop has no exit
     * condition.
     */
    private Thread                         remoteServiceMaintenanceThread = null;
    /**
     * Process name handed to executeMethod by importCompositeServices, so that a missing operation
     * path makes getOperationNode import this component and look again.
     */
    private static final String            SERVICE_SERVICE_MGR       = "manager";
    // command strings supported by this handler
    private List<String>                   supportedCommandStrings;
    private ServiceManager                 serviceMgr                = null;
    private ClusterConfigurationService    configManager             = null;
    /**
     * Queue that runs the ClusterManagerJob instances created by submitAction; responses for
     * queued actions come from those jobs, not from handleEvent.
     */
    private JobControlManager<RequestStatus> jobControl                = new JobControlManager<RequestStatus>(
                                                                             false);
    /**
     * Turns the action string (with a trailing '&' appended) into the Command object the job is
     * submitted with.
     */
    private CommandLineParser              parser                    = new CommandLineParser();
    boolean                                servicesStarted           = false;
    /**
     * Thread of the router gateway server; set in activate and replaced by the 'U' gateway
     * command, where a null value is reported as STOPPED.
     */
    Thread                                 gatewayThread             = null;
    /**
     * Maps gateway method names to the one-character command codes sent to routers by
     * execRouterGatewayCommand; a method name missing from this map is rejected there.
     */
    private static HashMap<String, Character> commandMapping           = new HashMap<String, Character>();
    
    /**
     * Fills the gateway code table once per class load; codes are case-sensitive, so 'e'
     * (resetClusterView) and 'E' (traceEnable), or 's' (status) and 'S' (stopGateway), are
     * distinct commands.
     */
    static
    {
        commandMapping.put("getDataSourceMap", 'm');
        commandMapping.put("configure", 'c');
        commandMapping.put("getSessionStatistics", 't');
        commandMapping.put("offline", 'f');
        commandMapping.put("online", 'n');
        commandMapping.put("status", 's');
        commandMapping.put("removeDs", 'r');
        commandMapping.put("updateDs", 'u');
        commandMapping.put("deliverNotification", 'p');
        commandMapping.put("setMaintenanceMode", 'a');
        commandMapping.put("resetClusterView", 'e');
        commandMapping.put("traceEnable", 'E');
        commandMapping.put("trace", 'T');
        commandMapping.put("traceList", 'L');
        commandMapping.put("traceReset", 'R');
        commandMapping.put("stopGateway", 'S');
        commandMapping.put("runGateway", 'U');
        commandMapping.put("gatewayIsRunning", 'i');
    }
    
    /**
     * Initialize this message handler.
     * 
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.manager.handler.Handler#activate(com.soltavex.tungsten.manager.handler.HandlerContext)
     */
    public void activate(HandlerContext handlerContext) throws Exception
    {
        // Stored first because every later response path, including the background thread's work,
        // relies on the context.
        this.handlerContext = handlerContext;
        // Whitelist checked by handleEvent; an action string not added here is rejected before any
        // work is done, so a new action needs an entry here as well as a branch in handleEvent or
        // ClusterManagerJob.run.
        supportedCommandStrings = new ArrayList();
        supportedCommandStrings.add("directory");
        supportedCommandStrings.add("execute");
        supportedCommandStrings.add("merge");
        supportedCommandStrings.add("configuration");
        supportedCommandStrings.add("sync");
        supportedCommandStrings.add("flush");
        supportedCommandStrings.add("join");
        supportedCommandStrings.add("sleep");
        supportedCommandStrings.add("ping");
        supportedCommandStrings.add("summary");
        supportedCommandStrings.add("details");
        supportedCommandStrings.add("dump");
        supportedCommandStrings.add("gc");
        supportedCommandStrings.add("membership");
        supportedCommandStrings.add("gateway");
        supportedCommandStrings.add("oscommand");

        // The service manager supplies the group (cluster) and member names that key the directory
        // instance and every path this handler builds.
        serviceMgr = handlerContext.getServiceManager();

        // get the shared directory
        directory = Directory.getInstance(serviceMgr.getGroupName(),
                serviceMgr.getMemberName());
        // All directory changes made by the handler itself run under this session.
        handlerSessionID = directory.getSystemSessionID();

        // Start the configuration manager before loading the service and
        // procedure configurations.
        startConfigurationManager();
        // Service definitions land under /<cluster>/<member>/conf/service and procedure
        // definitions under /<cluster>/<member>/conf/extension; a ConfigurationException from
        // either aborts activate before the gateway or background thread start.
        loadServiceConfigurations();
        loadProcedureConfigurations();

        // Needs configManager from startConfigurationManager for the router gateway port, so it
        // cannot move above that call.
        gatewayThread = RouterGatewayServer.runServerOnPort(this.serviceMgr,configManager.getRouterConfig().getRouterGatewayPort());
        // The synchronization service listens to both the directory and the configuration service
        // so changes to either can be propagated.
        directory.addListener(serviceMgr.getSynchronizationService());
        configManager.addListener(serviceMgr.getSynchronizationService());
        
        // Started last, so the maintenance loop only sees a fully initialised handler.
        remoteServiceMaintenanceThread = new Thread(this, "RemoteServiceMaintenance");
        remoteServiceMaintenanceThread.start();
    }

    /*
     * handleEvent receives asynchronous messages and extracts the details of
     * the event. Some requests are answered immediately; the others are
     * submitted as a task (Job) for later execution.
     */
    public void handleEvent(ActionEvent ae)
    {
        // Declared outside the try so the catch block can name the failing action in its debug
        // message.
        String actionString = null;
        try
        {
            // Only the ping branch reassigns and sends this value; the other immediate branches
            // send their own results.
            Serializable response = "NO RESPONSE PROVIDED";

            actionString = ae.getActionString();
            // A missing action string is reported through the catch below like any other failure.
            if (actionString == null)
            {
                HandlerException he = new HandlerException(HandlerException.Type.COMMAND, "no action string specified");
                throw he;
            }

            // Requires activate to have run; before that supportedCommandStrings is null and the
            // check itself throws, which is also reported through the catch.
            if (!supportedCommandStrings.contains(actionString))
            {
                logger.warn("Attempt to execute an unsupported command=" + actionString);
                HandlerException he = new HandlerException(
                        HandlerException.Type.COMMAND, "unsupported action string=" + actionString);
                throw he;
            }

            // For certain requests, we do not go through the job queue. In
            // these cases we do the work immediately and return via the
            // handler context.

            if (actionString.equals("ping"))
            {
                // Immediate answers are sent with progress 1.0 and do not go through the job
                // queue, so they are not delayed by long-running queued jobs.
                response = serviceMgr.getClusterManagerID().toString();
                handlerContext.sendHandlerResponse(ae, 1.0, response);
            }
            else if (actionString.equals("dump"))
            {
                // Event data must be a Map; each key is optional, and missing values default to
                // isError=false, errorMember=null and IDs of -1. Present IDs must already be Long
                // objects, otherwise the cast throws a ClassCastException that is reported through
                // the catch.
                Map<String, Object> eventData = (Map<String, Object>) ae.getEventData();
                Object isErrorObj = eventData.get("isError");
                Object errorMemberObj = eventData.get("errorMember");
                Object errorConnectionIDObj = eventData.get("errorConnectionID");
                Object errorRequestIDObj = eventData.get("errorRequestID");

                // Parsing the text form accepts either a Boolean or a String such as "true";
                // anything other than case-insensitive "true" yields false.
                boolean isError = isErrorObj != null
                        ? Boolean.parseBoolean(isErrorObj.toString()) : false;
                String errorMember = errorMemberObj != null
                        ? errorMemberObj.toString() : null;
                long errorConnectionID = errorConnectionIDObj != null
                        ? (Long) errorConnectionIDObj : -1;
                long errorRequestID = errorRequestIDObj != null
                        ? (Long) errorRequestIDObj : -1;
                
                // Written to standard output as well as triggering the dump, so the request is
                // visible even without logging.
                System.out.println(String.format(
                        "#### SYSTEM DUMP REQUESTED: isError=%s, errorMember=%s, request=(%d : %d)", isError,
                        errorMember, errorConnectionID, errorRequestID));
                // Passes the same two trailing flags as the details branch plus the error context;
                // unlike details, it replies with fixed text instead of the dump result.
                serviceMgr.dumpSystemStatus(isError, errorMember, errorConnectionID,
                        errorRequestID, true, true);
                handlerContext.sendHandlerResponse(ae, 1.0, "DUMP COMPLETE");
            }
            else if (actionString.equals("summary"))
            {
                // Differs from details only in the fifth argument (false here, true there), and no
                // error context is passed (null member, IDs -1).
                handlerContext.sendHandlerResponse(
                        ae,
                        1.0,
                        serviceMgr.dumpSystemStatus(false, null, -1, -1,
                                false, true));
            }
            else if (actionString.equals("details"))
            {
                handlerContext.sendHandlerResponse(ae, 1.0,
                        serviceMgr.dumpSystemStatus(false, null, -1, -1,
                                true, true));
            }
            else if (actionString.equals("gc"))
            {
                // Memory properties are sampled before and after the collection request so the
                // caller can compare them under MEMORY_BEFORE and MEMORY_AFTER; System.gc is only
                // a request, so the two samples may not differ.
                TungstenProperties statusProps = new TungstenProperties();
                statusProps.setObject("MEMORY_BEFORE",
                        ServiceManager.getMemoryProperties());

                logger.info("START GC");
                System.gc();
                logger.info("END GC");
                statusProps.setObject("MEMORY_AFTER",
                        ServiceManager.getMemoryProperties());
                handlerContext.sendHandlerResponse(ae, 1.0, statusProps);
            }
            else
            {
                // Every other whitelisted action is answered later by ClusterManagerJob.run on a
                // job thread.
                submitAction(ae);
            }
        }
        catch (Exception handlerException)
        {
            // Any failure, including the COMMAND-type rejections above, is wrapped as a SYSTEM
            // HandlerException with the original as cause and returned through the handler context
            // instead of propagating to the caller.
            if (logger.isDebugEnabled())
            {
                logger.debug(String
                        .format("Exception encountered while executing action: %s, exception was: %s",
                                actionString, handlerException));
            }

            // throw the exception back to handler context
            handlerContext.throwHandlerException(
                    ae,
                    new HandlerException(HandlerException.Type.SYSTEM,
                            handlerException));
        }
    }

    /**
     * Pairs a ClusterManagerJob with a Command parsed from the action string and hands both to
     * jobControl; nothing is returned to handleEvent, and the job itself later sends the response
     * or error for the event.
     */
    private void submitAction(ActionEvent actionEvent)
    {
        // Create a command.
        Command command = parser.parseOne(actionEvent.getActionString() + "&");
        // Create a job.
        Job<RequestStatus> job = new ClusterManagerJob(actionEvent);
        // Submit the job into the control manager.
        job = jobControl.submit(job, command);
    }

    /**
     * Event data must be a Map whose "milliseconds" value is a String; a missing or non-numeric
     * value makes Long.valueOf throw, and the job reports that as an error. For "250" the job
     * replies "SLEPT 250 milliseconds".
     */
    private String sleep(ActionEvent ae) throws Exception
    {
        Map<String, Object> params = (Map<String, Object>) ae.getEventData();
        String milliseconds = (String) params.get("milliseconds");
        long ms = Long.valueOf(milliseconds);
        ActionEvent event = ae;
        if (logger.isDebugEnabled())
            logger.debug(String.format("%d: Sleeping for %d milliseconds",
                    event.getEventID().getLocalIndex(), ms));
        // An interrupt here propagates as InterruptedException, which ClusterManagerJob.run treats
        // as cancellation and sends no reply.
        Thread.sleep(ms);
        return String.format("SLEPT %d milliseconds", ms);
    }

    /**
     * Returns true, indicating that the handler is alive.
     * 
     * @param ae unused
     * @return true indicating we are alive.
     */
    public Boolean ping(ActionEvent ae) throws Exception
    {
        // Always answers true, since reaching this method means the handler is running.
        return new Boolean(true);
    }

    /**
     * Runs one JMX operation named by a ClusterManagementURL using named parameters and the
     * handler's system session rather than a caller session.
     */
    private Serializable execute(ActionEvent ae) throws Exception
    {
        // Event data must be a Map with a "url" String and an optional "args" value.
        Map<String, Object> params = (Map<String, Object>) ae.getEventData();
        String sessionID = handlerSessionID;
        String urlString = (String) params.get("url");
        Object paramsObj = params.get("args");

        Map<String, Object> args = null;
        // "args" may be a ready Map or a name=value String; any other type (or none) leaves args
        // null, which is passed through to parameter validation.
        if (paramsObj instanceof Map)
        {
            args = (Map<String, Object>) paramsObj;
        }
        else if (paramsObj instanceof String)
        {
            args = argumentsToMap((String) paramsObj);
        }

        // The URL supplies both the directory path of the operation and the process name used for
        // the import fallback in getOperationNode.
        ClusterManagementURL url = new ClusterManagementURL(urlString);
        return executeMethod(sessionID, url.getUrl(), url.getProcess(),
                args, false);
    }

    /**
     * Wraps tryExecuteMethod with a single retry, so at most two attempts are made. Trace:
     * retryCount 0, first failure tests 0 < 1 and continues with retryCount 1; a second failure
     * tests 1 < 1 and rethrows.
     */
    private Serializable executeMethod(String sessionID, String path,
            String processName, Map<String, Object> args, boolean positional)
            throws Exception
    {
        // Try the execution. We retry once.
        int retryCount = 0;
        while (true)
        {
            try
            {
                return tryExecuteMethod(sessionID, path, processName, args,
                        positional);
            }
            catch (Exception e)
            {
                // Known JMX exception. Pass these on directly.
                if (e.getCause() instanceof MBeanException
                        || e.getCause() instanceof javax.management.RuntimeMBeanException)
                {
                    // Exceptions raised inside the MBean itself are returned to the caller at
                    // once, since repeating the call would not change them.
                    throw e;
                }
                else if (e.getCause() != null && e.getCause() instanceof NullPointerException)
                {
                    // Null-pointer causes are also not retried; the stack dump is printed before
                    // rethrowing.
                    Thread.dumpStack();
                    throw e;
                }
                
                // Retry for anything else.
                else
                {
                    if (logger.isDebugEnabled())
                        logger.debug(String.format(
                                "RETRYING METHOD EXECUTION:\n%s", path));
                    // A retry is useful because tryExecuteMethod removes the process node on this
                    // kind of failure, so the second attempt relocates the operation and, when a
                    // process name is known, re-imports the component.
                    if (retryCount++ < 1)
                        continue;
                    else
                        throw e;
                }
            }
        }
    }

    /**
     * Resolves the operation node, walks up two levels to the MBean (resource manager) and process
     * nodes, converts the arguments into an Object array for the MBean signature and invokes it
     * through the process's MBean server. The casts require the directory shape
     * process/manager/operation.
     */
    private Serializable tryExecuteMethod(String sessionID, String path,
            String processName, Map<String, Object> args, boolean positional)
            throws Exception
    {
        // Throws if the path cannot be found even after an import attempt.
        ResourceNode operationNode = getOperationNode(sessionID, path,
                processName);
        Operation operation = (Operation) operationNode.getResource();
        ResourceNode managerNode = operationNode.getParent();
        ResourceManager resourceManager = (ResourceManager) managerNode
                .getResource();
        ResourceNode processNode = managerNode.getParent();
        com.soltavex.tungsten.manager.resource.physical.Process process = (com.soltavex.tungsten.manager.resource.physical.Process) processNode
                .getResource();

        // Get the method signature and params.
        DynamicMBeanOperation mbeanOperation = operation.getOperation();
        Object[] methodParams = null;
        String mode = null;
        // Positional mode (directory commands, remote helper calls) takes values by order; named
        // mode (execute) matches them by parameter name.
        if (positional)
        {
            mode = "POSITIONAL";
            methodParams = mbeanOperation.validateAndGetPositionalParams(args);
        }
        else
        {
            mode = "NAMED";
            methodParams = mbeanOperation.validateAndGetNamedParams(args);
        }

        // printArgs is called only when parameters exist, since it cannot handle a null array.
        if (logger.isDebugEnabled() && methodParams != null)
            logger.debug(String.format("%s: %s %s", mode, path,
                    printArgs(methodParams)));

        // Fix up of reported parameters. 
        Object[] fixedUpParams = methodParams;
        // Conversion runs before the try, so a NumberFormatException from it is not treated as a
        // stale-node failure here and leaves the directory unchanged.
        if (methodParams != null)
            fixedUpParams = fixUpMethodParams(methodParams, mbeanOperation.getSignature());

        // Execute the method and return the result.
        try
        {
            // The result is cast to Serializable so it can be returned to remote callers; a null
            // result (including the UnmarshalException case in invokeJMXMethod) passes through.
            return (Serializable) invokeJMXMethod(process,
                    resourceManager.getObjectName(), mbeanOperation.getName(),
                    fixedUpParams, mbeanOperation.getSignature());
        }
        catch (Exception e)
        {
            // Logged at warn on every failure; the same classification as executeMethod follows,
            // so that method's retry decision matches what is done here.
            logger.warn(String.format("GOT EXCEPTION WHILE EXECUTING '%s'\n%s",
                    path, e));
            if (e.getCause() instanceof MBeanException
                    || e.getCause() instanceof javax.management.RuntimeMBeanException)
            {
                throw e;
            }
            else if (e.getCause() != null && e.getCause() instanceof NullPointerException)
            {
                Thread.dumpStack();
                throw e;
            }
            else
            {
                logger.info(String.format(
                        "REMOVING STALE DIRECTORY PROCESS ENTRY FOR '%s'",
                        path));
                // Any other failure is taken to mean the process entry is stale: the whole process
                // node is removed so the next lookup misses and, when a process name is known,
                // reloads the component.
                directory.rm(handlerSessionID, processNode);
                throw e;
            }
        }
    }

    // Check for known parameter type misalignments to ensure methods can be
    // called. Method reports string types when they should be integers,
    // which can cause methods to fail.
    private Object[] fixUpMethodParams(Object[] inParams, String[] signature)
    {
        // Handle integer parameters value that are reported as strings.
        int i = 0;
        // Converts, in place, String values whose signature entry is "int" into boxed Integers and
        // returns the same array. Example: params ["5", "x"] with signature ["int",
        // "java.lang.String"] become [5, "x"]. The signature must be at least as long as the
        // parameters; only the primitive "int" name is converted, and non-numeric text throws
        // NumberFormatException.
        for (i = 0; i < inParams.length; i++)
        {
            Object param = inParams[i];
            if (param != null && param instanceof String
                    && signature[i].equals("int"))
            {
                int replaceParam = Integer.valueOf(param.toString());
                inParams[i] = replaceParam;
            }
        }
        return inParams;
    }

    /**
     * Looks up the path relative to the session's current node; if it is missing and a process
     * name is given, imports that component's MBeans into the directory and looks again.
     */
    ResourceNode getOperationNode(String sessionID, String path,
            String processName) throws Exception
    {
        ResourceNode operationNode = null;

        try
        {
            // A relative path is resolved from the session's current node here, while the retry
            // below resolves from the root node.
            operationNode = directory.locate(sessionID, path,
                    directory.getCurrentNode(sessionID));
        }
        catch (DirectoryNotFoundException d)
        {
            // If we cannot find a method, force a load of the component.
            if (processName == null)
                throw new Exception(String.format("%s and process name is null",
                        d), d);
            else
                logger.debug("Attempting to load mbeans for component="
                        + processName);

            try
            {
                // Import and second lookup share one catch; either failure becomes an Exception
                // whose message includes the reason but which carries no chained cause.
                serviceMgr.importComponent(sessionID, processName);

                // Try to find it again following the import.
                operationNode = directory.locate(sessionID, path,
                        directory.getRootNode());
            }
            catch (Exception e)
            {
                throw new Exception(String.format(
                        "Unable to load operations for component '%s', reason='%s'",
                        processName, e));
            }
        }

        return operationNode;
    }

    /**
     * Creates (or fails on) the directory entry <dataService>/<member>/<beanService> and records
     * member and port on its Process resource. Example: ("east", "db1", "manager", 9997, ...)
     * builds path "east/db1/manager". The component argument is not used in building the path.
     */
    public ResourceNode createProcessNode(String sessionID,
            String dataServiceName, String memberName, String beanServiceName,
            int port, String component) throws ClusterManagerException
    {
        String path = String.format("%s/%s/%s", dataServiceName, memberName,
                beanServiceName);

        // Create the directory entry or fail trying.
        if (memberName != null && port != 0)
        {
            try
            {
                ResourceNode processNode = directory.create(sessionID, path,
                        true);
                // The cast expects the directory to create a Process resource at this depth of
                // path.
                com.soltavex.tungsten.manager.resource.physical.Process process = (com.soltavex.tungsten.manager.resource.physical.Process) processNode
                        .getResource();
                process.setMember(memberName);
                process.setPort(port);
                return processNode;
            }
            catch (Exception di)
            {
                // Directory failures are rethrown as ClusterManagerException with the original
                // chained.
                throw new ClusterManagerException(String.format(
                        "Unable to create directory entry, reason=%s",
                        di.getMessage()), di);
            }
        }
        else
        {
            String message = String
                    .format("Attempting to create an invalid process entry for component '%s'",
                            beanServiceName);
            logger.error(message);
            throw new ClusterManagerException(message);
        }
    }

    /**
     * Dispatches the "configuration" action on the event map's "command" value, scoped to the data
     * service named by "service"; a missing command produces a usage error. Example: command "get"
     * with dsName "db1" returns that data source's configuration.
     */
    private Serializable execConfigCommand(ActionEvent ae) throws Exception
    {
        Map<String, Object> params = (Map<String, Object>) ae.getEventData();
        String command = (String) params.get("command");
        String dataServiceName = (String) params.get("service");
        if (command == null)
            throw new Exception(String.format(
                    "usage: %s [get | put | all | remove | services]",
                    ae.getActionString()));

        // dsName and dsProps are read up front but checked only by the sub-commands that need
        // them.
        String dsName = (String) params.get("dsName");
        TungstenProperties dsProps = (TungstenProperties) params.get("dsProps");

        if (command.equals("all"))
        {
            // Returns the whole data source map for the named data service.
            return (Serializable) configManager.getDataSourceMap(dataServiceName);
        }
        else if (command.equals("addManager"))
        {
            String clusterName = (String) params.get("clusterName");
            String hostName = (String) params.get("host");
            // Adds a manager for the given cluster and host and returns the service manager's
            // result directly.
            return serviceMgr.addManager(clusterName, hostName, false, false);
        }
        else if (command.equals("services"))
        {
            // Returns the names of the configured data services from the static services map.
            return (Serializable) ClusterConfigurationService.getDataServicesMap().keySet();
        }
        else if (command.equals("unified"))
        {
            // Returns the sorted union of configured and physical data services.
            return (Serializable) clusterGetUnifiedDataServicesList();
        }
        else if (command.equals("get"))
        {
            if (dsName == null)
                throw new Exception(String.format(
                        "usage: %s get <dsName>", ae.getActionString()));

            // Returns one data source definition; dsName is required.
            return configManager.getDs(dataServiceName,dsName);
        }
        else if (command.equals("remove"))
        {
            if (dsName == null)
                throw new Exception(String.format(
                        "usage: %s remove <dsName>", ae.getActionString()));

            // Removes one data source definition; dsName is required.
            return configManager.removeDs(dataServiceName,dsName);
        }
        else if (command.equals("write"))
        {
            if (dsName == null || dsProps == null)
                throw new Exception(String.format(
                        "usage: %s put <dsName> <dsProps>", ae.getActionString()));

            // dsName and dsProps must both be present, though only dsProps is passed to writeDs.
            return configManager.writeDs(dataServiceName,dsProps);
        }
        else if (command.equals("new"))
        {
            // Creates a configuration for the named data service and replies with fixed
            // confirmation text.
            configManager.createConfiguration(dataServiceName);
            return String.format("Configuration created successfully");
        }
        else if(command.equals("services"))
        {
            return (Serializable) ClusterConfigurationService.getDataServicesMap();
        }
        else if (command.equals("sync"))
        {
            // The coordinator pushes its configuration to every member ("sync" action).
            serviceMgr.flushConfiguration();
            // After flushing, the refreshed data source map of the named service is returned.
            return (Serializable) configManager.getDataSourceMap(dataServiceName);
        }
        else
        {
            // Any other command string is rejected with an error naming the command and action.
            throw new Exception(
                    String
                            .format(
                                    "Invalid command '%s' passed for action '%s'",
                                    command, ae.getActionString()));
        }
    }

    /**
     * Runs the "command" string from the event map through ServiceManager.executeOSCommand with a
     * fixed description and returns its result; a missing command gives a usage error.
     */
    private Serializable execOSCommand(ActionEvent ae) throws Exception
    {
        Map<String, Object> params = (Map<String, Object>) ae.getEventData();
        String command = (String) params.get("command");

        if (command == null)
            throw new Exception(String.format("usage: %s <command>",
                    ae.getActionString()));

        return ServiceManager.executeOSCommand(command,
                "Tungsten manager internally generated command");

    }

    /**
     * execDirectoryCommand Executes directory commands, converting results as
     * strings back to users.
     */
    private Serializable execDirectoryCommand(ActionEvent ae) throws Exception
    {
        // Event data must be a Map; the reply is wrapped in an ordered map under "result", except
        // for locateServices and executable paths, which return their results directly.
        Map<String, Object> params = (Map<String, Object>) ae.getEventData();
        LinkedHashMap<String, Serializable> response = new LinkedHashMap<String, Serializable>();

        // Unlike execute, directory commands run under the caller's session.
        String sessionID = (String) params.get("sessionID");
        Object argsObj = params.get("args");

        String[] args = null;

        // Arguments arrive either as a ready String[] or as one string split on whitespace by
        // commandToArray; an empty or blank string yields a zero-length array, and args[0] below
        // then throws.
        if (argsObj instanceof String[])
        {
            args = (String[]) argsObj;
        }
        else if (argsObj instanceof String)
        {
            args = commandToArray((String) argsObj);
        }

        if (args == null)
            throw new Exception("No command provided");

        // A first token that is not a directory command is treated as an operation path; when the
        // session can execute it, the remaining tokens become positional param1..paramN, and no
        // process name is passed, so there is no import fallback. Example:
        // ["/east/db1/manager/X/op", "a", "b"] invokes op with {param1=a, param2=b}.
        if (!Directory.isDirectoryCommand(args[0]))
        {
            if (directory.isExecutable(sessionID, args[0]))
            {
                Map<String, Object> commandParams = getParams(args);
                return executeMethod(sessionID, args[0], null, commandParams,
                        true);

            }
            else
                throw new Exception(String.format(
                        "Invalid directory command '%s'", args[0]));
        }

        Serializable dirResult = null;
        // connect binds the new session to the originating member and source connection of the
        // event.
        if (args[0].equals("connect"))
        {
            if (args.length < 2)
                throw new ClusterManagerException(
                        "Missing sessionID for Directory 'connect' command");
            String newSessionID = (String) args[1];
            dirResult = directory.connect(
                    ae.getEventID().getClusterManagerID().getMemberName(),
                    ae.getSourceConnectionID(), newSessionID);
        }
        else if (args[0].equals("disconnect"))
        {
            // disconnect uses the event's originating member and rejects connection ID 0 before
            // checking for the session argument.
            if (ae.getSourceConnectionID() == 0)
                throw new ClusterManagerException(
                        "connectionID cannot be zero for Directory 'disconnect' command");

            if (args.length < 2)
                throw new ClusterManagerException(
                        "Missing sessionID for Directory 'disconnect' command");
            String sessionToRemove = (String) args[1];

            directory.disconnect(ae.getEventID().getClusterManagerID()
                    .getMemberName(), ae.getSourceConnectionID(),
                    sessionToRemove);
        }
        else if (args[0].equals("disconnectAll"))
        {
            if (args.length < 2)
                throw new ClusterManagerException(
                        "Missing connectionID for Directory 'disconnectAll' command");

            // The connection ID is parsed from text, so a non-numeric value throws
            // NumberFormatException; sessions are matched against this manager's own member name,
            // not the event's originating member.
            long connectionID = Long.valueOf((String) args[1]);
            if (connectionID == 0)
                throw new ClusterManagerException(
                        "connectionID cannot be zero for Directory 'disconnectAll' command");

            directory.disconnectAll(serviceMgr.getMemberName(), connectionID);
        }
        else if (args[0].equals("locateServices"))
        {
            // Host and service name are optional (args[1] and args[2]); absent ones stay null, and
            // the configuration is returned directly rather than wrapped.
            if (args.length < 1)
                throw new ClusterManagerException(
                        "Invalid number of arguments for 'locateService command: "
                                + args);
            String hostName = null;
            if (args.length > 1)
                hostName = (String) args[1];

            String serviceName = null;
            if (args.length > 2)
                serviceName = (String) args[2];

            return (Serializable) directory.getServiceConfig(sessionID,
                    hostName, serviceName);
        }
        else
        {
            // Remaining directory commands are re-joined into one line for processCommand; a
            // failure becomes the result text instead of an error, so callers see the message as a
            // normal reply.
            try
            {
                dirResult = directory.processCommand(sessionID,
                        CLUtils.printArgs(args));
            }
            catch (Exception e)
            {
                dirResult = e.getMessage();
            }
        }

        // disconnect and disconnectAll leave dirResult null, so their reply is {result=null}.
        response.put("result", dirResult);
        return response;
    }

    /**
     * Merges a Directory object received from another member into the local directory;
     * sourceMemberName must be present, and a merge from this member itself is skipped with an
     * explanatory result.
     */
    private Serializable merge(ActionEvent ae) throws Exception
    {
        Map<String, Object> params = (Map<String, Object>) ae.getEventData();
        LinkedHashMap<String, Object> response = new LinkedHashMap<String, Object>();
        Directory source = (Directory) params.get("source");
        String sourceMemberName = (String) params.get("sourceMemberName");

        // Do not sync me to me.
        if (sourceMemberName.equals(serviceMgr.getMemberName()))
        {
            response.put("result", "Source=self, skipping");
            return response;
        }
        directory.merge(source, directory);
        response.put("result", "merged successfully");
        return response;
    }

    /**
     * Handles a membership change of another member of this cluster. Only
     * events originating from this manager are processed.
     * 
     * @param ae event carrying the member name and its new state
     * @return a result map, or null if the event came from another manager
     * @throws Exception
     */
    private Serializable syncMember(ActionEvent ae) throws Exception
    {
        // Compares the event's originating manager ID with this manager's; events from other
        // managers yield a null result, and the job sends that null as the reply.
        if (!ae.getEventID().getClusterManagerID().equals(serviceMgr.getClusterManagerID()))
            return null;

        @SuppressWarnings("unchecked")
        Map<String, Object> params = (Map<String, Object>) ae.getEventData();
        LinkedHashMap<String, Object> response = new LinkedHashMap<String, Object>();
        String memberName = (String) params.get("memberName");
        // valueOf throws on a missing or unknown state name, which the job reports as an error.
        ResourceState state = ResourceState.valueOf((String) params
                .get("state"));

        // States other than STOPPED, JOINING and ONLINE fall through all branches and return an
        // empty map.
        if (state == ResourceState.STOPPED)
        {
            // Stopped member: drop its sessions and its directory entries.
            logger.info(String.format("Cleaning up for '%s' member '%s'",
                    state.toString(), memberName));
            // The stopped member's sessions are dropped first, then its subtree /<group>/<member>
            // is removed and the change flushed; removal errors are only logged, so the reply
            // still reports the cleanup.
            directory.disconnectAll(memberName);
            String rmPath = String.format("/%s/%s",serviceMgr.getGroupName(), memberName);
            logger.info(String.format("Paring '%s' from directory", rmPath));
            try
            {
                if (directory.exists(handlerSessionID, rmPath))
                {
                    directory.rm(handlerSessionID, rmPath);
                    directory.flush();
                }
            }
            catch (Exception e)
            {
                logger.error(String.format(
                        "Could not remove path '%s', reasone=%s", rmPath, e));
            }

            response.put("result",
                    String.format("sessions for member '%s' were cleaned up",memberName));
        }
        else if (state == ResourceState.JOINING)
        {
            logger
                    .debug(String
                            .format("No action taken for member '%s' in state '%s'",
                                    memberName, state.toString()));
        }
        else if (state == ResourceState.ONLINE)
        {
            logger.debug(String.format("Pushing my directory to '%s' member '%s'",
                    state.toString(), memberName));
            // Flushing pushes this directory so the newly online member receives it.
            directory.flush();
            response.put("result", String.format(
                    "Pushing my directory to '%s' member '%s'", state
                            .toString(), memberName));
        }
        return response;
    }

    /**
     * Flushes the configuration service; a ClusterPolicyManagerException becomes "ERROR:<message>"
     * in the reply, e.g. {configuration.flush=OK} on success, while any other exception propagates
     * to the job.
     */
    @SuppressWarnings("unchecked")
    private Serializable flush(ActionEvent ae) throws Exception
    {
        Map<String, String> response = new HashMap<String, String>();

        try
        {
            configManager.flush();
            response.put("configuration.flush", "OK");
        }
        catch (ClusterPolicyManagerException c)
        {
            response.put("configuration.flush",
                    "ERROR:" + c.getLocalizedMessage());
        }

        return (Serializable) response;
    }

    /**
     * Merges configuration maps sent by another member into the local configuration and returns
     * the merge result under "result".
     */
    private Serializable synchronizeConfigurations(ActionEvent ae)
            throws Exception
    {
        // Event data here is a TungstenProperties whose "params" object is a map holding "source"
        // (service name to data source map) and "sourceMemberName"; unlike merge(), no check
        // against this member's own name is made.
        TungstenProperties resourceProps = (TungstenProperties) ae.getEventData();
        Map<String, Object> params = (Map<String, Object>) resourceProps
                .getObject("params");
        LinkedHashMap<String, Object> response = new LinkedHashMap<String, Object>();

        Map<String, Map<String, TungstenProperties>> source = (Map<String, Map<String, TungstenProperties>>) params
                .get("source");
        String sourceMemberName = (String) params.get("sourceMemberName");

        Map<String, Map<String, TungstenProperties>> mergeResult = configManager
                .merge(sourceMemberName, source, false);

        response.put("result", mergeResult);
        return response;
    }
    
    /**
     * Relays a router gateway method to one, some or all routers and returns their collected
     * results. Gateway control codes (S, i, U) are handled locally; other codes get event
     * arguments flattened into properties, are sent under a class-wide lock, and non-configure
     * results are checked for lost or failed routers.
     */
    private Serializable execRouterGatewayCommand(ActionEvent ae) throws Exception
    {
        TungstenProperties resourceProps = (TungstenProperties) ae.getEventData();
        String methodName = resourceProps.get("methodName");
        // "*" addresses every router unless the arguments name a specific member.
        String routerName = "*";
        // A missing "timeoutMsecs" defaults to "0".
        int timeoutMsecs = resourceProps.getInt("timeoutMsecs", "0", true);
        Map<String, Object> args = (Map<String, Object>) resourceProps
                .getObject("args");
        
        Character command = commandMapping.get(methodName);
        
        if(logger.isDebugEnabled())
        {
            logger.debug(String.format("######## ROUTER GATEWAY: TIME=%s: member=%s, method=%s, command=%s", new Date().toString(), routerName , methodName, command ));
            logger.debug(String.format("\n######## EVENT=%s\n",ae));
        }
        
        if(command == null)
        {
            logger.error("Unmatched gateway method name " + methodName);
            throw new ClusterManagerException("Unrecognized method " + methodName);
        }
        
        TungstenProperties props = new TungstenProperties();
        
        // The three gateway control codes return before arguments are examined or any router is
        // contacted.
        if(command.equals('S'))
        {
            RouterGatewayServer.stop();
            props.setString("state", ResourceState.STOPPED.toString());
            return props;
        }
        else if(command.equals('i'))
        {
            // Reports the inverse of the server's stopped flag.
            props.setBoolean("isRunning", !RouterGatewayServer.getStopped().get());
            return props;
        }
        else if(command.equals('U'))
        {
            // Starts the gateway again on the configured port and replaces the stored thread; a
            // null return is reported as STOPPED.
            gatewayThread = RouterGatewayServer.runServerOnPort(this.serviceMgr,configManager.getRouterConfig().getRouterGatewayPort());
            if(gatewayThread != null)
                props.setString("state", ResourceState.RUNNING.toString());
            else
                props.setString("state", ResourceState.STOPPED.toString());
            return props;
        }
        
        
        // Every argument, including memberName, is copied into the outgoing properties;
        // notification objects are flattened instead of stored whole.
        if(args != null)
        {
            // A String "memberName" argument replaces "*" as the target router name.
            Object name = args.get("memberName");
            if(name != null && name instanceof String)
                routerName = (String)name;
            
            for (String key : args.keySet())
            {
                Object arg = args.get(key) ;
                
                if (arg instanceof ReplicatorNotification)
                {
                    ReplicatorNotification crn = (ReplicatorNotification) arg;
                    // The notification's own properties go under "notification." and its resource
                    // properties under "notificationArgs.", with the nested "resourceProps" entry
                    // removed first so it is not copied twice; e.g. a notification property
                    // "state" becomes "notification.state".
                    TungstenProperties notifTP = crn.toProperties();
                    TungstenProperties notifPropsTP = crn.getResourceProps();
                    notifTP.remove("resourceProps");
                    props.putAllWithPrefix(notifTP, "notification.");
                    
                    props.putAllWithPrefix(notifPropsTP, "notificationArgs.");
                }
                else if (arg instanceof DataServerNotification)
                {
                    DataServerNotification crn = (DataServerNotification) arg;
                    TungstenProperties notifTP = crn.toProperties();
                    TungstenProperties notifPropsTP = crn.getResourceProps();
                    notifTP.remove("resourceProps");
                    props.putAllWithPrefix(notifTP, "notification.");
                    
                    // A data server notification without resource properties is given an empty set
                    // so the prefixed copy still runs.
                    if(notifPropsTP == null)
                        notifPropsTP = new TungstenProperties();
                     
                    props.putAllWithPrefix(notifPropsTP, "notificationArgs.");
                }
                else
                {
                    props.setObject(key, args.get(key));
                }
            }
        }
        
        // Configure requests also carry the cluster map, filtered by filterCompositeDataServices
        // relative to this manager's data service.
        if (command == 'c')
        {
            logger.info(String.format(
                    "CONFIGURING ROUTER '%s'", routerName));

            Map<String, Map<String, TungstenProperties>> clusterMap = ClusterConfigurationService
                    .getDataServicesMap();
            String thisDataServiceName = configManager.getServiceMgr()
                    .getGroupName();
            props.setClusterMap(RouterGatewayServerThread
                    .filterCompositeDataServices(clusterMap, thisDataServiceName));
        }

        TungstenProperties tp = null;
        // Sending and collecting results happen under one lock on RouterManagerProxy.class so
        // concurrent gateway commands cannot interleave their requests and results; notifyAll
        // wakes any thread waiting on that same monitor.
        synchronized (RouterManagerProxy.class)
        {
            // A name containing '*' is treated as a pattern; "*" alone goes to all routers, and
            // any other name goes to one router.
            if ("*".equals(routerName))
                RouterGatewayProxy.sendCommandToAll(command, timeoutMsecs, props);
            else if (routerName != null && routerName.contains("*"))
                RouterGatewayProxy.sendCommandToAllMatching(routerName, command, timeoutMsecs, props);
            else
                RouterGatewayProxy.sendCommandToOne(routerName, command, timeoutMsecs, props);

            // Results are awaited for the configured idle router timeout, except configure
            // requests, which use zero.
            int timeout = configManager.getIdleRouterTimeout();

            if (command == 'c')
                // Configure commands use a zero timeout.
                timeout = 0;

            tp = RouterGatewayProxy.getResultOf(routerName, timeout);
            RouterManagerProxy.class.notifyAll();
        }

        // For non-configure commands, each key of the result is a router; a null value aborts with
        // "Lost connection with router <key>", and a value holding "error" aborts with that text.
        // The first failing router ends the check, and configure results are returned unchecked.
        if (command != 'c' && tp != null)
        {
            for (String k : tp.keyNames())
            {
                Object o = tp.getObject(k);
                if (o == null)
                    throw new Exception("Lost connection with router " + k);
                else if ((o instanceof TungstenProperties)
                        && ((TungstenProperties) o).containsKey("error"))
                    throw new Exception(((TungstenProperties) o)
                            .getString("error"));
            }
        }

        return tp;
    }

    /**
     * Builds positional parameters named param1..paramN from args[1] onward, skipping args[0],
     * which is the command path; fewer than two elements give an empty map. Example: ["op", "a"]
     * gives {param1=a}.
     */
    private Map<String, Object> getParams(Object[] args)
    {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (args != null && args.length >= 2)
        {
            for (int i = 1; i < args.length; i++)
            {
                params.put(String.format("param%d", i), args[i]);
            }
            return params;
        }
        return params;
    }

    /*
     * Access MBeanServerConnection for a given MBean and component and perform
     * the operation.
     */
    private Object invokeJMXMethod(
            com.soltavex.tungsten.manager.resource.physical.Process process,
            ObjectName mbeanObjectName, String method, Object[] params,
            String[] signature) throws Exception
    {
        // The connection comes from the Process resource of the operation's process node.
        MBeanServerConnection server = process.getServer();

        try
        {
            // The debug text lists each parameter and signature entry in brackets; it is built
            // only when debug is enabled.
            if (logger.isDebugEnabled())
            {
                StringBuffer sb = new StringBuffer();
                sb.append("Invoking method: mBeanObjectName=").append(
                        mbeanObjectName);
                if (method != null)
                    sb.append(" method=").append(method);
                else
                    sb.append(" method=null");

                sb.append(" params={");
                if (params != null)
                    for (Object param : params)
                        sb.append("[").append(param).append("]");

                sb.append(" } signature={");
                if (signature != null)
                    for (String val : signature)
                        sb.append("[").append(val).append("]");
                sb.append("}");

                logger.debug(sb.toString());
            }

            return server.invoke(mbeanObjectName, method, params, signature);
        }
        catch (Exception e)
        {
            // An RMI UnmarshalException is logged as expected and turned into a null result rather
            // than an error.
            if (e instanceof UnmarshalException)
            {
                logger
                        .debug("invokeJMXMethod(...): caught an expected java.rmi.UnmarshalException");
                return null;
            }
            else
            {
                // Add cause information to the exception message if possible
                // to avoid ugly JMX-wrapped messages such as the following:
                //
                // javax.management.MBeanException: Illegal type:
                // java.lang.Object
                String message = e.toString();
                // The cause's text is appended only when it differs from the outer exception's
                // text, so a wrapped MBean error shows its real reason; the original exception is
                // chained as cause.
                if (e.getCause() != null
                        && e.getCause().toString() != null
                        && e.getCause().toString().compareTo(message) != 0)
                {
                    message = message + ":\n" + e.getCause().toString();
                }
                throw new Exception(message, e);
            }
        }
    }

    /**
     * Deactivates the handler. No cleanup is performed.
     * 
     * @see com.soltavex.tungsten.manager.handler.Handler#deactivate()
     */
    public void deactivate()
    {
    }

    /**
     * Splits on spaces, tabs and line breaks with no quoting support, so a quoted value containing
     * spaces becomes several tokens. Example: "ls -l /east" gives ["ls", "-l", "/east"]; null
     * gives null and "" gives an empty array.
     */
    public static String[] commandToArray(String cmd)
    {
        List<String> list = new ArrayList<String>();
        if (cmd == null)
            return null;
        StringTokenizer st = new StringTokenizer(cmd, " \t\n\r\f");
        while (st.hasMoreTokens())
            list.add(st.nextToken());

        String[] ret = new String[list.size()];
        list.toArray(ret);
        return ret;
    }

    // Convert a list of name=value arguments to a map.
    @SuppressWarnings("unchecked")
    public static Map<String, Object> argumentsToMap(String args)
            throws ClientException
    {
        // Null input returns null, which execute passes on to parameter validation unchanged.
        if (args == null)
            return null;

        // A placeholder command word is prepended so ClientParser reads the whole string as
        // parameters of a command.
        ClientParser parser = new ClientParser(
                "dummyCmdForClientParser " + args);

        // -- Slight complication here. HashMap<String,String> is not acceptable
        // for Map<String,Object>. Have to create a new map and copy values from
        // map returned by parser.
        Map<String, String> mapNotConverted = parser.getParameters();
        Map<String, Object> map = new HashMap<String, Object>();
        for (String key : mapNotConverted.keySet())
            map.put(key, mapNotConverted.get(key));
        return map;
    }

    public String usage()
    {
        // Returns only a header line; no individual events are listed.
        StringBuilder builder = new StringBuilder();
        builder.append("JMX Handler supported events\n");
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Start the configuration manager.
     */
    private void startConfigurationManager() throws Exception
    {
        // Obtains the shared configuration service instance; activate needs it before loading
        // definitions and before starting the gateway, which reads the router port from it.
        configManager = ClusterConfigurationService.getInstance(serviceMgr,
                true);
        logger.debug("Started the configuration manager");
    }

    /**
     * Helper method to load an extended resource based on the configuration
     * maps read by the extension configuration manager.
     * 
     * @param extensionType type of the extension to load
     * @param extensionMap extension configurations keyed by cluster name
     * @throws ConfigurationException
     */
    private void loadExtension(ResourceType extensionType,
            Map<String, Map<String, TungstenProperties>> extensionMap)
            throws ConfigurationException
    {
        // Only entries for this manager's own cluster are loaded, and they are placed under this
        // member's subtree.
        String clusterName = serviceMgr.getGroupName();
        String memberName = serviceMgr.getMemberName();

        // A null map (no extension folder) is logged at debug level and loading is skipped without
        // error.
        if (extensionMap != null)
        {
            Map<String, TungstenProperties> extensionProperties = extensionMap
                    .get(clusterName);

            if (extensionProperties != null)
            {
                for (String extensionName : extensionProperties.keySet())
                {
                    // Each named definition becomes an executable ResourceConfiguration at
                    // /<cluster>/<member>/conf/<type in lower case>/<name>; e.g. type SERVICE,
                    // cluster "east", member "db1" and name "check" give
                    // "/east/db1/conf/service/check".
                    ResourceConfiguration config = new ResourceConfiguration(
                            extensionName,
                            extensionProperties.get(extensionName));
                    String servicePath = String.format(
                            "/%s/%s/conf/%s/%s", clusterName, memberName,
                            extensionType.toString().toLowerCase(),
                            extensionName);

                    config.setExecutable(true);

                    try
                    {
                        logger.info(String.format("Adding %s definition: %s",
                                extensionType, extensionName));
                        ResourceNode serviceNode = directory.create(
                                handlerSessionID, servicePath, true);
                        serviceNode.setResource(config);
                    }
                    catch (Exception d)
                    {
                        // The first failing definition stops the loop, leaving later definitions
                        // unloaded, and the reason is kept only as message text.
                        throw new ConfigurationException(
                                String.format(
                                        "Cannot configure monitoring, reason=%s",
                                        d.getLocalizedMessage()));
                    }
                }
            }
            else
            {
                logger.info(String.format(
                        "Extension folder was found for cluster %s, member %s but contained no extension configurations",
                        clusterName, memberName));
            }
        }
        else
        {
            logger
                    .debug(String.format(
                            "No extension folder %s/%s/%s was found on member %s",
                            ClusterConfiguration.getClusterHome(), "cluster",
                            clusterName, memberName));
        }

    }

    /**
     * Fetch service configurations read by manager and add them to the
     * directory.
     * 
     * @throws ConfigurationException Thrown if we cannot load the
     *             configurations
     */
    private void loadServiceConfigurations() throws ConfigurationException
    {
        // Service definitions come from the configuration service's services map.
        Map<String, Map<String, TungstenProperties>> servicesMaps = ClusterConfigurationService
                .getServicesMap();
        loadExtension(ResourceType.SERVICE, servicesMaps);
    }

    /**
     * Fetch procedure (extension) configurations read by manager and add them
     * to the directory.
     * 
     * @throws ConfigurationException Thrown if we cannot load the
     *             configurations
     */
    private void loadProcedureConfigurations() throws ConfigurationException
    {
        // Procedure definitions come from the configuration service's extension map and are stored
        // under the extension type.
        Map<String, Map<String, TungstenProperties>> monitorMaps = ClusterConfigurationService
                .getExtensionMap();

        // Load extensions into the directory.
        loadExtension(ResourceType.EXTENSION, monitorMaps);
    }

    /**
     * Job to execute cluster management functions.
     */
    private class ClusterManagerJob extends Job<RequestStatus>
    {
        private static final long serialVersionUID = 1L;
        /**
         * The event this job answers; the job's response or error is sent back against it.
         */
        ActionEvent               actionEvent      = null;

        public ClusterManagerJob(ActionEvent actionEvent)
        {
            this.actionEvent = actionEvent;
        }

        public String getThreadLabel()
        {
            // Label has the form <originating member>_<connection ID>_<client request ID>_<base
            // label>, e.g. "db1_12_7_" followed by the label from Job.
            return String
                    .format(String.format("%s_%d_%d_%s", actionEvent
                            .getEventID().getClusterManagerID().getMemberName(),
                            actionEvent.getEventID().getConnectionID(),
                            actionEvent.getEventID().getClientRequestID(),
                            super.getThreadLabel()));

        }

        /**
         * Dispatches the queued action to its executor and sends the result, or the error, for the
         * event. An interrupt cancels silently, and the finally block releases the latch and
         * completes the job on every path, including the early returns.
         */
        public void run()
        {
            setDone(false);
            String actionString = actionEvent.getActionString();
            Serializable response = null;
            ActionEventTracker jobTracker = null;

            /*
             * Diagnostics code for tracking jobs. We have a flag to avoid
             * creating objects unnecessarily.
             */
            if (ServiceManager.isDiagEnabled())
            {
                jobTracker = new ActionEventTracker(getThreadLabel(),
                        actionEvent);
                if (ServiceManager.isDiagEnabled())
                    ManagerRequestDiag.trackHandledEvent(jobTracker);
            }

            try
            {
                // An action accepted by handleEvent but without a branch here leaves response
                // null, and null is sent as the reply.
                if (actionString.equals("directory"))
                {
                    response = execDirectoryCommand(actionEvent);
                }
                else if (actionString.equals("execute"))
                {
                    response = execute(actionEvent);
                }
                else if (actionString.equals("sleep"))
                {
                    response = sleep(actionEvent);
                }
                else if (actionString.equals("merge"))
                {
                    response = merge(actionEvent);
                }
                else if (actionString.equals("sync"))
                {
                    response = synchronizeConfigurations(actionEvent);
                }
                else if (actionString.equals("flush"))
                {
                    response = flush(actionEvent);
                }
                else if (actionString.equals("configuration"))
                {
                    response = execConfigCommand(actionEvent);
                }
                else if (actionString.equals("oscommand"))
                {
                    response = execOSCommand(actionEvent);
                }
                else if (actionString.equals("membership"))
                {
                    response = syncMember(actionEvent);
                }
                else if (actionString.equals("gateway"))
                {
                    response = execRouterGatewayCommand(actionEvent);
                }
                // Reached only when the executor returns normally; both catch blocks below send
                // nothing through this path.
                handlerContext.sendHandlerResponse(actionEvent, 1.0, response);
            }
            catch (InterruptedException i)
            {
                // We are interrupted. Mark the job as cancelled and exit.
                if (ServiceManager.isDiagEnabled())
                    jobTracker.setException(i);
                done = true;
                cancelled = true;
                return;
            }

            catch (Exception handlerException)
            {
                // Any other failure marks the job done but not cancelled and returns a SYSTEM
                // HandlerException naming the action, with the original as cause.
                if (ServiceManager.isDiagEnabled())
                    jobTracker.setException(handlerException);
                done = true;
                cancelled = false;
                String message = String
                        .format(
                                "Caught an exception in the run() method while executing action '%s'",
                                actionString);
                if (logger.isDebugEnabled())
                {
                    logger
                            .debug(
                                    String
                                            .format(
                                                    "Exception encountered while executing action: %s, exception was: %s",
                                                    actionString,
                                                    handlerException),
                                    handlerException);
                }

                // throw the exception back to handler context
                handlerContext.throwHandlerException(actionEvent,
                        new HandlerException(HandlerException.Type.SYSTEM,
                                message, handlerException));
                return;
            }
            finally
            {
                // The response is recorded only when a tracker exists, which requires diagnostics
                // to have been enabled when the job started.
                if (ServiceManager.isDiagEnabled())
                {
                    if (jobTracker != null)
                        jobTracker.setResponse(response);
                }

                // Countdown the latch so the waiting thread can resume.
                jobLatch.countDown();

                // Mark the job as complete.
                complete();
            }
        }
    }

    /**
     * Unpacks the action string to show command generated. The command can be
     * used to re-run the request directly on the target (and is often better
     * human-readable).
     */
    public static String unpackAction(ActionEvent ae)
    {

        // Only directory, execute and gateway events can be unpacked; other actions give an empty
        // string.
        String actionString = ae.getActionString();
        if (actionString.equals("directory"))
            return unpackDirectory(ae);
        else if (actionString.equals("execute")
                || actionString.equals("gateway"))
            return unpackExecute(ae);
        else
            return "";
    }

    /**
     * Execute events (Map data) are rendered from their URL, gateway events (TungstenProperties
     * data) as formatted properties; other data types yield an explanatory message.
     */
    private static String unpackExecute(ActionEvent ae)
    {
        Object params = ae.getEventData();
        StringBuilder builder = new StringBuilder();
        builder.append(ae.toShortString()).append("\n");
        if (params instanceof Map)
        {
            String urlString = (String) ((Map<String, Object>) params)
                    .get("url");
            try
            {
                // A malformed URL gives an explanatory message instead of an exception.
                ClusterManagementURL url = new ClusterManagementURL(urlString);
                builder.append(url.toString());
                return builder.toString();
            }
            catch (Exception e)
            {
                return String.format("Cannot unpack because of exception %s", e);
            }
        }
        else if (params instanceof TungstenProperties)
        {
            builder.append(CLUtils.formatProperties("EVENT PARAMS",
                    (TungstenProperties) params, ""));
            return builder.toString();
        }
        else if (params != null)
            return String.format("Cannot unpack event data of type %s", params
                    .getClass().getName());
        else
            return String.format("Cannot unpack action event %s", ae
                    .getActionString());
    }

    /**
     * Normalises the arguments the same way execDirectoryCommand does, but only formats them;
     * nothing is executed.
     */
    private static String unpackDirectory(ActionEvent ae)
    {
        Map<String, Object> params = (Map<String, Object>) ae.getEventData();
        String sessionID = (String) params.get("sessionID");
        Object argsObj = params.get("args");
        String[] args = null;

        if (argsObj instanceof String[])
            args = (String[]) argsObj;
        else if (argsObj instanceof String)
            args = commandToArray((String) argsObj);

        return String.format("sessionID=%s, args=%s", sessionID,
                CLUtils.printArgs(args));
    }

    
    /**
     * Lists /<cluster> under the system session and collects the names of MANAGER-type children.
     * Any exception is swallowed, so a missing path or a failed listing gives an empty or partial
     * list, which remoteServiceHeartbeat then treats as an unreachable service.
     */
    private Vector<String> getRemoteManagerList(String clusterName)
    {
        String pathToCheck = String.format("/%s",clusterName);
        Vector<String> candidates = new Vector<String>();
        try
        {
            List<ResourceNode> listing = directory.ls(handlerSessionID, pathToCheck, false);
            if(listing == null)
                return candidates;
            
            for(ResourceNode candidate : listing)
            {
                if(candidate.getType().equals(ResourceType.MANAGER))
                    candidates.add(candidate.getResource().getName());
            }
        }
        catch (Exception ignored)
        {
        }
        return candidates;
    }
    
    /**
     * A data service is local when its name equals this manager's group name; a null name throws.
     */
    private boolean isLocalCluster(String clusterName)
    {
        return (clusterName.equals(serviceMgr.getGroupName())); 
    }
    
    // Add all managers for the local service as local directory entries.
    private void addNewManagers()
    {
        // Adds every other member of the local cluster through the service manager; a failure is
        // logged and the loop moves on to the next member.
        TreeMap<String, ClusterManagerID> clusterMembers = serviceMgr.getClusterMemberMap();
        for(String managerName : clusterMembers.keySet())
        {
            if(managerName.equals(serviceMgr.getMemberName()))
                continue;
            
            try
            {
                serviceMgr.addManager(serviceMgr.getGroupName(), managerName, false, true);
            }
            catch (Exception e)
            {
                logger.warn(String.format("Failed to add new manager '%s', reason=%s", managerName, e));
            }
        }
    }

    /**
     * Call through to the ClusterManagementHelper class to properly import 
     * composite services from another manager.
     * @param clusterName
     * @param managerName
     * @throws Exception
     */
    public void importCompositeServices(String clusterName, String managerName)
            throws Exception
    {

        // Fetches the remote manager's composite service map through its ClusterManagementHelper
        // MBean and folds it into local configuration: unknown composites are added as they are,
        // known ones are merged per data source. A fetch failure is logged and the import is
        // abandoned.
        String compositeServicesPath = String
                .format(
                        "/%s/%s/manager/ClusterManagementHelper/compositeServicesMap",
                        clusterName, managerName);

        Map<String, Map<String, TungstenProperties>> remoteCompositeServicesMap = null;
        try
        {
            // Uses process name "manager", so if the remote path is not yet in the directory,
            // getOperationNode imports that component and retries.
            remoteCompositeServicesMap = (Map<String, Map<String, TungstenProperties>>) executeMethod(
                    handlerSessionID, compositeServicesPath,
                    SERVICE_SERVICE_MGR, new HashMap<String, Object>(), true);
        }
        catch (Exception e)
        {
            logger.error(String
                    .format("Failed to execute method with path %s",
                            compositeServicesPath), e);
            return;
        }

        // A null or empty remote map leaves local configuration untouched.
        if ((remoteCompositeServicesMap == null)
                || (remoteCompositeServicesMap.size() == 0))
        {
            return;
        }

        Map<String, Map<String, TungstenProperties>> localCompositeServicesMap = configManager
                .getCompositeServicesMap();
        for (String compositeServiceName : remoteCompositeServicesMap
                .keySet())
        {
            Map<String, TungstenProperties> localCompositeService = null;

            if ((localCompositeService = localCompositeServicesMap
                    .get(compositeServiceName)) != null)
            {
                Map<String, TungstenProperties> remoteCompositeService = remoteCompositeServicesMap
                        .get(compositeServiceName);

                // Nothing to merge if both sides are empty.
                if (localCompositeService.size() > 0
                        || remoteCompositeService.size() > 0)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "MERGING LOCAL COMPOSITE SERVICE %s WITH THE CONFIGURATION FROM %s@%s",
                                            compositeServiceName, managerName,
                                            clusterName));

                    try
                    {
                        Map<String, TungstenProperties> mergedService = mergeCompositeServiceDefinitions(
                                compositeServiceName, managerName,
                                localCompositeService, remoteCompositeService);
                        if (mergedService.size() > 0)
                        {
                            configManager.addDataService(compositeServiceName,
                                    mergedService);
                        }
                    }
                    catch (Exception e)
                    {
                        logger
                                .error(
                                        String
                                                .format(
                                                        "Exception while merging composite service %s",
                                                        compositeServiceName),
                                        e);
                    }
                }
            }
            else
            {
                // Composites unknown locally are added without merging; an exception from
                // addDataService here propagates to the caller.
                System.out
                        .println(String
                                .format(
                                        "ADDING COMPOSITE SERVICE %s FROM %s@%s BECAUSE WE DO NOT HAVE IT",
                                        compositeServiceName, managerName,
                                        clusterName));
                configManager.addDataService(compositeServiceName,
                        remoteCompositeServicesMap.get(compositeServiceName));
            }
        }
    }
    
    /**
     * Asks the remote member's ClusterManagementHelper whether it is active. Every failure,
     * including a null result whose unboxing throws inside the try, is logged and returned as
     * false, which leads remoteServiceHeartbeat to remove the remote service.
     */
    private boolean remoteMemberIsActive(String dataServiceName, String memberName)
    {
        Map<String, Object> args = new LinkedHashMap<String, Object>();
        args.put("compositeServiceName", dataServiceName);
        args.put("memberName", memberName);

        // Path has the form /<data
        // service>/<member>/manager/ClusterManagementHelper/remoteMemberIsActive; the helper class
        // name is also the process name for the import fallback.
        String compositeServiceReconcilePath = String
                .format(
                        "/%s/%s/manager/ClusterManagementHelper/remoteMemberIsActive",
                        dataServiceName, memberName);

        try
        {
            // Ask the remote helper whether the member is active. 
            return (Boolean) executeMethod(handlerSessionID, compositeServiceReconcilePath,
                    ClusterManagementHelper.class.getSimpleName(), args, true);
        }
        catch (Exception e)
        {
            logger.warn(String.format("Unable to determine if member '%s@%s' is active.\n%s\nReturning false.", dataServiceName, memberName, e));
            return false;
        }
    }

    private Map<String, TungstenProperties> mergeCompositeServiceDefinitions(
            String compositeServiceName, String remoteManager,
            Map<String, TungstenProperties> localServiceDef,
            Map<String, TungstenProperties> remoteServiceDef)
            throws ClusterManagerException
    {
        // Sorted by data source name. Each name from the union of both sides must end up with
        // exactly one chosen definition, which is checked at the end.
        Map<String, TungstenProperties> mergedCompositeService = new TreeMap<String, TungstenProperties>();

        // Compute a unique view of data sources from both services to cover
        // two use cases:
        // 1 - Our manager does not have a definition for a composite member
        // which is in the remote service.
        // 2 - Remote service does not have a definition for a composite member
        // which is in our local service.
        Vector<String> dataSourceNames = new Vector<String>();
        // Local names come first and remote-only names are appended, so the union holds no
        // duplicates.
        dataSourceNames.addAll(localServiceDef.keySet());
        for (String name : remoteServiceDef.keySet())
        {
            if (!dataSourceNames.contains(name))
                dataSourceNames.add(name);
        }

        // Merge the service definitions.

        for (String compositeDataSourceName : dataSourceNames)
        {
            // Rule summary: a definition present on only one side wins; otherwise role and state
            // decide, with SHUNNED taking precedence over FAILED and the home side breaking ties.
            // Example: roles agree, local ONLINE and remote SHUNNED, so the remote copy is chosen.
            TungstenProperties localCompositeDataSource = localServiceDef
                    .get(compositeDataSourceName);
            TungstenProperties remoteCompositeDataSource = remoteServiceDef
                    .get(compositeDataSourceName);

            // CASE: Remote manager has a definition for data source we do not
            // have locally. Use the remote definition.
            if (localCompositeDataSource == null
                    && remoteCompositeDataSource != null)
            {
                logger
                        .info(String
                                .format(
                                        "MERGING REMOTE COMPOSITE DATA SOURCE %s INTO LOCAL CONFIGURATION",
                                        ClusterManagementHelper
                                                .dataSourceFQN(
                                                        remoteCompositeDataSource)));
                mergedCompositeService.put(compositeDataSourceName,
                        remoteCompositeDataSource);
                continue;
            }

            // CASE: Remote manager does not have a definition for local data
            // source.
            if (localCompositeDataSource != null
                    && remoteCompositeDataSource == null)
            {
                logger
                        .warn(String
                                .format(
                                        "REMOTE MANAGER DOES NOT HAVE A DEFINITION FOR COMPOSITE DATA SOURCE %s ",
                                        ClusterManagementHelper
                                                .dataSourceFQN(localCompositeDataSource)));
                mergedCompositeService.put(compositeDataSourceName,
                        localCompositeDataSource);
                continue;
            }

            // If we get to this point, we have two configurations available.

            // Get the role and state properties from each member.
            DataSourceRole localCopyRole = DataSourceRole
                    .valueOf(localCompositeDataSource.getString("role"));
            ResourceState localCopyState = ResourceState
                    .valueOf(localCompositeDataSource.getString("state"));

            DataSourceRole remoteCopyRole = DataSourceRole
                    .valueOf(remoteCompositeDataSource.getString("role"));
            ResourceState remoteCopyState = ResourceState
                    .valueOf(remoteCompositeDataSource.getString("state"));

            // Are we looking at our home service?
            boolean serviceIsLocal = isLocalCluster(compositeDataSourceName);

            // CASE: Both agree on the role. 
            if (localCopyRole == remoteCopyRole)
            {
                // CASE A: Both agree on the role and the state. 
                if (localCopyState == remoteCopyState)
                {
                    logger
                            .info(String
                                    .format(
                                            "MERGE COMPOSITE: COPIES AGREE FOR %s",
                                            ClusterManagementHelper
                                                    .dataSourceFQN(remoteCompositeDataSource)));
                    mergedCompositeService.put(compositeDataSourceName,
                            localCompositeDataSource);
                }
                else if (localCopyState != remoteCopyState)
                {
                    // CASE: Both agree on the role but the states differ.

                    if (localCopyState == ResourceState.SHUNNED
                            && remoteCopyState != ResourceState.SHUNNED)
                    {
                        // Case A: Use the local state.
                        logger
                                .info(String
                                        .format(
                                                "MERGE COMPOSITE: ROLES AGREE, LOCAL %s PRECEDES REMOTE %s: %s",
                                                localCopyState,
                                                remoteCopyState,
                                                ClusterManagementHelper
                                                        .dataSourceFQN(remoteCompositeDataSource)));
                        mergedCompositeService.put(compositeDataSourceName,
                                localCompositeDataSource);
                    }
                    else if (remoteCopyState == ResourceState.SHUNNED
                            && localCopyState != ResourceState.SHUNNED)
                    {
                        // CASE B: Use the remote state.
                        logger
                                .info(String
                                        .format(
                                                "MERGE COMPOSITE: ROLES AGREE, REMOTE %s PRECEDES LOCAL %s: %s",
                                                remoteCopyState,
                                                localCopyState,
                                                ClusterManagementHelper
                                                        .dataSourceFQN(remoteCompositeDataSource)));
                        mergedCompositeService.put(compositeDataSourceName,
                                remoteCompositeDataSource);
                    }
                    else if (localCopyState == ResourceState.FAILED
                            && remoteCopyState != ResourceState.FAILED)
                    {
                        // CASE C: Use the local state.
                        logger
                                .info(String
                                        .format(
                                                "MERGE COMPOSITE: ROLES AGREE, LOCAL %s PRECEDES REMOTE %s: %s",
                                                localCopyState,
                                                remoteCopyState,
                                                ClusterManagementHelper
                                                        .dataSourceFQN(localCompositeDataSource)));
                        mergedCompositeService.put(compositeDataSourceName,
                                localCompositeDataSource);
                    }
                    else if (remoteCopyState == ResourceState.FAILED
                            && localCopyState != ResourceState.FAILED)
                    {
                        // CASE D: Use the remote state.
                        logger
                                .info(String
                                        .format(
                                                "MERGE COMPOSITE: ROLES AGREE, REMOTE %s PRECEDES LOCAL %s: %s",
                                                remoteCopyState,
                                                localCopyState,
                                                ClusterManagementHelper
                                                        .dataSourceFQN(remoteCompositeDataSource)));
                        mergedCompositeService.put(compositeDataSourceName,
                                remoteCompositeDataSource);
                    }
                    else 
                    {
                        // CASE: Roles match but states are different and do not
                        // involve FAILED or SHUNNED. Prefer the home side.
                        if (serviceIsLocal)
                        {
                            logger
                                    .info(String
                                            .format(
                                                    "MERGE COMPOSITE: ROLES AGREE, PREFERRING HOME/LOCAL COPY: %s",
                                                    ClusterManagementHelper
                                                            .dataSourceFQN(localCompositeDataSource)));
                            mergedCompositeService.put(
                                    compositeDataSourceName,
                                    localCompositeDataSource);
                        }
                        else
                        {
                            logger
                                    .info(String
                                            .format(
                                                    "MERGE COMPOSITE: ROLES AGREE, PREFERRING HOME/REMOTE COPY: %s",
                                                    ClusterManagementHelper
                                                            .dataSourceFQN(remoteCompositeDataSource)));
                            mergedCompositeService.put(
                                    compositeDataSourceName,
                                    remoteCompositeDataSource);
                        }
                    }
                }
            }
            // CASE: Roles differ. Look at state and so forth. 
            else 
            {
                // CASE: Local role is master. A local copy that is SHUNNED or
                // FAILED is kept; otherwise a SHUNNED or FAILED remote copy is
                // used, and if neither is, the home side is preferred.
                if (localCopyRole == DataSourceRole.master)
                {
                    if (localCopyState == ResourceState.SHUNNED
                            || localCopyState == ResourceState.FAILED)
                    {
                        // CASE A: Preserve local if it is SHUNNED or FAILED. 
                        logger
                                .info(String
                                        .format(
                                                "MERGE COMPOSITE: ROLES DIFFER, LOCAL %s PRECEDES %s: %s",
                                                localCopyState,
                                                remoteCopyState,
                                                ClusterManagementHelper
                                                        .dataSourceFQN(localCompositeDataSource)));
                        mergedCompositeService.put(compositeDataSourceName,
                                localCompositeDataSource);
                    }
                    else if (remoteCopyState == ResourceState.SHUNNED
                            || remoteCopyState == ResourceState.FAILED)
                    {
                        // CASE B: Remote state is shunned or failed.
                        logger
                                .info(String
                                        .format(
                                                "MERGE COMPOSITE: ROLES DIFFER, REMOTE %s PRECEDES %s: %s",
                                                remoteCopyState,
                                                localCopyState,
                                                ClusterManagementHelper
                                                        .dataSourceFQN(remoteCompositeDataSource)));
                        mergedCompositeService.put(compositeDataSourceName,
                                remoteCompositeDataSource);
                    }
                    else if (serviceIsLocal)
                    {
                        logger
                                .info(String
                                        .format(
                                                "MERGE COMPOSITE: ROLES DIFFER, PREFERRING HOME/LOCAL COPY: %s",
                                                ClusterManagementHelper
                                                        .dataSourceFQN(localCompositeDataSource)));
                        mergedCompositeService.put(compositeDataSourceName,
                                localCompositeDataSource);
                    }
                    else
                    {
                        logger
                                .info(String
                                        .format(
                                                "MERGE COMPOSITE: ROLES DIFFER, PREFERRING HOME/REMOTE COPY: %s",
                                                ClusterManagementHelper
                                                        .dataSourceFQN(remoteCompositeDataSource)));
                        mergedCompositeService.put(compositeDataSourceName,
                                remoteCompositeDataSource);
                    }

                }

                // CASE: Roles differ; prefer the home side of the cluster.
                else
                {
                    // When the local copy is not master, states are not compared at all; e.g.
                    // local slave against remote master is decided only by which side is home.
                    if (serviceIsLocal)
                    {
                        logger
                                .info(String
                                        .format(
                                                "MERGE COMPOSITE: ROLES DIFFER, PREFERRING HOME/LOCAL COPY: %s",
                                                ClusterManagementHelper
                                                        .dataSourceFQN(localCompositeDataSource)));
                        mergedCompositeService.put(compositeDataSourceName,
                                localCompositeDataSource);
                    }
                    else
                    {
                        logger
                                .info(String
                                        .format(
                                                "MERGE COMPOSITE: ROLES DIFFER, PREFERRING HOME/REMOTE COPY: %s",
                                                ClusterManagementHelper
                                                        .dataSourceFQN(remoteCompositeDataSource)));
                        mergedCompositeService.put(compositeDataSourceName,
                                remoteCompositeDataSource);
                    }
                }
            }
        }

        // Impossible to proceed if the merged service is missing any data
        // source. 
        for (String compositeDataSourceName : dataSourceNames)
        {
            // A missing data source terminates the whole manager process with exit status 99 after
            // logging a fatal message.
            if (!mergedCompositeService.keySet().contains(compositeDataSourceName))
            {
                // Set up a fatal error if we don't match data sources
                logger
                        .fatal(String
                                .format(
                                        "MERGED SERVICE IS MISSING COMPOSITE DATA SOURCE %s",
                                        ClusterManagementHelper
                                                .dataSourceFQN(compositeServiceName,
                                                        compositeDataSourceName)));
                System.exit(99);
            }
        }
        return mergedCompositeService;
    }

    public Set<String> clusterGetUnifiedDataServicesList()
    {
        // Sorted union of the configured data services and the physical services reported with
        // managers; on error the exception is printed and whatever was collected so far is
        // returned.
        Set<String> dataServices = new TreeSet<String>();

        // Unify the configured data services with the physical data services.
        try
        {
            dataServices.addAll(ClusterConfigurationService
                    .getDataServicesMap().keySet());
            Set<String> otherServices = ClusterConfigurationService.getPhysicalDataServiceManagerList()
                            .keySet();
            for(String service : otherServices)
            {   if(!dataServices.contains(service))
                {   dataServices.add(service);
                }
            }
        }
        catch (Exception e)
        {
            CLUtils.println("Exception while fetching services list:" + e);
        }


        return dataServices;
    }

    public void run()
    {
        // Interval in seconds from "policy.remote.service.heartbeat.interval", defaulting to 1.
        // Each pass adds local managers, waits, discovers new remote services, then heartbeats
        // known ones, so the first discovery happens one interval after activation. The steps
        // catch their own exceptions, and the sleep swallows interrupts, so the loop keeps
        // running.
        int heartbeatInterval = ServiceManager.managerProperties.getInt("policy.remote.service.heartbeat.interval", "1", false);
        logger.info(String.format("REMOTE DATA SERVICE MAINTENANCE PROCESS STARTED, INTERVAL IS %d SECONDS", heartbeatInterval));

        // Remote service maintenance loop. 
        while (true)
        {
            // Add new managers to local directory.
            addNewManagers();
            
            // Wait our heartbeat interval before proceeding.
            sleep(heartbeatInterval);
            
            // Look for newly found remote services. 
            detectRemoteServiceOnline();

            // Heartbeat our remote services.
            remoteServiceHeartbeat();
        }        
    }

    private void detectRemoteServiceOnline()
    {
        try
        {
            // Data service names mapped to their manager names; local services are skipped.
            Map<String, List<String>> clusterList = ClusterConfigurationService.getPhysicalDataServiceManagerList();

            for(String dataServiceName : clusterList.keySet())
            {
                // Only call this for remote services. 
                if (!isLocalCluster(dataServiceName))
                {
                    // Add the managers of each remote physical service.  
                    for(String managerName : clusterList.get(dataServiceName))
                    {
                        boolean newRemoteClusterDiscovered = false;
         
                        // A true result marks the data service as newly discovered through this
                        // manager, which triggers the import below.
                        newRemoteClusterDiscovered = serviceMgr.addManager(dataServiceName, managerName, true, true);
    
                        // If this service is new, load it.
                        if (newRemoteClusterDiscovered)
                        {
                            logger.info(String.format("Loaded remote service via '%s@%s'", managerName, dataServiceName));
                            
                            // Only the coordinator imports composite services. 
                            if (serviceMgr.isCoordinator())
                            {
                                logger
                                        .info(String
                                                .format(
                                                        "COORDINATOR: IMPORTING COMPOSITE SERVICES FROM '%s'",
                                                        ClusterManagementHelper
                                                                .dataSourceFQN(
                                                                        dataServiceName,
                                                                        managerName)));
                                // Fetch the composite services from managerName
                                // and merge them into the local configuration.
                                importCompositeServices(dataServiceName, managerName);
                                
                                RemoteDataServiceHeartbeatNotification remoteSvc = new RemoteDataServiceHeartbeatNotification(dataServiceName, managerName, dataServiceName, ResourceState.ONLINE);
                                serviceMgr.notify(remoteSvc);
     
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // One exception ends the whole pass, leaving later services until the next cycle.
            logger.warn("Exception while detecting remote service startup", e);
        }
    }
    
    // Execute a heartbeat operation for the remote services known to this
    // manager. 
    private void remoteServiceHeartbeat()
    {
        // Works from the unified list but skips composite services and the local service, so only
        // remote physical services are heartbeated.
        Set<String> clusterList = clusterGetUnifiedDataServicesList();
        
        for (String clusterName : clusterList)
        {
            // Only physical services other than the local service.
            if(!ClusterConfigurationService.isCompositeDataService(clusterName) && !clusterName.equals(serviceMgr.getGroupName()))
            {
                Vector<String> remoteManagerList = getRemoteManagerList(clusterName);
                // No manager found: report the service as unreachable.
                if(remoteManagerList.size() == 0)
                {
                    try
                    {
                        RemoteDataServiceHeartbeatNotification remoteSvc = new RemoteDataServiceHeartbeatNotification(clusterName, null, clusterName, ResourceState.UNREACHABLE);
                        serviceMgr.notify(remoteSvc);
                    }
                    catch (Exception e)
                    {
                        logger.warn(String.format("Exception while notifying of stopped remote service '%s'", clusterName), e);
                    }
                    continue;       
                }
                
                // Check each manager of the remote service.
                for (String remoteManager : remoteManagerList)
                {
                    // An inactive manager causes the whole /<cluster> subtree to be removed and an
                    // UNREACHABLE notification to be sent. The manager list was captured
                    // beforehand, so the remaining managers are still checked in this pass.
                    if (!remoteMemberIsActive(clusterName, remoteManager))
                    {
                        // Something is wrong with the remote service. Note the message and take action. 
                        logger.warn(String
                                .format(
                                        "Paring remote service '%s' from the directory.",
                                        clusterName));
                        try
                        {
                             // Remove the remote service from the directory.
                             directory.rm(handlerSessionID, String.format("/%s", clusterName));
                            
                            RemoteDataServiceHeartbeatNotification remoteSvc = new RemoteDataServiceHeartbeatNotification(clusterName, remoteManager, clusterName, ResourceState.UNREACHABLE);
                            serviceMgr.notify(remoteSvc);
                        }
                        catch (Exception e)
                        {
                            logger.warn(String.format("Exception while attempting to remove member '%s@%s' from the directory.", remoteManager, clusterName), e);
                        }
                    }
                    else
                    {
                        // Send heartbeat indicating remote member is alive.
                        
                        try
                        {
                            // An active manager produces an ONLINE heartbeat notification for its
                            // service.
                            RemoteDataServiceHeartbeatNotification remoteSvc = new RemoteDataServiceHeartbeatNotification(clusterName, remoteManager, clusterName, ResourceState.ONLINE);
                            serviceMgr.notify(remoteSvc);
                        }
                        catch (Exception e)
                        {
                            logger.warn("Exception while generating remote service heartbeat.", e);
                        }
                    }
                }
            }
        }
    }
    /**
     * Converts seconds to milliseconds in int arithmetic and ignores interrupts. Values above
     * 2147483 overflow to a negative millisecond count, whose IllegalArgumentException is
     * swallowed, so no wait happens.
     */
    private void sleep(int seconds)
    {
        try
        {
            Thread.sleep(seconds * 1000);
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Joins each element's toString with single spaces, e.g. [5, "x"] gives "5 x"; a null array or
     * null element throws, so callers pass only non-null parameter arrays.
     */
    public static String printArgs(Object args[])
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < args.length; i++)
        {
            if (buf.length() > 0)
                buf.append(" ");
            buf.append(args[i].toString());
        }
        return buf.toString();
    }
}
