package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.exec.ArgvIterator;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Replicator, policy manager and cluster operations exposed by the manager.
 */
public class ClusterManagementHelper implements ResourceNotifier, Traceable,
        ClusterManagementHelperMBean
{
    private RouterManagerProxy                      routerManagerProxy              = null;
    private ReplicatorManagerProxy                  replicatorManagerProxy          = null;
    private ServiceManagerHelperProxy               serviceMgrHelper                = null;
    
    private ServiceManagerMBean                     serviceMgr                      = null;
    private ClusterDispatchManager                  dispatchMgr                     = null;
    
    private String clusterName;
    
    // -----/* Replicator control and monitoring commands */-----

    // Helper method to put a replicator online with the given options.
    private String replicatorOnline(String dataServiceName, String replName,
            ArgvIterator argvIterator, boolean async, boolean checkForOnlineMaster)
            throws ClusterManagerException
    {
        String role = replicatorManagerProxy.getRole(replName);
        String fromEvent = null;
        String toEvent = null;
        // -1 means the option was not given. Only values of 0 or more are forwarded, so seqno 0 is
        // still sent.
        long toSeqno = -1;
        String heartbeat = null;
        long toTime = -1;
        long skip = 0;
        String skipSeqnos = null;

        // Do not endlessly try to go online if already in that state!
        if (replicatorManagerProxy.getState(replName).contains(ResourceState.ONLINE.toString())
                && !isForceMode())
              return String.format("Replicator '%s' is already ONLINE",
                                  replName);

        // Get the current master, if it exist.
        TungstenProperties currentMaster = null;
        checkForOnlineMaster = false;

        if (checkForOnlineMaster && (!isForceMode()) && !role.equals(DataSourceRole.master.toString()))
        {
            currentMaster = dataServiceGetActivePrimary(dataServiceName,
                    DataSourceRole.any.toString());
        }

        // Return An error if there's an ONLINE master already
        if (role.equals("master") && !isForceMode() && currentMaster != null
                && !(currentMaster.getString("name").equals(replName)))
              throw new ClusterManagerException(
                            String
                                    .format(
                                            "Unable to put replicator '%s' ONLINE as a master\nDataSource '%s' is already the master",
                                            replName, currentMaster
                                                    .getString("name")));

        // If the replicator's role is 'slave' and it is not an async call, check
        // that the master is "online"
        if (role.equals("slave") && !async && checkForOnlineMaster
                && !isForceMode())
        {
            if (currentMaster == null)
                throw new ClusterManagerException(
                        String
                                .format(
                                        "Unable to put replicator '%s' ONLINE\nbecause no master exists",
                                        replName));

            // Check the master is "online"
            String replicatorState = replicatorManagerProxy
                    .getState(currentMaster.getString("name"));
            if (!replicatorState.equals("ONLINE"))
                throw new ClusterManagerException(
                        String
                                .format(
                                        "Unable to put replicator '%s' ONLINE\nbecause the current master '%s' is in state %s",
                                        replName, currentMaster
                                                .getString("name"),
                                        replicatorState));
        }

        // Build the arguments properties object.
        TungstenProperties paramProps = new TungstenProperties();
        // Each flag consumes the next token as its value. For example, "seqno 500 heartbeat hb1"
        // gives toSeqno=500 and heartbeat="hb1".
        while (argvIterator.hasNext())
        {
            String curArg = argvIterator.next();
            try
            {
                if ("event".equals(curArg))
                    fromEvent = argvIterator.next();
                else if ("skip".equals(curArg))
                    throw new ClusterManagerException(
                            "Skip option is no longer supported; use skip-seqno instead",
                            null);
                else if ("event".equals(curArg))
                    toEvent = argvIterator.next();
                else if ("seqno".equals(curArg))
                    toSeqno = Long.parseLong(argvIterator.next());
                else if ("heartbeat".equals(curArg))
                    heartbeat = argvIterator.next();
                else if ("time".equals(curArg))
                    toTime = getDatetimeMillis(argvIterator.next(),
                            "yyyy-MM-dd_HH:mm:ss");
                else if ("skip-seqno".equals(curArg))
                    skipSeqnos = argvIterator.next();
                else
	                    throw new ClusterManagerException(
	                            "Unrecognized option: " + curArg, null);
            }
            catch (ClusterManagerException e)
            {
                // ClusterManagerException is rethrown unchanged so its specific message survives:
                // unrecognized option, the unsupported skip flag, or the date-format error from
                // getDatetimeMillis. Without this catch it would be swallowed by the generic
                // wrapper below.
                throw e;
            }
            catch (Exception e)
            {
                // Any other failure while reading a flag's value becomes a generic argument error
                // with the cause attached. For example, a NumberFormatException from a non-numeric
                // seqno ends up here.
                throw new ClusterManagerException(
                        "Missing or invalid argument to flag: " + curArg, e);
            }
        }
        if (skip > 0)
            paramProps.setLong("skipApplyEvents", skip);
        // Only options that were actually given are put into paramProps. With no arguments an
        // empty property set is passed, which is a plain online.
        if (fromEvent != null)
            paramProps.setString("extractFromId", fromEvent);
        if (toEvent != null)
            paramProps.setString("toEventId", toEvent);
        if (toSeqno >= 0)
            paramProps.setLong("toSeqno", toSeqno);
        if (heartbeat != null)
            paramProps.setString("toHeartbeat", heartbeat);
        if (toTime >= 0)
            paramProps.setLong("toTimestamp", toTime);
        if (skipSeqnos != null)
            paramProps.setString("skipApplySeqnos", skipSeqnos);

        // The role read at the start is passed through unchanged. With async=false this call
        // returns only once the replicator is online, which is why the messages below differ.
        replicatorManagerProxy.online(replName, role, paramProps, async);

        // If NOT async, then we are already ONLINE at this point
        if (!async)
            return String.format("Replicator '%s' is now ONLINE", replName);

        return String.format("Replicator '%s' set to go ONLINE", replName);
    }

    public String replicatorOfflineDeferred(String dataServiceName, String replName,
            ArgvIterator argvIterator) throws ClusterManagerException
    {
        String toEvent = null;
        long toSeqno = -1;
        String heartbeat = null;
        long toTime = -1;

        // A replicator that is OFFLINE but also in ERROR is not treated as already offline, so the
        // deferred request still goes ahead. The state is fetched twice, once per condition.
        if (replicatorManagerProxy.getState(replName).contains(ResourceState.OFFLINE.toString())
        && !replicatorManagerProxy.getState(replName).contains("ERROR"))
			return String.format("Replicator '%s' is already OFFLINE",
                                 replName);

        // Build the arguments properties object.
        TungstenProperties paramProps = new TungstenProperties();
        while (argvIterator.hasNext())
        {
            String curArg = argvIterator.next();
            try
            {
                if ("event".equals(curArg))
                    toEvent = argvIterator.next();
                else if ("seqno".equals(curArg))
                    toSeqno = Long.parseLong(argvIterator.next());
                else if ("heartbeat".equals(curArg))
                    heartbeat = argvIterator.next();
                else if ("time".equals(curArg))
                    toTime = getDatetimeMillis(argvIterator.next(),
                            "yyyy-MM-dd_HH:mm:ss");
                else
                    throw new ClusterManagerException(
                            "Unrecognized option: " + curArg, null);
            }
            catch (ClusterManagerException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                // The original exception is not attached here, so only the flag name reaches the
                // caller.
                throw new ClusterManagerException(
                        "Missing or invalid argument to flag: " + curArg, null);
            }
        }
        if (toEvent != null)
            paramProps.setString("atEventId", toEvent);
        if (toSeqno >= 0)
            paramProps.setLong("atSeqno", toSeqno);
        if (heartbeat != null)
            paramProps.setString("atHeartbeat", heartbeat);
        if (toTime >= 0)
            paramProps.setLong("atTimestamp", toTime);

        // A deferred offline needs at least one point to stop at: event, seqno, heartbeat or time.
        // Only options that were supplied add keys, so an empty argument list lands here.
        if (paramProps.size() == 0)
            throw new ClusterManagerException(
                    "No options provided for offline deferred operation");

        replicatorManagerProxy.offlineDeferred(replName, paramProps);

        return String.format("OFFLINE DEFERRED REQUEST QUEUED FOR REPLICATOR '%s'",
                             replName);
    }

    /**
     * Parses a timestamp in the given pattern into epoch milliseconds, using the JVM's default
     * time zone. A parse failure is reported as ClusterManagerException, quoting both the format
     * and the input.
     */
    private long getDatetimeMillis(String datetimeString, String format)
            throws Exception
    {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. It is
        // lenient by default, so out-of-range fields roll over instead of failing.
        DateFormat formatter = new SimpleDateFormat(format);
        // The -1 is never returned: parse either yields a date or throws.
        long dateMillis = -1;

        try
        {
            // DateFormat.parse(String) may stop before the end of the text, so trailing characters
            // after a valid date are ignored.
            Date date = formatter.parse(datetimeString);
            dateMillis = date.getTime();
        }
        catch (ParseException e)
        {
            throw new ClusterManagerException("Date must conform to format "
                    + format + ": " + datetimeString);
        }

        return dateMillis;
    }

    public String replicatorOffline(String dataServiceName, String replName)
            throws ClusterManagerException
    {
        // The public form always passes force=true, so the already-offline check is skipped and
        // offline is always sent.
        return replicatorOffline(dataServiceName, replName, true);
    }

    public String replicatorHeartbeat(String dataServiceName, String replName, String heartbeatName)
            throws ClusterManagerException
    {
        return replicatorManagerProxy.heartbeat(replName, heartbeatName);
    }

    // Helper function to set replicator offline.
    private String replicatorOffline(String dataServiceName, String replName,
            boolean force) throws ClusterManagerException
    {
        // The already-offline short-cut applies only when neither the force flag nor force mode is
        // set. An OFFLINE replicator in ERROR is still sent offline again.
        if ((!force)
                && !isForceMode()
                && replicatorManagerProxy.getState(replName).contains(ResourceState.OFFLINE.toString())
                && !replicatorManagerProxy.getState(replName).contains("ERROR"))
        {
            return String.format("Replicator '%s' is already OFFLINE", replName);
        }

        replicatorManagerProxy.offline(replName);
        return String.format("Replicator '%s' is now OFFLINE", replName);
    }

    public String replicatorToMaster(String dataServiceName, String replName)
            throws ClusterManagerException
    {
        String role = replicatorManagerProxy.getRole(replName);

        // In force mode the role is set again even when the replicator is already master.
        if (role.equals("master") && !isForceMode())
            return String.format("Replicator '%s' is already a 'master'",
                    replName);

        // Set the role here.
        replicatorManagerProxy.setRoleToMaster(replName);
        return String.format("Replicator '%s' now has role 'master'", replName);
    }

    public String replicatorToRelay(String dataServiceName, String replName,
            String masterVIP) throws ClusterManagerException
    {
        String masterUri = String.format("thl://%s/", masterVIP.trim());

        replicatorManagerProxy.setRoleToRelay(replName, masterUri);

        return String.format(
                "Replicator '%s' is now a 'relay' of replicator '%s'",
                replName, masterVIP);
    }

    public String replicatorShunned(String dataServiceName, String replName) throws ClusterManagerException
    {
    	replicatorManagerProxy.setShunned(replName);
        return String.format("Replicator '%s' now has role 'SHUNNED'", replName);
    }
    public String replicatorServiceCommand(String dataServiceName, String replName, String command) throws ClusterManagerException
    {
        // Targets the replicator component on that host, for example "db1" becomes
        // "db1/replicator".
        String hostPlusComponent = replName + "/"
                + "replicator";
        return clusterServiceCommand(hostPlusComponent, command);
    }

    // Set the replicator role to slave of the current primary
    public String replicatorToSlaveNoMaster(String dataServiceName, String replName) throws ClusterManagerException
    {
        return replicatorToSlave(dataServiceName, replName, null);
    }

    /**
     * Set the replicator to be a slave
     *
     * @param dataServiceName The data service of the replicator
     * @param replName The replicator to change
     * @param masterName The master to follow; if null, the current primary
     * @return A status message
     * @throws ClusterManagerException If there is no master to follow
     */
    public String replicatorToSlave(String dataServiceName, String replName,
            String masterName) throws ClusterManagerException
    {
        // Find the master to use for allocation.
        if (masterName == null)
        {
            // With no master named, the data service's current primary is followed. If there is
            // none, an exception is thrown before any role change.
            TungstenProperties currentMaster = dataServiceGetPrimary(dataServiceName, false, false, false);
            if (currentMaster == null)
                throw new ClusterManagerException(
                        String
                                .format(
                                        "Cannot set Replicator '%s' to slave because\nthere is no current master",
                                        replName));

            masterName = currentMaster.getString("name");
        }

        // Done if we are already a slave.
        String role = replicatorManagerProxy.getRole(replName);

        String master = replicatorManagerProxy.getMaster(replName);
        // Skips the change only when the replicator is already a slave of the same master. A slave
        // of a different master is re-pointed to the new one.
        if (role.equals(DataSourceRole.slave.toString())
                && masterName.equals(master))
            return String.format(
                    "Replicator '%s' is already a slave of '%s'", replName,
                    master);

        // Set the role here.
        replicatorManagerProxy.setRoleToSlave(replName, String.format("thl://%s/", masterName));
        return String.format("Replicator '%s' is now a slave of replicator '%s'", replName, masterName);
    }

    // -----/* Backup and restore commands */-----

    public String replicatorBackup(String dataServiceName, String replName, String backupAgentName, String storageAgentName, int timeout)
            throws ClusterManagerException
    {
        CLUtils
                .println(String.format(
                        "Replicator '%s' starting backup", replName));

        // A null URI is reported as an incomplete backup in the returned message rather than
        // thrown as an error.
        String uri = replicatorManagerProxy.backup(replName, backupAgentName, storageAgentName, timeout);
        if (uri == null)
            return String
                    .format(
                            "Backup of dataSource '%s' did not complete; check replicator status",
                            replName);
        else
            return String.format(
                    "Backup of dataSource '%s' succeeded; uri=%s", replName,
                    uri);
    }

    public String replicatorRestore(String dataServiceName, String replName, String uri, int timeout)
            throws ClusterManagerException
    {
        CLUtils.println(
                String.format("REPLICATOR '%s' STARTING RESTORE", replName),
                CLLogLevel.normal);

        // Unlike backup, a failed restore is raised as an exception rather than returned as a
        // message.
        if (replicatorManagerProxy.restore(replName, uri, timeout))
            return String.format(
                    "DataSource '%s' was successfully restored.", replName);
        else
            throw new ClusterManagerException(String.format(
                    "Unable to restore dataSource '%s'", replName));
    }

    /**
     * Purges a single replicator, using the purge timeout from the manager
     * properties (default 120 seconds).
     * @param replHost Host or fully qualified name of a data source
     */
    public int replicatorPurge(String dataServiceName, String replHost) throws ClusterManagerException
    {
        // retrieve default policy timeout
        int timeoutSeconds = this.clusterGetIntProperty(
                "policy.liveness.purgeTimeout", 120);
        // Seconds are converted to milliseconds, so 120 becomes 120000. The int product overflows
        // for timeouts above 2147483 seconds.
        return replicatorManagerProxy.purge(replHost, timeoutSeconds * 1000);
    }

    public String replicatorFlush(String dataServiceName, String replHost) throws ClusterManagerException
    {
        // Send flush; timeout default to indefinite
        String flushSeqno = replicatorManagerProxy.flush(replHost, Long.MAX_VALUE);
        return flushSeqno;
    }

    public String replicatorWaitForAppliedSequenceNumber(String dataServiceName, String hostName, String seqno,
            String timeout) throws ClusterManagerException
    {

        if (seqno != null)
        {
            // "-1" is rejected before waiting. A null seqno skips the wait entirely.
            if (seqno.equals("-1"))
                throw new ClusterManagerException(
                        String
                                .format(
                                        "Internal replicator error: Cannot wait for a seqno=%s",
                                        seqno));

            CLUtils
                    .println(
                            String
                                    .format(
                                            "WAITING UP TO %s SECONDS FOR SLAVE '%s' TO CATCH UP TO SEQNO=%s",
                                            timeout, hostName, seqno),
                            CLLogLevel.normal);

            // Long.valueOf throws an unchecked NumberFormatException for a non-numeric timeout,
            // which is not converted to ClusterManagerException.
            replicatorManagerProxy.pollForAppliedSequenceNumber(hostName, seqno, Long.valueOf(timeout));
        }

        return String.format("SLAVE '%s' IS NOW CAUGHT UP TO AT LEAST SEQNO=%s", hostName, seqno);
    }

    // -----/* Policy control commands */-----

    public String policyManagerGetMode()
    {
        String policyManagerMode = "";
        policyManagerMode = serviceMgr.thePolicyManagerMode();
        return policyManagerMode;
    }

    public String policyManagerSetMode(String mode) throws ClusterManagerException
    {
        String policyManagerMode = "";
        // The mode is lower-cased before it is sent. The router is then given the mode the service
        // manager returns, not the caller's string.
        policyManagerMode = serviceMgrHelper.setPolicyManagerMode(mode
                .toLowerCase());
        // Router maintenance mode is kept in step with the policy manager mode.
        routerManagerProxy.setMaintenanceMode(policyManagerMode);

        return policyManagerMode;
    }

    public void policyManagerSetMyMode(String mode) throws Exception
    {
        serviceMgr.policyManagerMode(mode);
    }

    public String clusterOnline(String dataServiceName) throws ClusterManagerException
    {
        return allDataSourcesToState(dataServiceName, true);
    }

    public String clusterOffline(String dataServiceName) throws ClusterManagerException
    {
        return allDataSourcesToState(dataServiceName, false);
    }

    public String clusterCheck(String schemaTable, String rowSpan) throws ClusterManagerException
    {
        String theCurrentMasterName = getActiveOnlineMaster("Consistency check");

        return replicatorManagerProxy.consistencyCheck(theCurrentMasterName, schemaTable, rowSpan);
    }

    public String clusterFlush() throws ClusterManagerException
    {
        String theCurrentMasterName = getActiveOnlineMaster("Flush");

        return "Master log is synchronized with database at sequence number: "
                + replicatorManagerProxy.flush(theCurrentMasterName, Long.MAX_VALUE);
    }

    public String clusterHeartbeat(String dataServiceName, String heartbeatName) throws ClusterManagerException
    {
        // A single heartbeat name is wrapped in an iterator so both entry points share one code
        // path.
        String[] args = {heartbeatName};
        return clusterHeartbeatWithArgs(dataServiceName, new ArgvIterator(args));
    }

    public String clusterHeartbeatWithArgs(String dataServiceName, ArgvIterator argvIterator)
            throws ClusterManagerException
    {
        try
        {
            // Find the active primary master for the data service; the
            // heartbeat is issued through it.
            TungstenProperties theCurrentMaster = getActivePrimaryDataServiceMaster(dataServiceName);

            String theCurrentMasterDataService = theCurrentMaster
                    .getString("dataServiceName");
            String replName = theCurrentMaster.getString("name");

            // The active primary may belong to another data service. The console then shows which
            // master the heartbeat goes through.
            if (!theCurrentMasterDataService.equals(dataServiceName))
                CLUtils
                        .println(String
                                .format(
                                        "ISSUING HEARTBEAT THROUGH MASTER '%s'",
                                        dataSourceFQN(theCurrentMaster)));

            String heartbeatName = null;
            if (argvIterator.hasNext())
            {
                heartbeatName = argvIterator.next();
            }
            else
            {
                // Without a name argument the heartbeat is called "DEFAULT".
                heartbeatName = "DEFAULT";
            }

            // The heartbeat is dispatched to the master's own data service, not necessarily the
            // one requested.
            String result = dispatchMgr.replicatorHeartbeat(
                    theCurrentMasterDataService, replName, heartbeatName);

            String msg = String.format("HEARTBEAT '%s' INSERTED",
                    heartbeatName);

            // Append the replicator output, if any.
            if (result != null)
                msg = msg + "\n" + result;

            return msg;
        }
        catch (Exception e)
        {
            // Every failure, including ClusterManagerException, is rewrapped. Only the localized
            // message is kept and the cause is dropped.
            throw new ClusterManagerException(String.format(
                    "UNABLE TO COMPLETE A CLUSTER HEARTBEAT.\nREASON:\n%s",
                    e.getLocalizedMessage()));
        }

    }

    public String clusterGetMemberName()
    {
        return serviceMgr.getMemberName();
    }

    public String clusterGetName()
    {
        return clusterName;
    }

    public boolean clusterSendNotifications(boolean enableFlag)
            throws ClusterManagerException
    {
        // A null default means the property is read with no fallback value.
        boolean prevState = clusterGetBooleanProperty(
                "manager.notifications.send", null);
        // The send flag is changed only when it differs from the current value. Otherwise the
        // current value is returned and nothing is sent.
        if (prevState != enableFlag)
        {
            CLUtils.println(String.format("%s SENDING OF ROUTER NOTIFICATIONS",
                    enableFlag ? "ENABLING" : "DISABLING"),
                    CLLogLevel.detailed);
            return serviceMgrHelper.sendNotifications(enableFlag);
        }
        else
            return prevState;
    }

    public void clusterSyncPoint(String reason, String source,
            ResourceState state)
    {
        serviceMgr.sync(reason, source, state);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.cluster.manager.ClusterManagementHelperMBean#clusterGetProperty(java.lang.String)
     */
    public String clusterGetProperty(String key)
    {
        return serviceMgr.getManagerProperties().getString(key);
    }

    /**
     * Retrieves a property and forces it be a boolean.
     * 
     * @param key The property key
     * @param defaultValue The default value to assign
     * @return Non-null boolean
     */
    public boolean clusterGetBooleanProperty(String key, Boolean defaultValue)
    {
        if (defaultValue != null)
        {
            return serviceMgr.getManagerProperties().getBoolean(key,
                    defaultValue.toString(), true);
        }
        else
        {
            return serviceMgr.getManagerProperties().getBoolean(key);
        }

    }

    /**
     * Retrieves a property and forces it be an int.
     * 
     * @param key The property key
     * @return Non-null int
     */
    public int clusterGetIntProperty(String key)
    {
        return serviceMgr.getManagerProperties().getInt(key);
    }

    public int clusterGetIntProperty(String key, int defaultValue)
    {
        return serviceMgr.getManagerProperties().getInt(key,
                String.valueOf(defaultValue), false);
    }

    /**
     * Sets the cluster name
     * 
     * @param clusterName the cluster name to set
     */
    public void clusterSetName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    public String clusterConfigSync() throws ClusterManagerException
    {
        routerManagerProxy.sync(clusterName);

        return String.format("Cluster configuration has been synchronized");
    }

    public Map<String, Map<String, Map<String, TungstenProperties>>> clusterGetRouters()
    {
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = null;
        
        try
        {
            // Any failure is ignored and null is returned, so callers must handle a null map.
            allRoutersMap = routerManagerProxy.getAllRoutersMap(this.clusterName, "*");
        }
        catch(Exception ignored)
        {}

        return allRoutersMap; 
    }

    public Map<String, TungstenProperties> clusterGetRouterDataSources(String dataServiceName) throws ClusterManagerException
    {
        return routerManagerProxy.getRouterDataSources(dataServiceName, "*");
    }
}
