/*
 * Sends data service configuration commands to the cluster management handler and unwraps the
 * reply. Each public method builds a fresh argument map with the keys its command needs, then
 * hands it to execConfigCommand. execConfigCommand adds the "command" key, calls the inherited
 * execConfigurationCommand for the given member, and turns a non-SUCCESS status into an exception.
 * On success, the chosen response is returned and cast by the caller to the type that command
 * yields. sync and addManager pass a null member; the other methods pass the member their caller
 * names.
 */
package com.soltavex.tungsten.manager.resource.proxy;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.jmx.DynamicMBeanExec;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * ClusterConfigurationManagerProxy routes data service configuration commands
 * (the "configuration" action) to the cluster management handler of the
 * addressed member(s). Any reply whose status is not SUCCESS becomes a
 * ClusterManagerException.
 */
public class ClusterConfigurationManagerProxy extends DynamicMBeanExec
{
    /**
     * Values sent under the "command" key. Each public method uses exactly one of them.
     */
    private static final String ALL          = "all";
    private static final String ADD_MANAGER  = "addManager";
    private static final String UNIFIED      = "unified";
    private static final String REMOVE       = "remove";
    private static final String WRITE        = "write";
    private static final String NEW          = "new";
    private static final String SYNC         = "sync";

    public ClusterConfigurationManagerProxy(ServiceManagerMBean serviceMgr,
            long connectionID, String clusterName, String memberName)
            throws Exception
    {
        super(serviceMgr, connectionID, clusterName);
    }

    /**
     * Sends one configuration command and returns the result of a member
     * that executed it.
     */
    private Object execConfigCommand(String command, Map<String, Object> args,
            String memberName, String failureMessage)
            throws ClusterManagerException
    {
        // The caller's map is changed in place. This is why every public method creates a new
        // HashMap: a shared map would carry keys such as dsName into later commands.
        args.put("command", command);
        RequestStatus status = execConfigurationCommand(args, memberName);
        // The status's own exception becomes the cause, so the remote failure stays in the stack
        // trace under the caller's message.
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
            throw new ClusterManagerException(status, failureMessage,
                    status.getException());

        // The response is returned untyped. If a member answers with another type, the caller's
        // cast throws ClassCastException rather than ClusterManagerException.
        return status.chooseResponse();
    }

    @SuppressWarnings("unchecked")
    public Map<String, TungstenProperties> getDataSourceMap(String service,
            String member) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("service", service);
        // The cast is unchecked, so wrong map contents only fail later, when an entry is read as
        // TungstenProperties.
        return (Map<String, TungstenProperties>) execConfigCommand(ALL, args,
                member, String.format(
                        "Unable to get the data sources of data service '%s'",
                        service));
    }

    @SuppressWarnings("unchecked")
    public Set<String> getUnifiedDataServicesList(String member)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        // Only "command" is sent; listing data services needs no service argument.
        return (Set<String>) execConfigCommand(UNIFIED, args, member,
                "Unable to get the list of data services");
    }

    @SuppressWarnings("unchecked")
    public Map<String, TungstenProperties> sync(String service)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("service", service);
        // No member is named here, so execConfigurationCommand alone decides which member handles
        // the sync.
        return (Map<String, TungstenProperties>) execConfigCommand(SYNC, args,
                null, String.format(
                        "Unable to synchronize the configuration of data service '%s'",
                        service));
    }

    public void createConfiguration(String service, String member)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("service", service);
        // The response is discarded; the method only needs the absence of an exception to show
        // success.
        execConfigCommand(NEW, args, member, String.format(
                "Unable to create the configuration of data service '%s'",
                service));
    }

    public String writeDs(String service, TungstenProperties ds, String member)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("service", service);
        // The data source name is read from the properties' own "name" key and sent alongside the
        // full property set.
        args.put("dsName", ds.getString("name"));
        args.put("dsProps", ds);
        return (String) execConfigCommand(WRITE, args, member, String.format(
                "Unable to write data source '%s' of data service '%s'",
                ds.getString("name"), service));
    }

    public String removeDs(String service, String dsName, String member)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("service", service);
        args.put("dsName", dsName);
        return (String) execConfigCommand(REMOVE, args, member, String
                .format("Unable to remove data source '%s' of data service '%s'",
                        dsName, service));
    }

    /**
     * Asks this member to add the manager of another data service to its
     * directory.
     */
    public String addManager(String dataServiceName, String managerName)
            throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("clusterName", dataServiceName);
        args.put("host", managerName);
        // The raw response passes through formatResponse to produce the returned String, unlike
        // writeDs and removeDs, which cast it directly.
        return formatResponse(execConfigCommand(ADD_MANAGER, args, null,
                String.format(
                        "Unable to add manager '%s' of data service '%s'",
                        managerName, dataServiceName)));
    }
}
