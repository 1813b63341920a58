package com.soltavex.tungsten.cluster.manager;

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
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import java.util.Map;

/**
 * Cluster-level management operations, published as an MBean and able to trace and raise
 * notifications. Remote calls go through executePhysicalCommand to the manager that owns a data
 * service.
 */
public class ClusterManagementHelper implements ResourceNotifier, Traceable, ClusterManagementHelperMBean
{
    private ServiceManagerHelperProxy      serviceMgrHelper        = null;
    private ClusterDispatchManager         dispatchMgr             = null;

    /**
     * Checked in the remote lookups so that a failure can be injected through the manager
     * "failover" vector 16.
     */
    private TraceVectorManager             traceVectorManager      = new TraceVectorManager();

    // composite-data-service recover 
    /**
     * Recovers a composite data source to a slave, recovering its physical
     * data source to a relay of the current physical primary. The policy
     * mode is set to MAINTENANCE during recovery and restored afterwards.
     */

    public String compositeDataServiceRecover(
            String compositeDataServiceName,
            String compositeDataSourceToRecoverName,
            String physicalDataSourceToRecoverName)
            throws ClusterManagerException, ClusterManagerRollbackException
    {
        String prevMode = null;
        TungstenProperties currentActivePrimary = null;
        
        // Read before anything changes so that the finally block can put it back. The returns and
        // throws before the outer try happen before MAINTENANCE is set, so there is nothing to
        // restore then.
        prevMode = compositeDataServiceGetPolicyMode(compositeDataServiceName,
                "AUTOMATIC", true,
                compositeDataServiceName, true);
        
        try
        {
            // Get current primary so we can connect a new slave to it.
            currentActivePrimary = dataServiceGetActivePrimary(
                    compositeDataServiceName, DataSourceRole.master.toString());
        }
        catch (ClusterManagerException c)
        {
            // The cause is replaced by a message naming the data service.
            throw new ClusterManagerException(
                    String.format(
                            "UNABLE TO DETERMINE CURRENT MASTER FOR DATA SERVICE '%s'",
                            compositeDataServiceName));
        }
        
        // No master, no go
        if (currentActivePrimary == null)
            return String.format(
                    "DATA SERVICE '%s' DOES NOT HAVE AN ACTIVE MASTER",
                    compositeDataServiceName);
        
        TungstenProperties compositeDataSourceToRecoverProps = null;
        String compositeDataService = null;
        String compositeDataSourceName = null;
        TungstenProperties physicalDataSourceToRecoverProps = null;

        String currentActivePrimaryName = currentActivePrimary.getString("name");
        TungstenProperties currentPhysicalPrimary = null;
        
        try
        {
            // The composite's primary data source name is also the name of its physical data
            // service, so the same string is passed as service and data source.
            currentPhysicalPrimary = dispatchMgr.dataServiceGetActivePrimary(currentActivePrimaryName, currentActivePrimaryName, DataSourceRole.master);
        }
        catch (Exception ignored2)
        {
            // Any failure is only logged at debug level. The null check below turns it into a
            // single error that stops recovery.
            CLUtils.println(String.format("EXCEPTION WHILE GETTING ACTIVE PRIMARY: %s", ignored2), CLLogLevel.debug);
        }

        if (currentPhysicalPrimary == null)
        {
            throw new ClusterManagerException(
                    String.format("UNABLE TO CONTINUE WITH RECOVERY: NO PHYSICAL PRIMARY"));            
        }
        
        String physicalDataServiceName = null;
        
        try
        {
            try
            {
                // Without a name, the data source is chosen automatically among all roles. An
                // ambiguous choice throws, and the catch below reports it as a message instead.
                if(compositeDataSourceToRecoverName == null)
                {
                    compositeDataSourceToRecoverProps = getDataSourceToPromoteOrRecover(
                            compositeDataServiceName, DataSourceRole.any, true);

                    if (compositeDataSourceToRecoverProps == null)
                        return String
                                .format(
                                        "COULD NOT UNAMBIGUOUSLY IDENTIFY A DATA SOURCE TO RECOVER IN DATA SERVICE '%s'",
                                        compositeDataServiceName);
                }
                else
                {
                    //User selected a data source
                    compositeDataSourceToRecoverProps = dataSourceStatus( compositeDataServiceName, compositeDataSourceToRecoverName);
                    if (compositeDataSourceToRecoverProps == null)
                        return String.format("DATA SOURCE '%s' DOES NOT EXIST IN DATA SERVICE '%s'",compositeDataSourceToRecoverName, compositeDataServiceName);
                }
            }
            catch (Exception e)
            {

                // The exception text goes first so that the cause is visible to the user above the
                // generic message.
                String retval = String.format("Exception while identifying data source to recover:\n%s\n",e);
                retval += String
                        .format(
                                "COULD NOT UNAMBIGUOUSLY IDENTIFY A DATA SOURCE TO RECOVER IN DATA SERVICE '%s'",
                                compositeDataServiceName);
                return retval;
            }

            // disable automatic failover
            // promote / recover
            // restore the previous policy mode

            CLUtils.println(compositeDataServiceSetPolicyMode(
                    compositeDataServiceName,
                    "MAINTENANCE", null, false),
                    CLLogLevel.detailed);

            // From here on the policy mode is MAINTENANCE. The finally block restores prevMode on
            // every exit from this try, including the early returns below.
            CLUtils
                    .println(String
                            .format(
                                    "RECOVERING COMPOSITE SLAVE '%s'. LOCATING PHYSICAL DATA SERVICE",
                                    dataSourceFQN(compositeDataSourceToRecoverProps)));

            // The composite data source name doubles as the physical data service name. Every
            // physical call below relies on that.
            physicalDataServiceName = compositeDataSourceToRecoverProps.getString("name");
            // Used only to word the help text below: master if the composite was a master,
            // otherwise relay.
            DataSourceRole primaryRole = DataSourceRole
                    .valueOf(compositeDataSourceToRecoverProps
                            .getString("role"));

            DataSourceRole targetRole = DataSourceRole.any;

            if(physicalDataSourceToRecoverName != null)
            {
                //User selected a physical data source
                physicalDataSourceToRecoverProps = dispatchMgr.dataSourceStatus(physicalDataServiceName, physicalDataSourceToRecoverName);
                if (physicalDataSourceToRecoverProps == null)
                    return String.format("CANNOT GET STATE FOR PHYSICAL DATA SOURCE '%s'", dataSourceFQN(physicalDataServiceName, physicalDataSourceToRecoverName));
            }
            else
            {
                try
                {
                    // Throws ClusterManagerException when more than one physical data source
                    // qualifies. The user then gets instructions to name one explicitly with
                    // "recover using".
                    physicalDataSourceToRecoverProps = getDataSourceToPromoteOrRecover(
                            physicalDataServiceName, targetRole, true);
                }
                catch (ClusterManagerException c)
                {
                    String retval;
                    retval = String
                    .format(
                            "\nRecovery is unable to determine a physical primary data source to\n"
                                    + "use for recovery.  This may be because more than one data source\n"
                                    + "in the '%s' service is a master or relay or because of other issues.\n"
                                    + "You can retry the recover command by adding the name of the data source\n"
                                    + "that should become a '%s' during recovery.  If you wish to do this, use\n"
                                    + "the following command:\n\n"
                                    + "    recover using <physical data source name>\n\n"
                                    + "NOTE: The physical data source must be from the '%s' data service.\n\n",
                                    physicalDataServiceName,
                                    primaryRole == DataSourceRole.master
                                            ? DataSourceRole.master
                                            : DataSourceRole.relay, physicalDataServiceName, physicalDataServiceName);
                    return retval;
                }
            }

            // Save this for later
            compositeDataService = compositeDataSourceToRecoverProps.getString("dataServiceName");
            compositeDataSourceName = compositeDataSourceToRecoverProps.getString("name");
            // The parameter is overwritten with the resolved name so that every later step uses
            // the data source actually chosen, whether it was given or auto-selected.
            physicalDataSourceToRecoverName = physicalDataSourceToRecoverProps.getString("name");
            
            if (compositeDataSourceToRecoverProps != null)
            {

                // Both checks run before any state is changed, so a missing data server or
                // replicator stops recovery with nothing altered.
                dispatchMgr.checkDataServer(physicalDataServiceName,
                        physicalDataSourceToRecoverName, physicalDataSourceToRecoverProps
                                .getString("vendor"));
                dispatchMgr.checkReplicator(physicalDataServiceName,
                        physicalDataSourceToRecoverName);

                // with datasource offline
                if (physicalDataSourceToRecoverProps.getString("state").equals(
                        ResourceState.SHUNNED.toString())
                        || physicalDataSourceToRecoverProps.getString("state")
                                .equals(ResourceState.FAILED.toString()))
                {
                    // A SHUNNED or FAILED data source is welcomed back. Any other state is taken
                    // offline first, which also corrects a relay that shows online while its
                    // replicator is online.
                    CLUtils.println(dispatchMgr.dataSourceWelcome(physicalDataServiceName,
                            physicalDataServiceName,
                            physicalDataSourceToRecoverName, true, false), CLLogLevel.detailed);
                }
                else
                {
                    // In Relay role, we may have data source state online and
                    // also Replicator online.
                    // The offline will change data source state to offline,
                    // fixing resource state mismatch.
                    CLUtils.println(dispatchMgr.dataSourceOffline(physicalDataServiceName,
                            physicalDataServiceName,
                            physicalDataSourceToRecoverName, false), CLLogLevel.detailed);
                }

                CLUtils
                        .println(String
                                .format(
                                        "SETTING THE ROLE OF DATASOURCE '%s' FROM '%s' TO '%s'",
                                        dataSourceFQN(compositeDataServiceName,
                                                physicalDataSourceToRecoverName),
                                        physicalDataSourceToRecoverProps
                                                .getString("role"), DataSourceRole.relay), CLLogLevel.detailed);
                try
                {
                    CLUtils.println(dispatchMgr.dataSourceToRelay(physicalDataServiceName, physicalDataServiceName,
                            physicalDataSourceToRecoverName), CLLogLevel.detailed);
                }
                catch (Exception e)
                {
                    CLUtils.println(String.format("DS TO RELAY: Recovery is rolling back.\n%s",e.getLocalizedMessage()));
                    // If the switch to relay fails, the data source is shunned with reason
                    // ROLLED-BACK_RECOVERY rather than left offline in an unknown role.
                    dispatchMgr.dataSourceShun(physicalDataServiceName, physicalDataServiceName, physicalDataSourceToRecoverName, "ROLLED-BACK_RECOVERY", "--", false);
                    throw new ClusterManagerException("Recovery was rolled back");
                }

                // TODO: What to do if primary is not on-line???
                String remoteMasterHost = currentPhysicalPrimary.getString("host");
                
                CLUtils.println(String.format(
                                "SETTING THE ROLE OF REPLICATOR '%s' TO '%s' OF '%s'",
                                dataSourceFQN(physicalDataServiceName,
                                        physicalDataSourceToRecoverName), DataSourceRole.relay, remoteMasterHost), CLLogLevel.detailed);
                
                // The replicator is taken offline, pointed at the primary's host as a relay and
                // brought online before the data source itself goes online. That way the data
                // source is only marked online once it replicates from the current primary.
                try
                {
                    // Set replicator offline
                    CLUtils.println(dispatchMgr.replicatorOffline(
                            physicalDataServiceName, physicalDataSourceToRecoverName), CLLogLevel.detailed);

                    // Start replicator, with role of relay and master at
                    // remoteMasterHost
                    CLUtils.println(dispatchMgr.replicatorToRelay(physicalDataServiceName,
                            physicalDataSourceToRecoverName, remoteMasterHost), CLLogLevel.detailed);
                    CLUtils.println(dispatchMgr.replicatorOnline(physicalDataServiceName,
                            physicalDataSourceToRecoverName, false, false), CLLogLevel.detailed);
                    

                    // data source on-line
                    CLUtils.println(dispatchMgr.dataSourceOnline(physicalDataServiceName,
                            physicalDataServiceName,
                            physicalDataSourceToRecoverName, false), CLLogLevel.detailed);

                    CLUtils.println(String.format(
                            "PHYSICAL DATA SERVICE '%s' RECOVERED TO A RELAY",
                            dataSourceFQN(physicalDataServiceName,
                                    physicalDataSourceToRecoverName)), CLLogLevel.detailed);
                    
                    CLUtils.println(String.format("SETTING COMPOSITE DATA SOURCE '%s' TO A SLAVE", dataSourceFQN(compositeDataService, compositeDataSourceName)));
                    // The composite is taken offline before its role changes to slave. It is then
                    // reconciled to ONLINE using the properties read before recovery began.
                    CLUtils.println(compositeDataSourceOffline(compositeDataService, compositeDataSourceName, false, null), CLLogLevel.detailed);
                    CLUtils.println(compositeDataSourceToSlave(compositeDataService, compositeDataSourceName), CLLogLevel.detailed);
                    
                    
                    CLUtils.println(String.format("SETTING COMPOSITE DATA SOURCE '%s' ONLINE", dataSourceFQN(compositeDataService, compositeDataSourceName)));
                    // Reconcile the composite data source's state to ONLINE
                    reconcileState( compositeDataService, compositeDataSourceName, compositeDataSourceToRecoverProps, ResourceState.ONLINE);
                    
                    // data source recovered to Relay
                    
                    CLUtils.println(String.format("CHECKING TO SEE IF DATA SERVICE '%s' NEEDS FURTHER RECOVERY", compositeDataSourceName));
                    try
                    {
                        // The composite data source name is passed as the physical service name. A
                        // failure here is returned as text, while the composite has already been
                        // set to a slave and brought online.
                        CLUtils.println(dispatchMgr.physicalDataServiceRecover(compositeDataSourceName, false));
                    }
                    catch (Exception e)
                    {
                        return String.format("ERROR DURING ATTEMPTED RECOVERY OF SERVICE '%s'\n%s", compositeDataSourceName, e.getLocalizedMessage());
                    }
                    
                    // Returning here still runs the finally block, which restores the previous
                    // policy mode.
                    return String.format("RECOVERY OF COMPOSITE SERVICE '%s' IS COMPLETE", compositeDataService);
                }
                catch (Exception e)
                {
                    CLUtils.println(String.format("EXCEPTION DURING RECOVERY STEP:\n%s\nDETERMINING NEXT STEP", e.getLocalizedMessage()));
                    // The failed master has applied transactions that the
                    // current master has not, so recovery fails.
                    if (e
                            .getLocalizedMessage()
                            .contains(
                                    "the failed master has applied transactions"))
                    {
                        // Diverged history cannot be fixed by recovery, so no further diagnosis is
                        // attempted.
                        CLUtils
                                .println(e.getLocalizedMessage());
                        return String.format("RECOVERY OF COMPOSITE SERVICE '%s' FAILED", compositeDataService);
                    }

                    // Stays null when the status call fails, so the generic replicator-exception
                    // text is used.
                    String replicatorException = null;
                    try
                    {
                        // The composite data source name serves as the physical service name, as
                        // in the rest of this method.
                        TungstenProperties statusProps = replicatorStatus(
                                compositeDataSourceName,
                                physicalDataSourceToRecoverName);
                        replicatorException = statusProps
                                .getString("pendingExceptionMessage");
                    }
                    catch (Exception ignored)
                    {
                        CLUtils.println(String.format("Got an exception while getting replicator status.\n%s",ignored), CLLogLevel.debug);
                    }
                    if (replicatorException != null && replicatorException.contains("Log epoch numbers do not match"))
                    {
                        CLUtils.println(String.format(
                                "\nRecovery failed because the failed master has applied transactions which\n"
                                        + "were not applied on the current master.  This problem is inherent with\n"
                                        + "asynchronous replication and is one expected outcome of recovery.\n\n"
                                        + "Provided you have a recent backup available, you can try to restore\n"
                                        + "the data source by executing the following commands:\n\n"
                                        + "    use %s\n"
                                        + "    datasource %s restore",
                                compositeDataSourceName,
                                physicalDataSourceToRecoverName));
                    }
                    else
                    {
                        return String.format(
                                "\nRecovery failed because of the following replicator exception:\n"
                                        + "%s\n"
                                        + "Provided you have a recent backup available, you can restore this\n"
                                        + "data source by issuing the following command:\n\n"
                                        + "    use %s\n"
                                        + "    datasource %s restore", e,
                                compositeDataSourceName,
                                physicalDataSourceToRecoverName);
                    }
                }

            }
        }
        catch (ClusterManagerException noSlave)
        {
            String retval = String.format("Exception while identifying data source to recover:%s\n", noSlave);
            retval += String.format("COULD NOT IDENTIFY A RELAY DATA SOURCE TO RECOVER IN DATA SERVICE '%s'", physicalDataServiceName);
            return retval;
        }
        finally
        {
            // A null prevMode leaves the policy mode as it is, even if it was switched to
            // MAINTENANCE above.
            if (prevMode != null)
                compositeDataServiceSetPolicyMode(compositeDataServiceName, prevMode, null, true);
        }

        return String.format("RECOVERY OF COMPOSITE SERVICE '%s' IS COMPLETE", compositeDataService);
    }

