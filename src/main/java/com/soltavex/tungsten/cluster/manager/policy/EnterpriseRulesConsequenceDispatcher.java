/*
 * Carries out the actions of the policy rules: each public method runs when a rule fires and
 * either acts on the cluster through the ClusterManagementHelper (pinging hosts and databases,
 * fencing, failover, VIP handling, replicator and data source recovery, router reconciliation,
 * safe restarts) or changes facts in the Drools entry point named MONITORING. Alarms wrap a
 * notification and are inserted as facts. Rules then call the investigate and fence methods with
 * them, and those methods retract an alarm when its condition clears or replace it with a stronger
 * one, for example a heartbeat gap alarm becoming a manager stopped alarm, or a host liveness
 * alarm becoming a node failed alarm. Thresholds and timeouts are read from cluster properties on
 * every use, with the fields as fallbacks. insertFact, updateFact and retractFact all act on the
 * one entry point fetched in the constructor, and refreshDataSources inserts data sources again
 * after fencing, failover or recovery has changed them.
 */
package com.soltavex.tungsten.cluster.manager.policy;

import com.soltavex.tungsten.cluster.manager.ClusterInstrumentation;
import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.cluster.manager.alarm.AlarmSeverity;
import com.soltavex.tungsten.cluster.manager.alarm.ClusterAlarm;
import com.soltavex.tungsten.cluster.manager.alarm.DataServerStoppedAlarm;
import com.soltavex.tungsten.cluster.manager.alarm.ManagerStoppedAlarm;
import com.soltavex.tungsten.cluster.manager.alarm.MemberHeartbeatGapAlarm;
import com.soltavex.tungsten.cluster.manager.alarm.MembershipInvalidAlarm;
import com.soltavex.tungsten.cluster.manager.alarm.NodeFailedAlarm;
import com.soltavex.tungsten.cluster.manager.alarm.RemoteDataServiceUnreachableAlarm;
import com.soltavex.tungsten.cluster.manager.rules.configuration.EnterpriseRulesConfiguration;
import com.soltavex.tungsten.common.cluster.resource.ClusterMembershipDigest;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceAlertStatus;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.RemoteDataService;
import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterMemberHeartbeat;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.DataServerNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ManagerNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.NotificationStreamID;
import com.soltavex.tungsten.common.cluster.resource.notification.RemoteDataServiceHeartbeatNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ReplicatorNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.StatisticsMap;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManager;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerMode;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.router.gateway.RouterGatewayServer;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.drools.common.EventFactHandle;
import org.drools.runtime.ObjectFilter;
import org.drools.runtime.rule.FactHandle;
import org.drools.runtime.rule.WorkingMemoryEntryPoint;

/**
 * Contains the dispatch actions ("THEN" clauses) for the rules that are used to
 * expose the rule actions to the rule-files.
 */
public class EnterpriseRulesConsequenceDispatcher
{
    private static Logger                       logger                       = Logger
                                                                                     .getLogger(EnterpriseRulesConsequenceDispatcher.class);

    private ClusterManagementHelper             cluster;
    private EnterprisePolicyManager                policyMgr;
    /**
     * Taken from the policy manager at construction; fenceFailedNode writes into it under keys of
     * the form 'name:DATASERVER'.
     */
    private Map<String, String>                 resourceStates;
    /**
     * Named counters; several actions increment a fixed key on each call, and
     * detectAndFenceFailedReplicator builds its key from state, role and replicator name.
     */
    private StatisticsMap                       statistics;
    /**
     * Every insert, update, retract and fact-handle query in this class goes through this single
     * entry point, so all facts created here live in the MONITORING stream.
     */
    private WorkingMemoryEntryPoint             workingMemoryEntryPoint;

    // Defaults, which can be overridden by cluster properties.
    private int                                 dbPingTimeoutSecs            = 5;
    /**
     * Compared with a strict greater-than against an alarm's dispatch count, so with the default 0
     * any dispatch count of 1 or more passes the test.
     */
    private int                                 dbpingFailThreshold          = 0;
    /**
     * Seconds; investigateNodeLiveness multiplies it by 1000 before calling pingHost, so the
     * default 5 becomes 5000.
     */
    private int                                 hostPingTimeoutSecs          = 5;
    /**
     * Used both as the strict fencing threshold in fenceFailedNode and as the threshold given to
     * heartbeat gap and manager stopped alarms.
     */
    private int                                 hostPingFailThreshold        = 0;
    private int                                 managerPingTimeout           = 5000;
    /**
     * Handed to every MembershipInvalidAlarm this class builds.
     */
    private int                                 invalidMembershipRetryThreshold = 1;
    /**
     * Seconds that a remote data service may stay UNREACHABLE after its alarm fired before the
     * coordinator takes it OFFLINE; a set policy.remote.service.timeout.threshold property
     * overrides this field, even after the setter has changed it.
     */
    private int                                 remoteServiceTimeoutThreshold = 30;
    private int                                 monitoringHeartbeatFailThreshold = 5;

    /**
     * Holds the state of each remote data service in reconcileCompositeDataService, keyed by data
     * service name; an entry is created on first sight and never removed by the code here.
     */
    private Map<String, RemoteDataService>      remoteServices               = new TreeMap<String, RemoteDataService>();
    private TraceVectorManager                  traceVectorManager           = new TraceVectorManager();

    /**
     * Requires the policy manager to already hold its cluster helper, statistics, resource state
     * map and a stateful knowledge session that offers a MONITORING entry point.
     */
    public EnterpriseRulesConsequenceDispatcher(EnterprisePolicyManager policyMgr)
    {
        this.policyMgr = policyMgr;
        this.cluster = policyMgr.getCluster();
        this.statistics = policyMgr.getStatistics();
        this.resourceStates = policyMgr.getResourceStates();
        workingMemoryEntryPoint = policyMgr.getStatefulKnowledgeSession()
                .getWorkingMemoryEntryPoint("MONITORING");
    }

    /**
     * Each of these getters reads its cluster property again on every call, so a property change
     * takes effect at the next rule action; the matching field only supplies the value when the
     * property is missing or does not parse.
     */
    private int getDbPingTimeoutSecs()
    {
        return getIntPropertyValue("policy.liveness.dsPingTimeout",
                dbPingTimeoutSecs);
    }

    private int getDbPingFailThreshold()
    {
        return getIntPropertyValue("policy.liveness.dbping.fail.threshold",
                dbpingFailThreshold);
    }

    private int getManagerPingTimeout()
    {
        return getIntPropertyValue("policy.liveness.manager.ping.timeout",
                managerPingTimeout);
    }

    private int getInvalidMembershipRetryThreshold()
    {
        return getIntPropertyValue("policy.invalid.membership.retry.threshold",
                invalidMembershipRetryThreshold);
    }

    private int getHostPingTimeoutSecs()
    {
        return getIntPropertyValue("policy.liveness.hostPingTimeout",
                hostPingTimeoutSecs);
    }

    private int getHostPingFailThreshold()
    {
        return getIntPropertyValue("policy.liveness.hostPing.fail.threshold",
                hostPingFailThreshold);
    }

    private int getMonitoringHeartbeatFailThreshold()
    {
        return getIntPropertyValue(
                "policy.liveness.heartbeat.fail.threshold",
                monitoringHeartbeatFailThreshold);
    }
    
    /**
     * Unlike the other getters, the fallback field here can also be changed through
     * setRemoteServiceTimeoutThreshold.
     */
    private int getRemoteServiceTimeoutThreshold()
    {
        return getIntPropertyValue(
                "policy.remote.service.timeout.threshold",
                remoteServiceTimeoutThreshold);
    }

