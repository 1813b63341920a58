package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.exception.ClusterManagerRollbackException;
import com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy;
import java.util.Vector;

/**
 * Coordinates a primary switch or failover for one cluster and rolls the cluster back to its
 * earlier roles when the switch reports a rollback condition.
 */
public class ClusterManagementHelper implements ResourceNotifier, Traceable,
        ClusterManagementHelperMBean
{
    /**
     * Dereferenced without a null check on every switch, so it must be assigned before
     * switchPrimary runs.
     */
    private ReplicatorManagerProxy replicatorManagerProxy   = null;

    /**
     * Used for every rollback step without a null check, so it must be assigned before a rollback
     * can happen.
     */
    private ClusterDispatchManager       dispatchMgr               = null;

    private String clusterName;

    /**
     * Lets a trace setting steer switchPrimary into its no-candidate error path.
     */
    private TraceVectorManager           traceVectorManager        = new TraceVectorManager();

    /**
     * Returns the name of the promoted data source. Every failure ends in an exception, and
     * notifications and policy mode are still restored on the way out.
     */
    public String switchPrimary(String target, boolean isFailover,
            TungstenProperties failedPrimary) throws ClusterManagerException
    {
        String prevMode = null;
        String operation = "SWITCH";
        String theNewPrimaryName = null;
        if (isFailover)
            operation = "FAILOVER";
        try
        {
            // Notifications are held back for the whole operation, and the finally block always
            // turns them back on, even on failure.
            clusterSendNotifications(false);

            // A switch asks for the live primary. A failover cannot, so it uses the caller's
            // failed primary when given, or else looks up the failed one.
            TungstenProperties theCurrentPrimary = null;
            if (!isFailover)
                theCurrentPrimary = dataServiceGetActivePrimary(clusterName,
                        DataSourceRole.any.toString());
            else if (failedPrimary != null)
                theCurrentPrimary = failedPrimary;
            else
                theCurrentPrimary = getFailedPrimary(clusterName,
                        DataSourceRole.any);
            // failedPrimary may be null here and then prints as "null" in the message.
            if (theCurrentPrimary == null)
                throw new ClusterManagerException(
                        String.format(
                                "Unable to identify the current primary. Failed primary=:\n%s",
                                failedPrimary));
            String theCurrentPrimaryName = theCurrentPrimary.getString("name");
            // valueOf throws an unchecked exception if the stored role matches no DataSourceRole
            // constant. The finally block still runs.
            DataSourceRole primaryRole = DataSourceRole.valueOf(theCurrentPrimary
                    .getString("role"));

            // A switch needs the manager of the current primary to be active.
            if (!isFailover && !clusterMemberIsActive(theCurrentPrimaryName))
            {
                throw new ClusterManagerException(
                        String
                                .format(
                                        "THE MANAGER FOR THE CURRENT MASTER, '%s' IS NOT ACTIVE. CANNOT %s.",
                                        theCurrentPrimaryName,
                                        isFailover ? "FAIL OVER" : "SWITCH"));
            }

            // Check if datasource to promote is specified and already master
            if (target != null && theCurrentPrimaryName.equals(target))
                throw new ClusterManagerException(String.format(
                        "DataSource '%s' is already the master",
                        dataSourceFQN(clusterName, target)));

            // Identify the best slave to promote.
            TungstenProperties theNewPrimary = getSlaveToPromote(target);
            // With the manager trace "switch" at level 1, the chosen candidate is dropped so the
            // no-candidate error below can be exercised.
            if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
                    "switch", 1))
                theNewPrimary = null;
            if (theNewPrimary == null)
                throw new ClusterManagerException(
                        "Unable to switch the master because none of the slaves are\nONLINE or otherwise available to switch to.");

            // On failover inside a composite service, catch the new primary
            // up from the local THL unless it already caught up from the
            // intermediate primary.
            if (isFailover)
            {
                // Stays null when the lookup fails, and null means no catch-up is attempted.
                String parentCompositeService = null;
                try
                {
                    parentCompositeService = dataSourceGetParentService(
                            theCurrentPrimary.getString("dataServiceName"),
                            theCurrentPrimary.getString("name"));
                }
                catch (ClusterManagerException c)
                {
                    // No worries. We try.
                    CLUtils
                            .println(String
                                    .format(
                                            "WARN: UNABLE TO DETERMINE A PARENT FOR SERVICE '%s'.",
                                            theCurrentPrimary
                                                    .getString("dataServiceName")),
                                    CLLogLevel.debug);
                }
                // The local THL catch-up runs only inside a composite service, and only if the
                // candidate has not already caught up from the intermediate primary.
                if (parentCompositeService != null
                        && !caughtUpFromIntermediatePrimary(failedPrimary,
                                theNewPrimary))
                    catchUpFromLocalTHL(theNewPrimary);
            }

            theNewPrimaryName = theNewPrimary.getString("name");
            // Catches the case where no target was given and the chosen candidate turns out to be
            // the current primary.
            if (theNewPrimaryName.equals(theCurrentPrimaryName))
                throw new ClusterManagerException(
                        String
                                .format(
                                        "Data source '%s' is already the primary data source",
                                        dataSourceFQN(clusterName,
                                                theCurrentPrimaryName)));

            // Save the list of current slaves for a possible rollback.
            Vector<DataSource> currentSlaves = getCurrentSlaves(isFailover);

            // Set policy to maintenance. This is a very important step as it
            // instructs the
            // policy manager to NOT trigger a failover from our actions.
            prevMode = policyManagerGetMode();
            CLUtils.println("SET POLICY " + policyManagerSetMode("maintenance"),
                    CLLogLevel.detailed);

            String theCurrentMasterName = null;
            // On failover this stays null. Rollback only uses it on the switch path.
            if (!isFailover) // We cannot ask the current master if this is a
                             // failover
                theCurrentMasterName = replicatorManagerProxy
                        .getMaster(theCurrentPrimaryName);
            try
            {
                // Only ClusterManagerRollbackException triggers a rollback. Any other exception
                // propagates as is, with only notifications and policy restored.
                _switchPrimary(theCurrentPrimary, null, theNewPrimary,
                        isFailover);
                //
                // After a relay primary switch, send a heartbeat.
                //
                if (!isFailover && primaryRole == DataSourceRole.relay)
                {
                    // A failed heartbeat only logs a warning. The switch has already completed and
                    // is kept.
                    try
                    {
                        CLUtils
                                .println(
                                        clusterHeartbeat(clusterName,
                                                "POST-RELAY-SWITCH"),
                                        CLLogLevel.debug);
                    }
                    catch (ClusterManagerException c)
                    {
                        CLUtils
                                .println(
                                        String
                                                .format("WARNING: Unable to perform a post-switch heartbeat."));
                    }
                }

            }
            catch (ClusterManagerRollbackException c)
            {
                CLUtils
                        .println(String
                                .format(
                                        "Exception encountered during %s.\n%s\nRolling back to previous cluster state.",
                                        operation, c.toString()));
                // The current primary and the candidate are rebuilt as DataSource objects from
                // their properties for the rollback.
                physicalRollbackTo(
                        theCurrentPrimary.getString("dataServiceName"),
                        new DataSource(theCurrentPrimary),
                        theCurrentMasterName, currentSlaves, new DataSource(
                                theNewPrimary), isFailover, c
                                .getLocalizedMessage());
                // Policy is restored before the exception. The finally block then sets the same
                // mode again.
                policyManagerSetMode(prevMode);
                throw new ClusterManagerException(String.format(
                        "THE %s OPERATION WAS ROLLED BACK", operation));
            }
        }
        finally
        {
            clusterSendNotifications(true);
            if (prevMode != null)
                CLUtils.println(
                        "SET POLICY " + policyManagerSetMode(prevMode),
                        CLLogLevel.detailed);
        }
        // Reached only after a successful switch.
        return theNewPrimaryName;
    }

    /**
     * Best effort: most step failures are logged and the rollback continues. Only a failure in the
     * final block can leave this method as an exception.
     */
    private void physicalRollbackTo(String dataServiceName, DataSource master,
            String masterVIP, Vector<DataSource> slaves,
            DataSource theNewMaster, boolean isFailover, String rollbackReason)
            throws ClusterManagerException
    {
        String theNewMasterName = theNewMaster.getName();
        DataSourceRole masterRole = master.getDataSourceRole();
        String masterName = master.getName();

        TungstenProperties theMaster;
        try
        {
            // Shun every slave and put its replicator offline.
            for (DataSource slave : slaves)
            {
                // On failover the promoted slave is shunned with its own reason and is skipped
                // when slaves are recovered. It stays shunned.
                if (isFailover && slave.getName().equals(theNewMasterName))
                    CLUtils.println(dispatchMgr.dataSourceShun(
                            dataServiceName, dataServiceName, slave.getName(),
                            "REMOVED-AS-FAILOVER-CANDIDATE", "--", true));
                else
                    CLUtils.println(dispatchMgr.dataSourceShun(
                            dataServiceName, dataServiceName, slave.getName(),
                            "ROLLED-BACK", "--", true));
                // A replicator that cannot go offline does not stop the remaining slaves from
                // being shunned.
                try
                {
                    CLUtils.println(dispatchMgr.replicatorOffline(
                            dataServiceName, slave.getName()));
                }
                catch (ClusterManagerException c)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "ROLLBACK WARNING: COULD NOT PUT REPLICATOR FOR '%s' TO OFFLINE.\n%s",
                                            dataSourceFQN(dataServiceName,
                                                    slave.getName()), c));
                }
            }

            // A failover marks the master as failed; a switch shuns it and
            // then restores the role it had before the attempted switch.
            if (isFailover)
                CLUtils.println(dispatchMgr.dataSourceFail(dataServiceName,
                        dataServiceName, masterName,
                        "ABORTED-PREVIOUS-FAILOVER", true));
            else
            {
                CLUtils.println(dispatchMgr.dataSourceShun(dataServiceName,
                        dataServiceName, masterName, "ROLLED-BACK", "--", true));
                if (master.getName().equals(
                        ResourceState.ONLINE.toString()))
                {
                    try
                    {
                        CLUtils.println(dispatchMgr.replicatorOffline(
                                dataServiceName, masterName));
                    }
                    catch (ClusterManagerException c)
                    {
                        CLUtils
                                .println(String
                                        .format(
                                                "ROLLBACK WARNING: COULD NOT PUT REPLICATOR FOR '%s' TO OFFLINE.\n%s",
                                                dataSourceFQN(dataServiceName,
                                                        masterName), c));
                    }

                    // Set the roles back to what they were.
                    if (masterRole == DataSourceRole.master)
                    {
                        try
                        {
                            // The master's replicator role is restored before the data source
                            // role.
                            CLUtils.println(dispatchMgr.replicatorToMaster(
                                    dataServiceName, masterName));
                        }
                        catch (ClusterManagerException c)
                        {
                            CLUtils
                                    .println(String
                                            .format(
                                                    "ROLLBACK WARNING: COULD NOT SET REPLICATOR FOR '%s' TO MASTER.\n%s",
                                                    dataSourceFQN(
                                                            dataServiceName,
                                                            masterName), c));
                        }
                        CLUtils.println(dispatchMgr.dataSourceToMaster(
                                dataServiceName, dataServiceName, masterName));
                    }
                    else
                    {
                        // Any role other than master is restored as relay. masterVIP is the value
                        // read from getMaster before the switch, and it is null on failover.
                        try
                        {
                            CLUtils.println(dispatchMgr.replicatorToRelay(
                                    dataServiceName, masterName, masterVIP));
                        }
                        catch (ClusterManagerException c)
                        {
                            CLUtils
                                    .println(String
                                            .format(
                                                    "ROLLBACK WARNING: COULD NOT SET REPLICATOR FOR '%s' TO RELAY.\n%s",
                                                    dataSourceFQN(
                                                            dataServiceName,
                                                            masterName), c));
                        }
                        CLUtils.println(dispatchMgr.dataSourceToRelay(
                                dataServiceName, dataServiceName, masterName));
                    }
                    // The master is welcomed before it is put online.
                    CLUtils.println(dispatchMgr.dataSourceWelcome(dataServiceName,
                            dataServiceName, masterName, true, true));
                    CLUtils.println(dispatchMgr.dataSourceOnline(dataServiceName,
                            dataServiceName, masterName, true));
                    // A replicator that fails to come online only logs a warning. The data source
                    // stays online.
                    try
                    {
                        CLUtils.println(dispatchMgr.replicatorOnline(
                                dataServiceName, masterName, false, false),
                                CLLogLevel.detailed);
                    }
                    catch (ClusterManagerException c)
                    {
                        CLUtils
                                .println(String
                                        .format(
                                                "ROLLBACK WARNING: COULD NOT PUT THE REPLICATOR FOR '%s' ONLINE.\n%s",
                                                dataSourceFQN(dataServiceName,
                                                        masterName), c));
                    }
                }
            }

            // Put all of the slaves back ONLINE
            for (DataSource slave : slaves)
            {
                String slaveName = slave.getName();
                // Standby slaves are recovered back to standby.
                boolean recoverToStandby = slave.getDataSourceRole() == DataSourceRole.standby;
                // Skips the failover candidate so it is not recovered into the cluster.
                if (isFailover && slaveName.equals(theNewMasterName))
                    continue;
                // Each slave is recovered on its own. One failure does not stop the rest.
                try
                {
                    CLUtils
                            .println(dispatchMgr
                                            .dataSourceRecover(
                                                    dataServiceName,
                                                    dataServiceName,
                                                    slaveName,
                                                    recoverToStandby,
                                                    isFailover));

                    // Put every slave back ONLINE
                    CLUtils.println(dispatchMgr.dataSourceOnline(
                            dataServiceName, dataServiceName, slaveName,
                            true));
                }
                catch (ClusterManagerException c)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "ROLLBACK WARNING: UNABLE TO RECOVER SLAVE '%s'.\n%s\nCONTINUING WITH ROLLBACK",
                                            slaveName, c.toString()));
                }
            }
        }
        catch (Exception forReporting)
        {
            // Continue with the finally clause
            // to get the old master back ONLINE.
            CLUtils.println(
                    String.format("EXCEPTION DURING PHYSICAL ROLLBACK: %s",
                            forReporting), CLLogLevel.debug);
        }
        finally
        {
            // All paths must reset the master
            if (!isFailover && masterName != null)
            {
                // PUT the original master back ONLINE before we leave
                theMaster = dispatchMgr.dataSourceStatus(dataServiceName,
                        masterName);
                // Nothing is done if the master is already ONLINE. Exceptions thrown here leave
                // the method.
                if (!theMaster.getString("state").equals(
                        ResourceState.ONLINE.toString()))
                {
                    // We have to recover before we can put back ONLINE
                    if (!theMaster.getString("state").equals(
                            ResourceState.OFFLINE.toString()))
                        CLUtils.println(dispatchMgr.dataSourceWelcome(
                                dataServiceName, dataServiceName, masterName,
                                true, true));
                    // An OFFLINE master goes straight online. Any other non-ONLINE state is
                    // welcomed first.
                    CLUtils.println(dispatchMgr.dataSourceOnline(
                            dataServiceName, dataServiceName, masterName, true));
                }
            }
        }
    }
}