    /**
     * Recovers the given data source, if any, and when recovering a composite
     * welcomes the composite data source and brings it online.
     * 
     * @param dataSourceToRecover properties of the data source to recover, or null
     * @param compositeDataService name of the composite data service
     * @param compositeDataSourceName name of the composite data source
     * @param recoveringComposite whether a composite data source is recovered
     * @param recoverToStandby whether to recover to a standby
     * @throws ClusterManagerException if recovery is rolled back
     */
    public void dataSourceClearFailure(TungstenProperties dataSourceToRecover, String compositeDataService, String compositeDataSourceName, boolean recoveringComposite, boolean recoverToStandby) throws ClusterManagerException
    {
        
        // With no data source to recover, only the composite welcome and online steps run.
        if(dataSourceToRecover != null)
        {
            String recoveryDataServiceName = dataSourceToRecover.getString("dataServiceName");
            String recoveryDataSourceName = dataSourceToRecover.getString("name");
            dataSourceRecover(recoveryDataServiceName, recoveryDataSourceName, recoverToStandby, true);
        }

        if (recoveringComposite)
        {   
            CLUtils.println(String
                    .format("WELCOMING DATASOURCE '%s'", dataSourceFQN(
                            compositeDataService, compositeDataSourceName)), CLLogLevel.normal);
            try
            {
                // Any failure while welcoming or bringing the composite online is rethrown as a
                // rollback, with the cause printed and not chained.
                compositeDataSourceWelcome(compositeDataService, compositeDataSourceName, true, true);
            }
            catch (Exception e2)
            {
                CLUtils.println(String.format("DATASOURCE WELCOME: Recovery is rolling back.\n%s",e2.getLocalizedMessage()));
                throw new ClusterManagerException("Recovery was rolled back");
            }
            
            try
            {
                // Waits for the policy manager to bring the composite data source ONLINE only when
                // the policy mode is AUTOMATIC and policy.recover.offline.datasources is true. In
                // every other case the data source is brought online directly here.
                if(serviceMgrHelper.getPolicyManagerMode().equals("AUTOMATIC") && (!serviceMgrHelper.getPolicyManagerMode().equals("AUTOMATIC") || clusterGetBooleanProperty("policy.recover.offline.datasources", false)))
                {
                    CLUtils.println(dataSourceWaitForState( compositeDataService, compositeDataSourceName, ResourceState.ONLINE, 20000 ), CLLogLevel.detailed);
                }
                else
                {
                    CLUtils.println(dataSourceOnline( compositeDataService, compositeDataSourceName, false), CLLogLevel.detailed);
                }
            }
            catch (Exception e2)
            {
                CLUtils.println(String.format("DATASOURCE WELCOME: Recovery is rolling back.\n%s",e2.getLocalizedMessage()));
                throw new ClusterManagerException("Recovery was rolled back");
            }
        }
    }
    