    /**
     * Builds a new DataSource from the stored properties of every data source in every local
     * unified data service and inserts it; existing facts are neither looked up nor updated, so
     * each call adds fresh objects that rules see as newly arrived facts.
     */
    public void refreshDataSources()
    {
        try
        {
            for (String dataServiceName : cluster
                    .clusterGetLocalUnifiedDataServicesList())
            {
                Map<String, TungstenProperties> dsProperties = cluster
                        .dataSourceGetMapLocal(dataServiceName);
                // A service with no data source map is skipped rather than treated as an error.
                if (dsProperties != null)
                    for (String dsName : dsProperties.keySet())
                    {
                        DataSource dataSource = new DataSource(
                                dsProperties.get(dsName));
                        if (dataSource != null)
                            workingMemoryEntryPoint.insert(dataSource);
                    }
            }
        }
        catch (Exception e)
        {
            // An exception from any service abandons the remaining services for this refresh, but
            // the trace vector check below still runs.
            logger.error("Failed to initialize data sources", e);
        }

        /**
         * Simulate a heartbeat gap
         */
        if (cluster.clusterGetBooleanProperty("manager.failure.simulation", false)
                && cluster.getTraceVectorManager().isEnabled(
                        TraceVectorComponent.manager, "partition", 1))
        {
            // Reached only when the manager.failure.simulation property is true and the manager
            // partition trace vector at level 1 is enabled; it then inserts a heartbeat gap alarm
            // naming this manager itself as the member.
            CLUtils.println(cluster.getTraceVectorManager().getVectorDescription(
                    getClass(), TraceVectorComponent.manager, "partition", 1));

            logger.info(String.format(
                    "SIMULATION: HEARTBEAT GAP DETECTED FOR MEMBER '%s'",
                    cluster.clusterGetMemberName()));

            // Cluster name, then this member's name twice, with UNKNOWN state and SIMULATION as
            // the source label.
            ClusterMemberHeartbeat heartbeat = new ClusterMemberHeartbeat(
                    cluster.clusterGetName(), cluster.clusterGetMemberName(),
                    cluster.clusterGetMemberName(), ResourceState.UNKNOWN,
                    "SIMULATION");

            heartbeat.setResourceState(ResourceState.UNKNOWN);

            // Uses the host ping fail threshold, like the alarm raised by
            // detectMemberHeartbeatGap.
            MemberHeartbeatGapAlarm alarm = new MemberHeartbeatGapAlarm(
                    heartbeat, "RULE DETECTED MEMBER HEARTBEAT GAP",
                    getHostPingFailThreshold(), AlarmSeverity.FAULT);

            insertFact(alarm);
        }
    }

    /**
     * A non-coordinator first adopts the coordinator's policy mode and asks for the configuration;
     * every manager then waits for cluster synchronization, loads data sources into working memory
     * and marks the configuration initialized. Any exception along the way ends in restartSafe
     * rather than leaving the manager half initialized.
     */
    public void initState(EnterpriseRulesConfiguration configuration)
    {
        try
        {
            // The coordinator skips this block, since it is the source of the mode and state that
            // others copy.
            if (!cluster.isCoordinator())
            {
                // Set the mode to that of the coordinator
                String coordinator = cluster.clusterGetCoordinator();
                String policyMode = cluster.clusterGetCoordinatorPolicyMode();
                Object[] params = new Object[] { policyMode, coordinator };
                logger.info(String
                        .format("SETTING POLICY MODE TO "
                                + "'%s', THE MODE OF THE COORDINATOR '%s'",
                                params));
                
                // The mode is set before the sync request, so this manager acts in the
                // coordinator's mode when the configuration arrives.
                cluster.policyManagerSetMyMode(policyMode);

                // Fetch the state
                logger.info(String
                        .format("REQUESTING DATA SERVICE STATE FROM THE COORDINATOR '%s'",
                                coordinator));
                // Sends the request only; the wait for the answer happens below for both roles.
                cluster.getDispatchMgr().syncConfigurations(cluster.clusterGetName());
            }

            // Wait for the synchronization to arrive from the coordinator.
            ClusterConfigurationService.getInstance(cluster.getServiceMgr())
                    .waitForClusterSynchronization();

            // Read all of the data sources and insert to our working memory.
            refreshDataSources();
            
            // Good. We can now say we're initialized.
            configuration.setInitialized(true);
            // updateFact works only if the configuration object was inserted earlier; otherwise it
            // just logs a warning and rules keyed on the initialized flag are not told.
            updateFact(configuration);
        }
        catch (Exception e)
        {
            logger.fatal("UNABLE TO INIT MANAGER STATE: " + e);
            // Any failure in mode setting, sync, waiting or the refresh ends here.
            cluster.restartSafe();
        }
    }

    /**
     * Reconciles router configuration for one data service, but only on the coordinator and only
     * outside MAINTENANCE mode; on every other path it does nothing.
     */
    public void syncRouters(String dataServiceName)
    {

        if (ClusterPolicyManager.getMode() == ClusterPolicyManagerMode.MAINTENANCE)
        
            return;

        if (cluster.isCoordinator())
        {
            try
            {
                // A ClusterManagerException is logged as a warning and not rethrown, so the rule
                // that called this keeps running.
                cluster.reconcileRouters(dataServiceName, null);
            }
            catch (ClusterManagerException c)
            {
                logger.warn(
                        "Exception while attempting to reconcile router configuration.",
                        c);
            }
        } else
        {
            // As a non-coordinator we don't do anything.
            return;
        }
    }

    /**
     * Keeps a small state machine per remote data service. While an alarm is present, UNKNOWN,
     * ONLINE or CONSISTENT become UNREACHABLE, and UNREACHABLE becomes OFFLINE once the alarm is
     * at least the timeout threshold old. Without an alarm, UNKNOWN, UNREACHABLE or OFFLINE become
     * ONLINE, and ONLINE becomes CONSISTENT. Only the coordinator makes the moves that call
     * compositeDataServiceReconcile (to OFFLINE and to CONSISTENT); a non-coordinator stays at
     * UNREACHABLE or ONLINE.
     */
    public void reconcileCompositeDataService(String dataServiceName,
            String remoteManager, ClusterAlarm alarm)
    {
        RemoteDataService service = remoteServices
                .get(dataServiceName);
        if (service == null)
        {

            // First sight of a service creates its entry in UNKNOWN, which the branches below then
            // move on within this same call.
            service = new RemoteDataService(ResourceType.CLUSTER,
                    dataServiceName, ResourceState.UNKNOWN);
            remoteServices
                    .put(dataServiceName, service);
            CLUtils.println(String.format("TRANSITION: %s", service));
        }
        else if (cluster.getTraceVectorManager().isEnabled(
                TraceVectorComponent.manager, "diag", 1))
        {
            // Existing services are reported only when the manager diag trace vector at level 1 is
            // enabled.
            CLUtils.println(String.format("HEARTBEAT: %s", service));
        }

        // Read once, so each call makes at most one transition even when the new state would match
        // another branch.
        ResourceState serviceState = service.getResourceState();

        if (alarm != null)
        {
            // Integer division truncates, so 29,999 ms since the alarm counts as 29 seconds.
            long secondsSinceAlarm = (System.currentTimeMillis() - alarm
                    .getTimeTriggered()) / 1000;

            // The first call with an alarm only marks the service UNREACHABLE; the timeout is
            // measured from the alarm's trigger time, not from this transition.
            if (serviceState == ResourceState.UNKNOWN
                    || serviceState == ResourceState.ONLINE
                    || serviceState == ResourceState.CONSISTENT)
            {
                CLUtils.println(String.format("TRANSITION: %s: %s=>%s ",
                        service, service.getResourceState(),
                        ResourceState.UNREACHABLE));
                service.setResourceState(ResourceState.UNREACHABLE);
            }
            else if (serviceState != ResourceState.OFFLINE)
            {
                if (serviceState == ResourceState.UNREACHABLE)
                {

                    // With the default 30 seconds, an alarm 10 seconds old returns here and leaves
                    // everything as is, while one 31 seconds old goes on to the coordinator check.
                    if (secondsSinceAlarm < getRemoteServiceTimeoutThreshold())
                    {
                        return;
                    }

                    // Only the coordinator reconciles and takes the service OFFLINE; other
                    // managers keep it UNREACHABLE.
                    if (cluster.isCoordinator())
                    {
                        // Passes true on this unreachable path and false on the healthy path
                        // below.
                        cluster.compositeDataServiceReconcile(dataServiceName,
                                remoteManager, true);
                        CLUtils.println(String.format(
                                "TRANSITION: %s: %s=>%s ", service,
                                service.getResourceState(),
                                ResourceState.OFFLINE));
                        // The state changes after the reconcile call, so an exception from
                        // compositeDataServiceReconcile leaves the service UNREACHABLE and the
                        // alarm in place.
                        service.setResourceState(ResourceState.OFFLINE);
                        // since the alarm is self-driven and normally not
                        // expired we MUST retract it every time.
                        retractFact(alarm, true);
                    }
                    else
                    {
                        // The alarm is not retracted on a non-coordinator, so it keeps coming back
                        // with each rule firing.
                        CLUtils.println(String.format(
                                "NON-COORDINATOR: HEARTBEAT: %s: %s=>%s ",
                                service, service.getResourceState(),
                                ResourceState.UNREACHABLE), CLLogLevel.diag);
                    }
                }
                else if (serviceState == ResourceState.OFFLINE)
                {
                    CLUtils.println(
                            String.format("COORDINATOR: HEARTBEAT: %s",
                                    service), CLLogLevel.diag);

                }
                else
                {
                    // Reached for states not covered above; the service state is left unchanged.
                    logger.error(String.format(
                            "INVALID STATE TRANSITION: %s=>%s",
                            service.getResourceState(), serviceState));
                }
            }
        }
        else if (serviceState == ResourceState.UNKNOWN
                || serviceState == ResourceState.UNREACHABLE
                || serviceState == ResourceState.OFFLINE)
        {
            // With no alarm, a service seen again first moves only to ONLINE; the reconcile
            // happens on a later call.
            CLUtils.println(String.format("TRANSITION: %s: %s=>%s ", service,
                    service.getResourceState(), ResourceState.ONLINE));
            service.setResourceState(ResourceState.ONLINE);
        }
        else if (serviceState == ResourceState.ONLINE)
        {
            // Only the coordinator reconciles with the false flag and takes the service to
            // CONSISTENT; a non-coordinator logs and stays at ONLINE every time.
            if (cluster.isCoordinator())
            {
                cluster.compositeDataServiceReconcile(dataServiceName,
                        remoteManager, false);
                CLUtils.println(String.format("TRANSITION: %s: %s=>%s ",
                        service, service.getResourceState(),
                        ResourceState.CONSISTENT));
                service.setResourceState(ResourceState.CONSISTENT);
            }
            else
            {
                CLUtils.println(String.format("NON-COORDINATOR: HEARTBEAT: %s",
                        service), CLLogLevel.diag);
            }
        }
        else if (serviceState == ResourceState.CONSISTENT)
        {
            // CONSISTENT is the resting state of a healthy service, so nothing is done here.
            CLUtils.println(
                    String.format("COORDINATOR: HEARTBEAT: %s", service),
                    CLLogLevel.diag);
        }
        else
        {
            // Any other state, such as one set elsewhere on the RemoteDataService, is logged as an
            // error and kept.
            logger.error(String.format("INVALID STATE TRANSITION: %s=>%s",
                    service.getResourceState(), serviceState));

        }
    }

