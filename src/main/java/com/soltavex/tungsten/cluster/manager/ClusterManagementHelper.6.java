package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceAlertStatus;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Manages commands to a cluster.
 */
public class ClusterManagementHelper implements ResourceNotifier, Traceable,
        ClusterManagementHelperMBean
{
    private static Logger        logger                             = Logger
                                                                            .getLogger(ClusterManagementHelper.class);
    /**
     * This field is never assigned in the code shown. It must be set before any state-change
     * method runs, since each of them dereferences it.
     */
    private RouterManagerProxy   routerManagerProxy                 = null;
    /**
     * This must be set before dataSourceBackup reaches its master restore step, which reads the
     * policy manager mode from it.
     */
    private ServiceManagerHelperProxy              serviceMgrHelper                   = null;
    private String               clusterName;

    /**
     * Responsible for setting a Data Source ONLINE. Applies only to master and
     * slave data sources. The data source must be in state OFFLINE and, unless
     * composite, its role must match the replicator role.
     * 
     * If the role is 'master' and the data source is not composite, then the
     * VIP is bound.
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param propagateToComposite
     * @return
     * @throws ClusterManagerException
     */
    public String dataSourceOnline(String dataServiceName,
            String dataSourceName, boolean propagateToComposite)
            throws ClusterManagerException
    {
        StringBuilder builder = new StringBuilder();

        // Get and check Data Source properties.
        TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);

        // Standby data sources cannot be put ONLINE.
        DataSourceRole role = DataSourceRole.valueOf(ds.getString("role"));
        // valueOf throws IllegalArgumentException for a role name that is not a DataSourceRole
        // constant, before any state is changed.
        if (role == DataSourceRole.standby)
            return String
                    .format("You cannot set standby Data Source '%s' to ONLINE",
                            dataSourceFQN(dataServiceName, dataSourceName));

        // The state MUST be OFFLINE
        boolean isComposite = ds.getBoolean("isComposite", "false", false);
        String state = ds.getString("state");
        // Asking for ONLINE when already ONLINE is answered with a message. Any state other than
        // OFFLINE is an error.
        if (state.equals(ResourceState.ONLINE.toString()))
            return String.format("DataSource '%s' is already ONLINE",
                    dataSourceName);

        if (!(state.equals(ResourceState.OFFLINE.toString())))
            throw new ClusterManagerException(
                    String.format(
                            "DataSource '%s' is in state %s and must be in state OFFLINE prior to ONLINE",
                            dataSourceName, state));

        // The replicator role MUST match Data Source role.
        String dsRole = ds.getString("role");
        // Composite data sources skip the replicator role match, the read-only check and the VIP
        // bind.
        if (isComposite == false)
        {
            String replicatorRole = replicatorGetRole(dataServiceName,
                    dataSourceName);
            if (!dsRole.equals(replicatorRole))
                throw new ClusterManagerException(
                        String.format(
                                "DataSource role of '%s' differs from the replicator role of '%s'",
                                dsRole, replicatorRole));

            // Slave/Master must be in READ-ONLY/writable mode.
            String message = null;
            // A read-only mismatch is reported in the result but does not stop the data source
            // going ONLINE.
            if ((message = dataSourceCheckReadOnly(ds)) != null)
            {
                builder.append(message).append("\n");
            }

            // If the Data Source is a master, we need to bind the VIP
            if (dsRole.equals(DataSourceRole.master.toString()))
            {
                // Verify if the VIP needs to be bound.
                String vipStatus = null;
                // A null result means no bind took place. Connections are refreshed and vipIsBound
                // is set only after an actual bind.
                if ((vipStatus = dataSourceVIPBind(dataServiceName,
                        dataSourceName)) != null)
                {
                    builder.append(vipStatus);
                    // Refresh connections if need be
                    builder.append(clusterVIPRefresh(dataServiceName, ds));
                    ds.setBoolean("vipIsBound", true);
                }
            }
        }

        // Do we need to inform the composite data service?
        String compositeDataService = dataSourceGetParentService(
                dataServiceName, dataSourceName);
        // A propagation failure is only printed. The local state change below still happens.
        if (propagateToComposite && (compositeDataService != null))
        {
            try
            {
                propagateToComposite(compositeDataService, dataServiceName,
                        dataSourceName, ds.getString("role"),
                        ResourceState.ONLINE);
            }
            catch (Exception warning)
            {
                CLUtils.println(String
                        .format("WARNING: Exception while propagating state to composite data service\n%s",
                                warning.getLocalizedMessage()));
            }
        }
        // Update service representation.
        ds.setString("alertStatus", DataSourceAlertStatus.OK.toString());
        ds.setString("alertMessage", "");
        ds.setLong("alertTime", System.currentTimeMillis());
        // The router is updated last, after the VIP and propagation steps, so the ONLINE state is
        // published only once those are done.
        this.routerManagerProxy.setIsAvailable(dataServiceName, ds, true);
        builder.append(String.format("DataSource '%s' is now ONLINE",
                dataSourceFQN(dataServiceName, dataSourceName)));
        return builder.toString();
    }
    
    /**
     * Check repeatedly that the data source is in the given state.
     * 
     * @param dataSourceName
     * @param state
     * @param timeoutMsecs
     * @throws ClusterManagerException
     */
    public String dataSourceWaitForState(String dataServiceName,
            String dataSourceName, ResourceState state, long timeoutMsecs)
            throws ClusterManagerException
    {
        // This is an absolute deadline in milliseconds. With timeoutMsecs = 20000 the log says 20
        // seconds. Integer division truncates, so 1500 would print as 1.
        long timeout = System.currentTimeMillis() + timeoutMsecs;
        CLUtils.println(String.format(
                "WAITING UP TO %d SECONDS FOR '%s@%s' TO ENTER STATE '%s'",
                (timeoutMsecs / 1000), dataSourceName, dataServiceName,
                state.toString()), CLLogLevel.debug);

        // With timeoutMsecs of 0 or less, the state is never read and the exception below is
        // thrown immediately.
        while (System.currentTimeMillis() < timeout)
        {
            TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);
            // An unrecognised state name throws from valueOf and ends the wait early.
            ResourceState currentState = ResourceState.valueOf(ds
                .getString("state"));
            CLUtils.println(String.format(
                    "STATE OF '%s@%s' IS '%s'", dataSourceName, dataServiceName,
                    currentState.toString()), CLLogLevel.debug);
            if ( currentState == state)
                return String.format("DataSource '%s' is now %s", dataSourceName, state);
            localSleep(1);
        }

        // If we get here, the state wasn't reached.
        throw new ClusterManagerException(
                String.format("Data source '%s' failed to reach state '%s' within %d seconds",
                        dataSourceName, state, timeoutMsecs / 1000));
    }

    /**
     * Responsible for setting a Data Source OFFLINE.
     * 
     * If the role is 'master' and the data source is not composite, then the
     * VIP is released.
     * 
     * A SHUNNED data source cannot be set to OFFLINE.
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param propagateToComposite
     * @return
     * @throws ClusterManagerException
     */
    public String dataSourceOffline(String dataServiceName,
            String dataSourceName, boolean propagateToComposite)
            throws ClusterManagerException
    {
        StringBuilder builder = new StringBuilder();

        // Get and check Data Source properties.
        TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);
        if (ds == null)
            throw new ClusterManagerException(String.format(
                    "Could not get status for '%s@%s'", dataServiceName,
                    dataSourceName));
        
        String state = ds.getString("state");
        // The role is parsed before the state checks, so an unknown role throws even for a data
        // source that is already OFFLINE. SHUNNED data sources are answered with a message rather
        // than an exception.
        DataSourceRole role = DataSourceRole.valueOf(ds.getString("role"));

        // Nothing to do if already OFFLINE
        if (state.equals(ResourceState.OFFLINE.toString()))
            return String.format("DataSource '%s' is already OFFLINE",
                    dataSourceName);

        // If we are shunned, deny OFFLINE requests
        if (state.equals(ResourceState.SHUNNED.toString()))
            return String.format(
                    "DataSource '%s' is SHUNNED and cannot be set to OFFLINE",
                    dataSourceName);

        // Deal with master if not composite
        if ((role == DataSourceRole.master) && (!ds.getBoolean("isComposite")))
        {
            String vipStatus = null;
            try
            {
                vipStatus = dataSourceVIPRelease(dataServiceName,
                        dataSourceName, ds, false);
            }
            catch (ClusterManagerException e)
            {
                // Just a warning here. We don't know that the VIP was bound on
                // this DataSource
                CLUtils.println(
                        String.format(
                                "\nWARNING: COULD NOT RELEASE VIP FOR DATA SOURCE '%s'\n%s\n",
                                dataSourceName, e.getLocalizedMessage()));
            }
            if (vipStatus != null)
            {
                builder.append(vipStatus);
            }
            // The flag is cleared even when the release failed and only a warning was printed.
            ds.setBoolean("vipIsBound", false);
        }
        // Do we need to inform the composite data service?
        String compositeDataService = dataSourceGetParentService(
                dataServiceName, dataSourceName);
        if (propagateToComposite && (compositeDataService != null))
        {
            // We will not stop here on exceptions.
            try
            {
                propagateToComposite(compositeDataService, dataServiceName,
                        dataSourceName, ds.getString("role"),
                        ResourceState.OFFLINE);
            }
            catch (Exception warning)
            {
                CLUtils.println(String
                        .format("WARNING: Exception while propagating state to composite data service\n%s",
                                warning.getLocalizedMessage()));
            }
        }

        // OFFLINE is recorded as a WARN alert rather than OK.
        ds.setString("alertStatus", DataSourceAlertStatus.WARN.toString());
        ds.setString("alertMessage", "state is OFFLINE");
        ds.setLong("alertTime", System.currentTimeMillis());
        this.routerManagerProxy.setIsAvailable(dataServiceName, ds, false);
        builder.append(String.format("DataSource '%s' is now OFFLINE",
                dataSourceFQN(dataServiceName, dataSourceName)));

        return builder.toString();
    }

    /**
     * Sets the data source to FAILED and releases any virtual IP resource. This
     * command is invoked when we need to advertise a data source is not usable.
     */

    public String dataSourceFail(String dataServiceName,
            String dataSourceName, String error, boolean propagateToComposite)
            throws ClusterManagerException
    {
        StringBuilder builder = new StringBuilder();

        // Get Data Source properties.
        TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);

        // If we are master, also release the VIP
        String dsRole = ds.getString("role");
        if (dsRole.equals("master") && (!ds.getBoolean("isComposite")))
        {
            String vipStatus = null;
            try
            {
                vipStatus = dataSourceVIPRelease(dataServiceName,
                        dataSourceName, ds, false);
            }
            catch (ClusterManagerException e)
            {
                // Unlike dataSourceOffline, a failed release is put into the returned text rather
                // than printed. The data source is still set to FAILED.
                vipStatus = String
                        .format("\nWARNING: COULD NOT RELEASE VIP FOR DATA SOURCE '%s'\n%s\n",
                                dataSourceFQN(dataServiceName, dataSourceName),
                                e.getLocalizedMessage());
            }
            if (vipStatus != null)
                builder.append("\n").append(vipStatus);
            ds.setBoolean("vipIsBound", false);
        }

        // Do we need to inform the composite data service?
        String compositeDataService = dataSourceGetParentService(
                dataServiceName, dataSourceName);
        if (propagateToComposite && (compositeDataService != null))
        {
            // We will not stop here on exceptions.
            try
            {
                propagateToComposite(compositeDataService, dataServiceName,
                        dataSourceName, ds.getString("role"),
                        ResourceState.FAILED);
            }
            catch (Exception warning)
            {
                CLUtils.println(String
                        .format("WARNING: Exception while propagating state to composite data service\n%s",
                                warning.getLocalizedMessage()));
            }
        }

        ds.setString("alertStatus", DataSourceAlertStatus.CRITICAL.toString());
        ds.setString("alertMessage", error);
        ds.setLong("alertTime", System.currentTimeMillis());
        // The error text is stored both as the alert message and in the router's FAILED state.
        this.routerManagerProxy.setFailed(dataServiceName, ds, error);
        builder.append(String.format("DataSource '%s' set to FAILED",
                dataSourceName));
        return builder.toString();
    }

    /** Sets the data source alert status for a given data service. */
    public String dataSourceAlert(String dataServiceName,
            String dataSourceName, DataSourceAlertStatus status, String message)
            throws ClusterManagerException
    {
        try
        {
            StringBuilder builder = new StringBuilder();
            TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);
            this.routerManagerProxy.setAlert(dataServiceName, ds, status,
                    message);
            // Only the name and status appear. The message argument has no placeholder, and
            // String.format ignores extra arguments.
            builder.append(String.format(
                    "Data Source '%s' set to STATUS[%s]", dataSourceName,
                    status, message));
            return builder.toString();
        }
        catch (Exception e)
        {
            // Every failure, including one from the router, is returned as text, so this method
            // never throws.
            return String.format(
                    "Unable to get datasource properties for Data Source '%s'\n'%s'",
                    dataSourceName, e);
        }
    }

    /** Sets the data source to SHUNNED. */
    public String dataSourceShun(String dataServiceName, String dataSourceName,
            String reason, String lastShunError, boolean propagateToRelative)
            throws ClusterManagerException
    {
        try
        {
            StringBuilder builder = new StringBuilder();

            // Get Data Source properties.
            TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);

            // If we are master, also release the VIP. An ONLINE master may
            // only be shunned in force mode.
            String dsRole = ds.getString("role");
            ResourceState state = ResourceState
                    .valueOf(ds.getString("state"));
            boolean isComposite = ds.getBoolean("isComposite");

            if (dsRole.equals("master") && (!isComposite))
            {
                // An ONLINE non-composite master is refused outside force mode. The exception is
                // caught below and returned as text.
                if ((!isForceMode()) && state == ResourceState.ONLINE)
                    throw new ClusterManagerException(
                            String.format(
                                    "CANNOT SHUN ONLINE MASTER '%s'\nYou can override this behavior in expert mode.",
                                    dataSourceFQN(ds)));
                String vipStatus = null;
                try
                {
                    vipStatus = dataSourceVIPRelease(
                        this.clusterName, dataSourceName, ds, false);
                }
                catch (Exception e)
                {
                    builder.append(String
                            .format("WARNING: EXCEPTION WHILE RELEASING VIP ON HOST '%s'\n%s\n",
                                    dataSourceName, e.getLocalizedMessage()));
                }

                // vipIsBound is cleared here only when the release returned a status.
                // dataSourceOffline and dataSourceFail clear it in every case.
                if (vipStatus != null)
                {
                    builder.append(vipStatus);
                    ds.setBoolean("vipIsBound", false);
                }
            }

            String compositeDataService = dataSourceGetParentService(
                    dataServiceName, dataSourceName);

            // For a composite data source, the data source name is also a cluster name. Its member
            // clusters are shunned instead of informing a parent service. This check refuses any
            // ONLINE composite, whatever its role, outside force mode.
            if (isComposite && propagateToRelative)
            {
                if ((!isForceMode()) && state == ResourceState.ONLINE)
                    throw new ClusterManagerException(
                            String.format(
                                    "CANNOT SHUN ONLINE MASTER '%s'\nYou can override this behavior in expert mode.",
                                    dataSourceFQN(ds)));
                // This is a composite cluster that needs to be shunned. Send
                // all relatives down.
                this.clusterShun(dataSourceName, reason, lastShunError, false);
            }
            else if (propagateToRelative && (compositeDataService != null))
            {
                // Do we need to inform the composite data service?
                // We will not stop here on exceptions.
                try
                {
                    propagateToComposite(compositeDataService, dataServiceName,
                            dataSourceName, ds.getString("role"),
                            ResourceState.SHUNNED);
                }
                catch (Exception warning)
                {
                    CLUtils.println(String
                            .format("WARNING: Exception while propagating state to composite data service\n%s",
                                    warning.getLocalizedMessage()));
                }
            }

            ds.setString("alertStatus", DataSourceAlertStatus.SHUNNED
                    .toString());
            ds.setString("alertMessage", "");
            ds.setLong("alertTime", System.currentTimeMillis());
            this.routerManagerProxy.setShunned(dataServiceName, ds, reason,
                    lastShunError);
            builder.append(String.format("DataSource '%s' set to SHUNNED",
                    dataSourceName));
            return builder.toString();
        }
        catch (Exception e)
        {
            // Every exception is turned into a returned string, including the refusal to shun an
            // ONLINE master. Callers never see a thrown error from this method and must read the
            // text instead. dataSourceBackup prints that text and carries on with the backup.
            return e.getMessage();
        }
    }

    /**
     * Takes a data source from SHUNNED or FAILED state and moves it to the
     * OFFLINE state. Unless forced, the data source role must match the
     * replicator role and the replicator must not be SUSPECT.
     * 
     * @param dataSourceName
     * @param force
     * @throws ClusterManagerException
     */
    public String dataSourceWelcome(String dataServiceName,
            String dataSourceName, boolean force, boolean propagateToComposite)
            throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName, dataSourceName);
        DataSource ds = new DataSource(dsProps);

        // The state MUST be SHUNNED or FAILED.
        if (ds.getState() != ResourceState.SHUNNED
                && ds.getState() != ResourceState.FAILED)
            throw new ClusterManagerException(
                    String.format(
                            "DataSource '%s' is not in state SHUNNED or FAILED and cannot be welcomed",
                            ds.getName()));

        // Verify the replicator role.
        int retries = 0;
        String replRole;
        ResourceState replState;
        String dsRole = ds.getRole();
        if (!ds.isComposite())
        {
            replRole = replicatorGetRole(dataServiceName, dataSourceName);
            replState = replicatorGetState(dataServiceName, dataSourceName);
            // Only the role is re-queried, up to 10 more times, while the replicator reports
            // "unknown". replState keeps its first value. If the role is still "unknown"
            // afterwards, the role check below rejects the welcome unless forced.
            while (replRole.equals("unknown") && retries++ < 10)
            {
                if (logger.isDebugEnabled())
                    logger.debug(String.format(
                            "Trying to get current role for %s replicator, retry=%d",
                            replRole, retries));
                localSleep(1);
                replRole = replicatorGetRole(dataServiceName, dataSourceName);
            }
            // A standby data source is accepted with a slave replicator. Otherwise the roles must
            // be equal unless force mode or the force flag is set.
            if (!isForceMode()
                    && !force
                    && (!dsRole.equals(replRole))
                    && (!(dsRole.equals(DataSourceRole.standby.toString()) && replRole
                            .equals("slave"))))
                throw new ClusterManagerException(
                        String.format(
                                "Unable to welcome DataSource '%s'\nRoles differ: DataSource '%s' is '%s' and Replicator '%s' is '%s'",
                                dataSourceName, dataSourceName, dsRole,
                                dataSourceName, replRole));

            // If the replicator is SUSPECT, deny WELCOME requests.
            if (!isForceMode() && !force && replState == ResourceState.SUSPECT)
                throw new ClusterManagerException(
                        String.format(
                                "Unable to welcome DataSource '%s'\nReplicator '%s' is '%s'",
                                dataSourceName, dataSourceName, replState));
        }

        // If this is a master, we cannot have two masters.
        if (!isForceMode() && !force && dsRole.equals(DataSourceRole.master.toString()))
        {
            TungstenProperties currentMaster = dataServiceGetActivePrimary(
                    dataServiceName, DataSourceRole.master.toString());
            // Welcoming the data source that is already the active master is allowed. Only a
            // different active master blocks it.
            if ((currentMaster != null)
                    && (!currentMaster.getString("name").equals(dataSourceName)))
                throw new ClusterManagerException(
                        String.format(
                                "Unable to welcome DataSource '%s' in role '%s\nDataSource '%s' is the current master",
                                dataSourceName, dsRole,
                                currentMaster.getString("name")));

            // If we are part of the composite data source and it's role isn't
            // master, also do not welcome
            String compositeDataService = dataSourceGetParentService(
                    dataServiceName, dataSourceName);
            if (compositeDataService != null)
            {
                TungstenProperties compositeDs = dataSourceStatus(
                        compositeDataService, dataServiceName);
                if (!compositeDs.getString("role").equals(
                        DataSourceRole.master.toString()))
                    throw new ClusterManagerException(
                            String.format(
                                    "Unable to welcome DataSource '%s' in role '%s\nComposite data source '%s' has role '%s'",
                                    dataSourceName, dsRole, dataSourceFQN(
                                            compositeDataService,
                                            dataServiceName), compositeDs
                                            .getString("role")));
                ResourceState compositeDsState = ResourceState
                        .valueOf(compositeDs.getString("state"));
                // The composite data source must be ONLINE or OFFLINE. This check is skipped only
                // in force mode.
                if ((!isForceMode())
                        && (compositeDsState != ResourceState.ONLINE)
                        && (compositeDsState != ResourceState.OFFLINE))
                {
                    throw new ClusterManagerException(
                            String.format(
                                    "Unable to welcome DataSource '%s' in role '%s\nComposite data source '%s' is currently in the '%s' state.",
                                    dataSourceName, dsRole, dataSourceFQN(
                                            compositeDataService,
                                            dataServiceName), compositeDsState
                                            .toString()));
                }
            }
        }

        // Marking the data source unavailable is what moves it out of SHUNNED or FAILED. Resetting
        // the alert to OK cannot abort the welcome, because dataSourceAlert returns its errors as
        // text.
        this.routerManagerProxy.setIsAvailable(dataServiceName, dsProps, false);
        dataSourceAlert(dataServiceName, dsProps.getString("name"),
                DataSourceAlertStatus.OK, "");

        // Re-read after the router update, since dsProps still holds the state from before the
        // welcome.
        dsProps = dataSourceStatus(dataServiceName, dataSourceName);
        // Wait for the state to go to OFFLINE. Will not stay there very long
        // but we want to make sure the service transitioned out of SHUNNED.
        retries = 0;
        // This loop re-reads the state up to 20 times, sleeping between reads, and stops early at
        // OFFLINE. Because the counter is post-incremented, it holds 21 when the loop gives up.
        // That is the figure the error messages below would report.
        while ((!dsProps.getString("state").equals(
                ResourceState.OFFLINE.toString()))
                && retries++ < 20)
        {
            localSleep(1);
            try
            {
                dsProps = dataSourceStatus(dataServiceName, dataSourceName);
            }
            catch (Exception i)
            {
                // A failed re-read ends the wait at once. The message carries the last state that
                // was successfully read.
                throw new ClusterManagerException(
                        String.format(
                                "Unable to welcome DataSource '%s'\nDataSource '%s' is %s after %d retries. Reason=\n%s",
                                dataSourceName, dataSourceName, dsProps
                                        .getString("state"), retries, i));
            }
        }

        // Only SHUNNED counts as a failed welcome. Any other state still present after the wait,
        // FAILED included, is reported as the new state at the end.
        if (dsProps.getString("state").equals(ResourceState.SHUNNED.toString()))
            throw new ClusterManagerException(
                    String.format(
                            "Unable to welcome DataSource '%s'\nDataSource '%s' is in state %s after %d retries",
                            dataSourceName, dataSourceName,
                            dsProps.getString("state"), retries));

        // Do we need to inform the composite data service?
        String compositeDataService = dataSourceGetParentService(
                dataServiceName, dataSourceName);
        if (propagateToComposite && (compositeDataService != null))
        {
            // We will not stop here on exceptions.
            try
            {
                propagateToComposite(compositeDataService, dataServiceName,
                        dataSourceName, dsProps.getString("role"),
                        ResourceState.OFFLINE);
            }
            catch (Exception warning)
            {
                CLUtils.println(String
                        .format("WARNING: Exception while propagating state to composite data service\n%s",
                                warning.getLocalizedMessage()));
            }
        }

        return String.format("DataSource '%s' is now %s", dataSourceName,
                dsProps.getString("state"));
    }

    /**
     * Backup a data source using the replicator backup agent set in the
     * replicator properties.
     * 
     * @param dataSourceName
     * @return string status
     */
    public String dataSourceBackup(String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);
        Map<String, String> replProps = this.replicatorProperties(dataServiceName, dataSourceName, null);
        // If no default agent is configured, the key looked up below contains "null". Hot backup
        // then stays disabled unless such a key exists.
        String backupAgent = replProps.get("replicator.backup.default");

        String hotBackupEnabledValue = replProps.get(String.format(
                "replicator.backup.agent.%s.hotBackupEnabled", backupAgent));
        boolean hotBackupEnabled = false;

        if (hotBackupEnabledValue != null)
        {
            // Only the text "true", in any case, enables hot backup. Any other value counts as
            // false.
            hotBackupEnabled = Boolean.parseBoolean(hotBackupEnabledValue);
        }

        boolean datasourceOnline = ds.getString("state").equals(
                ResourceState.ONLINE.toString());
        // The role is parsed before the backup begins, so an unknown role aborts it before
        // anything is shunned or stopped.
        DataSourceRole role = DataSourceRole.valueOf(ds.getString("role"));

        String replName = ds.getString("host");
        boolean replicatorOnline = false;

        CLUtils.println(String.format(
                "Using the '%s' backup agent.", backupAgent));
        CLUtils.println(String.format("This agent %s hot backup.",
                (hotBackupEnabled ? "supports" : "does not support")),
                CLLogLevel.detailed);

        String backupStatus = String.format(
                "Backup of '%s' was not completed", dataSourceName);
        try
        {
            // Check whether the replicator is online.
            String repState = replicatorGetState(dataServiceName, replName).toString();
            // Any state whose name starts with ONLINE counts as the replicator being online.
            if (repState != null && repState.startsWith(ResourceState.ONLINE.toString()))
            {
                replicatorOnline = true;
            }

            // If hot backup is not enabled, shun the datasource and put the
            // replicator offline.
            if (!hotBackupEnabled)
            {
                // If the data source is online and a master, shun it.
                if (datasourceOnline
                        && (role == DataSourceRole.master))
                {
                    CLUtils.println(dataSourceShun(dataServiceName,
                            dataSourceName, "SHUNNED DURING BACKUP", "", true),
                            CLLogLevel.detailed);
                }

                // If the replicator is online, put it offline.
                if (replicatorOnline)
                {
                    CLUtils.println(replicatorOffline(dataServiceName, replName),
                            CLLogLevel.detailed);
                    // Clearing the flag makes the replicator restart after the backup. The restart
                    // also happens when the replicator was not online before the backup started.
                    replicatorOnline = false;
                }
            }

            // Perform the backup.
            backupStatus = replicatorBackup(dataServiceName, replName, null,
                    null, -1);

            // Put the replicator back ONLINE.
            if (!replicatorOnline)
            {
                CLUtils.println(replicatorOnline(dataServiceName, replName,
                        false, true), CLLogLevel.detailed);
            }

            // If the data source is online and a master welcome it back.
            if (datasourceOnline
                    && (role == DataSourceRole.master))
            {
                // The welcome runs without force, so it can still be refused, for example when
                // another master is active.
                CLUtils.println(dataSourceWelcome(dataServiceName,
                        dataSourceName, false, true), CLLogLevel.detailed);
                
                // The effective rule is that the method waits for the data source to come back
                // ONLINE only when the policy manager mode is AUTOMATIC and the cluster property
                // policy.recover.offline.datasources is true. The second clause cannot add a case
                // once the first holds. In every other case the data source is put ONLINE
                // directly, with propagation to the composite service.
                if (serviceMgrHelper.getPolicyManagerMode().equals("AUTOMATIC") && 
                        (!serviceMgrHelper.getPolicyManagerMode().equals("AUTOMATIC") || this.clusterGetBooleanProperty( "policy.recover.offline.datasources", false)))
                    CLUtils
                            .println(dataSourceWaitForState(dataServiceName, dataSourceName,
                                    ResourceState.ONLINE, 20000));
                else
                    // Put the data source online
                    CLUtils.println(dataSourceOnline(dataServiceName,
                                dataSourceName, true));
            }
        }
        catch (Exception e)
        {
            // An exception ends the backup without the restore steps. A data source shunned or a
            // replicator taken offline above stays that way.
            return (String.format("Backup failed: %s", e.getMessage()));
        }

        // backupStatus is used as the format pattern, so any '%' in it is read as a conversion.
        return (String.format(backupStatus));
    }

}
