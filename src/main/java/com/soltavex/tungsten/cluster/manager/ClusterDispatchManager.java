/*
 * Routes cluster-management commands for a data service to the manager process that owns that
 * service. Every public command method except the trace methods and syncConfigurations passes a
 * command name and its arguments to executeHelperMethod or executeHelperMethodWithTimeout. Those
 * two find the owning manager through getManagerForService, then executeMethodOnManager writes the
 * command and its arguments into a directory-style path and runs it through the shared
 * ClusterManagementHelper with a timeout. The trace methods and syncConfigurations name the target
 * manager themselves and skip that lookup. Every call reads its directory, local member name,
 * manager list and command executor from the helper given to the constructor.
 */
package com.soltavex.tungsten.cluster.manager;

import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterDispatchManager
{
    private static Logger          logger              = Logger.getLogger(ClusterDispatchManager.class);
    /**
     * Number of sleeps syncConfigurations allows while it waits for the coordinator. With
     * RETRY_INTERVAL this caps the wait at 6 × 10 = 60 seconds, which is the figure its error
     * message reports.
     */
    private static final int       MAX_RETRY_COUNT     = 6;
    /**
     * Measured in seconds; it is multiplied by 1000 before each Thread.sleep.
     */
    private static final int       RETRY_INTERVAL      = 10;
    /**
     * Shared helper behind every operation in this class; the constructor sets it and nothing here
     * replaces it.
     */
    private ClusterManagementHelper cluster             = null;

    /**
     * @return the cluster
     */
    public ClusterManagementHelper getCluster()
    {
        return cluster;
    }

    /**
     * Instantiates a new cluster dispatch manager.
     *
     * @param cluster the cluster
     */
    public ClusterDispatchManager(ClusterManagementHelper cluster)
    {
        this.cluster = cluster;
    }

    public void prepare(String targetDataService) throws ClusterManagerException
    {
        // Sends no parameters, so the command path ends at the bare command name, for example
        // /svc/mgr/manager/ClusterManagementHelper/prepare.
        executeHelperMethod(targetDataService, "prepare");
    }

    public String createCompositeDataService(String targetDataService,
            String dataServiceName) throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "createCompositeDataService", dataServiceName);
    }

    public String dropCompositeDataSource(String targetDataService,
            String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "dropCompositeDataSource", dataServiceName, dataSourceName);
    }

    public String createCompositeDataSource(String targetDataService,
            String dataServiceName, String dataSourceName, DataSourceRole role)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "createCompositeDataSource", dataServiceName, dataSourceName,
                role);
    }

    public String switchPrimary(String targetDataService, String target,
            boolean isFailover) throws ClusterManagerException
    {
        // The trailing null is still a parameter, and executeMethodOnManager writes it into the
        // path as the word null.
        return (String) executeHelperMethod(targetDataService, "switchPrimary",
                target, isFailover, null);
    }

    public String dataSourceRecover(String targetDataService,
            String dataServiceName, String dataSourceToRecoverName,
            boolean toStandby, boolean isFailoverRecovery)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "dataSourceRecover", dataServiceName, dataSourceToRecoverName,
                toStandby, isFailoverRecovery);
    }

    public String dataSourceRestore(String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        // The data service name is used both to pick the manager and as the first command
        // argument, so the request goes to that service's own manager.
        return (String) executeHelperMethod(dataServiceName,
                "dataSourceRestore", dataServiceName, dataSourceName);
    }

    public String dataSourceBackup(String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(dataServiceName, "dataSourceBackup",
                dataServiceName, dataSourceName);
    }

    public boolean dataSourcePing(String targetDataService,
            String dataSourceName, int timeoutSecs)
            throws ClusterManagerException
    {
        // The routing timeout is in milliseconds, but the remote command gets the value in
        // seconds; for example, timeoutSecs = 5 gives a 5000 ms call timeout with 5 as the
        // argument. The Boolean result is unboxed, so the helper must return a non-null Boolean.
        return (Boolean) executeHelperMethodWithTimeout(targetDataService,
                "dataSourcePing", timeoutSecs * 1000, dataSourceName, timeoutSecs);
    }

    public String dataSourceGetParentService(String targetDataService,
            String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "dataSourceGetParentService", dataServiceName, dataSourceName);
    }

    public Map<String, TungstenProperties> dataSourceGetChildren(
            String targetDataService, String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        // The unchecked cast trusts the remote command to return a map keyed by name; a different
        // type would fail only when the caller reads an entry.
        return (Map<String, TungstenProperties>) executeHelperMethod(
                targetDataService, "dataSourceGetChildren", dataServiceName,
                dataSourceName);
    }

    public TungstenProperties dataSourceStatus(String targetDataService,
            String dataSourceName) throws ClusterManagerException
    {
        // Here the routing service also serves as the data service argument, so the data source is
        // looked up in the service that received the request.
        return (TungstenProperties) executeHelperMethod(targetDataService,
                "dataSourceStatus", targetDataService, dataSourceName);
    }

    public TungstenProperties dataSourceGet(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        return (TungstenProperties) executeHelperMethod(dataServiceName,
                "dataSourceGet", dataServiceName, dataSourceName);
    }

    public Map<String, TungstenProperties> dataSourceGetMap(
            String targetDataService, String dataServiceName)
            throws ClusterManagerException
    {
        return (Map<String, TungstenProperties>) executeHelperMethod(
                targetDataService, "dataSourceGetMap", dataServiceName);
    }

    public String dataSourceToMaster(String targetDataService,
            String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "dataSourceToMaster", dataServiceName, dataSourceName);
    }

    public String dataSourceToRelay(String targetDataService,
            String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "dataSourceToRelay", dataServiceName, dataSourceName);
    }

    public String dataSourceToSlave(String targetDataService,
            String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "dataSourceToSlave", dataServiceName, dataSourceName);
    }

    public String dataSourceOnline(String targetDataService,
            String dataServiceName, String dataSourceName,
            boolean propagateToComposite) throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "dataSourceOnline", dataServiceName, dataSourceName,
                propagateToComposite);
    }

    public String dataSourceWaitForState(String targetDataService,
            String dataServiceName, String dataSourceName,
            ResourceState state, long timeoutMsecs)
            throws ClusterManagerException
    {
        // The call timeout equals the wait timeout, so the remote wait is not cut short by the
        // default RMI timeout.
        return (String) executeHelperMethodWithTimeout(targetDataService,
                "dataSourceWaitForState", timeoutMsecs, dataServiceName,
                dataSourceName, state, timeoutMsecs);
    }

    public String dataSourceOffline(String targetDataService,
            String dataServiceName, String dataSourceName,
            boolean propagateToComposite) throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "dataSourceOffline", dataServiceName, dataSourceName,
                propagateToComposite);
    }

    public String dataSourceFail(String targetDataService,
            String dataServiceName, String dataSourceName, String error,
            boolean propagateToComposite) throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService, "dataSourceFail",
                dataServiceName, dataSourceName, error, propagateToComposite);
    }

    public String dataSourceShun(String targetDataService,
            String dataServiceName, String dataSourceName,
            String reason, String lastShunError,
            boolean propagateToRelative) throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService, "dataSourceShun",
                dataServiceName, dataSourceName, reason, lastShunError,
                propagateToRelative);
    }

    public String dataSourceWelcome(String targetDataServiceName,
            String dataServiceName, String dataSourceName,
            boolean force, boolean propagateToComposite)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataServiceName,
                "dataSourceWelcome", dataServiceName, dataSourceName, force, propagateToComposite);
    }

    public TungstenProperties replicatorStatus(String targetDataService,
            String replName) throws ClusterManagerException
    {
        return (TungstenProperties) executeHelperMethod(targetDataService,
                "replicatorStatus", targetDataService, replName);
    }

    public ResourceState replicatorGetState(String targetDataService,
            String replName) throws ClusterManagerException
    {
        return (ResourceState) executeHelperMethod(
                targetDataService, "replicatorGetState", targetDataService,
                replName);
    }

    public String replicatorGetRole(String targetDataService, String replName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "replicatorGetRole", targetDataService, replName);
    }

    public String replicatorOnline(String targetDataService, String replName,
            boolean async, boolean checkForOnlineMaster) throws ClusterManagerException
    {
        // Long.MAX_VALUE is passed as the call timeout so that bringing a replicator online is not
        // limited by the default RMI timeout.
        return (String) executeHelperMethodWithTimeout(targetDataService,
                "replicatorOnline", Long.MAX_VALUE, targetDataService, replName,
                async, checkForOnlineMaster);
    }

    public String replicatorOffline(String targetDataService, String replName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "replicatorOffline", targetDataService, replName);
    }

    public String replicatorHeartbeat(String dataServiceName, String replName,
            String heartbeatName) throws ClusterManagerException
    {
        return (String) executeHelperMethod(dataServiceName,
                "replicatorHeartbeat", dataServiceName, replName, heartbeatName);
    }

    public String replicatorToMaster(String targetDataService, String replName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "replicatorToMaster", targetDataService, replName);
    }

    public String replicatorToRelay(String targetDataService, String replName,
            String masterReplName) throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "replicatorToRelay", targetDataService, replName,
                masterReplName);
    }

    public String replicatorToSlave(String targetDataService, String replName,
            String masterName) throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "replicatorToSlave", targetDataService, replName, masterName);
    }

    public String replicatorFlush(String targetDataService, String replHost)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "replicatorFlush", targetDataService, replHost);
    }

    public int replicatorPurge(String targetDataService, String replHost)
            throws ClusterManagerException
    {
        // The result is unboxed to int, so the remote command must return a non-null Integer.
        return (Integer) executeHelperMethod(targetDataService,
                "replicatorPurge", targetDataService, replHost);
    }

    public String replicatorWaitForAppliedSequenceNumber(String targetDataService,
            String hostName, String seqno, String timeout)
            throws ClusterManagerException
    {
        // The timeout string is parsed here with Long.valueOf, before any manager lookup, so a
        // non-numeric value throws NumberFormatException rather than ClusterManagerException. The
        // same text is also sent on as a command argument.
        return (String) executeHelperMethodWithTimeout(
                targetDataService, "replicatorWaitForAppliedSequenceNumber",
                Long.valueOf(timeout), targetDataService, hostName, seqno,
                timeout);
    }

    public String policyManagerGetMode(String targetDataService)
            throws ClusterManagerException
    {
        // Only the command name is sent; the manager chosen for targetDataService answers for its
        // own policy manager.
        return (String) executeHelperMethod(targetDataService,
                "policyManagerGetMode");
    }

    public String policyManagerSetMode(String targetDataService, String mode)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "policyManagerSetMode", mode);
    }

    public String clusterOnline(String dataServiceName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(dataServiceName, "clusterOnline",
                dataServiceName);
    }

    public String clusterOffline(String dataServiceName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(dataServiceName, "clusterOffline",
                dataServiceName);
    }

    public String clusterServiceCommand(String dataServiceName,
            String component, String command) throws ClusterManagerException
    {
        // The data service name selects the manager but is not forwarded; the manager receives
        // only the component and the command.
        return (String) executeHelperMethod(dataServiceName,
                "clusterServiceCommand", component, command);
    }

    public void clusterShun(String targetDataService, String shunReason,
            String lastError, boolean propagateToRelative)
            throws ClusterManagerException
    {
        executeHelperMethod(targetDataService, "clusterShun",
                targetDataService, shunReason, lastError, propagateToRelative);
    }

    public String policyManagerStatus(String targetDataService, String host)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "policyManagerStatus", host);
    }

    public boolean pingMember(String targetDataService, String memberName,
            int timeoutMsecs) throws ClusterManagerException
    {
        // timeoutMsecs is passed only as a command argument; the call itself still uses the
        // default RMI timeout from executeHelperMethod.
        return (Boolean) executeHelperMethod(targetDataService, "pingMember",
                memberName, timeoutMsecs);
    }

    public TungstenProperties dataServiceGetOnlineRelay(String targetDataService)
    		throws ClusterManagerException
    {
    	return (TungstenProperties) executeHelperMethod(targetDataService,
    			"dataServiceGetOnlineRelay", targetDataService);
    }

    public TungstenProperties getSlaveToPromote(String targetDataService, String target)
            throws ClusterManagerException
    {
        // The target is the only argument sent; the routing service is not repeated in the path.
        return (TungstenProperties) executeHelperMethod(targetDataService,
                "getSlaveToPromote", target);
    }

    public void catchUpFromLocalTHL(String targetDataService,
            TungstenProperties selectedSlaveDsProps)
            throws ClusterManagerException
    {
        // The properties object is placed in the path through its toString form, as every
        // parameter is.
        executeHelperMethod(targetDataService, "catchUpFromLocalTHL",
                selectedSlaveDsProps);
    }

    public String clusterWelcome(String targetDataService, boolean force, boolean propagateToRelative)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(targetDataService,
                "clusterWelcome", targetDataService, force, propagateToRelative);
    }

    public void notifyListeners(String targetDataService,
            ClusterResourceNotification notification)
            throws ClusterManagerException
    {
        // The notification is rendered with toString into the command path like every other
        // argument.
        executeHelperMethod(targetDataService, "notifyListeners", notification);
    }

    /** Verify with DBMS it is alive and accessible. */
    public boolean checkDataServer(String targetDataService,
            String dataSourceName, String vendor) throws ClusterManagerException
    {
        // A null Boolean from the helper would throw when unboxed, so the remote check must always
        // return a value.
        return (Boolean) executeHelperMethod(targetDataService,
                "checkDataServer", dataSourceName,
                vendor);
    }

    /** Verify with replicator it is running and accessible. */
    public boolean checkReplicator(String targetDataService, String replName)
            throws ClusterManagerException
    {
        return (Boolean) executeHelperMethod(targetDataService,
                "checkReplicator", targetDataService, replName);
    }

    public String physicalDataServiceRecover(String dataServiceName,
            boolean toStandby) throws ClusterManagerException
    {
        return (String) executeHelperMethod(dataServiceName,
                "physicalDataServiceRecover", dataServiceName, toStandby);
    }

    public String clusterHeartbeat(String dataServiceName, String heartbeatName)
            throws ClusterManagerException
    {
        return (String) executeHelperMethod(dataServiceName,
                "clusterHeartbeat", dataServiceName, heartbeatName);
    }

    public String dataSourceSetArchive(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        return (String) executeHelperMethod(dataServiceName,
                "dataSourceSetArchive", dataServiceName, dataSourceName);
    }

    public String dataSourceClearArchive(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        return (String) executeHelperMethod(dataServiceName,
                "dataSourceClearArchive", dataServiceName, dataSourceName);
    }

    public TungstenProperties dataServiceGetActivePrimary(
            String targetDataService, String dataServiceName,
            DataSourceRole roleToFind) throws ClusterManagerException
    {
        return (TungstenProperties) executeHelperMethod(targetDataService,
                "dataServiceGetActivePrimary", dataServiceName, roleToFind);
    }

    public Map<String, TungstenProperties> clusterGetRouterDataSources(
            String dataServiceName) throws ClusterManagerException
    {
        return (Map<String, TungstenProperties>) executeHelperMethod(
                dataServiceName, "clusterGetRouterDataSources", dataServiceName);
    }

    public Map<String, TungstenProperties> routerGetConsolidatedMap(
            String dataServiceName) throws ClusterManagerException
    {
        return (Map<String, TungstenProperties>) executeHelperMethod(
                dataServiceName, "routerGetConsolidatedMap", dataServiceName);
    }

    public DataServiceState dataServiceGetState(String targetDataService,
            String dataServiceName) throws ClusterManagerException
    {
        // The result is cast to DataServiceState, so the remote command must return that type or
        // null.
        return (DataServiceState) executeHelperMethod(targetDataService,
                "dataServiceGetState", dataServiceName);
    }

    public TungstenProperties dataServiceGetPrimary(String targetDataService,
            String dataServiceName, boolean mustBeAvailable,
            boolean includeFailed, boolean includeShunned)
            throws ClusterManagerException
    {
        return (TungstenProperties) executeHelperMethod(targetDataService,
                "dataServiceGetPrimary", dataServiceName, mustBeAvailable,
                includeFailed, includeShunned);
    }

    public String trace(String targetDataService, String member,
            String vectorPath, boolean enableFlag) throws Exception
    {
        // The trace commands go directly to the named member and skip getManagerForService.
        // Because of that they also work for a member that is not the directory owner of the data
        // service.
        return (String) executeMethodOnManager(targetDataService, "trace",
                member, ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, vectorPath,
                enableFlag);
    }

    public String traceEnable(String targetDataService, String member,
            boolean enableFlag) throws Exception
    {
        return (String) executeMethodOnManager(targetDataService,
                "traceEnable", member, ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS,
                enableFlag);
    }

    public String traceAutoDisable(String targetDataService, String member,
            boolean enableFlag) throws Exception
    {
        return (String) executeMethodOnManager(targetDataService,
                "traceAutoDisable", member,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, enableFlag);
    }

    public String traceList(String targetDataService, String member)
            throws Exception
    {
        return (String) executeMethodOnManager(targetDataService, "traceList",
                member, ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS);
    }

    public String traceReset(String targetDataService, String member)
            throws Exception
    {
        return (String) executeMethodOnManager(targetDataService,
                "traceReset", member, ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS);
    }

    public void syncConfigurations(String targetDataService)
            throws ClusterManagerException
    {
        // Start with the manager who is the current coordinator for the data
        // service.
        String coordinator = this.cluster.clusterGetCoordinator();
        // The coordinator is treated as present only once the directory holds this exact
        // syncConfigurations entry under its name.
        String directoryEntryToFind = 
            String.format("/%s/%s/manager/ClusterManagementHelper/syncConfigurations"
                    ,targetDataService, coordinator);
        String foundSyncConfigurations = null;
        int retryCount = 0;
        boolean foundCoordinator = false;
        
        logger.info(String.format("VERIFYING COORDINATOR %s@%s", coordinator, targetDataService));
        // The loop does at most one lookup per pass and one sleep after each miss, so six misses
        // cost about 60 seconds before the exception.
        do
        {
            try
            {
                // A null result makes the length() call below throw inside this try. That case is
                // logged and retried exactly like a missing entry.
                foundSyncConfigurations = this.cluster
                        .getDirectory().lsOne(directoryEntryToFind);

                // The listing must be non-empty and start with the full entry path; a partial or
                // unrelated listing counts as a miss.
                if (foundSyncConfigurations.length() != 0 && 
                        foundSyncConfigurations.startsWith(directoryEntryToFind))
                {
                    logger.info(String.format("COORDINATOR %s@%s IS VERIFIED", coordinator, targetDataService));            
                    // The two-second pause after the entry is found comes before the sync command
                    // is sent to the coordinator.
                    Thread.sleep(2000);
                    foundCoordinator = true;
                    break;
                }
            }
            catch (Exception e)
            {
                logger.warn("EXCEPTION WHILE VERIFYING COORDINATOR: " + e);
            }

            logger.info(String.format("WAITING FOR COORDINATOR %s@%s TO APPEAR IN THE CLUSTER DIRECTORY", coordinator, targetDataService));
            
            try
            {
                // If this sleep is interrupted, retryCount is not incremented, so the interrupted
                // pass does not count toward MAX_RETRY_COUNT.
                Thread.sleep(RETRY_INTERVAL * 1000);
                // Trace for a run that never finds the entry: lookup, sleep, count=1, and so on
                // until count=6, when the while condition ends the loop with foundCoordinator
                // still false.
                retryCount++;
                logger.info("VERIFYING COORDINATOR, RETRY="+retryCount);
            }catch (InterruptedException ignore) {}
        }
        while (foundCoordinator == false && retryCount < MAX_RETRY_COUNT);
        
        // The failure is reported only after every retry has run; an exception in any single
        // lookup is never thrown from here.
        if (foundCoordinator == false)
        {
            String messageFormat =         
                "COORDINATOR %s@%s DID NOT APPEAR IN THE CLUSTER DIRECTORY WITHIN %d SECONDS\n" +
                "CHECK TO BE SURE THE MANAGER IS RUNNING ON HOST %s.\n";
                
            // The reported wait is computed as MAX_RETRY_COUNT × RETRY_INTERVAL, so it stays
            // correct if either constant changes.
            throw new ClusterManagerException(
                String.format(messageFormat, coordinator, targetDataService,
                        (MAX_RETRY_COUNT * RETRY_INTERVAL), coordinator));
        }        
           
        // Execute the sync command.
        executeMethodOnManager(targetDataService, "syncConfigurations",
                coordinator, ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS);
    }

    /**
     * Returns the member name of the manager that commands for this data service should be sent
     * to. Lookup order is the local member for a composite service, then the directory root entry
     * for the service, then a scan of the known managers.
     */
    private String getManagerForService(String dataServiceName) throws ClusterManagerException
    {
        String managerForService = null;
    	
        // Is this a composite data service?
        // For composite data services the manager is ourself.
        if (ClusterManagementHelper.clusterIsCompositeDataService(dataServiceName))
        {
            // A composite service is handled by this process itself, so no directory lookup is
            // done.
            managerForService = cluster.getServiceMgr().getMemberName();
            return managerForService;
        }

        // Normal data service.
    	try 
    	{
    		// The root entry of the service is expected to list a single manager name; any
    		// exception here is wrapped with the service name.
    		managerForService = cluster.getDirectory().lsOne(String.format("/%s", dataServiceName));
    	} catch (Exception e)
    	{
    		throw new ClusterManagerException( String.format(
                        "Unable to get manager for data service '%s'' status.\n%s", dataServiceName, e));
    	}

        // The answer is rejected if it is empty, null, or has more than one path segment. For
        // example, "db1" passes, while "a/b" or "/db1" (which splits into "" and "db1") leads to
        // the manager scan.
        if (managerForService == null || 
                managerForService.length() ==  0 || 
                managerForService.split("/").length > 1)
        {
            // Each known manager is added in turn and the service root is listed again. The first
            // manager for which neither step throws ends the scan, whatever the listing returned.
            for (String managerName : cluster.clusterGetDataServiceManagers(dataServiceName))
            {
                try
                {
                    cluster.clusterAddManager(dataServiceName, managerName);
                            
                    // This next statement detects if we are connected to the re-configured service.  If the service can't
                    // be found, this will throw an exception so the loop continues.
                    managerForService = cluster.getDirectory().lsOne(String.format("/%s", dataServiceName));
                                       
                    // We're done.
                    break;
                }
                catch (Exception e)
                {
                    // A failed manager is reported only at diagnostic level and the scan moves on
                    // to the next one; if none succeed, the check below throws.
                    CLUtils.println(String.format("could not connect to manager %s@%s",dataServiceName,managerName),CLLogLevel.diag);
                    continue;
                }                
            }
        }

        // The result of the scan gets the same check as the first lookup, so an unusable answer
        // after all managers have been tried ends in ClusterManagerException.
        if (managerForService == null || 
                managerForService.length() == 0 || 
                managerForService.split("/").length > 1)
        {
            throw new ClusterManagerException(
                    String.format(
                            "Unable to connect to a manager for data service '%s'",
                            dataServiceName));
        }

        // Once the check has passed, this split removes only a trailing slash, for example turning
        // "db1/" into "db1".
        managerForService = managerForService.split("/")[0];
        return managerForService;
    }
    
    public Object executeHelperMethod(String targetDataService, String command, Object... params) 
        throws ClusterManagerException
	{
		// Uses ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, so callers that need a longer or
		// unbounded wait must call executeHelperMethodWithTimeout instead.
		return executeHelperMethodWithTimeout(targetDataService, command, ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, params);
	}

	public Object executeHelperMethodWithTimeout(String targetDataService, String command,
			long timeout, Object... params) throws ClusterManagerException
	{
		// Every call looks up the manager again; there is no caching, so a change of manager
		// between two calls is followed.
		String managerForService = getManagerForService(targetDataService);
		return executeMethodOnManager(targetDataService, command, managerForService, timeout, params);
	}

    /**
     * Builds the command path and runs it on the given manager; every failure comes back as
     * ClusterManagerException carrying that path.
     */
    private Object executeMethodOnManager(String targetDataService,
            String command, String managerForService, long timeout, Object... params)
            throws ClusterManagerException
    {
        String paramsToString = "";
        // Each parameter adds a space and its toString text, and null becomes the word null. For
        // example, params ("ds1", true) give the suffix " ds1 true", so the path ends
        // "/dataSourceOnline ds1 true".
        if (params != null)
        {
            for (Object param : params)
            {
                if (param == null)
                    paramsToString += " null";
                else
                    paramsToString += " " + param.toString();
            }
        }
        // Path layout: /<data
        // service>/<manager>/manager/ClusterManagementHelper/<command><params>, the same prefix
        // that syncConfigurations waits for in the directory.
        String commandPath = String.format("/%s/%s/manager/ClusterManagementHelper/%s%s", targetDataService,
                managerForService, command, paramsToString);
        
        // The debug trace is printed only when the helper is not acting as a client.
        if (!cluster.isClient)
			CLUtils.println(String.format("%s: executing: %s", this.getClass().getSimpleName(), commandPath),
					CLLogLevel.debug);

        try
        {
            return this.cluster.executePhysicalCommand(commandPath, timeout);
        }
        catch (Exception e)
        {
            // Both the path and the cause are kept, so the caller sees exactly which command and
            // arguments failed.
            throw new ClusterManagerException(String.format("Failed to execute '%s'\nReason=%s", commandPath, e),
                    e);
        }
    }

}