    /**
     * Checks in order: no network while still listed as an active member, then a non-primary
     * partition, then a valid membership, then an invalid one. A branch either returns so a later
     * rule firing can check again, calls restartSafe once the alarm has expired, or retracts the
     * alarm once membership is valid. If the digest passes isValidMembership(false) but fails
     * isValidMembership(true), no branch applies and the alarm is left as is.
     */
    public void investigateClusterMembership(MembershipInvalidAlarm alarm)
    {

        // Fast failure case - we don't even have network connectivity.
        if (!cluster.hasNetworkConnectivity()
                && cluster.clusterMemberIsActive(cluster.clusterGetMemberName()))
        {
            // An alarm that has not expired yet means another check will come, so the method
            // returns and keeps it.
            if (!alarm.getExpired())
            {
                logger.warn("LOST CLUSTER MEMBERSHIP AND DO NOT HAVE NETWORK CONNECTIVITY. "
                        + "WILL CHECK PERIODICALLY");
                return;
            }
            else
            {
                logger.warn("LOST CLUSTER MEMBERSHIP AND DO NOT HAVE NETWORK CONNECTIVITY. "
                        + "RESTARTING SAFE...");
                cluster.restartSafe();
            }
        }

        // Fetched before the partition check so the branches below can use it.
        ClusterMembershipDigest digest = cluster.clusterGetMembershipDigest(
                true);
        // Being outside the primary partition is checked before membership validity, so an
        // isolated manager never reaches the valid-membership branch.
        if (!cluster.managerIsInPrimaryPartition())
        {
            if (!alarm.getExpired())
            {
                logger.warn("I AM ISOLATED IN A NON-PRIMARY PARTITION. "
                        + "WILL CHECK PERIODICALLY");
                return;
            }
            else
            {
                logger.warn("MANAGER DID NOT RECOVER VALID MEMBERSHIP. "
                        + "RESTARTING SAFE...");
                cluster.restartSafe();
            }
        }
        else if (digest.isValidMembership(true))
        {
            // The router gateway, which detectClusterManagerStopped and investigateNodeLiveness
            // stop when membership turns inconsistent, is started again here if it is still
            // stopped.
            logger.info("MEMBERSHIP IS NOW VALID");
            try
            {
                retractFact(alarm, true);
                // Restart the router gateway if it was stopped
                if (RouterGatewayServer.getStopped().get())
                {
                    logger.info("RESTARTING ROUTER GATEWAY");
                    logger.info(cluster.routerGatewayStart(cluster
                            .clusterGetMemberName()));
                }
            }
            catch (Exception e)
            {
                // A failed gateway restart is handled by restarting the whole manager safely.
                logger.warn("UNABLE TO RESTART THE ROUTER GATEWAY.  RESTARTING SAFE...");
                cluster.restartSafe();
            }
            finally
            {
                retractFact(alarm, true);
            }
        }
        else if (!digest.isValidMembership(false))
        {
            // the membership is not valid.
            if (!digest.isInPrimaryPartition(false))
            {

                // Same expiry pattern as above: keep checking until the alarm expires, then
                // restart safely.
                if (!alarm.getExpired())
                {
                    logger.warn("CLUSTER MEMBERSHIP IS INVALID. "
                            + "WILL CHECK PERIODICALLY");
                    return;
                }
                else
                {
                    logger.warn("MANAGER DID NOT RECOVER VALID MEMBERSHIP. "
                            + "RESTARTING SAFE...");
                    cluster.restartSafe();
                }

            }
            else
            {
                // In this case the alarm is kept and no restart happens, however long the
                // condition lasts.
                logger.warn("CLUSTER MEMBERSHIP IS INVALID "
                        + "BUT I AM IN A PRIMARY PARTITION.  WILL CHECK PERIODICALLY");
            }
        }

    }

    /**
     * This is a fork of detecting a void of heartbeats, but it's reporting a
     * manager in exactly the same actions
     * 
     * @param alarm the heartbeat gap alarm for the member
     * @param resourceType type of the resource
     * @param resourceName name of the member
     * @param newResourceState new state of the resource
     */
    public void detectClusterManagerStopped(MemberHeartbeatGapAlarm alarm,
            ResourceType resourceType, String resourceName,
            ResourceState newResourceState)
    {

        // A member that is still active leaves the heartbeat gap alarm untouched. For an inactive
        // member, a manager outside the primary partition raises one membership invalid alarm and
        // stops its router gateway, while a manager inside it replaces the gap alarm with a
        // manager stopped alarm.
        logger.info(String.format("%s '%s' '%s'", resourceType, resourceName,
                newResourceState));

        // With the manager partition trace vector at level 1 enabled, a heartbeat gap always leads
        // to a safe restart.
        if (cluster.getTraceVectorManager().isEnabled(
                TraceVectorComponent.manager, "partition", 1))
        {
            CLUtils.println(cluster.getTraceVectorManager().getVectorDescription(
                    getClass(), TraceVectorComponent.manager, "partition", 1));
            logger.info("LOST CLUSTER MEMBERSHIP. RESTARTING SAFE");
            cluster.restartSafe();
        }

        if (!cluster.clusterMemberIsActive(resourceName))
        {
            // This is a reduced kind of alarm - it basically only
            // refreshes when the system affirms that the membership
            // is still invalid. It gets handled like any other
            // alarm and expires eventually.
            if (!cluster.managerIsInPrimaryPartition())
            {
                // Looks for any MembershipInvalidAlarm already in working memory, so this path
                // inserts at most one while one is present.
                Collection<FactHandle> alarms = workingMemoryEntryPoint
                        .getFactHandles(new MembershipInvalidAlarmFilter());
                if (alarms == null || alarms.isEmpty())
                {
                    logger.info(
                            "INCONSISTENT MEMBERSHIP DETECTED: IN A NON-PRIMARY PARTITION");
                    
                    // Create a fake notification to drive the membership invalid
                    // alarm.
                    ManagerNotification fakeNotification = new ManagerNotification(
                            NotificationStreamID.MONITORING,
                            cluster.clusterGetName(), resourceName,
                            resourceName, ResourceState.STOPPED);
                    
                    // The alarm wraps a MONITORING-stream ManagerNotification in STOPPED state
                    // built from the cluster and member names, so it carries the member like any
                    // other notification would.
                    MembershipInvalidAlarm membershipInvalidAlarm = new MembershipInvalidAlarm(
                            fakeNotification, "IN A PARTITION",
                            getInvalidMembershipRetryThreshold(),
                            AlarmSeverity.FAULT);

                    // The gateway is stopped before the alarm is inserted;
                    // investigateClusterMembership starts it again once membership is valid.
                    if (cluster.routerGatewayIsRunning(cluster
                            .clusterGetMemberName()))
                    {
                        try
                        {
                            logger.warn("SHUTTING DOWN ROUTER GATEWAY DUE TO INCONSISTENT MEMBERSHIP");
                            logger.warn(cluster.routerGatewayStop(cluster
                                    .clusterGetMemberName()));
                        }
                        catch (Exception e)
                        {
                            logger.fatal(String
                                    .format("UNABLE TO SHUT DOWN ROUTER GATEWAY. REASON=%s\nRESTARTING SAFE",
                                            e), e);
                            // If the gateway cannot be stopped, the manager restarts safely
                            // instead.
                            cluster.restartSafe();
                        }
                    }
                    
                    insertFact(membershipInvalidAlarm);
                }
                else
                {
                    logger.info(
                            "THERE'S ALREADY AN ALARM FOR INVALID MEMBERSHIP.");
                    // The existing membership alarm already covers this condition, so the
                    // heartbeat gap alarm is dropped instead of being kept alongside it.
                    retractFact(alarm, true);
                }
            }
            else
            {
                // Create a fake notification to drive the manager stopped
                // alarm.
                ManagerNotification fakeNotification = new ManagerNotification(
                        NotificationStreamID.MONITORING,
                        cluster.clusterGetName(), resourceName, resourceName,
                        ResourceState.STOPPED);

                // Inside the primary partition the gap is taken to mean the member's manager
                // stopped; the new alarm uses the host ping fail threshold.
                ManagerStoppedAlarm managerStoppedAlarm = new ManagerStoppedAlarm(
                        fakeNotification, "RULE DETECTED STOPPED MANAGER",
                        getHostPingFailThreshold(), AlarmSeverity.FAULT);

                // The gap alarm is retracted first, quietly, so the two alarms never sit in
                // working memory together for the same member.
                retractFact(alarm);
                insertFact(managerStoppedAlarm);

            }
        }
    }