    /**
     * Picks one data source of a service: for recovery, the single failed or unhealthy one;
     * otherwise an ONLINE one in targetRole compared by stored seqno. A composite service reads
     * its map through this helper, a physical one through the dispatch manager.
     */
    public TungstenProperties getDataSourceToPromoteOrRecover(
            String dataServiceName, DataSourceRole targetRole,
            boolean forRecovery) throws ClusterManagerException
    {
        Map<String, TungstenProperties> dataSourceMap = null;
        if (!clusterIsCompositeDataService(dataServiceName))
        {
            dataSourceMap = dispatchMgr.dataSourceGetMap(
                    dataServiceName, dataServiceName);
        }
        else
        {
            dataSourceMap = dataSourceGetMap(dataServiceName);
        }
        TungstenProperties dataSourceToPromoteOrRecover = null;
        String highestStoredSeqno = null;

        for (TungstenProperties dsProps : dataSourceMap.values())
        {
            String dataSourceName = dsProps.getString("name");
            DataSourceRole role = DataSourceRole.valueOf(dsProps
                    .getString("role"));
            ResourceState state = ResourceState.valueOf(dsProps
                    .getString("state"));
            DataSourceAlertStatus status = DataSourceAlertStatus.valueOf(dsProps
                    .getString("alertStatus"));

            // Only data sources whose role equals targetRole get past the filter below. With
            // targetRole any, every role passes, masters included.
            CLUtils.println(String.format("EVALUATING %s:%s, %s", dataSourceName, state, role), CLLogLevel.debug);
            
            // Relays can be promoted to masters.
            if ((targetRole == DataSourceRole.relay
                    && role != targetRole
                    && role != DataSourceRole.master)
                    || (targetRole != DataSourceRole.any && role != targetRole))
            {
                continue;
            }

            if (forRecovery)
            {
                // Candidates for recovery are data sources that are FAILED or SHUNNED, or whose
                // alert status is anything but OK. Healthy data sources are skipped.
                if (state != ResourceState.FAILED && state != ResourceState.SHUNNED && status == DataSourceAlertStatus.OK && status != DataSourceAlertStatus.CRITICAL)
                {
                    // Skip data sources that are neither failed nor shunned
                    // and have an OK alert status.
                    continue;
                }
                // A second candidate is resolved by role. A master or relay replaces an earlier
                // slave, and a later slave is ignored. Any other pair, such as two masters or
                // relays, is ambiguous and throws.
                if (dataSourceToPromoteOrRecover != null)
                {
                    DataSourceRole candidateRole = DataSourceRole
                            .valueOf(dataSourceToPromoteOrRecover
                                    .getString("role"));

                    DataSourceRole currentDsRole = DataSourceRole
                            .valueOf(dsProps.getString("role"));

                    if (
                        (currentDsRole == DataSourceRole.master
                            || currentDsRole == DataSourceRole.relay)
                        && candidateRole == DataSourceRole.slave
                       )
                    {
                        dataSourceToPromoteOrRecover = dsProps;
                        CLUtils.println(String.format("SELECTED %s:%s, %s", dataSourceName, state, role), CLLogLevel.debug);
                    }
                    else if (currentDsRole == DataSourceRole.slave)
                    {
                        continue;
                    }
                    else
                    {
                        throw new ClusterManagerException(
                                "More than one data source qualifies for promotion or recovery.");
                    }
                }
                else
                {
                    CLUtils.println(String.format("SELECTED %s:%s, %s", dataSourceName, state, role), CLLogLevel.debug);
                    dataSourceToPromoteOrRecover = dsProps;
                }
            }
            else
            // Otherwise pick among the online data sources in the target
            // role by their stored seqno.
            {
                if (role == targetRole)
                {
                    if (state == ResourceState.ONLINE)
                    {
                        // See which data source is the most advanced.
                        String replicatorHost = null;
                        // In a composite, each data source name is a physical service. Its
                        // replicator status is read from the active primary of that service.
                        if (clusterIsCompositeDataService(dataServiceName))
                        {

                            TungstenProperties primaryDs = dispatchMgr
                                    .dataServiceGetActivePrimary(dataSourceName,
                                    		dataSourceName, DataSourceRole.any);

                            replicatorHost = primaryDs.getString("name");
                        }
                        else
                        {
                            replicatorHost = dsProps.getString("name");
                        }
                        TungstenProperties replProps = dispatchMgr.replicatorStatus(
                                dataSourceName, replicatorHost);
                        String currentLastStoredSeqno = replProps
                                .getString("maximumStoredSeqNo");
                        if (dataSourceToPromoteOrRecover != null)
                        {
                            if (currentLastStoredSeqno
                                    .compareTo(highestStoredSeqno) < 0)
                            {
                                CLUtils.println(String.format("REPLACE %s:%s(%s), %s WITH %s:%s(%s). %s", dataSourceToPromoteOrRecover
                                        .getString("name"),
                                        dataSourceToPromoteOrRecover
                                                .getString("state"),
                                        highestStoredSeqno,
                                        dataSourceToPromoteOrRecover
                                                .getString("role"),
                                        dataSourceName, state, role, currentLastStoredSeqno ), CLLogLevel.debug);
                                highestStoredSeqno = currentLastStoredSeqno;
                                dataSourceToPromoteOrRecover = dsProps;
                            }
                        }
                        else
                        {
                            CLUtils.println(String.format("SELECTED %s:%s, %s", dataSourceName, state, role), CLLogLevel.debug);
                            dataSourceToPromoteOrRecover = dsProps;
                            highestStoredSeqno = replProps
                                    .getString("maximumStoredSeqNo");
                        }

                    }
                    else
                    {
                        dataSourceToPromoteOrRecover = null;
                    }
                }
            }
        }

        // When recovering, null means nothing needs recovery and the caller decides what to
        // report. When promoting, finding no candidate is an error.
        if(dataSourceToPromoteOrRecover == null && !forRecovery)
            throw new ClusterManagerException(String.format("Cannot find a %s data source to promote.", targetRole));
        
        return dataSourceToPromoteOrRecover;
    }
    
