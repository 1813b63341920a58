package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.SerializationDebuggingUtils;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import org.apache.log4j.Logger;

/**
 * Drives cluster operations through the dispatch manager and reconciles composite data services
 * with their physical services.
 */
public class ClusterManagementHelper implements ResourceNotifier,
        Traceable, ClusterManagementHelperMBean
{
    private static Logger               logger                       = Logger.getLogger(ClusterManagementHelper.class);
    private ServiceManagerHelperProxy   serviceMgrHelper             = null;

    private ServiceManagerMBean         serviceMgr                   = null;
    private ClusterDispatchManager      dispatchMgr                  = null;

    /**
     * Chooses between printing and logging for reconciliation warnings.
     */
    public boolean                      isClient                     = false;
    /**
     * Temporarily forced on while a composite master is recovered, then restored to its earlier
     * value.
     */
    public boolean                      forceMode                    = false;

    /**
     * Adjust replicator roles for slaves in a composite data service to point
     * at a specific physical replication relay source.
     */
    private void compositeReconfigureSlaves(String compositeDataServiceName,
            String newPhysicalMasterDataSourceName,
            Vector<String> dataSourcesToSkip) throws ClusterManagerException,
            IOException
    {
        // Reconfigure all replicators.
        Map<String, TungstenProperties> compositeServiceProps = dataSourceGetMap(compositeDataServiceName);

        for (TungstenProperties dsProps : compositeServiceProps.values())
        {
            // Convert role.
            DataSourceRole compositeRole = DataSourceRole.valueOf(dsProps
                    .getString("role"));
            String compositeDataSourceName = dsProps.getString("name");

            // Only modify slaves which are not to be skipped.
            if (dataSourcesToSkip.contains(compositeDataSourceName)
                    || compositeRole != DataSourceRole.slave)
                continue;

            // Find the active relay.
            TungstenProperties activePrimary = null;
            try
            {
                // The composite data source name is passed as the physical data service name, so
                // each member of a composite service must be named after its physical service.
                activePrimary = dispatchMgr.dataServiceGetActivePrimary(
                        compositeDataSourceName, compositeDataSourceName,
                        DataSourceRole.relay);
            }
            catch (ClusterManagerException c)
            {
                CLUtils.println(String.format(
                        "SKIPPING RECONFIGURATION OF '%s' BECAUSE WE CANNOT DETERMINE THE PRIMARY",
                        dataSourceFQN(dsProps)));
                // activePrimary stays null after this, so the slave is shunned but skipped by the
                // reconfiguration block below rather than aborting the loop.
                compositeDataSourceShun(compositeDataServiceName,
                        compositeDataSourceName, "CANNOT-RECONFIGURE-SLAVE",
                        c.getLocalizedMessage(), true);
            }

            // If we locate a relay, reconfigure it.
            if (activePrimary != null)
            {
                String physicalDataServiceName = activePrimary
                        .getString("dataServiceName");
                String physicalDataSourceName = activePrimary
                        .getString("name");
                CLUtils.println(String.format(
                        "RECONFIGURING COMPOSITE SLAVE '%s' RELAY '%s'",
                        dataSourceFQN(compositeDataServiceName,
                                compositeDataSourceName),
                        dataSourceFQN(activePrimary)));
                // The relay's replicator is taken offline, pointed at the new master, then brought
                // back online, in that order, on the physical service reported by its active
                // primary.
                CLUtils.println(dispatchMgr.replicatorOffline(
                        physicalDataServiceName, physicalDataSourceName),
                        CLLogLevel.detailed);
                CLUtils.println(dispatchMgr.replicatorToRelay(
                        physicalDataServiceName, physicalDataSourceName,
                        newPhysicalMasterDataSourceName), CLLogLevel.detailed);
                CLUtils.println(dispatchMgr.replicatorOnline(
                        physicalDataServiceName, physicalDataSourceName, false,
                        false), CLLogLevel.detailed);
            }
        }
    }

    public void syncConfigurations()
    {
        serviceMgr.flushConfiguration();
    }

    public DataServiceState dataServiceGetState(String dataServiceName)
            throws ClusterManagerException
    {
        DataServiceState state = new DataServiceState(this, dataServiceName);
        SerializationDebuggingUtils.testForSerialization(state);
        return state;
    }

    public ClusterDispatchManager getDispatchMgr()
    {
        return dispatchMgr;
    }

    private String extractMaster(String remoteUri)
            throws ClusterManagerException
    {
        URI aUri;
        try
        {
            aUri = new URI(remoteUri);
            return aUri.getHost();
        }
        catch (URISyntaxException e)
        {
            throw new ClusterManagerException("Unable to parse master URI: "
                    + remoteUri);
        }
    }

    public String trackRequest(String host, long connectionID, long requestID) throws ClusterManagerException
    {
        return serviceMgrHelper.trackRequest(host, connectionID, requestID);
    }

    /**
     * Return a set of known local data services.
     */
    public Set<String> clusterGetLocalUnifiedDataServicesList()
    {
        // A sorted set, so duplicate names from the two sources collapse. On an exception the
        // services gathered so far are returned; the result is never null.
        Set<String> dataServices = new TreeSet();
        try
        {
            // Get configured data services first.
            dataServices.addAll(ClusterConfigurationService.getDataServicesMap()
                    .keySet());

            // Add any physical services we missed.
            Set<String> otherServices = ClusterConfigurationService
                    .getPhysicalDataServiceManagerList().keySet();
            for (String service : otherServices)
            {
                if (!dataServices.contains(service))
                    dataServices.add(service);
            }
        }
        catch (Exception e)
        {
            CLUtils.println("Exception while fetching services list:" + e);
        }

        return dataServices;
    }

    /**
     * Examine service state, verify physical/composite service consistency, and
     * correct problems to the degree you can.
     * 
     * This routine must be called in the context of a data service; a
     * physical service is mapped to its composite parent.
     * 
     * Algorithm:
     * 
     * <ul>
     * <li>Shun multiple composite masters</li>
     * <li>Shun a composite master with no physical master present; correct
     * service state if feasible</li>
     * <li>If composite data source is not shunned, correct state as necessary</li>
     * </ul>
     */
    public void compositeDataServiceReconcile(String dataServiceName,
            String memberName, boolean memberStopped)
    {
        // Ensure the data service is composite.
        String compositeDataServiceName = dataServiceName;
        if (dataServiceName == null)
        {
            CLUtils.println("YOU MUST EXECUTE THIS COMMAND IN THE CONTEXT OF A DATA SERVICE");
            return;
        }
        // A physical service name is mapped to its composite parent; a null parent means it
        // belongs to no composite service and nothing is reconciled.
        if (!clusterIsCompositeDataService(dataServiceName))
        {
            try
            {
                compositeDataServiceName = dataSourceGetParentService(
                        compositeDataServiceName, memberName);
            }
            catch (ClusterManagerException e)
            {
                // This is an ordinary exception. Print it and not
                // exception information.
                CLUtils.println(String.format(
                        "COULD NOT GET COMPOSITE SERVICE PARENT FOR PHYSICAL SERVICE '%s'",
                        dataServiceName));
                return;
            }
            if (compositeDataServiceName == null)
            {
                CLUtils.println(String.format(
                        "PHYSICAL SERVICE '%s' DOES NOT BELONG TO ANY COMPOSITE DATA SERVICES",
                        dataServiceName));
                return;
            }
        }

        // Suspend notifications while we reconcile.
        String prevMode = null;
        try
        {
            clusterSendNotifications(false);

            // Change mode to MAINTENANCE while we reconcile.
            prevMode = compositeDataServiceGetPolicyMode(compositeDataServiceName,
                    "automatic", false, null, true);
            // The physical service name is passed only when the member is stopped; otherwise null.
            compositeDataServiceSetPolicyMode(compositeDataServiceName,
                    "maintenance", memberStopped ? dataServiceName : null,
                    true);

            // Do the actual reconciliation.
            _compositeDataServiceReconcile(compositeDataServiceName);
        }
        catch (Exception e)
        {
            String message = String.format(
                    "WARNING: EXCEPTION DURING RECONCILIATION:\n%s", e);
            // Client sessions print the message; server-side runs log it with the stack trace.
            if (isClient)
                CLUtils.println(message);
            else
                logger.warn(message, e);
        }
        finally
        {
            try
            {
                // Notifications are turned back on in every exit path, and before the policy is
                // restored; a failure here is swallowed so the restore still runs.
                clusterSendNotifications(true);
            }
            catch (Exception ignored)
            {
            }
            // Restore previous mode before we exit.
            if (prevMode != null)
            {
                try
                {
                    CLUtils.println("SET POLICY "
                            + compositeDataServiceSetPolicyMode(
                                    compositeDataServiceName, prevMode, null,
                                    true));
                }
                catch (Exception ignored)
                {
                    CLUtils.println(String.format(
                            "WARNING: EXCEPTION DURING RECONCILIATION:\n%s",
                            ignored));
                }
            }
        }
    }

    /**
     * Helper method to recover shunned physical service.
     * 
     * @param compositeDataServiceName
     * @param compositeServiceProps
     * @throws ClusterManagerException
     */
    private void recoverShunnedPhysicalService(
            String compositeDataServiceName,
            Map<String, TungstenProperties> compositeServiceProps)
            throws ClusterManagerException
    {
        // Find the single composite master.
        TungstenProperties masterToRecover = null;
        // Exactly one master is accepted; a second one aborts with an exception, and none at all
        // makes this method do nothing.
        for (String dataSourceName : compositeServiceProps.keySet())
        {
            TungstenProperties dsProps = compositeServiceProps
                    .get(dataSourceName);
            DataSourceRole dataSourceRole = DataSourceRole.valueOf(dsProps
                    .getString("role"));
            if (dataSourceRole == DataSourceRole.master)
            {
                if (masterToRecover != null)
                {
                    throw new ClusterManagerException(
                            "There is more than one composite master.  Recovery aborted.");
                }
                else
                    masterToRecover = dsProps;
            }
        }

        if (masterToRecover != null)
        {
            // A missing lastShunReason counts as not failsafe-shunned.
            boolean wasShunnedFailsafe = (masterToRecover
                    .getString("lastShunReason") != null ? masterToRecover
                    .getString("lastShunReason").contains("FAILSAFE_SHUN")
                    : false);

            ResourceState dataSourceState = ResourceState
                    .valueOf(masterToRecover.getString("state"));
            // Only a failsafe-shunned master can be recovered here.
            if (dataSourceState == ResourceState.SHUNNED
                    && !wasShunnedFailsafe)
            {
                CLUtils.println(String
                        .format("SHUNNED COMPOSITE DATA SOURCE '%s' IS NOT RECOVERABLE AT THIS TIME",
                                masterToRecover.getString("name")));
                return;
            }

            // Welcome the master in force mode, restoring the mode afterwards.
            boolean currentForceMode = false;
            try
            {
                // The earlier force mode is captured before forcing it on and restored in finally,
                // even if the welcome throws. The earlier value, not true, is what clusterWelcome
                // receives.
                currentForceMode = forceMode;
                this.setForceMode(true);
                // Recover the master.
                this.clusterWelcome(masterToRecover.getString("name"),
                        currentForceMode, true);
            }
            finally
            {
                this.setForceMode(currentForceMode);
            }
        }
    }

    /**
     * Do the work to reconcile a composite service.
     */
    private void _compositeDataServiceReconcile(String compositeDataServiceName)
            throws ClusterManagerException
    {
        boolean isConsistent = true;
        CLUtils.println(String
                .format("RECONCILING COMPOSITE DATA SERVICE '%s' WITH PHYSICAL DATA SERVICES",
                        compositeDataServiceName));

        // Get composite service information.
        Map<String, TungstenProperties> compositeServiceProps = null;
        Map<String, TungstenProperties> physicalMasterServices = null;
        try
        {
            compositeServiceProps = this
                    .dataSourceGetMap(compositeDataServiceName);
        }
        catch (ClusterManagerException c)
        {
            // This is another ordinary exception that does not need
            // a stack trace.
            CLUtils.println(String.format(
                    "UNABLE TO GET STATE FOR COMPOSITE DATA SERVICE '%s'",
                    compositeDataServiceName));
            return;
        }

        // Find all online, physical master services.
        try
        {
            physicalMasterServices = getPhysicalMasterServices(
                    compositeDataServiceName, compositeServiceProps);
        }
        catch (ClusterManagerException c)
        {
            // Reconciliation stops here without touching any data source.
            CLUtils.println("UNABLE TO IDENTIFY UNIQUE, PHYSICAL, ONLINE MASTER.\n"
                    + "CHECK PHYSICAL SERVICES STATE, INCLUDING MANAGER STATUS.");
            return;
        }

        // Check to see that composite master is consistent with physical
        // master. If it is not, correct services.
        TungstenProperties compositeServicePrimaryProps = null;
        String compositeServicePrimaryName = null;
        // Each failure branch in the catch either returns or assigns the primary properties, so
        // this loop runs more than once only if a lookup yields no properties without throwing.
        do
        {
            try
            {
                compositeServicePrimaryProps = dispatchMgr
                        .dataServiceGetActivePrimary(
                                serviceMgr.getGroupName(),
                                compositeDataServiceName, DataSourceRole.master);
                compositeServicePrimaryName = compositeServicePrimaryProps
                        .getString("name");
            }
            catch (ClusterManagerException c)
            {
                // Can't get a composite master, possibly due to shunning or
                // inconsistencies. If there is a single physical master data
                // service, bring up this service.
                if (physicalMasterServices.size() == 1)
                {
                    // Size is exactly 1 here, so element 0 is the only physical master.
                    TungstenProperties physicalMasterProps = physicalMasterServices
                            .values().toArray(new TungstenProperties[1])[0];
                    String physicalMasterDataServiceName = physicalMasterProps
                            .getString("dataServiceName");
                    String physicalMasterName = physicalMasterProps
                            .getString("name");
                    try
                    {
                        // The composite map is looked up by the physical master's data service
                        // name, relying on the same naming rule as the other composite/physical
                        // lookups.
                        compositeServicePrimaryProps = dataSourceGetMap(
                                compositeDataServiceName).get(
                                physicalMasterDataServiceName);
                        compositeServicePrimaryName = compositeServicePrimaryProps
                                .getString("name");
                    }
                    catch (ClusterManagerException c2)
                    {
                        CLUtils.println(String
                                .format("NO COMPOSITE DATA SOURCE FOUND FOR PHYSICAL MASTER '%s@%s'.\n%s\n",
                                        physicalMasterName,
                                        physicalMasterDataServiceName,
                                        c2.getLocalizedMessage()));
                        return;
                    }

                    // Fix composite data source state by synchronizing
                    // with the physical.
                    try
                    {
                        reconcileState(compositeDataServiceName,
                                compositeServicePrimaryName,
                                compositeServicePrimaryProps,
                                ResourceState.ONLINE);
                    }
                    catch (Exception e)
                    {
                        CLUtils.println(String
                                .format("UNABLE TO RECONCILE STATE OF COMPOSITE DATA SOURCE '%s@%s' WITH PHYSICAL MASTER '%s@%s'.\n%s\n",
                                        compositeServicePrimaryName,
                                        compositeDataServiceName,
                                        physicalMasterName,
                                        physicalMasterDataServiceName,
                                        e.getLocalizedMessage()));
                        return;
                    }
                }
                else
                {
                    // With zero or several physical masters and no composite master, nothing is
                    // corrected.
                    CLUtils.println(String.format(
                            "CANNOT RECONCILE WITHOUT A UNIQUE ONLINE"
                                    + " COMPOSITE MASTER.\n%s\n",
                            c.getLocalizedMessage()));
                    return;
                }
            }
        }
        while (compositeServicePrimaryProps == null);

        // We have a singular master service. See if it is consistent
        TungstenProperties physicalMasterServiceProps = physicalMasterServices
                .get(compositeServicePrimaryName);
        if (physicalMasterServiceProps != null)
        {
            CLUtils.println(String.format(
                    "COMPOSITE MASTER '%s' IS CONSISTENT WITH ITS PHYSICAL SERVICE",
                    compositeServicePrimaryName));
            // Removing the matching entry is what keeps the dangling-services loop below from
            // shunning the consistent master; whatever is left in the map afterwards is treated as
            // an extra master.
            physicalMasterServices.remove(compositeServicePrimaryName);
        }
        else
        {
            CLUtils.println(String.format(
                    "COMPOSITE MASTER '%s' IS INCONSISTENT WITH ITS PHYSICAL SERVICE",
                    compositeServicePrimaryName));

            // Handle a dangling master or extra master.
            if (physicalMasterServices.size() > 1)
            {
                // If there are multiple services, then we are in a messed up
                // multi-master situation
                try
                {
                    CLUtils.println("SHUNNING IT BECAUSE THERE ARE MULTIPLE MASTER SERVICES");
                    CLUtils.println(compositeDataSourceShun(
                            compositeDataServiceName,
                            compositeServicePrimaryName,
                            "MULTIPLE-MASTERS-DETECTED",
                            "--", true));
                }
                catch (Exception e)
                {
                    CLUtils.println(String
                            .format("UNABLE TO SHUN COMPOSITE DATA SOURCE '%s':\n%s\n",
                                    compositeServicePrimaryName,
                                    e.getLocalizedMessage()));
                }
            }
            else if (physicalMasterServices.size() == 0)
            {
                // With no physical master service available, the composite
                // master is failsafe shunned.
                try
                {
                    CLUtils.println("SHUNNING IT BECAUSE THE MASTER SERVICE IS NOT AVAILABLE");
                    // The "FAILSAFE_SHUN" reason is what recoverShunnedPhysicalService looks for
                    // in lastShunReason; a master shunned with any other reason is reported there
                    // as not recoverable.
                    CLUtils.println(compositeDataSourceShun(
                            compositeDataServiceName,
                            compositeServicePrimaryName, "FAILSAFE_SHUN",
                            "--", true));
                }
                catch (Exception e)
                {
                    CLUtils.println(String
                            .format("UNABLE TO SHUN COMPOSITE DATA SOURCE '%s':\n%s\n",
                                    compositeServicePrimaryName,
                                    e.getLocalizedMessage()));
                }
            }
        }

        // Shun any dangling services.
        for (String physicalServiceName : physicalMasterServices.keySet())
        {
            // Shun the composite member of each remaining physical master.
            if (compositeServiceProps.get(physicalServiceName) != null)
            {
                try
                {
                    CLUtils.println(String.format(
                            "SHUNNING COMPOSITE DATASOURCE '%s@%s'",
                            physicalServiceName, compositeDataServiceName));
                    CLUtils.println(compositeDataSourceShun(
                            compositeDataServiceName, physicalServiceName,
                            "PHYSICAL/COMPOSITE-INCONSISTENT",
                            "--", true));
                }
                catch (Exception c)
                {
                    CLUtils.println(String.format(
                            "COULD NOT SHUN COMPOSITE DATA SOURCE '%s':\n%s\n",
                            physicalServiceName, c.getLocalizedMessage()));
                }
            }
        }

        // Examine non-master members of the composite data service for
        // consistency.
        for (String compositeDataSourceName : compositeServiceProps.keySet())
        {
            TungstenProperties compositeDsProps = compositeServiceProps
                    .get(compositeDataSourceName);
            String compositeDsName = compositeDsProps.getString("name");
            ResourceState compositeDsState = ResourceState
                    .valueOf(compositeDsProps.getString("state"));
            DataSourceRole compositeDsRole = DataSourceRole
                    .valueOf(compositeDsProps.getString("role"));

            // Skip the master as we have already checked it.
            if (compositeDataSourceName.equals(compositeServicePrimaryName))
                continue;

            // Try to retrieve data source information.
            TungstenProperties physicalServicePrimaryProps = null;
            try
            {
                physicalServicePrimaryProps = dispatchMgr
                        .dataServiceGetActivePrimary(
                                compositeDataSourceName,
                                compositeDataSourceName, DataSourceRole.any);
            }
            catch (ClusterManagerException c)
            {
                // A member whose physical primary cannot be read marks the service inconsistent,
                // suppressing the final summary.
                isConsistent = false;
                CLUtils.println(
                        String.format(
                                "UNABLE TO GET THE PRIMARY DATA SOURCE FOR THE '%s' DATA SERVICE.",
                                compositeDataSourceName), CLLogLevel.debug);

                // If primary is unavailable, shun the composite data source.
                if (compositeDsState != ResourceState.SHUNNED)
                {
                    CLUtils.println(String.format(
                            "SHUNNING COMPOSITE DATA SOURCE '%s'",
                            dataSourceFQN(compositeDsProps)));
                    try
                    {
                        compositeDataSourceShun(compositeDataServiceName,
                                compositeDsName, "FAILSAFE_SHUN", "--", false);
                    }
                    catch (Exception e)
                    {
                        CLUtils.println(String
                                .format("FAILED TO SHUN COMPOSITE DATA SOURCE '%s'\n"
                                        + "PHYSICAL SERVICE '%s' NOT AVAILABLE",
                                        dataSourceFQN(compositeDsProps),
                                        compositeDataSourceName));
                    }
                    continue;
                }
            }

            // Reached with no primary only when the member was already SHUNNED, because the
            // not-shunned case continues above. This ends the whole pass: later members are not
            // examined and no summary is printed.
            if (physicalServicePrimaryProps == null)
                return;

            ResourceState physicalPrimaryDsState = ResourceState
                    .valueOf(physicalServicePrimaryProps.getString("state"));
            DataSourceRole physicalPrimaryDsRole = DataSourceRole
                    .valueOf(physicalServicePrimaryProps.getString("role"));

            try
            {
                // Now we can compare.
                boolean isShunned = false;
                // Only members whose physical primary is a relay are reconciled. Members of any
                // other role are neither changed nor reported.
                if (physicalPrimaryDsRole == DataSourceRole.relay)
                {
                    // Change composite role to SLAVE if it is not.
                    if (compositeDsRole != DataSourceRole.slave)
                    {
                        // The member is shunned before its role is changed to slave, never the
                        // other way round.
                        CLUtils.println(compositeDataSourceShun(
                                compositeDataServiceName, compositeDsName,
                                "RECONCILING-ROLE", "--", false));
                        isShunned = true;
                        CLUtils.println(compositeDataSourceToSlave(
                                compositeDataServiceName, compositeDsName));
                    }

                    // Reconcile state with the physical state.
                    if (compositeDsState != physicalPrimaryDsState)
                    {
                        reconcileState(compositeDataServiceName,
                                compositeDsName, compositeDsProps,
                                physicalPrimaryDsState);
                    }

                    CLUtils.println(String
                            .format("COMPOSITE SLAVE '%s' IS CONSISTENT WITH '%s'",
                                    dataSourceFQN(compositeDsProps),
                                    dataSourceFQN(physicalServicePrimaryProps)));
                }
            }
            catch (Exception e)
            {
                isConsistent = false;
                CLUtils.println(String
                        .format("EXCEPTION WHILE RECONCILING COMPOSITE DATASOURCE '%s' WITH '%s' STATE.",
                                dataSourceFQN(compositeDsProps),
                                dataSourceFQN(physicalServicePrimaryProps)));
                // An exception on one member stops the examination of all the remaining members.
                return;
            }
        }

        // Report status.
        if (isConsistent)
        {
            CLUtils.println(String.format(
                    "COMPOSITE SERVICE '%s' IS CONSISTENT WITH ALL PHYSICAL SERVICES",
                    compositeDataServiceName));
        }
    }

    /**
     * Return a set of active master service. There should be only one in
     * principle, but we retrieve all masters and allow the caller to sort out
     * any problems.
     * 
     * @param compositeServiceName Composite service name
     * @param compositeServiceProps A map of compositeDsName ->
     *            compositeDsProperties.
     * @return Map of composite data source property data for physical masters
     * @throws ClusterManagerException
     */
    private Map<String, TungstenProperties> getPhysicalMasterServices(
            String compositeServiceName,
            Map<String, TungstenProperties> compositeServiceProps)
            throws ClusterManagerException
    {
        // The result is keyed by composite data source name and sorted. Members whose primary
        // cannot be fetched are skipped with a warning, so the map may be empty but is never null.
        Map<String, TungstenProperties> physicalMasterDataSources = new TreeMap<String, TungstenProperties>();
        for (String compositeDataSourceName : compositeServiceProps.keySet())
        {
            TungstenProperties physicalServicePrimaryProps = null;
            try
            {
                physicalServicePrimaryProps = dispatchMgr
                        .dataServiceGetActivePrimary(
                                compositeDataSourceName,
                                compositeDataSourceName, DataSourceRole.any);
            }
            catch (ClusterManagerException c)
            {
                // Drop the exception. This just means there is no physical
                // primary.
                CLUtils.println(String
                        .format("WARNING: UNABLE TO GET SERVICE CONFIGURATION FOR SERVICE '%s:\n%s'",
                                compositeDataSourceName,
                                c.getLocalizedMessage()));
                continue;
            }
            ResourceState physicalPrimaryDsState = ResourceState
                    .valueOf(physicalServicePrimaryProps.getString("state"));
            DataSourceRole physicalPrimaryDsRole = DataSourceRole
                    .valueOf(physicalServicePrimaryProps.getString("role"));

            // The rule for a good master is:
            // role=master, state=ONLINE
            if (physicalPrimaryDsRole == DataSourceRole.master
                    && physicalPrimaryDsState == ResourceState.ONLINE)
                physicalMasterDataSources.put(compositeDataSourceName,
                        physicalServicePrimaryProps);

        }
        return physicalMasterDataSources;
    }

    /**
     * Reconcile composite dataSource state to that of the physical state.
     * 
     * @param compositeServiceName
     * @param compositeDsName
     * @param compositeDsProps
     * @param toState
     * @throws ClusterManagerException
     * @throws IOException
     */
    private void reconcileState(String compositeServiceName,
            String compositeDsName, TungstenProperties compositeDsProps,
            ResourceState toState) throws ClusterManagerException, IOException
    {
        CLUtils.println(String.format(
                "RECONCILING STATE OF '%s' FROM '%s' TO '%s'",
                dataSourceFQN(compositeDsProps),
                compositeDsProps.getString("state"), toState.toString()));
        // The current state comes from the given properties snapshot, not a fresh lookup, so
        // changes made earlier in the same pass are not seen.
        ResourceState currentState = ResourceState
                .valueOf(compositeDsProps.getString("state"));

        // From SHUNNED or FAILED the source is welcomed first and then set online; from any other
        // state it is only set online.
        if (toState == ResourceState.ONLINE)
        {
            if (currentState == ResourceState.SHUNNED
                    || currentState == ResourceState.FAILED)
            {
                CLUtils.println(this.compositeDataSourceWelcome(
                        compositeServiceName, compositeDsName, true, false));
            }

            CLUtils.println(this.compositeDataSourceOnline(
                    compositeServiceName, compositeDsName, false));
        }
        else if (toState == ResourceState.OFFLINE)
        {
            // If the composite data source is shunned or failed, welcome it
            // instead of setting it offline.
            if (currentState == ResourceState.SHUNNED
                    || currentState == ResourceState.FAILED)
            {
                CLUtils.println(this.compositeDataSourceWelcome(
                        compositeServiceName, compositeDsName, true, false));
            }
            else
            {
                // Other states we can simply set offline.
                CLUtils.println(this.compositeDataSourceOffline(
                        compositeServiceName, compositeDsName, false, null));
            }
        }
        else if (toState == ResourceState.FAILED)
        {
            CLUtils.println(this.compositeDataSourceFail(compositeServiceName,
                    compositeDsName, "RECONCILED", false));
        }
        else if (toState == ResourceState.SHUNNED)
        {
            CLUtils.println(this.compositeDataSourceShun(compositeServiceName,
                    compositeDsName, "RECONCILED", "--", false));
        }
    }

}