    /**
     * Raises a manager stopped alarm for a data source that has no manager.
     * 
     * @param existingDataSource the data source without a manager
     */
    public void detectClusterManagerMissing(DataSource existingDataSource)
    {
        // Unlike the other manager stopped alarms here, the notification takes its data service
        // name from the data source instead of from the cluster name.
        logger.info(String.format("NO MANAGER DETECTED FOR '%s'",
                ClusterManagementHelper.dataSourceFQN(existingDataSource
                        .toProperties())));

        // Create a fake notification to drive the manager stopped alarm.
        ManagerNotification fakeNotification = new ManagerNotification(
                NotificationStreamID.MONITORING,
                existingDataSource.getDataServiceName(),
                existingDataSource.getName(), existingDataSource.getName(),
                ResourceState.STOPPED);

        ManagerStoppedAlarm alarm = new ManagerStoppedAlarm(fakeNotification,
                "RULE DETECTED MISSING MANAGER", getHostPingFailThreshold(),
                AlarmSeverity.FAULT);
        insertFact(alarm);
    }

    /**
     * Acts only when the locally stored copy of the data source still has role master and
     * dataSourceVIPIsEnabled returns false. It then releases the VIP under maintenance mode,
     * raises a CRITICAL alert and replaces the working memory fact with the local copy marked
     * unbound. Any exception, including a null local copy, is logged as a warning and not
     * rethrown.
     */
    public void releaseMasterVIP(DataSource masterDataSource, String resourceName)
            throws ClusterManagerException
    {

        try
        {
            DataSource currentDs = cluster.dataSourceGetLocal(
                    masterDataSource.getDataServiceName(), resourceName);

            // The role is compared as the plain string master.
            if (currentDs.getRole().equals("master")
                    && !cluster.dataSourceVIPIsEnabled(
                            masterDataSource.getDataServiceName(),
                            resourceName))
            {
                String saveMode = null;

                logger.info(String.format(
                        "RELEASING VIP FOR DATASOURCE '%s'", resourceName));

                // Saved so the finally block can put the previous mode back, even if the release
                // or the alert throws.
                saveMode = cluster.policyManagerGetMode();
                logger.info(cluster.policyManagerSetMode("maintenance"));

                try
                {
                    logger.info(cluster.dataSourceVIPRelease(
                            masterDataSource.getDataServiceName(),
                            resourceName, masterDataSource.toProperties(),
                            true));

                    String message = String.format(
                            "VIP RELEASED, MANAGER ON '%s' NOT AVAILABLE",
                            resourceName);

                    logger.info(cluster.dataSourceAlert(
                            masterDataSource.getDataServiceName(),
                            resourceName, DataSourceAlertStatus.CRITICAL,
                            message));

                    // The fact passed by the rule is retracted and the freshly read local copy is
                    // inserted in its place, so working memory holds the updated object with
                    // vipIsBound false.
                    retractFact(masterDataSource, true);
                    currentDs.setVipIsBound(false);
                    logger.info("INSERTED UPDATED DATASOURCE: " + currentDs);
                    insertFact(currentDs);
                }
                finally
                {
                    logger.info(cluster.policyManagerSetMode(saveMode));
                }
            }
        }
        catch (Exception e)
        {
            Object[] eparams = new Object[] { resourceName, e };
            logger.warn(String.format(
                    "COORDINATOR: EXCEPTION WHILE RELEASING VIP FOR '%s'.\n%s\n",
                    eparams));
        }
    }

    /**
     * Marks the last notification UNKNOWN in place and wraps it in a heartbeat gap alarm; no
     * updateFact is issued for the changed notification itself.
     */
    public void detectMemberHeartbeatGap(
            ClusterResourceNotification lastNotification, String resourceName)
    {
        logger.info(String.format("HEARTBEAT GAP DETECTED FOR MEMBER '%s'",
                resourceName));

        lastNotification.setResourceState(ResourceState.UNKNOWN);

        MemberHeartbeatGapAlarm alarm = new MemberHeartbeatGapAlarm(
                lastNotification, "RULE DETECTED MEMBER HEARTBEAT GAP",
                getHostPingFailThreshold(), AlarmSeverity.FAULT);
        insertFact(alarm);
    }

    public void raiseRemoteDataServiceUnreachableAlarm(
            RemoteDataServiceHeartbeatNotification notification)
    {

        logger.info(
                String.format("RAISING ALARM FOR UNREACHABLE REMOTE SERVICE '%s'",
                        notification.getResourceName()));
        // Built with a threshold of 0, unlike the data server and heartbeat alarms, which take
        // theirs from properties.
        RemoteDataServiceUnreachableAlarm alarm = new RemoteDataServiceUnreachableAlarm(
                notification, "REMOTE SERVICE UNREACHABLE", 0,
                AlarmSeverity.FAULT);
        insertFact(alarm);
    }

    public void raiseDataServerStoppedAlarm(String dataServiceName,
            String serverName)
    {
        logger.info(String.format("RAISING ALARM FOR STOPPED DATA SERVER '%s'",
                serverName));
        // The notification carries the data service and server names, STOPPED state, and this
        // class's simple name as its source.
        DataServerNotification proxyNotification = new DataServerNotification(
                dataServiceName, serverName, serverName, ResourceState.STOPPED,
                getClass().getSimpleName(), null, null);
        DataServerStoppedAlarm alarm = new DataServerStoppedAlarm(
                proxyNotification, "PROXY MANAGER DETECTED DATASERVER STOPPED",
                getDbPingFailThreshold(), AlarmSeverity.FAULT);
        insertFact(alarm);
    }

    /**
     * A successful database ping retracts the alarm, which is raised again by
     * investigateDataServerLiveness if the server goes quiet again. A failed ping fences only once
     * the alarm's dispatch count is above the db ping fail threshold; for example, with threshold
     * 2, dispatch counts 1 and 2 are only logged and count 3 fences. On the failure path the alarm
     * is left in working memory.
     */
    public void fenceFailedDataServer(String serverName,
            DataServerStoppedAlarm alarm) throws ClusterManagerException
    {

        logger.info(
                String.format("CHECKING DATASERVER '%s' FOR LIVENESS", serverName));
        if (cluster.dataSourcePing(serverName, getDbPingTimeoutSecs()))
        {
            logger.info(
                    String.format("DATA SERVER '%s' IS ALIVE",
                            ClusterManagementHelper.dataSourceFQN(
                                    cluster.clusterGetName(), serverName)));
            // this is a self-generated alarm - we have to retract it every time
            // so we don't build up false alarms!!
            retractFact(alarm, true);
        }
        else
        {
            logger.info(alarm);

            // Greater-than, so with the default threshold 0 the first dispatch whose count is 1 or
            // more fences.
            if (alarm.getDispatchCount() > getDbPingFailThreshold())
            {
                statistics.increment("FENCE FAILED DATA SERVER");

                String failureDescription = String.format(
                        "DATASERVER '%s' STOPPED",
                        ClusterManagementHelper.dataSourceFQN(
                                cluster.clusterGetName(), serverName));
                String message = "COORDINATOR: FENCING DATASOURCE BECAUSE "
                        + failureDescription;
                logger.info(message);

                try
                {

                    // Get the data source from our local datasources.
                    DataSource dataSource = cluster.dataSourceGetLocal(
                            cluster.clusterGetName(), serverName);

                    // The data source is looked up under the cluster name, not under a separate
                    // data service name.
                    cluster.handleDataSourceFailure(dataSource,
                            failureDescription);
                    // Reloads data sources so rules see the state left by the fencing.
                    refreshDataSources();
                }
                catch (Exception e)
                {
                    logger.error(String.format(
                            "COORDINATOR: UNABLE TO FENCE DATA SERVER '%s', REASON=%s",
                            serverName, e), e);
                }
            }
        }
    }