    /**
     * Get the current primary for a data service located on any manager in the cluster.  
     * @param dataServiceName name of the data service
     * @return properties of the primary data source
     * @throws ClusterManagerException if the remote command fails
     */
    
    public TungstenProperties remoteActivePrimary(String dataServiceName) throws ClusterManagerException
    {
        // Throws when trace vector manager/failover/16 is enabled, so failover handling can be
        // exercised without a real fault.
        TungstenProperties statusProps = null;

        // Handle an injected failure
        if (traceVectorManager.isEnabled(TraceVectorComponent.manager, "failover", 16))
            throw new ClusterManagerException(
                    traceVectorManager.getVectorDescription(getClass(),
                            TraceVectorComponent.manager, "failover", 16));

        // Find the manager that owns the data service.
        String managerForService = getManagerForService(dataServiceName);

        // Create a command path
        String statusCommandPath = String.format(
                "/%s/%s/manager/ClusterManagementHelper/getDataServicePrimary %s", 
                dataServiceName, 
                managerForService,
                dataServiceName);


        try
        {
            statusProps = (TungstenProperties) executePhysicalCommand(statusCommandPath);
        }
        catch (Exception e)
        {
            // Every failure, including a failed cast, is rethrown as ClusterManagerException
            // naming the data service.
            throw new ClusterManagerException(String.format(
                    "Exception while getting primary data source for data service '%s' status.\n%s",
                    dataServiceName, e));
        }

        return statusProps;
    }
    
