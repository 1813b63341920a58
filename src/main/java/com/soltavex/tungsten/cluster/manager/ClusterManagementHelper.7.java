package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ReplicatorNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.exec.ArgvIterator;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.OSCommandResult;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.DirectoryProxy;
import com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * This class carries out cluster-level operations for routers, replicators and data sources
 * through the manager proxies. Most operations return a human-readable result string, and the data
 * source restore reports its failures that way instead of throwing.
 */
public class ClusterManagementHelper
        implements ResourceNotifier, Traceable, ClusterManagementHelperMBean
{
    private RouterManagerProxy             routerManagerProxy      = null;
    private ReplicatorManagerProxy         replicatorManagerProxy  = null;
    private ServiceManagerHelperProxy      serviceMgrHelper        = null;
    private DirectoryProxy                 directory               = null;
    private ClusterDispatchManager         dispatchMgr             = null;
    private String                         clusterName;
    /**
     * This field is static, so every instance shares the same configuration service.
     * routerGetState reads its router protocol setting.
     */
    private static ClusterConfigurationService configService            = null;
    /**
     * This timeout applies to each ping of a candidate manager, in milliseconds.
     */
    private int                            managerPingTimeoutMsecs = 2000;

    public String dataSourceRestore(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        // Get the data source status
        TungstenProperties ds = dataSourceStatus(dataServiceName,
                dataSourceName);
        boolean dataSourceWasShunned = ds.getString("state").equals(
                ResourceState.SHUNNED.toString());
        // No primary means there is no source to restore from. The method returns before the node
        // is shunned or otherwise changed.
        TungstenProperties theCurrentPrimary = null;
        try
        {
            theCurrentPrimary = getActivePrimaryDataServiceMaster(dataServiceName);
        }
        catch (ClusterManagerException c)
        {
            // there must be a primary or get out of here.
            return String
                    .format("Could not identify a primary data source for data source '%s'. Restore aborted",
                            dataSourceFQN(dataServiceName, dataSourceName));
        }
        // The role string must exactly match a DataSourceRole constant name. This runs outside the
        // try below, so an IllegalArgumentException reaches the caller rather than becoming a
        // "Restore failed" message.
        DataSourceRole role = DataSourceRole.valueOf(ds.getString("role"));
        try
        {
            // A shunned master cannot be restored while another primary exists, since welcoming it
            // would put two masters in the service. Nothing has been changed yet when this message
            // is returned, so the operator can run the suggested recover and then retry.
            if (dataSourceWasShunned && role == DataSourceRole.master
                    && theCurrentPrimary != null)
            {
                String message = String
                        .format("\nYou are attempting to restore a data source that was previously a %s\n"
                                + "and '%s' is the current %s. You must, therefore, attempt to\n"
                                + "recover this datasource to a slave before attempting to restore it.\n\n"
                                + "Issue the following command to do this:\n\n"
                                + "datasource %s recover\n", role.toString(),
                                theCurrentPrimary.getString("name"),
                                role.toString(), dataSourceName);
                return message;
            }
            else if (!checkDataServer(dataSourceName, ds.getString("vendor")))
                return "Unable to continue with restore because the database server is not available.";
            else if (!checkReplicator(dataServiceName, dataSourceName))
                return "Unable to continue with restore because replicator is not available.";
            else
            {
                Map<String, String> replProps = replicatorProperties(
                        dataServiceName, dataSourceName, null);
                // Replicators are addressed by the data source's host value, not by the data
                // source name.
                String replName = ds.getString("host");
                String thlLogDir = replProps
                        .get("replicator.store.thl.log_dir");

                // Shun this node if it wasn't already
                if (!dataSourceWasShunned)
                    CLUtils.println(
                            dataSourceShun(dataServiceName, dataSourceName,
                                    "Shunned during restore", "", true),
                            CLLogLevel.detailed);

                // Make sure the active primary is ONLINE. This also ensures we
                // have a recoverable master.

                String primaryDataServiceName = theCurrentPrimary
                        .getString("dataServiceName");
                String primaryDataSourceName = theCurrentPrimary
                        .getString("name");

                // make sure the primary is ONLINE
                if (!dispatchMgr.checkReplicator(primaryDataServiceName,
                        primaryDataSourceName))
                {
                    return String
                            .format("PRIMARY REPLICATOR '%s' IS NOT AVAILABLE.\n"
                                    + "UNABLE TO CONTINUE WITH RESTORE. RESTORE WAS ROLLED BACK.",
                                    primaryDataSourceName);

                }

                // The primary replicator is brought online before this node is touched further, so
                // the restored node has a master to catch up from.
                if (dispatchMgr.replicatorGetState(primaryDataServiceName,
                        primaryDataSourceName) != ResourceState.ONLINE)
                    CLUtils.println(dispatchMgr.replicatorOnline(
                            primaryDataServiceName, primaryDataSourceName,
                            false, false), CLLogLevel.detailed);

                // Put this node OFFLINE
                if (!checkReplicator(dataServiceName, dataSourceName))
                {
                    // Only undo the shun if this call did the shunning, so a node that was already
                    // shunned before the restore stays shunned after a rollback.
                    if (!dataSourceWasShunned)
                        dataSourceWelcome(dataServiceName, dataSourceName,
                                false, true);
                    return "Unable to continue with restore. Restore was rolled back.";
                }

                // The restore is only run against a replicator in OFFLINE. Any other state,
                // including UNKNOWN, triggers an offline request.
                if (replicatorGetState(dataServiceName, dataSourceName) != ResourceState.OFFLINE)
                    CLUtils.println(
                            replicatorOffline(dataServiceName, replName),
                            CLLogLevel.detailed);
                String command;
                OSCommandResult result;
                // THL cleanup runs only for the "mysql" vendor; other vendors go straight to the
                // restore. The comparison is exact and case-sensitive.
                if (ds.getString("vendor").equals("mysql"))
                {
                    String clusterHome = System.getProperty("cluster.home");
                    // The manager bin directory is taken as a sibling of cluster.home. For
                    // example, "/opt/x/repl" gives "/opt/x/repl/../tungsten-manager/bin".
                    String managerBin = clusterHome + File.separator + ".."
                            + File.separator + "tungsten-manager/bin";
                    // Do the MySql specific bits of removing logs.
                    CLUtils.println(String.format(
                            "REMOVING THL FROM '%s'", thlLogDir), CLLogLevel.detailed);

                    // This script will remove the logs for us.
                    command = String.format("%s/cleanTHL.sh %s", managerBin,
                            thlLogDir);

                    // The script runs on the replicator's host. The result map is keyed by that
                    // same host name, which is why replName is used for the lookup.
                    Map<String, OSCommandResult> resultMap = serviceMgrHelper
                            .execOSCommand(replName, command);
                    result = resultMap.get(replName);
                    CLUtils.println(result.toString(), CLLogLevel.detailed);
                    if (result.getExitCode() != 0)
                    {
                        if (!dataSourceWasShunned)
                            dataSourceWelcome(dataServiceName, replName,
                                    false, true);
                        String message = String
                                .format("Could not remove the THL using the command '%s'\n"
                                        + "Restore was rolled back.", command);
                        return message;
                    }
                }

                // A PRE-RESTORE annotation
                try
                {
                    // A failed PRE-RESTORE heartbeat is only a warning, and the restore proceeds
                    // regardless.
                    CLUtils.println(
                            clusterHeartbeat(dataServiceName, "PRE-RESTORE"),
                            CLLogLevel.normal);
                }
                catch (ClusterManagerException c)
                {
                    CLUtils.println(String
                            .format("WARNING: TRIED TO DO A CLUSTER HEARTBEAT BEFORE THE RESTORE AND IT FAILED.\n"
                                    + "YOU MAY ENCOUNTER SUBSEQUENT PROBLEMS WITH RESTORE.  CONTINUING NEVERTHELESS.\n"
                                    + "HEARTBEAT FAILURE REASON: %s\n", c
                                    .getLocalizedMessage()));
                }

                // Do the restore.
                replicatorRestore(dataServiceName, replName, null, -1);

                // Go back online.
                CLUtils.println(replicatorOnline(dataServiceName, replName,
                        false, true), CLLogLevel.detailed);

                // If this is a member of a composite data source, make sure the
                // composite is properly configured before welcoming it.
                // Otherwise we could end up with two master roles assigned in
                // the composite at the same time.
                CLUtils.println(
                        String.format("Welcoming data source '%s'",
                                dataSourceName), CLLogLevel.detailed);
                String parentCompositeServiceName = null;
                TungstenProperties compositeMaster = null;
                try
                {
                    parentCompositeServiceName = dataSourceGetParentService(
                            dataServiceName, replName);
                    if (parentCompositeServiceName != null)
                        compositeMaster = dataServiceGetActivePrimary(
                                parentCompositeServiceName,
                                DataSourceRole.master.toString());
                    if (compositeMaster != null)
                    {
                        DataSource parentCompositeDataSource = dataSourceGet(
                                parentCompositeServiceName, dataServiceName);
                        // Only relay data sources get the composite check. If this data service is
                        // itself the composite master, the method returns here without welcoming.
                        // The node stays shunned and its replicator stays online.
                        if (parentCompositeDataSource != null)
                            if (role == DataSourceRole.relay)
                            {
                                // is this data service the composite master?
                                if (compositeMaster.getString("name").equals(
                                        dataServiceName))
                                    return String
                                            .format("DATA SOURCE '%s' IS THE COMPOSITE MASTER\n"
                                                    + "UNABLE TO FINALIZE RESTORE. CONSULT WITH EXAMPLECO SUPPORT.\n",
                                                    dataSourceFQN(parentCompositeDataSource
                                                            .toProperties()));
                                else
                                {
                                    // make sure the composite data source
                                    // isn't set to master
                                    if (parentCompositeDataSource
                                            .getDataSourceRole() != DataSourceRole.slave)
                                    {
                                        CLUtils.println(String
                                                .format("SETTING COMPOSITE DATA SOURCE '%s' ROLE TO SLAVE",
                                                        dataSourceFQN(parentCompositeDataSource
                                                                .toProperties())));
                                        // The composite data source is demoted to slave before the
                                        // welcome below. Otherwise the composite could briefly
                                        // hold two master roles.
                                        compositeDataSourceToSlave(
                                                parentCompositeServiceName,
                                                dataServiceName);
                                    }
                                }
                            }
                    }
                }
                catch (Exception ignored)
                {
                    // Any failure while synchronizing the composite is logged at debug level only.
                    // The restore then continues to the welcome as if no composite existed.
                    CLUtils.println(
                            "Exception while synchronizing relative composite data source:\n"
                                    + ignored, CLLogLevel.debug);
                }

                // Come online.
                dataSourceWelcome(dataServiceName, dataSourceName, false, true);

                // Bring the data source online and wait for it to get there.
                dataSourceOnline(dataServiceName, dataSourceName, true);

                // Waits up to 120000 ms (two minutes) for the data source to reach ONLINE.
                CLUtils.println(dataSourceWaitForState(dataServiceName,
                        dataSourceName, ResourceState.ONLINE, 120000L), CLLogLevel.detailed);
            }
        }
        catch (Exception e)
        {
            // The fallback text is used only for the debug log below.
            String msg = e.getMessage();
            if (msg == null)
            {
                msg = e.getClass().getSimpleName()
                        + " (No message provided)";
            }
            // The stack trace is printed only when the log level is debug or finer.
            if (CLUtils.getLogLevel().getLevel() >= CLLogLevel.debug
                    .getLevel())
                CLUtils.error(msg, e);
            return String.format("Restore failed: %s", e.getMessage());
        }
        return String.format(
                "DATASOURCE '%s' WAS RESTORED SUCCESSFULLY", dataSourceName);
    }

    public String allRoutersOnline() throws ClusterManagerException
    {
        return allRoutersToState(ResourceState.ONLINE.toString());
    }

    public String allRoutersOffline() throws ClusterManagerException
    {
        return allRoutersToState(ResourceState.OFFLINE.toString());
    }

    public String allRoutersToState(String state)
            throws ClusterManagerException
    {
        // Only the exact strings ONLINE and OFFLINE are accepted; any other value returns the
        // usage message.
        if (state.equals(ResourceState.OFFLINE.toString())
                || state.equals(ResourceState.ONLINE.toString()))
        {
            String status = routerManagerProxy.status();
            // A null status or "INACTIVE" means no routers are managed, so nothing is changed.
            if (status == null || status.equals("INACTIVE"))
                return String
                        .format("No routers are currently active or actively managed");
            else
            {
                String[] routers = status.split("\n");
                for (String router : routers)
                {
                    // Skip the header line and the NONE entry
                    if ((!router.startsWith("Connected to manager "))
                            && !router.equals("NONE"))
                    {
                        // Each status line starts with the router name before the first colon.
                        String[] components = router.split(":");
                        String routerName = components[0].trim();

                        // An exception from one router propagates out of this loop. Routers later
                        // in the listing are then left unchanged.
                        if (state.equals(ResourceState.ONLINE.toString()))
                            CLUtils.println(routerOnline(routerName));
                        else if (state.equals(ResourceState.OFFLINE.toString()))
                            CLUtils.println(routerOffline(routerName));
                    }
                }
                return String.format(
                        "All active routers are now in state %s", state);
            }
        }
        else
        {
            return String.format("Valid states are OFFLINE and ONLINE");
        }
    }

    public String routerGetState(String routerHost)
            throws ClusterManagerException
    {
        String status = routerManagerProxy.status();
        return routerGetState(routerHost, status);
    }

    public String routerGetState(String routerHost, String allRoutersStatus)
            throws ClusterManagerException
    {
        if (allRoutersStatus == null || allRoutersStatus.equals("INACTIVE"))
            return "UNKNOWN";
        else
        {
            String[] routers = allRoutersStatus.split("\n");
            for (String router : routers)
            {
                // Skip the header line and the NONE entry
                if ((!router.startsWith("Connected to manager "))
                        && !router.equals("NONE"))
                {
                    String[] components = router.split(":");
                    String host = components[0].trim();
                    if (routerHost.equals(host))
                    {
                        String currentState = null;
                        // The state column depends on the router protocol. With the new protocol
                        // it is field 1 of the colon-split line, and otherwise it is field 2. For
                        // example, "r1:ONLINE:..." gives ONLINE under the new protocol.
                        if (configService.getRouterConfig()
                                .getUseNewProtocol())
                            currentState = components[1].trim();
                        else
                            currentState = components[2].trim();
                        return currentState;
                    }
                }
            }
        }
        // A router not found in the status listing reports UNKNOWN rather than throwing.
        return "UNKNOWN";
    }

    public String routerOnline(String routerName)
            throws ClusterManagerException
    {
        // Each call fetches the full router status. Online is requested only when the router is
        // not already ONLINE.
        if (routerGetState(routerName).equals(ResourceState.ONLINE.toString()))
            return String.format("SQLRouter '%s' is already ONLINE", routerName);
        else
        {
            routerManagerProxy.online(routerName);
            return String.format("SQLRouter '%s' is now ONLINE", routerName);
        }
    }

    public String routerOffline(String routerName)
            throws ClusterManagerException
    {
        // Offline is requested only when the router is not already OFFLINE.
        if (routerGetState(routerName).equals(ResourceState.OFFLINE.toString()))
            return String
                    .format("SQLRouter '%s' is already OFFLINE", routerName);
        else
        {
            routerManagerProxy.offline(routerName);
            return String
                    .format("SQLRouter '%s' is now OFFLINE", routerName);
        }
    }

    public String routerConfigure(String routerName)
            throws ClusterManagerException
    {
        routerManagerProxy.configure(routerName);
        return String
                .format("All currently active routers have been configured.");
    }

    /**
     * Send notification to a router.
     * 
     * @param hostName
     *            Connector host name
     * @param notification
     *            The cluster notification
     * @param timeoutMilliSecs
     *            Timeout to deliver the notification
     * @return Description of whether or not notification delivery succeeded
     * @throws ClusterManagerException
     */
    public String routerNotify(String hostName,
            ClusterResourceNotification notification, int timeoutMilliSecs)
            throws ClusterManagerException
    {
        routerManagerProxy.deliverNotification(hostName, notification,
                timeoutMilliSecs);
        return "OK";
    }

    public String routerResetClusterView(String routerName)
            throws ClusterManagerException
    {
        routerManagerProxy.resetClusterView(routerName);
        return "Router " + routerName + "'s cluster view reset";
    }

    public String routerTraceEnable(String routerName, boolean enableFlag)
            throws ClusterManagerException
    {
        return routerManagerProxy.traceEnable(routerName, enableFlag);
    }

    public String routerTrace(String routerName, String vectorPath,
            boolean enableFlag) throws ClusterManagerException
    {
        // Any failure from the proxy, checked or not, is rethrown as a ClusterManagerException.
        try
        {
            return routerManagerProxy.trace(routerName, vectorPath,
                    enableFlag);
        }
        catch (Exception e)
        {
            throw new ClusterManagerException("trace failed", e);
        }
    }

    public String routerTraceList(String routerName)
            throws ClusterManagerException
    {
        return routerManagerProxy.traceList(routerName);
    }

    public String routerTraceReset(String routerName)
            throws ClusterManagerException
    {
        return routerManagerProxy.traceReset(routerName);
    }

    public void allReplicatorsOffline() throws ClusterManagerException
    {
        // Each host is handled independently. A failure is printed and the loop moves on to the
        // remaining data sources.
        for (TungstenProperties dsToConfigure : routerManagerProxy
                .getDataSourceMap(clusterName).values())
        {
            try
            {
                replicatorManagerProxy.offline(dsToConfigure
                        .getString("host"));
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "Unable to set replicator '%s' to OFFLINE\n%s",
                        dsToConfigure.getString("host"), e
                                .getLocalizedMessage()));
            }
        }
    }

    public void allReplicatorsOnline() throws ClusterManagerException
    {
        for (TungstenProperties dsToConfigure : routerManagerProxy
                .getDataSourceMap(clusterName).values())
        {
            try
            {
                String hostName = dsToConfigure.getString("host");
                // Each replicator is brought online in the role it currently reports, with empty
                // properties.
                String role = replicatorManagerProxy.getRole(hostName);
                replicatorManagerProxy.online(hostName, role,
                        new TungstenProperties(), false);
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "Unable to set replicator '%s' to ONLINE\n%s",
                        dsToConfigure.getString("host"), e
                                .getLocalizedMessage()));
            }
        }
    }

    public String replicatorTraceEnable(String replName, boolean enableFlag)
            throws ClusterManagerException
    {
        return replicatorManagerProxy.traceEnable(replName, enableFlag);
    }

    public String replicatorTrace(String replName, String vectorPath,
            boolean enableFlag) throws ClusterManagerException
    {
        // Any failure from the proxy, checked or not, is rethrown as a ClusterManagerException.
        try
        {
            return replicatorManagerProxy.trace(replName, vectorPath,
                    enableFlag);
        }
        catch (Exception e)
        {
            throw new ClusterManagerException("trace failed", e);
        }
    }

    public String replicatorTraceList(String replName)
            throws ClusterManagerException
    {
        return replicatorManagerProxy.traceList(replName);
    }

    public String replicatorTraceReset(String replName)
            throws ClusterManagerException
    {
        return replicatorManagerProxy.traceReset(replName);
    }

    // Support functions for replicator management.

    public TungstenProperties replicatorStatusWithTimeout(String dataServiceName, String replName, long timeoutMsecs)
            throws ClusterManagerException
    {
        return replicatorManagerProxy.status(replName,timeoutMsecs);
    }
    
    public TungstenProperties replicatorStatus(String dataServiceName,
            String replName) throws ClusterManagerException
    {
        return replicatorManagerProxy.status(replName);
    }

    private String getManagerForService(String dataServiceName)
            throws ClusterManagerException
    {
        String managerForService = null;
        boolean managerIsAlive = false;
        try
        {
            // Try to resolve the current manager
            managerForService = directory.lsOne(String.format("/%s",
                    dataServiceName));
            managerForService = managerForService.split("/")[0];

            managerIsAlive = dispatchMgr.pingMember(dataServiceName,
                    managerForService, managerPingTimeoutMsecs);
        }
        catch (Exception e)
        {
            // A failing directory lookup or ping here aborts at once. The fallback loop over other
            // managers runs only when these calls return normally.
            throw new ClusterManagerException(
                    String.format(
                            "Unable to get manager for data service '%s'' status.\n%s",
                            dataServiceName, e));
        }

        if (!managerIsAlive || (managerForService == null)
                || (managerForService.length() == 0)
                || (managerForService.split("/").length > 1))
        {
            // The current manager is not valid, so we need to start another

            List<String> managerNames = clusterGetDataServiceManagers(dataServiceName);

            // Managers are tried in list order. The loop stops at the first one whose start and
            // lookup do not throw, whether or not its ping succeeded; the check below decides if
            // that result is usable.
            for (String managerName : managerNames)
            {
                try
                {
                    clusterAddManager(dataServiceName, managerName);

                    // Now make sure this manager is the one for the service
                    managerForService = directory.lsOne(String.format("/%s",
                            dataServiceName));
                    managerIsAlive = dispatchMgr.pingMember(dataServiceName,
                            managerForService, managerPingTimeoutMsecs);
                    break;
                }
                catch (Exception e)
                {
                    CLUtils.println(String.format(
                            "could not connect to manager %s@%s",
                            dataServiceName, managerName), CLLogLevel.diag);
                }
            }
        }
        // If we're still not alive, we're out of luck.
        if (!managerIsAlive || (managerForService == null)
                || (managerForService.length() == 0)
                || (managerForService.split("/").length > 1))
        {
            throw new ClusterManagerException(
                    String.format(
                            "\nCOULD NOT IDENTIFY AN ACTIVE MANAGER FOR DATA SERVICE '%s'\n"
                                    + "AT LEAST ONE MANAGER MUST BE RUNNING, FOR THAT SERVICE,\n"
                                    + "TO COMPLETE THE CURRENT COMMAND.",
                            dataServiceName));
        }
        else
        {
            // Return manager name, less IP address
            managerForService = managerForService.split("/")[0];
            return managerForService;
        }
    }

    public Map<String, String> replicatorProperties(String dataServiceName,
            String replName, String key) throws ClusterManagerException
    {
        return replicatorManagerProxy.properties(replName, key);
    }

    public ResourceState replicatorGetState(String dataServiceName,
            String replName)
    {
        // Every failure, including an unrecognised state string, maps to UNKNOWN. This method
        // never throws.
        try
        {
            String replicatorState = replicatorManagerProxy.getState(replName);
            return ReplicatorNotification
                    .replicatorStateToResourceState(replicatorState);
        }
        catch (Exception e)
        {
            return ResourceState.UNKNOWN;
        }
    }

    public boolean replicatorIsAlive(String dataServiceName, String replName)
    {
        // Only ONLINE counts as alive; UNKNOWN and every other state count as not alive.
        if (replicatorGetState(dataServiceName, replName) != ResourceState.ONLINE)
            return false;
        else
            return true;
    }

    public String replicatorGetRole(String dataServiceName, String replName)
    {
        // Any failure is reported as the role "unknown" instead of throwing.
        try
        {
            return replicatorManagerProxy.getRole(replName);
        }
        catch (Exception e)
        {
            return "unknown";
        }
    }

    /**
     * Online a replicator, checking that the master is online.
     * 
     * @param dataServiceName
     * @param replName
     * @return Result of the online operation
     * @throws ClusterManagerException
     */
    
    public String xreplicatorOnline(String dataServiceName, String replName)
            throws ClusterManagerException
    {
        // This overload never runs asynchronously and always checks that the master is online.
        return replicatorOnline(dataServiceName, replName,
                new ArgvIterator(new String[0]), false, true);
    }

    /**
     * Online a replicator.
     * 
     * @param dataServiceName
     * @param replName
     * @param async
     * @param checkForOnlineMaster Should we check if the master DS is online?
     * @return Result of the online operation
     * @throws ClusterManagerException
     */
    
    public String replicatorOnline(String dataServiceName, String replName,
            boolean async, boolean checkForOnlineMaster)
            throws ClusterManagerException
    {
        // No extra online arguments are passed.
        return replicatorOnline(dataServiceName, replName, new ArgvIterator(
                new String[0]), async, checkForOnlineMaster);
    }
}