    public void investigateDataServerLiveness(String dataServiceName,
            String dataServerName, ClusterResourceNotification finalNotification)
    {
        try
        {
            logger.info(
                    String.format("CHECKING DATASERVER '%s' FOR LIVENESS", dataServerName));
            // Nothing happens when the ping succeeds; only a failed ping leads to a stopped alarm.
            if (!cluster.dataSourcePing(dataServerName, getDbPingTimeoutSecs()))
            {
                if (finalNotification != null)
                {
                    // The final notification, when one is given, is retracted before the alarm is
                    // raised so the same notification does not trigger this check again.
                    retractFact(finalNotification, true);
                }
                raiseDataServerStoppedAlarm(dataServiceName, dataServerName);
            }
        }
        catch (Exception e)
        {
            logger.error(String.format(
                    "COORDINATOR: UNABLE TO INVESTIGATE DATASERVER '%s' STATUS, REASON=%s",
                    dataServerName, e), e);
        }
    }

    public void investigateMyLiveness(ClusterAlarm alarm, String resourceName)
    {
        try
        {
            logger.info(
                    String.format("CHECKING MY OWN NETWORK CONNECTIVITY: '%s'",
                            resourceName));

            // Losing this manager's own network connectivity leads straight to a safe restart.
            if (!cluster.hasNetworkConnectivity())
            {
                logger.info("LOST CLUSTER CONNECTIVITY. RESTARTING SAFE");
                cluster.restartSafe();
            }
            // With the manager failover trace vector at level 20 enabled, the call pauses for 30
            // seconds.
            if (cluster.getTraceVectorManager().isEnabled(
                    TraceVectorComponent.manager, "failover", 20))
            {
                CLUtils.println(cluster.getTraceVectorManager()
                        .getVectorDescription(getClass(),
                                TraceVectorComponent.manager, "failover", 20));
                CLUtils.println(
                        "SLEEPING 30 SECONDS TO SIMULATE TRANSIENT NETWORK OUTAGE");
                cluster.sleep("30000");
            }
        }
        catch (Exception e)
        {
            logger.error(String.format(
                    "FAILED WHILE CHECKING MY CONNECTIVITY, REASON=%s",
                    resourceName, e), e);
        }
    }

    public void investigateRemoteServiceLiveness(RemoteDataServiceUnreachableAlarm alarm)
    {
        // The alarm's resource name is used as the data service name.
        String dataServiceName = alarm.getResourceName();
        // Check the data service to see if it is alive
        // If not, leave the alarm in gestation
        if (cluster.remoteServiceIsActive(dataServiceName))
        {
            retractFact(alarm, true);
        }
        else
        {
            // An unchanged update still tells the engine to re-evaluate the alarm, so rules can
            // test it again on the next pass.
            updateFact(alarm);
        }
    }