    /**
     * Get the current data source to use for any operation on any manager in the cluster.
     * 
     * @param dataServiceName name of the data service
     * @return properties of the data source
     * @throws ClusterManagerException if the remote command fails
     */
    public TungstenProperties remoteAnyPrimary(String dataServiceName) throws ClusterManagerException
    {
        // Same injected failure point as remoteActivePrimary. Enabling vector 16 makes both
        // lookups fail.
        TungstenProperties statusProps = null;

        // Handle an injected failure
        if (traceVectorManager.isEnabled(TraceVectorComponent.manager, "failover", 16))
            throw new ClusterManagerException(
                    traceVectorManager.getVectorDescription(getClass(),
                            TraceVectorComponent.manager, "failover", 16));

        // Find the manager that owns the data service.
        String managerForService = getManagerForService(dataServiceName);

        // Create a command path
        String statusCommandPath = String.format(
                "/%s/%s/manager/ClusterManagementHelper/data %s", 
                dataServiceName, 
                managerForService,
                dataServiceName);

        try
        {
            statusProps = (TungstenProperties) executePhysicalCommand(statusCommandPath);
        }
        catch (Exception e)
        {
            throw new ClusterManagerException(String.format(
                    "Exception while getting primary data source for data service '%s' status.\n%s",
                    dataServiceName, e));
        }

        return statusProps;
    }
    
}
