package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceAlertStatus;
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
import java.util.HashMap;
import java.util.Map;

/**
 * Cluster management helper, coordinating datasource and replicator state
 * changes such as the primary switch and failover sequence.
 */
public class ClusterManagementHelper implements ResourceNotifier, Traceable, ClusterManagementHelperMBean
{
    /**
     * Null until assigned. The flush, wait and relay master lookup all call it, so it must be set
     * before a switch.
     */
    private ReplicatorManagerProxy           replicatorManagerProxy    = null;

    private String                           clusterName;

    /**
     * The numbered "switch" trace vectors are checkpoints; an enabled one throws at that exact
     * step. Vectors inside try blocks reach the caller wrapped the same way a real failure at that
     * step would.
     */
    private TraceVectorManager               traceVectorManager        = new TraceVectorManager();

    /**
     * (Private) Does the actual switch operation.
     * 
     * @param theCurrentPrimary Properties for the current primary (data
     *            service name, role, name, host, state and vendor)
     * @param intermediatePrimaryReplicator Not used by this method
     * @param theNewPrimary Properties for the new primary (name, host and
     *            role)
     * @param isFailover Whether this is a failover (true) or a switch (false)
     */
    private void _switchPrimary(
            TungstenProperties theCurrentPrimary,
            TungstenProperties intermediatePrimaryReplicator,
            TungstenProperties theNewPrimary, boolean isFailover)
            throws ClusterManagerRollbackException, ClusterManagerException
    {

        String dataServiceName = theCurrentPrimary
                .getString("dataServiceName");
        // DataSourceRole.valueOf throws IllegalArgumentException if the stored role is not a
        // DataSourceRole name. This role picks the master or relay branch throughout.
        DataSourceRole primaryRole = DataSourceRole.valueOf(theCurrentPrimary
                .getString("role"));
        String theCurrentPrimaryName = theCurrentPrimary
                .getString("name");
        // The "host" property is used as the replicator name, while "name" is the data source
        // name.
        String theCurrentPrimaryReplName = theCurrentPrimary
                .getString("host");
        String theNewPrimaryName = theNewPrimary
                .getString("name");
        String theNewPrimaryReplName = theNewPrimary
                .getString("host");
        // Kept as a string and later compared with DataSourceRole.slave.toString().
        String theNewPrimaryRole = theNewPrimary
                .getString("role");
        /**
         * Before we do anything, ensure that the manager on the selected slave
         * is active. If the slave replicator state is ONLINE and the slave's
         * manager is active, then we should be OK to proceed.
         */

        if (!clusterMemberIsActive(theNewPrimaryName))
            throw new ClusterManagerException(
                    String.format(
                            "THE MANAGER FOR THE SELECTED SLAVE, '%s' IS NOT ACTIVE. CANNOT %s.",
                            theNewPrimaryName,
                            (isFailover ? "FAIL OVER" : "SWITCH")));

        // Trace vector 17 sits outside any try block and before any state change. When enabled it
        // aborts with a plain ClusterManagerException, not a rollback.
        if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
                "switch", 17))
            throw new ClusterManagerException(
                    traceVectorManager.getVectorDescription(this.getClass(),
                            TraceVectorComponent.manager,
                            "switch",
                            17));

        // The replicator check fails only when the replicator is not ONLINE and the manager is
        // also inactive.
        if (!replicatorGetState(dataServiceName, theNewPrimaryReplName).equals(
                ResourceState.ONLINE.toString())
                && !clusterMemberIsActive(theNewPrimaryName))
            throw new ClusterManagerException(
                    String.format(
                            "THE REPLICATOR FOR THE SELECTED SLAVE, '%s' IS NOT ONLINE. CANNOT %s.",
                            theNewPrimaryName,
                            (isFailover ? "FAIL OVER" : "SWITCH")));

        /* For switch only; ignore for failover */
        if (!isFailover)
        {
            // A switch drives the old master through offline, flush and role change, so its
            // manager must be active as well. A failover skips these checks.
            if (!clusterMemberIsActive(theCurrentPrimaryName))
                throw new ClusterManagerException(
                        String.format(
                                "THE MANAGER FOR THE CURRENT MASTER, '%s' IS NOT ACTIVE. CANNOT %s.",
                                theCurrentPrimaryName, (isFailover
                                        ? "FAIL OVER" : "SWITCH")));
            if (!replicatorGetState(dataServiceName, theCurrentPrimaryName)
                    .equals(ResourceState.ONLINE.toString())
                    && !clusterMemberIsActive(theCurrentPrimaryName))
                throw new ClusterManagerException(
                        String.format(
                                "THE REPLICATOR FOR THE CURRENT MASTER, '%s' IS NOT ONLINE. CANNOT %s.",
                                theCurrentPrimaryName, (isFailover
                                        ? "FAIL OVER" : "SWITCH")));
            /*
             * End of switch-only code block
             */
        }

        // A switch sets the current primary OFFLINE, while a failover sets it FAILED. Only the
        // switch path checks trace vector 2.
        if (!isFailover)
        {
            CLUtils.println(String.format("SETTING DATASOURCE '%s' TO '%s'",
                    dataSourceFQN(dataServiceName, theCurrentPrimaryName),
                    ResourceState.OFFLINE), CLLogLevel.detailed);
            // Every failure from here up to the new primary's replicator going ONLINE is wrapped
            // as ClusterManagerRollbackException. At those points no node has yet been brought
            // back online, so the caller can still restore the earlier state.
            try
            {
                if (traceVectorManager.isEnabled(
                        TraceVectorComponent.manager, "switch",
                        2))
                    throw new ClusterManagerException(
                            traceVectorManager.getVectorDescription(
                                    this.getClass(),
                                    TraceVectorComponent.manager,
                                    "switch",
                                    2));

                CLUtils.println(
                        dataSourceOffline(dataServiceName,
                                theCurrentPrimaryName, true),
                        CLLogLevel.detailed);
            }
            catch (Exception e)
            {
                throw new ClusterManagerRollbackException(String.format(
                        "Failed while setting the current master '%s' to OFFLINE",
                        theCurrentPrimaryName), e);
            }
        }
        else
        {
            // In a failover the current primary is marked FAILED unless its state already reads
            // FAILED, so a failed node is not failed a second time.
            if (!theCurrentPrimary.getString("state").equals(
                    ResourceState.FAILED.toString()))
            {
                CLUtils.println(String.format(
                        "SETTING DATASOURCE '%s' TO '%s'", dataSourceFQN(
                                dataServiceName, theCurrentPrimaryName),
                        ResourceState.FAILED), CLLogLevel.detailed);
                try
                {
                    CLUtils.println(
                            dataSourceFail(dataServiceName,
                                    theCurrentPrimaryName,
                                    "Manually set to failed", true),
                            CLLogLevel.detailed);
                }
                catch (Exception e)
                {
                    throw new ClusterManagerRollbackException(String.format(
                            "Failed while setting the current master '%s' to FAILED",
                            theCurrentPrimaryName), e);
                }
            }
        }

        CLUtils.println(String.format("SETTING DATASOURCE '%s' TO '%s'",
                dataSourceFQN(dataServiceName, theNewPrimaryName),
                ResourceState.OFFLINE), CLLogLevel.detailed);

        /*
         * Put the new primary (intended master) dataSource offline.
         */
        try
        {
            if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
                    "switch",
                    3))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                "switch",
                                3));

            // The new primary is also taken offline before any role changes, so neither node
            // serves while roles are moved.
            CLUtils.println(
                    dataSourceOffline(dataServiceName, theNewPrimaryName, true),
                    CLLogLevel.detailed);
        }
        catch (Exception e)
        {
            throw new ClusterManagerRollbackException(String.format(
                    "Failed while setting the new master'%s' to OFFLINE",
                    theNewPrimaryName), e);
        }

        /*
         * Unless the primary is a relay, purge all extant connections on a
         * MySQL current master when destructive purge is enabled.
         */
        if (primaryRole != DataSourceRole.relay
                && clusterGetBooleanProperty("manager.destructive.purge", true)
                && theCurrentPrimary.getString("vendor").equals("mysql"))
        {
            // The purge runs only when the current primary is not a relay and
            // manager.destructive.purge is true (the default). Its vendor must equal "mysql"
            // exactly, so the match is case-sensitive.
            CLUtils.println(String.format(
                    "PURGE REMAINING ACTIVE SESSIONS ON CURRENT MASTER '%s'",
                    dataSourceFQN(dataServiceName, theCurrentPrimaryName)),
                    CLLogLevel.normal);
            try
            {
                if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
                        "switch",
                        19))
                    throw new ClusterManagerException(
                            traceVectorManager.getVectorDescription(
                                    this.getClass(),
                                    TraceVectorComponent.manager,
                                    "switch",
                                    19));

                // The zero is always overwritten by the purge result. If replicatorPurge throws,
                // the value is never used.
                int transactionPurgeCount = 0;
                transactionPurgeCount = replicatorPurge(dataServiceName,
                        theCurrentPrimary.getString("host"));
                CLUtils.println(String.format(
                        "PURGED A TOTAL OF %d ACTIVE SESSIONS ON MASTER '%s'",
                        transactionPurgeCount, dataSourceFQN(dataServiceName,
                                theCurrentPrimaryName)), CLLogLevel.normal);
            }
            catch (Exception e)
            {
                /*
                 * During a failover no error is thrown at this stage; only a
                 * warning is logged if the purge is unsuccessful.
                 * 
                 * During a regular switch, however, the failure to purge is
                 * taken as a sign that the node on which the purge was
                 * attempted may be hung, so it leads to a rollback exception.
                 */
                if (!isFailover)
                {
                    // The purge timeout defaults to 120 seconds. Doubling it, as the message
                    // suggests, gives 240.
                    String message = String
                            .format("\nAn attempt to purge outstanding transactions on '%s' failed during a switch operation.\n"
                                    + "This may be a sign that the database server is hung but it could equally be a sign that\n"
                                    + "the configured timeout interval of %d seconds is not sufficient for your workload.  This could occur, for example\n"
                                    + "if there was a very large transaction pending, in terms of rows affected, when the purge was attempted.\n"
                                    + "If you believe that this could be the case for your workload, you should consider doubling the configured value\n"
                                    + "for the manager.properties/policy.liveness.purgeTimeout property and then retry the switch operation.\n"
                                    + "Contact Soltavex Technical Support if you have any questions about how to do this.\n",
                                    dataSourceFQN(theCurrentPrimary), clusterGetIntProperty(
                                            "policy.liveness.purgeTimeout", 120));

                    CLUtils.println(message);

                    throw new ClusterManagerRollbackException(String.format(
                            "Failed while doing a purge. Rolling back switch operation\n%s",
                            e), e);
                }
                else
                {
                    // In a failover a purge failure is logged only at detailed level, and the
                    // sequence goes on.
                    CLUtils.println(String
                            .format("WARNING: UNABLE TO PURGE DURING FAILOVER.\nTHIS IS EXPECTED BEHAVIOR.\n%s",
                                    e), CLLogLevel.detailed);
                }
            }
        }

        // The flush and wait run only for a switch of a non-relay primary. A failover cannot rely
        // on the old master answering, and a relay has no transactions of its own to flush.
        if (!isFailover)
        {
            /** Flush old master and wait for the new master to catch up */
            if (primaryRole != DataSourceRole.relay)
            {
                CLUtils.println(String.format(
                        "FLUSH TRANSACTIONS ON CURRENT MASTER '%s'",
                        dataSourceFQN(dataServiceName, theCurrentPrimaryName)),
                        CLLogLevel.normal);
                String flushSeqno = null;
                try
                {
                    if (traceVectorManager.isEnabled(
                            TraceVectorComponent.manager,
                            "switch",
                            8))
                        throw new ClusterManagerException(
                                traceVectorManager.getVectorDescription(
                                        this.getClass(),
                                        TraceVectorComponent.manager,
                                        "switch",
                                        8));

                    // The flush returns the sequence number the new master must have applied
                    // before roles change, so no transaction from the old master is left behind.
                    flushSeqno = replicatorManagerProxy.flush(
                            theCurrentPrimary.getString("host"),
                            Long.MAX_VALUE);
                }
                catch (Exception e)
                {
                    throw new ClusterManagerRollbackException(
                            "Failed while doing a flush", e);
                }
                CLUtils.println(
                        String.format(
                                "WAIT FOR SEQUENCE NUMBER '%s' ON NEW MASTER '%s'",
                                flushSeqno, dataSourceFQN(dataServiceName,
                                        theNewPrimaryName)), CLLogLevel.detailed);
                try
                {
                    if (traceVectorManager.isEnabled(
                            TraceVectorComponent.manager,
                            "switch",
                            9))
                        throw new ClusterManagerException(
                                traceVectorManager.getVectorDescription(
                                        this.getClass(),
                                        TraceVectorComponent.manager,
                                        "switch",
                                        9));

                    // Blocks until the new master has applied flushSeqno. A failure here still
                    // leaves every role as it was.
                    replicatorManagerProxy.pollForAppliedSequenceNumber(
                            theNewPrimary.getString("host"),
                            flushSeqno, 0L);
                }
                catch (Exception e)
                {
                    /*
                     * No roles have been changed yet at this point, other than
                     * turning the data sources OFFLINE, so the failure is
                     * reported as a rollback.
                     */
                    throw new ClusterManagerRollbackException(String.format(
                            "Failed while waiting for the flush sequence number on replicator '%s'",
                            theNewPrimaryName), e);
                }
            } // End flush tasks if not a relay
        } // End flush tasks if not failover

        // The new master's replicator goes offline in both modes. The current master's replicator
        // is taken offline only in a switch.
        try
        {
            CLUtils.println(
                    replicatorOffline(dataServiceName, theNewPrimaryReplName),
                    CLLogLevel.detailed);
        }
        catch (Exception e)
        {
            throw new ClusterManagerRollbackException(
                    "Failed while putting the new master replicator offline", e);
        }

        if (!isFailover)
        {
            try
            {
                CLUtils.println(replicatorOffline(dataServiceName,
                        theCurrentPrimaryReplName), CLLogLevel.detailed);
            }
            catch (Exception e)
            {
                throw new ClusterManagerRollbackException(
                        "Failed while putting the current master replicator offline",
                        e);
            }
        }

        // Holds the old and new primary, keyed by data source name, and is passed to
        // reconfigureChain once both have their new roles. If both names are equal, the second put
        // replaces the first.
        Map<String, TungstenProperties> exclusionList = new HashMap<String, TungstenProperties>();

        /*
         * Now update roles for data sources and replicators. See if we are
         * switching to a slave and update the current primary accordingly. Only
         * needed for switch.
         */
        if (!isFailover)
        {
            try
            {
                if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
                        "switch",
                        10))
                    throw new ClusterManagerException(
                            traceVectorManager.getVectorDescription(
                                    this.getClass(),
                                    TraceVectorComponent.manager,
                                    "switch",
                                    10));

                // The demoted primary takes the role the new primary is giving up: slave if it was
                // a slave, standby for any other role. The comparison is by the role's string
                // name.
                if (theNewPrimaryRole.equals(DataSourceRole.slave.toString()))
                {
                    CLUtils.println(
                            dataSourceToSlave(dataServiceName,
                                    theCurrentPrimaryName), CLLogLevel.detailed);
                }
                else
                {
                    CLUtils.println(
                            dataSourceToStandby(dataServiceName,
                                    theCurrentPrimaryName), CLLogLevel.detailed);
                }
            }
            catch (Exception e)
            {
                throw new ClusterManagerRollbackException(String.format(
                        "Failed while setting the datasource '%s' role to 'slave'",
                        theCurrentPrimaryName), e);
            }
        }
        /*
         * Now update the new primary DataSource role
         */
        try
        {
            if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
                    "switch",
                    4))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                "switch",
                                4));

            // The new primary takes the current primary's role. A master is replaced by a master,
            // and any other role, such as relay, is replaced by a relay.
            if (primaryRole == DataSourceRole.master)
            {
                CLUtils.println(
                        dataSourceToMaster(dataServiceName, theNewPrimaryName),
                        CLLogLevel.detailed);
            }
            else
            {
                CLUtils.println(
                        dataSourceToRelay(dataServiceName, theNewPrimaryName),
                        CLLogLevel.detailed);
            }
        }
        catch (Exception e)
        {
            throw new ClusterManagerRollbackException(
                    String.format(
                            "Failed while setting the datasource '%s' role to 'master'",
                            theNewPrimaryName),
                    e);
        }
        /*
         * Now for the replicators
         */
        try
        {
            if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
                    "switch",
                    5))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                "switch",
                                5));

            if (primaryRole == DataSourceRole.master)
            {
                CLUtils.println(
                        replicatorToMaster(dataServiceName,
                                theNewPrimaryReplName), CLLogLevel.detailed);
            }
            else
            {
                // A relay has no local master of its own, so the new relay replicator is pointed
                // at the master the current relay's replicator reads from.
                String thePrimaryMasterVIP = replicatorManagerProxy
                        .getMaster(theCurrentPrimaryReplName);
                CLUtils.println(replicatorToRelay(dataServiceName,
                        theNewPrimaryReplName, thePrimaryMasterVIP),
                        CLLogLevel.detailed);
            }
        }
        catch (Exception e)
        {
            throw new ClusterManagerRollbackException(
                    String.format(
                            "Failed while setting the replicator '%s' role to 'master'",
                            theNewPrimaryReplName),
                    e);
        }

        if (!isFailover)
        {
            try
            {
                // The old master's replicator is made a slave of the new primary, addressed by its
                // data source name.
                CLUtils.println(replicatorToSlave(dataServiceName,
                        theCurrentPrimaryReplName, theNewPrimaryName),
                        CLLogLevel.detailed);
            }
            catch (Exception e)
            {
                throw new ClusterManagerRollbackException(
                        String.format(
                                "Failed while setting the replicator '%s' role to 'slave'",
                                theCurrentPrimaryReplName),
                        e);
            }
        }

        // Added only after every role change has succeeded. A rollback thrown earlier never
        // reaches here.
        exclusionList.put(theCurrentPrimaryName, theCurrentPrimary);
        exclusionList.put(theNewPrimaryName, theNewPrimary);

        if (isFailover)
        {
            // The old master is shunned with the reason "FAILED-OVER-TO-" plus the new name, for
            // example "FAILED-OVER-TO-db2". This call is outside any try block, so its failure is
            // not wrapped as a rollback.
            CLUtils.println(String.format("SHUNNING PREVIOUS MASTER '%s'",
                    dataSourceFQN(dataServiceName, theCurrentPrimaryName)));
            CLUtils.println(
                    dataSourceShun(dataServiceName, theCurrentPrimaryName,
                            String.format("FAILED-OVER-TO-%s",
                                    theNewPrimaryName), "--", false),
                    CLLogLevel.detailed);

        }
        /*
         * At this point, we think we have consistent state, so attempt to put
         * things back online. Exceptions past this point leave it to the
         * operator to restore the cluster to a stable state.
         */
        try
        {
            if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
                    "switch",
                    7))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                "switch",
                                7));

            // Starting the new primary's replicator is the last step that still rolls back on
            // failure.
            CLUtils.println(
                    replicatorOnline(dataServiceName, theNewPrimaryReplName,
                            false, false), CLLogLevel.detailed);
        }
        catch (Exception e)
        {
            throw new ClusterManagerRollbackException(
                    String.format(
                            "Failed while setting the replicator '%s' to ONLINE.\nEXCEPTION=%s",
                            theNewPrimaryReplName, e), e);
        }
        // The role printed is the current primary's role upper-cased, for example "MASTER" or
        // "RELAY".
        CLUtils.println(
                String.format("PUT THE NEW %s '%s' ONLINE",
                        primaryRole.toString().toUpperCase(),
                        dataSourceFQN(dataServiceName, theNewPrimaryName)),
                CLLogLevel.normal);

        /*
         * If putting the new primary data source online throws, examine the
         * data source once more. If it is ONLINE anyway, raise a warning alert
         * and report a non-rollback exception. In any other state, regard this
         * as a failure and roll back.
         */

        try
        {
            if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
                    "switch",
                    6))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                "switch",
                                6));

            CLUtils.println(
                    dataSourceOnline(dataServiceName, theNewPrimaryName, true),
                    CLLogLevel.detailed);
        }
        catch (Exception e)
        {
            // The online call can throw even though the data source reached ONLINE. The state is
            // read again here so that case is told apart from a real failure.
            DataSource newPrimaryDS = dataSourceGet(dataServiceName,
                    theNewPrimaryName);
            if (newPrimaryDS.getState() == ResourceState.ONLINE)
            {
                CLUtils.println(dataSourceAlert(clusterName, theNewPrimaryName,
                        DataSourceAlertStatus.WARN,
                        "EXCEPTION WHILE PUTTING DATASOURCE ONLINE"),
                        CLLogLevel.detailed);
                // A plain ClusterManagerException, not a rollback, because the new primary did
                // reach ONLINE. Rolling back from that point would undo a primary that is already
                // serving.
                throw new ClusterManagerException(
                        String.format(
                                "WARNING: Exception while setting the data source '%s' to ONLINE\n"
                                        + "The data source is currently ONLINE, but there may still be an issue.\n"
                                        + "You should check the state of all components and make corrections as required.",
                                theNewPrimaryName), e);
            }
            else
            {
                // Try to roll back otherwise
                throw new ClusterManagerRollbackException(
                        String.format(
                                "We could not put the new master '%s' into the ONLINE state.\n"
                                        + "Rolling back to the previous state if possible.",
                                theNewPrimaryName), e);
            }
        }

        /*
         * Put the former master's replicator and data source back online.
         */
        if (!isFailover)
        {
            // From here on the new primary is ONLINE, so failures raise plain
            // ClusterManagerException and never trigger a rollback.
            try
            {
                CLUtils.println(
                        replicatorOnline(dataServiceName,
                                theCurrentPrimaryReplName, false, false),
                        CLLogLevel.detailed);
            }
            catch (Exception e)
            {
                String message = String
                        .format("WARNING: Exception while setting the replicator for '%s' to ONLINE\n"
                                + "The data source is currently ONLINE, but there may still be an issue.\n"
                                + "You should check the state of all components and make corrections as required.",
                                theNewPrimaryName);
                throw new ClusterManagerException(message, e);
            }

            try
            {
                /*
                 * Put the former master online as a slave.
                 */
                CLUtils.println(
                        String.format(
                                "PUT THE PRIOR %s '%s' ONLINE AS A SLAVE",
                                primaryRole.toString().toUpperCase(),
                                dataSourceFQN(dataServiceName,
                                        theCurrentPrimaryName)), CLLogLevel.normal);
                CLUtils.println(
                        dataSourceOnline(dataServiceName,
                                theCurrentPrimaryName, true), CLLogLevel.detailed);
            }
            catch (Exception e)
            {
                String message = String
                        .format("WARNING: Exception while setting the previous master data source '%s' to ONLINE\n"
                                + "Unable to roll back the switch, but there may still be an issue.\n"
                                + "You should check the state of all components and make corrections as required.",
                                theCurrentPrimaryName);
                throw new ClusterManagerException(message, e);
            }
        } // End handling only for not failover

        try
        {
            /*
             * Now try to reconfigure the replication chain that connects through
             * the original master so that it is connected to the new master
             */
            if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
                    "switch",
                    11))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                "switch",
                                11));

            // Rewires replicas that read through the old master so they follow the new one. A
            // heartbeat is sent only if this succeeds.
            reconfigureChain(theCurrentPrimary, theNewPrimary, exclusionList);

            /*
             * Send a heartbeat only if all was successful
             */
            clusterHeartbeat(dataServiceName, "POST-SWITCH-PRIMARY");
        }
        catch (ClusterManagerException c)
        {
            // Only ClusterManagerException is caught and reworded here; other exceptions from
            // reconfigureChain or the heartbeat pass up unchanged.
            String message = String
                    .format("WARNING:\nException while reconfiguring replication after promoting '%s' to primary.\n"
                            + "Your new primary data source, '%s', is ONLINE, but there\n"
                            + "may still be an issue with one or more slave replicators.\n"
                            + "You should check the state of all slaves and make corrections as required.",
                            theNewPrimaryName, theNewPrimaryName);
            throw new ClusterManagerException(message, c);
        }
    }

}