    /**
     * Pings the host first. If it does not answer and the alarm has expired or has a max dispatch
     * count of 0, the alarm is replaced by a NodeFailedAlarm and the method ends. Otherwise,
     * whether the host answered or not, it goes on to check membership and raises one membership
     * invalid alarm, stopping the router gateway, if membership is invalid or this manager is
     * outside the primary partition. Exceptions are logged and not rethrown.
     */
    public void investigateNodeLiveness(ClusterAlarm alarm, String resourceName)
    {
        try
        {

            logger.info(String.format(
                    "CHECKING FOR UNREACHABLE HOST '%s' : %s", resourceName,
                    alarm));
            // The seconds setting is turned into milliseconds here; the default 5 becomes 5000.
            if (!cluster.pingHost(resourceName,
                    getHostPingTimeoutSecs() * 1000))
            {

                // An alarm with a max dispatch count of 0 escalates on its first failed ping
                // instead of waiting for expiry.
                if (alarm.getExpired() || alarm.getMaxDispatchCount() == 0)
                {
                    // If host is unreachable push a fact that raises a node
                    // failed alarm.
                    NodeFailedAlarm nodeAlarm = new NodeFailedAlarm(
                            alarm.getNotification(),
                            String.format("NODE %s IS UNREACHABLE",
                                    resourceName),
                            AlarmSeverity.FAULT);

                    // The old alarm is retracted before the node alarm is inserted, and the node
                    // alarm reuses the old alarm's notification.
                    retractFact(alarm, true);
                    alarm = null;
                    insertFact(nodeAlarm);
                    return;

                }
                else
                {
                    // An unexpired alarm stays in working memory for later checks, and the
                    // membership check below still runs.
                    logger.warn(
                            "ALARM NOT EXPIRED. CONTINUING WITH HOST LIVENESS CHECK: "
                                    + alarm);
                }
            }

            // Check whether the cluster membership is still consistent.
            if (!cluster.membershipIsValid()
                    || !cluster.managerIsInPrimaryPartition())
            {

                // Only one membership invalid alarm is raised while another is present; the
                // gateway stop below is also skipped in that case.
                Collection<FactHandle> alarms = workingMemoryEntryPoint
                        .getFactHandles(new MembershipInvalidAlarmFilter());
                if (alarms == null || alarms.isEmpty())
                {
                    logger.warn("CLUSTER MEMBERSHIP IS INCONSISTENT");
                    ManagerNotification fakeNotification = new ManagerNotification(
                            NotificationStreamID.MONITORING,
                            cluster.clusterGetName(), resourceName,
                            resourceName, ResourceState.STOPPED);

                    MembershipInvalidAlarm membershipInvalidAlarm = new MembershipInvalidAlarm(
                            fakeNotification, "MEMBERSHIP IS NOT CONSISTENT",
                            getInvalidMembershipRetryThreshold(),
                            AlarmSeverity.FAULT);
                    // Here the alarm is inserted before the gateway stop, so it is in working
                    // memory even if the stop fails and the manager restarts.
                    insertFact(membershipInvalidAlarm);

                    if (cluster.routerGatewayIsRunning(
                            cluster.clusterGetMemberName()))
                    {
                        try
                        {
                            logger.warn("SHUTTING DOWN ROUTER GATEWAY DUE TO INCONSISTENT MEMBERSHIP");
                            logger.warn(cluster.routerGatewayStop(cluster
                                    .clusterGetMemberName()));
                        }
                        catch (Exception e)
                        {
                            logger.fatal(String
                                    .format("UNABLE TO SHUT DOWN ROUTER GATEWAY. REASON=%s\nRESTARTING SAFE",
                                            e), e);
                            cluster.restartSafe();
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(String.format(
                    "FAILED WHILE CHECKING LIVENESS FOR NODE '%s', REASON=%s",
                    resourceName, e), e);
        }
    }

    /**
     * Node has failed
     * 
     * @param alarm
     * @param resourceName name of the failed node
     */
    public void fenceFailedNode(NodeFailedAlarm alarm, String resourceName)
    {
        try
        {
            // The alarm count goes up on every call before the threshold test. The node's data
            // server is marked as STATUS NOT AVAILABLE in the shared resource state map on every
            // manager, but only the coordinator fences, and only once the dispatch count is above
            // the host ping fail threshold; with threshold 0, a dispatch count of 1 is enough.
            alarm.increment();
            logger.info(String.format(
                    "NODE '%s' IS UNREACHABLE, INCREMENTED ALARM: %s",
                    resourceName, alarm));

            // Mark the data server status on the unreachable node as not
            // available.
            resourceStates.put(resourceName + ":" + "DATASERVER",
                    "STATUS NOT AVAILABLE");

            // Now I can carry on with fencing
            if (cluster.isCoordinator()
                    && alarm.getDispatchCount() > getHostPingFailThreshold())
            {

                String failureDescription = String.format(
                        "NODE '%s' IS UNREACHABLE", resourceName);

                logger.info("COORDINATOR: FENCING DATASOURCE BECAUSE "
                        + failureDescription);

                // The data source is looked up under the cluster name with the node name as the
                // data source name.
                DataSource dataSource = cluster
                        .dataSourceGetLocal(cluster.clusterGetName(),
                                resourceName);
                cluster.handleDataSourceFailure(dataSource,
                        failureDescription);
                refreshDataSources();
            }
        }
        catch (Exception e)
        {
            Object[] errorParams = new Object[] { resourceName, e };
            logger.error(String
                    .format("COORDINATOR: UNABLE TO FENCE DATASOURCE FOR FAILED NODE '%s', REASON=%s",
                            errorParams), e);
        }
        // Sits outside the try so the incremented alarm is updated even when fencing failed,
        // letting rules see the new count.
        updateFact(alarm);
    }

    /**
     * Attempt to autorecover the master replicator.
     * 
     * @param dataSource the master data source
     * @param dataServiceName the name of the data service
     * @param replicatorName the name of the master replicator
     * @throws ClusterManagerException
     */
    public void keepMasterReplicatorsOnline(DataSource dataSource,
            String dataServiceName, String replicatorName)
            throws ClusterManagerException
    {
        try
        {

            // Recovery is tried only when the master replicator is not ONLINE; an ONLINE
            // replicator leaves everything as it is.
            if (cluster.replicatorGetState(dataServiceName,
                    replicatorName) != ResourceState.ONLINE)
            {
                String message = String.format(
                        "COORDINATOR: RECOVER MASTER REPLICATOR '%s' TO ONLINE",
                        replicatorName);
                logger.info(message);
                logger.info(cluster.recoverReplicator(replicatorName));
            }
        }
        catch (Exception e)
        {
            String message = String.format(
                    "FAILED TO RECOVER REPLICATOR '%s'", replicatorName, e);
            logger.error("COORDINATOR: " + message + " EXCEPTION=" + e.toString());
            // On failure the DIMINISHED alert is raised in the cluster and set on the data source
            // fact; an exception from dataSourceAlert escapes the method before the fact is
            // changed.
            logger.info(cluster.dataSourceAlert(dataServiceName, replicatorName,
                    DataSourceAlertStatus.DIMINISHED, message));

            dataSource.setAlert(DataSourceAlertStatus.DIMINISHED, message);
            updateFact(dataSource);
        }
    }

    /**
     * Attempts to put the slave replicator online if the master replicator is
     * online. If recovery fails, the data source is flagged as diminished.
     * 
     * @param slaveDataSource
     * @param masterDsName
     * @param replicatorNotification
     * @param replicatorName
     * @param dataServiceName
     * @throws ClusterManagerException
     */
    public void keepSlaveReplicatorsOnline(DataSource slaveDataSource,
            String masterDsName,
            ReplicatorNotification replicatorNotification, String replicatorName,
            String dataServiceName) throws ClusterManagerException
    {
        // Counted on every call, whether or not recovery is tried.
        statistics.increment("KEEP REPLICATORS ONLINE");
        try
        {
            // A slave is brought online only while the replicator named after the master data
            // source is ONLINE, so a slave is never recovered ahead of its master.
            if (cluster.replicatorGetState(dataServiceName,
                    masterDsName) == ResourceState.ONLINE)
            {

                if (cluster.replicatorGetState(dataServiceName,
                        replicatorName) != ResourceState.ONLINE)
                {
                    logger.info(String.format(
                            "COORDINATOR: TRYING TO PUT SLAVE REPLICATOR '%s' ONLINE",
                            replicatorName));
                    logger.info(cluster.recoverReplicator(replicatorName));
                }
            }
        }
        catch (Exception e)
        {
            String message = String.format(
                    "FAILED TO RECOVER REPLICATOR '%s'", replicatorName);
            logger.error("COORDINATOR: " + message + " EXCEPTION=" + e.toString());
            // Any recovery failure, including one from the state lookups, is routed to the shared
            // DIMINISHED handling.
            preventReplicatorRecoveryFlapping(slaveDataSource, replicatorName);

        }
    }

    /**
     * Recovery did not work for some reason. As a result we raise a DIMINISHED
     * alert for the data source and update its alert status.
     * 
     * @param dataSource
     * @param replicatorName
     * @throws ClusterManagerException
     */
    public void preventReplicatorRecoveryFlapping(DataSource dataSource,
            String replicatorName) throws ClusterManagerException
    {
        // Raises the alert in the cluster and then on the fact; if dataSourceAlert throws, the
        // fact keeps its old alert and the exception reaches the caller.
        Object[] errorParams = new Object[] { replicatorName };
        String message = String.format("FAILED TO RECOVER REPLICATOR '%s'",
                errorParams);

        logger.info(cluster.dataSourceAlert(dataSource.getDataServiceName(),
                replicatorName, DataSourceAlertStatus.DIMINISHED, message));

        dataSource.setAlert(DataSourceAlertStatus.DIMINISHED, message);
        updateFact(dataSource);
    }

    // Attempt to re-integrate a data source into a composite data service.
    public void keepCompositeDataSourcesOnline(String dataServiceName,
            ResourceState dataSourceState, String dataSourceName,
            DataSource compositeDataSource)
    {
        // Recovery is on unless policy.recover.offline.datasources is set to false. When off, only
        // an alert is raised: DIMINISHED for a slave, CRITICAL for any other role. When on, the
        // data source is brought online in the composite service and the data sources reloaded; on
        // failure it is marked DIMINISHED both in the cluster and on the fact.
        statistics.increment("KEEP DATASOURCES ONLINE");

        if (!cluster.clusterGetBooleanProperty(
                "policy.recover.offline.datasources", true))
        {

            try
            {
                if (compositeDataSource.getDataSourceRole() == DataSourceRole.slave)
                    logger.info(
                            cluster.dataSourceAlert(dataServiceName, dataSourceName,
                                    DataSourceAlertStatus.DIMINISHED,
                                    "state is OFFLINE"));
                else
                    logger.info(
                            cluster.dataSourceAlert(dataServiceName, dataSourceName,
                                    DataSourceAlertStatus.CRITICAL,
                                    "state is OFFLINE"));
            }
            catch (ClusterManagerException e)
            {
                logger.warn(String.format(
                        "UNABLE TO PLACE DATA SOURCE '%s' INTO THE DIMINISHED STATE\n%s",
                        ClusterManagementHelper.dataSourceFQN(dataServiceName,
                                dataSourceName),
                        e.toString()));
            }

            // Returns after alerting, so no recovery is attempted while the property is false.
            return;
        }

        String message = String.format(
                "COORDINATOR: RECOVERING %s DATASOURCE '%s' TO ONLINE",
                dataSourceState, dataSourceName);

        logger.info(message);

        try
        {

            // Passes false as the last argument; data sources are reloaded only if this succeeds.
            logger.info(cluster.compositeDataSourceOnline(dataServiceName,
                    dataSourceName, false));

            refreshDataSources();
        }
        catch (Exception e)
        {

            String errorMessage = String.format(
                    "COORDINATOR: UNABLE TO RECOVER DATASOURCE '%s', REASON=%s",
                    dataSourceName, e);

            logger.info(errorMessage);

            try
            {
                String message2 = String
                        .format("FAILED TO RECOVER DATASOURCE '%s'\n%s",
                                dataSourceName, e);
                logger.error("COORDINATOR: " + message2 + " EXCEPTION="
                        + e.toString());
                logger.info(
                        cluster.dataSourceAlert(dataServiceName, dataSourceName,
                                DataSourceAlertStatus.DIMINISHED, message2));

                compositeDataSource.setAlert(DataSourceAlertStatus.DIMINISHED,
                        message2);
                // The fact is updated so rules see the DIMINISHED alert; a failure while alerting
                // is only logged.
                updateFact(compositeDataSource);

            }
            catch (Exception f)
            {
                logger.error(String.format("COORDINATOR: '%s'", f), f);
            }

        }
    }

    /**
     * Same pattern as the composite version, except that force skips the property check and the
     * severity test is reversed in form: any role other than master gets DIMINISHED and only a
     * master gets CRITICAL, so a role that is neither slave nor master is DIMINISHED here but
     * CRITICAL in the composite method.
     */
    public void keepPhysicalDataSourcesOnline(DataSource dataSource,
            ResourceState dataSourceState, String dataServiceName,
            String replicatorName, boolean force)
    {
        statistics.increment("KEEP DATASOURCES ONLINE");

        // Without force, recovery can be disabled by a cluster property.
        if (!force && !cluster.clusterGetBooleanProperty(
                "policy.recover.offline.datasources", true))
        {

            try
            {
                if (dataSource.getDataSourceRole() != DataSourceRole.master)
                    logger.info(
                            cluster.dataSourceAlert(dataServiceName,
                                    dataSource.getName(),
                                    DataSourceAlertStatus.DIMINISHED,
                                    "state is OFFLINE"));
                else
                    logger.info(
                            cluster.dataSourceAlert(dataServiceName,
                                    dataSource.getName(),
                                    DataSourceAlertStatus.CRITICAL,
                                    "state is OFFLINE"));
            }
            catch (ClusterManagerException e)
            {
                logger.warn(String.format(
                        "UNABLE TO PLACE DATA SOURCE '%s' INTO THE DIMINISHED STATE\n%s",
                        ClusterManagementHelper.dataSourceFQN(dataServiceName,
                                replicatorName),
                        e.toString()));
            }

            return;
        }

        String message = String.format(
                "COORDINATOR: RECOVERING %s DATASOURCE '%s' TO ONLINE",
                dataSourceState, replicatorName);

        logger.info(message);

        try
        {
            // Reads the stored state under the data source's own service name, while the online
            // calls below use the dataServiceName argument.
            DataSource checkDs = cluster.dataSourceGetLocal(
                    dataSource.getDataServiceName(), replicatorName);
            // A FAILED data source is welcomed first and the rule's object set to OFFLINE, since
            // the online call follows; the object change is not sent to working memory here.
            if (checkDs.getState() == ResourceState.FAILED)
            {
                logger.info(cluster.dataSourceWelcome(dataServiceName,
                        replicatorName, true, true));
                dataSource.setState(ResourceState.OFFLINE);
            }

            // Called for every state once recovery is on, not only after a welcome.
            logger.info(cluster.dataSourceOnline(dataServiceName,
                    replicatorName, true));

            refreshDataSources();
        }
        catch (Exception e)
        {

            String errorMessage = String.format(
                    "COORDINATOR: UNABLE TO RECOVER DATASOURCE '%s', REASON=%s",
                    replicatorName, e);

            logger.info(errorMessage);

            try
            {
                String message2 = String.format(
                        "FAILED TO RECOVER DATASOURCE '%s'", replicatorName, e);
                logger.error("COORDINATOR: " + message2 + " EXCEPTION="
                        + e.toString());
                logger.info(cluster.dataSourceAlert(dataServiceName,
                        replicatorName, DataSourceAlertStatus.DIMINISHED,
                        message2));

                dataSource.setAlert(DataSourceAlertStatus.DIMINISHED, message2);
                // The fact carries the DIMINISHED alert so rules can see the failed recovery; an
                // exception while alerting is only logged.
                updateFact(dataSource);

            }
            catch (Exception f)
            {
                logger.error(String.format("COORDINATOR: '%s'", replicatorName,
                        e), f);
            }

        }
    }

    /**
     * More than one master has been detected, perform the appropriate action
     * 
     * @param ds1Name Data source name
     */
    public void preventMultipleOnlineMasters(String dataServiceName1,
            String ds1Name, String dataServiceName2, String ds2Name)
    {
        // Calls panic first and then shuns both data sources; if panic throws, neither data source
        // is shunned and the error is only logged.
        String message = String
                .format("COORDINATOR: MULTIPLE MASTER REPLICATORS DETECTED: %s, %s. FENCING CLUSTER",
                        ds1Name, ds2Name);

        logger.info(message);

        try
        {
            cluster.panic();
            cluster.dataSourceShun(dataServiceName1, ds1Name,
                    "MULTIPLE-MASTERS-DETECTED", "--", true);
            cluster.dataSourceShun(dataServiceName2, ds2Name,
                    "MULTIPLE-MASTERS-DETECTED", "--", true);
        }
        catch (Exception e)
        {
            logger.error("UNABLE TO FENCE MULTIPLE MASTERS", e);
        }
    }

    /**
     * Switches the primary away from the failed data source, then reloads data sources. If the
     * switch fails, the failed data source is shunned with FAILOVER-ABORTED and its fact set to
     * SHUNNED. An exception from that shun is not caught and leaves the method before the fact is
     * updated.
     */
    public void automaticFailover(DataSource failedDataSource,
            String dataServiceName, DataSource dataSourceToPromote,
            String dsName) throws ClusterManagerException
    {

        // Counted on every call, before the switch is tried.
        statistics.increment("AUTOMATIC FAILOVER");

        CLUtils.println(
                String.format(
                        "AUTOMATIC FAILOVER CALLED. ARGS:\nFAILED_DS=%s\nSERVICE=%s\nSLAVE=%s\nDSNAME=%s\n",
                        failedDataSource, dataServiceName, dataSourceToPromote,
                        dsName),
                CLLogLevel.debug);

        String message = String.format(
                "COORDINATOR: COORDINATING FAILOVER OF '%s@%s'", dsName,
                dataServiceName);
        logger.info(message);
        try
        {
            // The null first argument and true flag are passed straight to switchPrimary with the
            // failed source's properties.
            logger.info(cluster.switchPrimary(null, true,
                    failedDataSource.toProperties()));
            refreshDataSources();
        }
        catch (Exception e)
        {
            String errorMessage = String.format(
                    "COORDINATOR: UNABLE TO COMPLETE FAILOVER FOR DataSource '%s', REASON=%s",
                    dsName, e);
            logger.error(errorMessage);

            // Something went wrong here. Shun the failed data source so that
            // the user has a chance to intervene manually.
            logger.info(cluster.dataSourceShun(dataServiceName,
                    failedDataSource.getName(), "FAILOVER-ABORTED",
                    errorMessage, true));

            failedDataSource.setState(ResourceState.SHUNNED);
            updateFact(failedDataSource);
        }
    }

    /**
     * Checks the replicator's current state in the cluster rather than trusting the replState
     * argument; only a replicator not ONLINE is fenced. replState and role only shape the
     * statistics key and messages, so each combination gets its own counter.
     */
    public void detectAndFenceFailedReplicator(DataSource dataSource,
            String dataServiceName, String replicatorName,
            ResourceState replState, String role)
    {
        try
        {
            // Fence the data source if its replicator is not online.
            if (cluster.replicatorGetState(dataServiceName,
                    replicatorName) != ResourceState.ONLINE)
            {
                statistics.increment(String.format("FENCE %s %s REPLICATOR '%s'",
                        replState, role, replicatorName));

                String message = String.format("FENCING %s %s REPLICATOR '%s'",
                        replState, role, replicatorName);
                logger.info("COORDINATOR: " + message);
                try
                {

                    // After fencing, data sources are reloaded and the passed fact updated; any
                    // failure here is logged and the fact update is skipped.
                    cluster.handleDataSourceFailure(dataSource, message);
                    refreshDataSources();

                    updateFact(dataSource);
                }
                catch (Exception e)
                {
                    logger.error(String.format(
                            "COORDINATOR: UNABLE TO FENCE REPLICATOR FAILURE '%s', REASON=%s",
                            replicatorName, e));
                }
            }
        }
        catch (Exception e)
        {
            logger.error(String.format(
                    "COORDINATOR: UNABLE TO FENCE DATASOURCE '%s' FOR %s %s REPLICATOR, REASON=%s",
                    replicatorName, replState, role, e));
        }

    }

    /**
     * The cluster alert is raised before the fact is changed; if dataSourceAlert throws, the
     * exception reaches the caller and the fact keeps its old alert.
     */
    public void warnOfStoppedReplicators(DataSource dataSource,
            String resourceName) throws ClusterManagerException
    {
        String message = String.format(
                "COORDINATOR: FLAGGING STOPPED REPLICATOR '%s'", resourceName);

        logger.info(message);

        logger.info(cluster.dataSourceAlert(dataSource.getDataServiceName(),
                resourceName, DataSourceAlertStatus.DIMINISHED,
                "REPLICATOR STOPPED"));

        dataSource.setAlert(DataSourceAlertStatus.DIMINISHED,
                "REPLICATOR STOPPED");
        updateFact(dataSource);

    }

    /**
     * Binds and refreshes the VIP, marks the data source bound, stores its properties in the
     * cluster and reloads data sources. Any step that throws stops the rest, and the error is
     * logged only at info level.
     */
    public void initializeMasterVIP(DataSource ds, String dsName)
    {

        String message = String.format(
                "MASTER MANAGER: BINDING VIP FOR MASTER '%s'", dsName);
        logger.info(message);

        try
        {
            logger.info(cluster.dataSourceVIPBind(ds.getDataServiceName(),
                    dsName));
            logger.info(cluster.dataSourceVIPRefresh(dsName));
            // Set on the object before dataSourceUpdate so the stored properties record the VIP as
            // bound.
            ds.setVipIsBound(true);
            logger.info(cluster.dataSourceUpdate(ds.getDataServiceName(),
                    ds.toProperties()));
            refreshDataSources();
        }
        catch (Exception e)
        {
            String errorMessage = String.format(
                    "COORDINATOR: UNABLE TO BIND VIP FOR MASTER '%s', REASON=%s",
                    dsName, e);
            logger.info(errorMessage);

        }

    }

    public void createNewDataSources(String replicatorName,
            TungstenProperties resourceProps)
    {
        String message = String.format(
                "COORDINATOR: CREATING NEW DataSource '%s'", replicatorName);
        logger.info(message);
        try
        {
            // New data source properties are built from the replicator status properties the rule
            // passed in.
            TungstenProperties newDs = DataSource
                    .createFromReplicatorStatus(resourceProps);
            DataSource theNewDs = cluster.dataSourceCreate(newDs);
            // Only the object returned by dataSourceCreate is inserted, so working memory holds
            // what the cluster created.
            insertFact(theNewDs);
        }
        catch (Exception e)
        {
            logger.error(String.format(
                    "Cannot create new datasource for '%s', error=%s",
                    replicatorName, e), e);
        }
        // Counted after the try, so a failed creation is counted too.
        statistics.increment("CREATE NEW DATASOURCES");

    }

    public void insertFact(Object fact)
    {
        // Each insert creates a new fact even if an equal object is already present.
        workingMemoryEntryPoint.insert(fact);
    }

    /**
     * Looks up the fact's handle first, so an object never inserted, or already retracted, only
     * produces a warning instead of an engine call.
     */
    public void updateFact(Object fact)
    {

        // The fact might already have been retracted, in which case there is
        // no handle for it.
        FactHandle handle = workingMemoryEntryPoint.getFactHandle(fact);
        if (handle != null)
        {
            workingMemoryEntryPoint.update(handle, fact);
        }
        else
        {
            logger.warn("update: NO FACT HANDLE: " + fact);
        }
    }

    public void retractFact(Object fact)
    {
        retractFact(fact, false);
    }

    /**
     * A missing handle, for example when an alarm was retracted earlier in the same action, is
     * logged as a warning rather than thrown.
     */
    public void retractFact(Object fact, boolean logRetraction)
    {
        FactHandle handle = workingMemoryEntryPoint.getFactHandle(fact);
        if (handle != null)
        {
            if (logRetraction)
                logger.info("RETRACTING FACT: " + fact);
            workingMemoryEntryPoint.retract(handle);
        }
        else
            logger.warn("retract: NO FACT HANDLE: " + fact);
    }

    /**
     * Keys the entry as resource name, a colon, then the resource type's text, the same shape as
     * the 'name:DATASERVER' key written by fenceFailedNode; a later notification for the same
     * resource overwrites the earlier state.
     */
    public void updateResourceStates(ClusterResourceNotification notification)
    {
        policyMgr
                .getResourceStates()
                .put(String.format("%s:%s",
                        notification.getResourceName(),
                        notification.getResourceType()),
                        notification.getResourceState().toString());
    }

    public void updateAlarms(ClusterAlarm alarm)
    {
        // Keyed by the alarm's class name alone, so a second NodeFailedAlarm for another node
        // replaces the first in this map.
        policyMgr.getAlarms().put(alarm.getClass().getSimpleName(),
                alarm.toString());
    }

    public void queueInstrumentationNotification(
            ClusterResourceNotification notification)
    {
        // Hands the notification to the ClusterInstrumentation singleton's queue; nothing is
        // returned or checked.
        ClusterInstrumentation.getInstance().queueNotification(notification);
    }

    public void queueInstrumentationResource(Resource r)
    {
        ClusterInstrumentation.getInstance().queueResource(r);
    }

    // Allows us to break on strange conditions where there is something
    // anomalous.
    public boolean debugTrap(String label)
    {
        // Always returns true, so a rule can call it inside a condition without changing whether
        // that condition matches.
        logger.info(String.format("DEBUG TRAP: %s", label));
        return true;
    }

    /**
     * Return an integer property of a specified name.
     * 
     * @param propertyName Name of the property
     * @param defaultValue Default value to return if property is missing or
     *            parse error occurs
     */
    private int getIntPropertyValue(String propertyName, int defaultValue)
    {
        // A missing property gives the default at once. A value such as 12 parses to 12, while abc
        // or a value with spaces around it fails Integer.parseInt, is logged, and also gives the
        // default.
        String propValue = cluster.clusterGetProperty(propertyName);

        int retval = defaultValue;

        if (propValue != null)
        {
            try
            {
                retval = Integer.parseInt(propValue);
            }
            catch (Exception e)
            {
                logger.warn(String.format(
                        "Failed to parse value '%s' for property '%s'. "
                                + "Using default '%d'",
                        propValue, propertyName, defaultValue));
            }
        }

        return retval;
    }

    /**
     * Checks for data service members that are not running a manager and
     * raises a manager stopped alarm for each one that does not already have
     * one.
     * 
     * @return false if the check is disabled, otherwise true
     * @throws ClusterManagerException
     */
    public boolean checkForMissingMembers() throws ClusterManagerException
    {

        // Check for missing services if deemed necessary.
        if (!cluster.clusterGetBooleanProperty("policy.check.missing", true))
        {
            // With policy.check.missing set to false nothing is checked and false is returned; any
            // other outcome returns true.
            logger.info(String.format(
                    "SKIPPING CHECK FOR MISSING SERVICE MEMBERS. MANAGER PROPERTY '%s'=%s",
                    "policy.check.missing", false));
            return false;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("CHECKING FOR MISSING SERVICE MEMBERS");
        }

        // The candidate members are the managers of the data service named after this cluster; a
        // null list ends the check with no alarms raised.
        List<String> potentialMembers = cluster.clusterGetDataServiceManagers(
                cluster.clusterGetName());

        if (potentialMembers == null)
            return true;

        Vector<String> missingMembers = new Vector<String>();

        // Each candidate that clusterMemberIsActive rejects is collected as missing.
        for (String potentialMember : potentialMembers)
        {
            if (!cluster.clusterMemberIsActive(potentialMember))
            {
                if (logger.isDebugEnabled())
                    logger.debug(String.format(
                            "MEMBER '%s' IS NOT RUNNING A MANAGER",
                            potentialMember));
                missingMembers.add(potentialMember);
            }
            else if (logger.isDebugEnabled())
                logger.debug(String.format("MEMBER '%s' IS ALIVE",
                        potentialMember));
        }

        if (missingMembers.size() == 0)
        {
            if (logger.isDebugEnabled())
                logger.debug("NO MISSING MEMBERS DETECTED");
            return true;
        }

        // Fetch all manager stopped alarms
        Collection<FactHandle> alarms = workingMemoryEntryPoint
                .getFactHandles(new ManagerStoppedFilter());

        // Members that already have a ManagerStoppedAlarm are dropped from the missing list. For
        // example, with managers a, b and c where only a is active, and c already alarmed, only b
        // gets a new alarm.
        if (alarms != null)
        {
            for (FactHandle fact : alarms)
            {

                // The cast assumes the entry point returns event fact handles for these alarms.
                ManagerStoppedAlarm alarm = (ManagerStoppedAlarm) ((EventFactHandle) fact)
                        .getObject();
                if (logger.isDebugEnabled())
                    logger.debug(String.format(
                            "MEMBER '%s' ALREADY HAS AN ALARM",
                            alarm.getResourceName()));
                // Vector.remove(Object) removes only the first equal name, which is enough since
                // the manager list holds each name once.
                missingMembers.remove(alarm.getResourceName());
            }
        }

        if (missingMembers.size() == 0)
        {
            if (logger.isDebugEnabled())
                logger.debug("ANY MISSING MEMBERS CURRENTLY ACCOUNTED FOR");
            return true;
        }

        for (String missingMember : missingMembers)
        {
            logger.info(String.format(
                    "RAISING A MANAGER STOPPED ALARM FOR MEMBER '%s'",
                    missingMember));

            // These alarms use a threshold of 0 through raiseManagerStoppedAlarm.
            raiseManagerStoppedAlarm(missingMember,
                    "PERIODIC POLLING DETECTED MISSING MEMBER");

        }
        return true;
    }

    /**
     * Filters out the manager stopped alarm objects in Drools
     */
    private class ManagerStoppedFilter implements ObjectFilter
    {
        /**
         * Passed to getFactHandles so that only ManagerStoppedAlarm facts are returned.
         */
        public boolean accept(Object obj)
        {
            if (obj instanceof ManagerStoppedAlarm)
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Filters out the membership invalid alarms in Drools
     */
    private class MembershipInvalidAlarmFilter implements ObjectFilter
    {
        /**
         * Lets the membership checks find an existing MembershipInvalidAlarm without scanning
         * other facts.
         */
        public boolean accept(Object obj)
        {
            if (obj instanceof MembershipInvalidAlarm)
            {
                return true;
            }
            return false;
        }
    }
    
    /**
     * Like detectClusterManagerMissing but with a caller-given reason, the cluster name as data
     * service, and a threshold of 0 instead of the host ping fail threshold.
     */
    public void raiseManagerStoppedAlarm(String managerName, String reason)
    {
        // Create a fake notification to drive the manager stopped alarm.
        ManagerNotification fakeNotification = new ManagerNotification(
                NotificationStreamID.MONITORING,
                cluster.clusterGetName(), managerName,
                managerName, ResourceState.STOPPED);

        ManagerStoppedAlarm managerStoppedAlarm = new ManagerStoppedAlarm(
                fakeNotification, reason, 0,
                AlarmSeverity.FAULT);

        insertFact(managerStoppedAlarm);
    }

    /**
     * Changes only the fallback; a set policy.remote.service.timeout.threshold property still wins
     * in getRemoteServiceTimeoutThreshold.
     */
    public void setRemoteServiceTimeoutThreshold(int remoteServiceTimeoutThreshold) {
        this.remoteServiceTimeoutThreshold = remoteServiceTimeoutThreshold;
    }
}
