package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.ClusterMembershipDigest;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;

public class ClusterManagementHelper implements ResourceNotifier,
        Traceable, ClusterManagementHelperMBean
{
    private static Logger                  logger            = Logger
                                                                     .getLogger(ClusterManagementHelper.class);

    private RouterManagerProxy             routerManagerProxy     = null;

    private ServiceManagerHelperProxy      serviceMgrHelper = null;

    private ServiceManagerMBean            serviceMgr        = null;

    private ClusterDispatchManager         dispatchMgr       = null;

    private String                         clusterName;

    private HashMap<String, String>        persistentProperties = new HashMap<String, String>();

    private static ClusterConfigurationService configService = null;
    
    public boolean isClient = false;

    // *** Trace Vector Support ***
    private TraceVectorManager             traceVectorManager = new TraceVectorManager();
 
    
    // Method to query the data source table, and create a Vector of current
    // slaves that may be candidates for a slave promotion.
    private Vector<DataSource> getCurrentSlaves(boolean isFailover)
            throws ClusterManagerException
    {
        Vector<DataSource> currentSlaves = new Vector<DataSource>();

        for (TungstenProperties ds : routerManagerProxy
                .getDataSourceMap(clusterName).values())
        {
            String replName = ds.getString("host");
            String role = ds.getString("role");

            ResourceState dsState = ResourceState.valueOf(ds
                    .getString("state"));

            if ((role.equals(DataSourceRole.slave.toString()) || role
                    .equals(DataSourceRole.standby.toString()))
                    && dsState == ResourceState.ONLINE)
            {
                ResourceState replState = replicatorGetState(clusterName,
                        replName);

                if (replState == ResourceState.ONLINE
                        || replState == ResourceState.SYNCHRONIZING)
                {
                    currentSlaves.add(new DataSource(ds));
                }
            }
        }

        return currentSlaves;
    }

    /**
     * Returns the optimal active slave to which we're going to promote
     * 
     * @param target is an optional target datasource name or partial name. If
     *        defined, it is the only slave that will be considered.
     * @return optimal slave to promote
     * 
     * @throws ClusterManagerException if the replicator status cannot be
     *         obtained
     */
    public TungstenProperties getSlaveToPromote(String target)
            throws ClusterManagerException
    {
        TungstenProperties maxStoredSlave = null, maxAppliedSlave = null;
        Comparable maxLastReceivedComparable = null;
        Comparable maxLastAppliedComparable = null;
        TungstenProperties selectedDataSource = null;
        // This value is replaced by the first accepted candidate's precedence before it is ever
        // compared, so it never decides a tie.
        int minPrecedence = 9999;

        for (TungstenProperties ds : routerManagerProxy.getDataSourceMap(
                clusterName).values())
        {
            String replName = ds.getString("host");
            String dataSourceName = ds.getString("name");
            String role = ds.getString("role");
            int precedence = ds.getInt("precedence");
            ResourceState dsState = ResourceState.valueOf(ds
                    .getString("state"));

            // If target is specified, and this isn't the target, skip this
            // data source
            if (target != null && !dataSourceName.contains(target))
            {
                continue;
            }

            // With a target, each failed check returns null at once. Without one, the data source
            // is skipped and the search goes on.
            if (!role.equals(DataSourceRole.slave.toString())
                    && !role.equals(DataSourceRole.standby.toString()))
            {
                if (target != null)
                {
                    // target is not a slave or a standby!
                    CLUtils.println(String.format(
                            "DataSource '%s' is not a SLAVE or STANDBY", ds
                                    .getString("name")));
                    return null;
                }
                else
                    continue;
            }

            // In force mode a data source that is not ONLINE may still be chosen, as long as its
            // replicator passes the checks below.
            if (dsState != ResourceState.ONLINE && !isForceMode())
            {
                if (target != null)
                {
                    // target is not ONLINE
                    CLUtils
                            .println(String.format(
                                    "DataSource '%s' is not ONLINE", ds
                                            .getString("name")));
                    return null;
                }
                else
                    continue;
            }

            // Skip if precedence is -1. This means the slave is an archive.
            if (precedence == -1)
            {
                CLUtils.println(String.format(
                        "DataSource '%s' is an ARCHIVE slave.", ds
                                .getString("name")), CLLogLevel.detailed);

                if (target != null)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "Cannot promote '%s' because it is an ARCHIVE slave.",
                                            ds.getString("name")));
                    return null;
                }
                else
                    continue;
            }

            // Unlike the other checks, an inactive manager never returns early, even for a target.
            // A target skipped here reaches the end with no candidate and returns null.
            if (!clusterMemberIsActive(dataSourceName))
            {
                CLUtils.println(String.format(
                        "THE MANAGER FOR DATA SOURCE '%s' IS NOT ACTIVE.\nTHIS DATA SOURCE CANNOT BE THE TARGET FOR A SWITCH OR FAILOVER.",
                        dataSourceName), CLLogLevel.normal);

                continue;
            }

            // *** Trace Vector Support ***: skip every candidate
            if (traceVectorManager.isEnabled(
                    TraceVectorComponent.manager,
                    "switch", 17))
            {
                CLUtils.println(traceVectorManager
                        .getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                "switch", 17),
                                CLLogLevel.debug);
                continue;
            }

            ResourceState replState = replicatorGetState(clusterName, replName);

            // *** Trace Vector Support ***: simulate a stopped target
            if (target != null && target.equals(dataSourceName) && 
                 traceVectorManager.isEnabled(
                    TraceVectorComponent.manager,
                    "switch", 18))
            {
                CLUtils.println(traceVectorManager.getVectorDescription(this.getClass(),
                        TraceVectorComponent.manager,
                        "switch", 18),
                        CLLogLevel.debug);

                replState = ResourceState.STOPPED;
            }


            /*
             * Is the slave in a valid, participating state?
             */
            if (replState != ResourceState.ONLINE
                    && replState != ResourceState.SYNCHRONIZING)
            {
                // if this replicator does not participate in an active state
                // skip
                // it.
                CLUtils.println(String.format(
                        "WARNING: The replicator for DataSource '%s' is not ONLINE.",
                        ds.getString("name")));

                if (target != null)
                {
                    return null;
                }
                else
                    continue;
            }

            TungstenProperties replProperties = replicatorStatus(clusterName,
                    replName);
            String receivedLastSeqno = replProperties
                    .getString("maximumStoredSeqNo");
            String appliedLastSeqno = replProperties
                    .getString("appliedLastSeqno");
            Comparable receivedLastComparable;
            Comparable appliedLastComparable;

            String seqnoType = replProperties.get("seqnoType");

            // A non-numeric seqno with type java.lang.Long makes the Long constructor throw
            // NumberFormatException. That exception escapes this method unchecked.
            if ("java.lang.Long".equals(seqnoType))
            {

                receivedLastComparable = new Long(receivedLastSeqno);
                appliedLastComparable = new Long(appliedLastSeqno);

            }
            else if ("java.lang.String".equals(seqnoType))
            {
                receivedLastComparable = receivedLastSeqno;
                appliedLastComparable = appliedLastSeqno;
            }
            else
            {
                // When in doubt, assume string
                receivedLastComparable = receivedLastSeqno;
                appliedLastComparable = appliedLastSeqno;
            }

            if (target == null)
            {
                CLUtils.println(String.format(
                        "EVALUATING %s: %s(stored=%s, applied=%s, precedence="
                                + "%d)", role.toUpperCase(), replName,
                        receivedLastComparable, appliedLastComparable,
                        precedence), CLLogLevel.detailed);
            }

            // Every candidate's seqno must have the same Comparable type. A Long compared with a
            // String throws ClassCastException, so all replicators must report the same seqnoType.
            if (maxLastReceivedComparable == null)
            {
                maxLastReceivedComparable = receivedLastComparable;
                maxStoredSlave = ds;
                minPrecedence = precedence;
            }
            else
            {
                // maxStoredSlave can not be null is this branch
                int compareResult = receivedLastComparable
                        .compareTo(maxLastReceivedComparable);
                if (compareResult > 0)
                {
                    maxLastReceivedComparable = receivedLastComparable;
                    maxStoredSlave = ds;
                }
                else if (compareResult == 0 && precedence < minPrecedence)
                {
                    maxStoredSlave = ds;
                    minPrecedence = precedence;
                }
            }

            if (maxLastAppliedComparable == null)
            {
                maxLastAppliedComparable = appliedLastComparable;
                maxAppliedSlave = ds;
            }
            else
            {
                // maxAppliedSlave can not be null is this branch
                int compareResult = appliedLastComparable
                        .compareTo(maxLastAppliedComparable);

                if (compareResult > 0)
                {
                    maxLastAppliedComparable = appliedLastComparable;
                    maxAppliedSlave = ds;
                }
                else if (compareResult == 0 && precedence < minPrecedence)
                {
                    maxAppliedSlave = ds;
                    minPrecedence = precedence;
                }
            }
        }// end of for loop

        if (maxStoredSlave == null && maxAppliedSlave == null)
            return null;

        // Both trackers are first set in the same iteration, so after the null check above they
        // are either both null or both set. Comparing by name is therefore always done on two
        // non-null entries.
        if (maxAppliedSlave.getString("name").equals(
                maxStoredSlave.getString("name")))
        {
            selectedDataSource = maxAppliedSlave;
        }
        else
        {
            // The slave with the most stored transactions is preferred over
            // the one with the most applied transactions, so that
            // transactions between the applied seqno and the stored seqno
            // are not lost.
            selectedDataSource = maxStoredSlave;
            
            String message = String.format(
                    "\n\nIMPORTANT: The data source that has applied the most transactions\n"
                            + "is '%s' but the data source that has stored the most transactions\n"
                            + "is '%s'.  The manager is selecting the slave with the most\n"
                            + "stored transactions, '%s' in order to avoid the possibility of\n"
                            + "data loss.\n", maxAppliedSlave.getString("name"),
                    maxStoredSlave.getString("name"), maxStoredSlave
                            .getString("name"));

            CLUtils.println(message);
        }

        CLUtils.println(String.format("SELECTED %s: %s", selectedDataSource
                .getString("role").toUpperCase(), dataSourceFQN(clusterName,
                selectedDataSource.getString("name"))));

        return selectedDataSource;
    }

    /**
     * Waits for the remote target to catch up with the contents of the local
     * THL.
     *
     * @param selectedSlaveDsProps TungstenProperties for a slave that will be
     *            promoted to master and thus requires a catch up of existing
     *            THL.
     * @throws ClusterManagerException Thrown if the wait for the applied
     *             sequence number fails.
     */
    public void catchUpFromLocalTHL(TungstenProperties selectedSlaveDsProps)
            throws ClusterManagerException
    {
        // The replicator is looked up by data source name. The wait is for its applied seqno to
        // reach its own maximum stored seqno, so everything already in its THL is applied first.
        TungstenProperties replProperties = replicatorStatus(clusterName,
                selectedSlaveDsProps.getString("name"));

        // Rely on the maximum stored seqno reported by the replicator.
        replicatorWaitForAppliedSequenceNumber(clusterName,
                replProperties.getString("dataServerHost"),
                replProperties.getString("maximumStoredSeqNo"), "0");
    }

    /**
     * Repoints each eligible replicator at the new primary's host. Candidates are every data
     * source in the new primary's service plus the previous primary's relay list. Any name present
     * in exclusionList is left alone.
     */
    private void reconfigureChain(TungstenProperties thePreviousPrimary,
            TungstenProperties theNewPrimary,
            Map<String, TungstenProperties> exclusionList)
            throws ClusterManagerException
    {
        String masterReplName = theNewPrimary.getString("host");
        String masterDataServiceName = theNewPrimary
                .getString("dataServiceName");

        //
        // Reconfiguration candidates are all data sources in the service of
        // the new primary, plus the relay list of the previous primary.
        //

        Vector<TungstenProperties> reconfigurationProspects = new Vector<TungstenProperties>();

        reconfigurationProspects.addAll(routerManagerProxy.getDataSourceMap(
                masterDataServiceName).values());
        reconfigurationProspects.addAll(getRelayList(thePreviousPrimary));

        try
        {
            for (TungstenProperties dsToConfigure : reconfigurationProspects)
            {
                if (exclusionList.get(dsToConfigure
                        .getString("name")) != null)
                {
                    logger.debug("Excluded="
                            + dsToConfigure.getString("name"));
                    continue;
                }

                String slaveDsName = dsToConfigure.getString("name");
                String slaveReplName = dsToConfigure
                        .getString("host");
                String slaveDataServiceName = dsToConfigure
                        .getString("dataServiceName");

                // An unknown or missing state name makes valueOf throw. The outer catch turns that
                // into a ClusterManagerException and stops the whole loop, leaving later
                // candidates unconfigured.
                ResourceState datasourceState = ResourceState
                        .valueOf(dsToConfigure.getString("state"));

                // If the data source is shunned or failed, don't bother trying
                // to reconfigure.
                if (datasourceState == ResourceState.SHUNNED
                        || datasourceState == ResourceState.FAILED)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "SKIPPING RECONFIGURATION OF DATASOURCE '%s' BECAUSE IT IS IN STATE '%s'",
                                            dataSourceFQN(slaveDataServiceName,
                                                    slaveDsName), datasourceState
                                                    .toString()));

                    // Skip to the next one.
                    continue;
                }

                ResourceState replState = dispatchMgr.replicatorGetState(
                        slaveDataServiceName, slaveReplName);
                String replRole = dispatchMgr.replicatorGetRole(
                        slaveDataServiceName, slaveReplName);

                // If the replicator is not OFFLINE, ONLINE or SYNCHRONIZING
                // skip to the next candidate.
                if (!(replState == ResourceState.OFFLINE
                        || replState == ResourceState.ONLINE || replState == ResourceState.SYNCHRONIZING))
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "SKIPPING RECONFIGURATION OF REPLICATOR '%s' BECAUSE IT IS IN STATE '%s'",
                                            dataSourceFQN(slaveDataServiceName,
                                                    slaveReplName), replState
                                                    .toString()));
                    continue;
                }

                String prevMode = null;
                try
                {
                    //
                    // If the slave and master are in different services, put
                    // the slave's service in maintenance while the replicator
                    // is changed.
                    //
                    if (!slaveDataServiceName.equals(masterDataServiceName))
                    {
                        prevMode = dispatchMgr
                                .policyManagerGetMode(slaveDataServiceName);
                        CLUtils.println(dispatchMgr.policyManagerSetMode(
                                slaveDataServiceName, "maintenance"),
                                CLLogLevel.detailed);
                    }

                    // The replicator must be offline before its role or master changes. One
                    // already OFFLINE is used as it is.
                    if (replState != ResourceState.OFFLINE)
                    {
                        try
                        {
                            dispatchMgr.replicatorOffline(
                                    slaveDataServiceName, slaveReplName);
                        }
                        catch (ClusterManagerException e)
                        {
                            CLUtils
                                    .println(dispatchMgr.dataSourceShun(
                                            slaveDataServiceName,
                                            slaveDataServiceName, slaveDsName,
                                            "Failed during reconfigure chain",
                                            e.getLocalizedMessage(), true));
                            // This continue leaves the try, so the finally block still restores
                            // the saved policy mode.
                            continue;
                        }
                    }

                    // slave
                    CLUtils.println(String.format(
                            "RECONFIGURING %s '%s' TO POINT TO "
                                    + "NEW MASTER '%s'", replRole
                                    .toUpperCase(), dataSourceFQN(
                                    slaveDataServiceName, slaveDsName),
                            dataSourceFQN(masterDataServiceName, masterReplName)),
                            CLLogLevel.normal);
                    
                    // *** Trace Vector Support ***: fail the reconfiguration
                    if (traceVectorManager.isEnabled(
                            TraceVectorComponent.manager,
                            "switch", 12))
                    {
                        throw new ClusterManagerException(traceVectorManager
                                .getVectorDescription(this.getClass(),
                                        TraceVectorComponent.manager,
                                        "switch", 12));
                    }
                    
                    // Roles other than slave and relay are not repointed, but they are still put
                    // online.
                    if (replRole.equals("slave"))
                    {
                        CLUtils.println(dispatchMgr.replicatorToSlave(
                                slaveDataServiceName, slaveReplName,
                                masterReplName), CLLogLevel.detailed);
                    }
                    else if (replRole.equals("relay"))
                    {
                        CLUtils.println(dispatchMgr.replicatorToRelay(
                                slaveDataServiceName, slaveReplName,
                                masterReplName), CLLogLevel.detailed);
                    }

                    CLUtils.println(dispatchMgr.replicatorOnline(
                            slaveDataServiceName, slaveReplName, false, false),
                            CLLogLevel.detailed);

                    CLUtils.println(dispatchMgr.dataSourceOnline(
                            slaveDataServiceName, slaveDataServiceName,
                            slaveReplName, true), CLLogLevel.detailed);

                }
                catch (ClusterManagerException e)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "SHUNNING DATASOURCE '%s' BECAUSE OF PREVIOUS EXCEPTION",
                                            dataSourceFQN(slaveDataServiceName,
                                                    slaveDsName)));

                    CLUtils
                            .println(dispatchMgr
                                    .dataSourceShun(
                                            slaveDataServiceName,
                                            slaveDataServiceName,
                                            slaveDsName,
                                            String
                                                    .format(
                                                            "Failed during slave reconfiguration\nReason=%s",
                                                            e
                                                                    .getLocalizedMessage()),
                                            e.getLocalizedMessage(), true));
                }
                finally
                {
                    //
                    // Reset the service state to whatever is was before this
                    // method call if necessary.
                    //
                    if (prevMode != null)
                        CLUtils.println(dispatchMgr.policyManagerSetMode(
                                slaveDataServiceName, prevMode),
                                CLLogLevel.detailed);
                }
            }
        }
        catch (Exception e)
        {
            throw new ClusterManagerException(
                    String.format("CAUGHT: %s: %s", e, e
                            .getLocalizedMessage()));
        }
    }

    /**
     * Loads a table for use when scanning through the properties stored on a
     * dataSource that are persisted into the cluster config table if they
     * change.
     */
    private void loadPersistentPropTable()
    {
        // Each name maps to itself, so the map serves only as a set of data source property names.
        String[] persistentProps = {"name", "host", "dataServiceName",
            "isAvailable", "role", "vendor", "url", "precedence", "driver",
            "state"};

        for (String prop : persistentProps)
        {
            persistentProperties.put(prop, prop);
        }
    }

    /**
     * Get's any persistent property changes from the replication resource
     * notification object.
     *
     * @param dsProps TungstenProperties of the datasource that the replication
     *            notification object is to be compared against.
     * @param replNotification properties of the replicator notification to be
     *            scanned for changes.
     * @return the updated dsProps if any property changed, or null if there
     *         are none.
     */
    public TungstenProperties getPersistentChanges(TungstenProperties dsProps,
            TungstenProperties replNotification)
    {
        // The two arrays are parallel: replProperties[i] is copied into dsProperties[i]. They must
        // stay the same length and order. sourceId feeds both name and host.
        String[] replProperties = {
                "sourceId",
                "clusterName",
                "sourceId",
                "resourceVendor",
                "resourceJdbcUrl",
                "resourceJdbcDriver"};

        // The dsProperties array must correspond directly with the
        // values in the replProperties array.
        String[] dsProperties = {"name", "dataServiceName",
                "host", "vendor", "url",
                "driver"};

        int persistentChangeCount = 0;

        String dataSourceName = dsProps.getString("name");

        //
        // Compare values in the properties. If the value has changed,
        // update it in the data source properties.
        //
        for (int i = 0; i < replProperties.length; i++)
        {
            // dsProps is changed in place. The return value is the same object, or null when
            // nothing differed. For example, a new resourceJdbcUrl updates "url", raises the count
            // to 1 and returns dsProps.
            if (!dsProps.getString(dsProperties[i]).equals(
                    replNotification.getString(replProperties[i])))
            {
                logger
                        .info(String
                                .format(
                                        "Property '%s' changed from '%s' to '%s' for dataSource '%s'",
                                        dsProperties[i], dsProps
                                                .getString(dsProperties[i]),
                                        replNotification
                                                .getString(replProperties[i]),
                                        dataSourceName));

                // Set the persistent property value to the new value
                // obtained from the replication notification object.
                dsProps.setString(dsProperties[i], replNotification
                        .getString(replProperties[i]));
                persistentChangeCount++;
            }
        }

        if (persistentChangeCount > 0)
        {
            return dsProps;
        }
        else
            return null;
    }

    public void panic()
    {
        CLUtils.println("CLUSTER PANIC IN PROGRESS");
        try
        {
            // Maintenance mode is set before any data source is shunned. Unlike welcome, panic
            // never restores the earlier mode.
            policyManagerSetMode("maintenance");

            for (TungstenProperties ds : dataSourceGetMap(clusterName)
                    .values())
            {
                // A composite service shuns through the composite call. A physical one shuns each
                // data source directly.
                if (clusterIsCompositeDataService(clusterName))
                    CLUtils.println(compositeDataSourceShun(clusterName, ds
                            .getString("name"), "PANIC", "--", true));
                else
                    CLUtils.println(dataSourceShun(clusterName, ds
                            .getString("name"), "PANIC", "", true));
            }

            // Replicators are taken offline only for a physical data service
            if (!clusterIsCompositeDataService(clusterName))
                allReplicatorsOffline();

        }
        catch (Exception e)
        {
            System.out.println(e);
            return;
        }

        CLUtils.println("CLUSTER PANIC COMPLETE");
    }

    public void clusterWelcome(String dataServiceName, boolean force,
            boolean propagateToRelative)
    {
        CLUtils.println(String.format("CLUSTER '%s' WELCOME IN PROGRESS",
                dataServiceName));

        String saveMode = null;

        try
        {
            // If reading the mode fails, saveMode stays null and the finally block restores
            // nothing.
            saveMode = policyManagerGetMode();
            policyManagerSetMode("maintenance");

            // Get the current master so we can order welcome appropriately.
            TungstenProperties currentMaster = dataServiceGetPrimary(
                    dataServiceName, false, true, true);
            String currentMasterName = currentMaster.getString("name");

            if (clusterIsCompositeDataService(dataServiceName))
            {
                for (String physicalServiceName : dataSourceGetMap(
                        dataServiceName).keySet())
                {
                    // composite: welcome the physical data service
                    dispatchMgr.clusterWelcome(physicalServiceName, force,
                            false);
                    // Welcome the physical data source in this service as the
                    // cluster-name data service
                    compositeDataSourceWelcome(dataServiceName,
                            physicalServiceName, force, false);
                }
            }
            else
            {
                // The master is welcomed and its replicator brought online before any other data
                // source, so the slaves come up with a master already in place.
                CLUtils.println(dataSourceWelcome(dataServiceName,
                        currentMasterName, force, true));

                CLUtils.println(replicatorOnline(dataServiceName,
                        currentMasterName, false, true));

                for (TungstenProperties ds : dataSourceGetMap(dataServiceName)
                        .values())
                {
                    if (!ds.getString("name").equals(currentMasterName))
                    {
                        if (!clusterIsCompositeDataService(dataServiceName))
                            CLUtils.println(replicatorOnline(dataServiceName,
                                    ds.getString("name"), false, true));

                        CLUtils.println(dataSourceWelcome(dataServiceName, ds
                                .getString("name"), force, true));
                    }
                }
            }

            // The service is put online only after every welcome succeeded. An exception skips
            // this step.
            clusterOnline(dataServiceName);
        }
        catch (Exception e)
        {
            System.out.println(e);
            CLUtils.println("CLUSTER WELCOME ABORTED");
            return;
        }
        finally
        {
            if (saveMode != null)
            {
                try
                {
                    policyManagerSetMode(saveMode);
                }
                catch (Exception e)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "Exception while setting mode to %s\nReason=%s",
                                            saveMode, e));

                }
            }
        }

        CLUtils.println("CLUSTER WELCOME COMPLETE");
    }

    public void clusterShun(String dataServiceName, String shunReason,
            String lastError, boolean propagateToRelative)
            throws ClusterManagerException
    {
        CLUtils.println(String.format("CLUSTER '%s' SHUN IN PROGRESS",
                dataServiceName), CLLogLevel.detailed);

        // shun the data sources in a composite data source
        if (clusterIsCompositeDataService(dataServiceName))
        {
            // Shuns in the member services are not propagated further.
            for (String serviceName : dataSourceGetMap(dataServiceName).keySet())
                dispatchMgr.clusterShun(serviceName, shunReason, lastError,
                        false);
        }

        for (TungstenProperties ds : dataSourceGetMap(dataServiceName).values())
        {
            CLUtils
                    .println(dataSourceShun(dataServiceName,
                            ds.getString("name"), shunReason, lastError,
                            propagateToRelative));
        }

        CLUtils
                .println(String.format("CLUSTER '%s' SHUN COMPLETE",
                        dataServiceName), CLLogLevel.detailed);
    }

    public boolean log(String message)
    {
        System.out.println(message);
        return true;
    }

    public boolean managerIsInPrimaryPartition()
    {
        ClusterMembershipDigest digest = clusterGetMembershipDigest(true);

        // This reports whether this manager is in the primary partition, as seen in the current
        // membership digest.
        return digest.isInPrimaryPartition(true);
    }

    public void managerRestart()
    {
        logger.info("Restarting the manager...");
        serviceMgr.restart();
    }

    public void managerStop()
    {
        logger.info("Stopping the manager process....");

        // This ends the JVM at once. The method never returns, and finally blocks on the stack do
        // not run.
        System.exit(0);
    }

    public String managerGetProperty(String host, String key)
            throws Exception
    {
        return serviceMgrHelper.managerGetProperty(host, key);
    }

    public String managerSetProperty(String host, String key, String value)
            throws Exception
    {
        return serviceMgrHelper.managerSetProperty(host, key, value);
    }

    public String verbose(String host, boolean verbose)
    {
        try
        {
            // A failure comes back as the exception's text instead of being thrown, so callers
            // must tell success from failure by the string.
            return serviceMgrHelper.verbose(host, verbose);
        }
        catch (ClusterManagerException c)
        {
            return c.toString();
        }
    }

    public String policyManagerSuspend(String host, boolean suspend)
    {
        try
        {
            return serviceMgrHelper.policyManagerSuspend(host, suspend);
        }
        catch (ClusterManagerException c)
        {
            return c.toString();
        }
    }

    /**
     * Sleep for time period specified for current manager only.
     */
    public String sleep(String milliseconds) throws ClusterManagerException
    {
        return serviceMgrHelper.sleep(milliseconds);
    }

    // --------------------------------------------------- //
    //
    // RESOURCE NOTIFICATION
    //
    // --------------------------------------------------- //
 
    public void addListener(ResourceNotificationListener listener)
    {
    }

    /**
     * Callers must handle a null map. No listener is ever registered here.
     */
    public Map<String, NotificationGroupMember> getNotificationGroupMembers()
    {
        return null;
    }

    public void notifyListeners(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
    }

    public void run()
    {
    }

    public void removeListener(ResourceNotificationListener listener)
    {
    }

    public void setClient(boolean isClient)
    {
        this.isClient = isClient;
        // The flag is always stored, but it reaches the router proxy only if the proxy already
        // exists.
        if (routerManagerProxy != null)
            routerManagerProxy.setClient(isClient);
    }
    
    /**
     * This uses the static configuration service directly and does not touch the configService
     * field.
     */
    public static boolean clusterIsCompositeDataService(String dataServiceName)
    {
        return ClusterConfigurationService.isCompositeDataService(dataServiceName);
    }

    
    /**
     * Returns the map of configured data services.
     *
     * @return the data services map
     * @throws ConfigurationException if the configuration cannot be read
     */
    public Map<String, Map<String, TungstenProperties>> dataServicesMap() 
    	throws ConfigurationException
    {
    	return ClusterConfigurationService.getDataServicesMap();
    }

}
