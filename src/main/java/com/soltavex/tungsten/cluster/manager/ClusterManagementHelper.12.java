package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceAlertStatus;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.MethodDesc;
import com.soltavex.tungsten.common.jmx.ParamDesc;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.ClusterConfigurationManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Vector;
import org.apache.log4j.Logger;

public class ClusterManagementHelper implements ResourceNotifier, Traceable,
        ClusterManagementHelperMBean
{
    private static Logger                      logger                         = Logger
                                                                                      .getLogger(ClusterManagementHelper.class);
    private ServiceManagerHelperProxy          serviceMgrHelper               = null;

    private ServiceManagerMBean                serviceMgr                     = null;
    private ClusterDispatchManager             dispatchMgr                    = null;
    private ClusterConfigurationManagerProxy   configHelper                   = null;
    private String                             clusterName;
    /**
     * This is static, so every instance shares it. compositeServicesMap throws
     * NullPointerException if it was never set.
     */
    private static ClusterConfigurationService configService                  = null;
    /**
     * This is public, so it can be changed without setForceMode. A pending nextCommandForceMode
     * still takes priority over it.
     */
    public boolean                             forceMode                      = false;
    private Boolean                            nextCommandForceMode           = null;
    private TraceVectorManager                 traceVectorManager             = new TraceVectorManager();

    public Map<String, Map<String, TungstenProperties>> compositeServicesMap()
            throws ConfigurationException
    {
        return configService.getCompositeServicesMap();
    }

    /**
     * This method takes a VIP address and removes the netmask part, so that
     * only the IP address remains.
     */
    public static String getVIPHostAddress(String fullVIPAddress)
            throws ClusterManagerException
    {
        int netmaskLoc = fullVIPAddress.indexOf("netmask");
        if (netmaskLoc != -1 && netmaskLoc >= 7)
            return fullVIPAddress.substring(0, netmaskLoc - 1);
        else
            throw new ClusterManagerException(
                    String.format("Malformed VIP address: %s", fullVIPAddress));
    }

    /**
     * Forces the service manager to exit with the given exit value.
     */
    public void clusterForceExit(String exitValue)
    {
        serviceMgr.forceExit(exitValue);
    }

    /**
     * Initiate failsafe: flags fail-safe and exits the process with status 99.
     */
    public void failSafe()
    {
        logger.fatal("Fail-safe invoked.  Forcing a fatal exit.");
        // The fail-safe flag is set before System.exit so it is already in place while the JVM
        // runs its shutdown.
        ServiceManager.setDoFailSafe(true);
        System.exit(99);
    }

    /**
     * Initiate failsafe that requests a restart: flags fail-safe and exits the
     * process with status 10.
     */
    public void restartSafe()
    {
        logger.fatal("Fail-safe invoked.  Forcing a failsafe exit followed by a restart.");
        ServiceManager.setDoFailSafe(true);
        // Exit status 10 is the only thing that separates this from failSafe's 99 for whatever
        // watches the process.
        System.exit(10);
    }

    /**
     * Sleep <seconds> using Thread.sleep.
     * 
     * @param seconds
     */
    private void localSleep(int seconds)
    {
        try
        {
            // seconds * 1000 is int arithmetic. An interrupt ends the sleep early and is
            // swallowed, so callers cannot tell a short sleep from a full one.
            Thread.sleep(seconds * 1000);
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Check to see if the DBMS is up. If it is not, try to start it by issuing
     * the approprate cluster service command
     * 
     * @param dataSourceName
     * @param vendor
     * @throws ClusterManagerException
     */
    public boolean checkDataServer(String dataSourceName, String vendor)
            throws ClusterManagerException
    {
        CLUtils.println(String.format(
                "Checking for available %s data server on host %s", vendor,
                dataSourceName), CLLogLevel.detailed);

        boolean dbServerIsAlive = false;
        dbServerIsAlive = dataSourcePing(dataSourceName, 10);

        // Do we need to try to start the DBMS server?

        if (!dbServerIsAlive)
        {
            CLUtils.println(String.format(
                    "DATABASE SERVER '%s' IS NOT ALIVE", dataSourceName),
                    CLLogLevel.debug);
            // Try to start the DBMS

            String component = String.format("%s/%s", dataSourceName, vendor);
            CLUtils.println(String.format("STARTING SERVICE '%s'", component));
            // The start command's output is only printed. Whether the start worked is decided by
            // the ping loop below, not by this call.
            CLUtils.println(clusterServiceCommand(component, "start"),
                    CLLogLevel.detailed);
        }

        CLUtils.println(String.format(
                "VERIFYING THAT WE CAN CONNECT TO DATA SERVER '%s'",
                dataSourceName));

        // Run a DataSource ping to make sure we actually can connect. We try up
        // to 30 seconds for this step
        long startTime = System.currentTimeMillis();
        int pingRetries = 0;
        // The ping runs before the counter test, and pingRetries++ is evaluated only after a
        // failed ping. That allows at most 31 pings with a 1 second sleep between them.
        // dbServerIsAlive always holds the result of the last ping.
        while (!(dbServerIsAlive = dataSourcePing(dataSourceName, 3))
                && (pingRetries++ < 30))
        {
            CLUtils.println(String.format(
                    "DATABASE SERVER '%s' IS NOT ALIVE", dataSourceName),
                    CLLogLevel.debug);
            CLUtils.println(String.format(
                    "RETRYING LIVENESS CHECK OF '%s' IN 1 SECOND",
                    dataSourceName), CLLogLevel.debug);
            localSleep(1);
        }
        // The state is read whatever the ping outcome, but it is only reported on failure.
        ResourceState dataServerState = dataServerState(dataSourceName);

        // Return to user.
        if (!dbServerIsAlive)
        {
            CLUtils.println(String.format(
                    "DATA SERVER '%s' DID NOT REACH ONLINE AFTER %d SECONDS. IT IS NOW IN STATE '%s'",
                    dataSourceName, (System.currentTimeMillis() - startTime)
                            / 1000, dataServerState));
            return false;
        }
        else
        {
            CLUtils.println(String.format(
                    "DATA SERVER '%s' IS NOW AVAILABLE FOR CONNECTIONS",
                    dataSourceName));
            return true;
        }
    }

    /**
     * Checks to see if a replicator is up. If not, try to automatically start
     * replicator. Returns true if the replicator is running, false otherwise.
     */
    public boolean checkReplicator(String dataServiceName, String replName)
            throws ClusterManagerException
    {
        CLUtils.println(String.format(
                "Checking for available replicator '%s@%s'", replName,
                dataServiceName), CLLogLevel.detailed);

        // Restart the replicator if it is STOPPED or UNKNOWN.
        String component = String.format("%s/replicator", replName);

        ResourceState currentReplicatorState = this.dispatchMgr
                .replicatorGetState(dataServiceName, replName);
        // Only STOPPED or UNKNOWN trigger a restart. Any other state is treated as already
        // running.
        if (currentReplicatorState == ResourceState.STOPPED
                || currentReplicatorState == ResourceState.UNKNOWN)
        {
            // Restart the replicator.
            CLUtils.println(String.format("STARTING SERVICE '%s'", component),
                    CLLogLevel.normal);
            CLUtils.println(dispatchMgr.clusterServiceCommand(dataServiceName,
                    component, "restart"));
        }

        // Now wait and check to see if we are okay.
        currentReplicatorState = this.dispatchMgr.replicatorGetState(
                dataServiceName, replName);
        // The state is polled up to 10 times with 1 second sleeps. Any state other than STOPPED or
        // UNKNOWN counts as success.
        for (int i = 0; i < 10; i++)
        {
            currentReplicatorState = this.dispatchMgr.replicatorGetState(
                    dataServiceName, replName);
            if (currentReplicatorState != ResourceState.STOPPED
                    && currentReplicatorState != ResourceState.UNKNOWN)
            {
                CLUtils.println(String.format("Replicator '%s' is running.",
                        replName), CLLogLevel.detailed);
                return true;
            }
            localSleep(1);
        }
        // This reports the state from the last poll of the loop.
        CLUtils.println(String.format(
                "Replicator '%s@%s' is now in state '%s'", replName,
                dataServiceName, currentReplicatorState), CLLogLevel.detailed);
        return false;
    }

    /**
     * Returns an error if no replicator could be found running or started.
     * Otherwise puts the replicator online and returns the result.
     * 
     * @param replName
     * @return
     * @throws ClusterManagerException
     */
    public String recoverReplicator(String replName)
            throws ClusterManagerException
    {
        // First check that the replicator is running.
        if (!checkReplicator(clusterName, replName))
        {
            // Replicator is not running. Return error.
            return String.format(
                    "No replicator is running or could be started on host '%s'.",
                    replName);
        }

        // Replicator is running, so put it online.
        else
        {
            // This is reached only when checkReplicator returned true for clusterName.
            return replicatorOnline(clusterName, replName, false, true);
        }
    }

    // Method to enable/disable trace flags on the fly.
    @MethodDesc(description = "enable/disable a specific trace vector", usage = "trace <vectorPath> {true|false}")
    public String trace(
            @ParamDesc(name = "vectorPath", description = "vector to enable/disable") String vectorPath,
            @ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
            throws Exception
    {
        return this.traceVectorManager.enable(vectorPath, enableFlag);
    }

    // Method to enable/disable global tracing.
    @MethodDesc(description = "enable/disable, globally, all tracing", usage = "traceEnable {true|false}")
    public String traceEnable(
            @ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
    {
        this.traceVectorManager.traceEnable(enableFlag);
        return traceVectorManager.describe();
    }

    // Method to enable/disable auto-disable for vectors.
    @MethodDesc(description = "enable/disable auto-disable for vectors", usage = "traceAutoDisable {true|false}")
    public String traceAutoDisable(
            @ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
    {
        this.traceVectorManager.traceAutoDisable(enableFlag);
        return traceVectorManager.describe();
    }

    // Method to list trace flags
    @MethodDesc(description = "list state of all enable trace flags", usage = "traceList")
    public String traceList()
    {
        return this.traceVectorManager.list();
    }

    // Method to reset trace flags
    @MethodDesc(description = "reset all trace vectors to disabled", usage = "traceReset")
    public String traceReset()
    {
        this.traceVectorManager.reset();
        // Returns the listing taken after the reset, so the caller sees the cleared state.
        return traceList();
    }

    // Create a dynamic MBean helper.
    @MethodDesc(description = "Returns a DynamicMBeanHelper to facilitate dynamic JMX calls", usage = "createHelper")
    public DynamicMBeanHelper createHelper() throws Exception
    {
        return JmxManager.createHelper(this.getClass());
    }

    /**
     * Returns the current forceMode state
     * 
     */
    public boolean isForceMode()
    {
        // If we have a force mode value specified for the next command,
        // it wins. It is only used once and then reset. 
        boolean forceModeForNextCommand = forceMode;
        // The next-command override is consumed by this read. It applies to a single isForceMode
        // call, then forceMode takes over again.
        if (nextCommandForceMode != null)
        {
            forceModeForNextCommand = nextCommandForceMode;
            nextCommandForceMode = null;
        }
        
        return forceModeForNextCommand;
    }

    /**
     * Unlike isForceMode, this only inspects the override and does not clear it.
     */
    public Boolean isNextCommandForceMode()
    {
        return nextCommandForceMode;
    }

    public void setNextCommandForceMode(Boolean nextCommandForceMode)
    {
        this.nextCommandForceMode = nextCommandForceMode;
    }

    public void setForceMode(boolean forceMode)
    {
        this.forceMode = forceMode;
    }

    /**
     * Sets the cluster name.
     */
    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    /**
     * Add a new manager to the cluster. This is a convenience method that wraps
     * the cluster configuration manager helper object.
     */
    public String clusterAddManager(String dataServiceName, String managerName)
            throws ClusterManagerException
    {
        return configHelper.addManager(dataServiceName, managerName);

    }

    /**
     * Handles a data source error. If a master fails and a sufficiently
     * caught-up slave exists, the master is failed; otherwise it is put
     * offline with a critical alert. Non-master data sources are failed.
     * 
     */
    public void handleDataSourceFailure(DataSource failedDataSource,
            String failureDescription) throws Exception
    {
        logger.info(String.format("HANDLER INVOKED FOR FAILURE '%s'",
                failureDescription));
        // Get parameters we need.
        String serverName = failedDataSource.getName();
        String dataServiceName = failedDataSource.getDataServiceName();

        if (failedDataSource.getDataSourceRole() == DataSourceRole.master)
        {
            // See if we have a slave available.
            TungstenProperties slaveToPromote = getSlaveToPromote(null);
            if (slaveToPromote != null)
            {
                // See if the slave has been caught up.
                TungstenProperties replProperties = replicatorStatus(
                        dataServiceName, slaveToPromote.getString("name"));

                // The latency is read here only for the messages. The promotion decision rereads
                // it in slaveIsSufficientlyCaughtUp.
                double slaveToPromoteLatency = replProperties
                        .getDouble("appliedLatency");

                // The master is failed only when a slave exists and its applied latency is within
                // the threshold. Otherwise the master is put offline with a CRITICAL alert.
                if (slaveIsSufficientlyCaughtUp(replProperties))
                {
                    // We should be okay to fail this database, so mark it as
                    // FAILED and let automatic steps occur.
                    CLUtils.println(String
                            .format("THE LATENCY OF THE SLAVE '%s' THAT WAS SELECTED TO PROMOTE IS %1.0f SECONDS",
                                    slaveToPromote.getString("name"),
                                    slaveToPromoteLatency));

                    // Fail the resource.
                    logger.info(dataSourceFail(dataServiceName, serverName,
                            failureDescription, true));

                    // The local DataSource object is updated after the dispatch call, so it still
                    // shows the old state if that call throws.
                    failedDataSource.setFailed(failureDescription);
                    this.failCompositeDataSource(failedDataSource);
                }
                else
                {
                    // Latency is too high to fail this database over
                    // automatically. Leave it offline. The administrator must
                    // intervene.
                    String message2 = String
                            .format("%s, BUT THE MOST UP TO DATE SLAVE '%s' IS %1.0f SECONDS BEHIND",
                                    failureDescription,
                                    slaveToPromote.getString("name"),
                                    slaveToPromoteLatency);
                    logger.info(dataSourceOffline(dataServiceName, serverName,
                            false));
                    failedDataSource.setIsAvailable(false);
                    logger.info(dataSourceAlert(clusterName, serverName,
                            DataSourceAlertStatus.CRITICAL, message2));
                    failedDataSource.setAlert(DataSourceAlertStatus.CRITICAL,
                            message2);
                    this.failCompositeDataSource(failedDataSource);
                }
            }
            else
            {
                // There is no slave to promote so again leave it offline.
                String message2 = String.format(
                        "%s, BUT THERE IS NO SLAVE TO PROMOTE",
                        failureDescription);
                logger.info(dataSourceOffline(dataServiceName, serverName, false));
                failedDataSource.setIsAvailable(false);
                logger.info(dataSourceAlert(clusterName, serverName,
                        DataSourceAlertStatus.CRITICAL, message2));
                failedDataSource.setAlert(DataSourceAlertStatus.CRITICAL,
                        message2);
                this.failCompositeDataSource(failedDataSource);

            }
        }
        else
        {
            // Fail the resource.
            logger.info(dataSourceFail(dataServiceName, serverName,
                    failureDescription, true));
            // Non-master failures do not call failCompositeDataSource, whereas every master path
            // does.
            failedDataSource.setFailed(failureDescription);
        }
    }

    /**
     * Returns true if the local failover slave caught up from an intermediate
     * primary. Returns false if there was no intermediate primary or if the
     * attempt to catch up from the intermediate primary failed.
     * 
     * @param failedDatasourceProps
     * @param slaveToPromote
     * @return true if we caught up from an intermediate primary
     */
    private boolean caughtUpFromIntermediatePrimary(
            TungstenProperties failedDatasourceProps,
            TungstenProperties slaveToPromote)
    {
        // Look for an intermediate primary.
        TungstenProperties intermediatePrimary = null;
        // Failing to find an intermediate primary is not fatal. It returns false and failover
        // proceeds without a catch-up.
        try
        {
            intermediatePrimary = getIntermediatePrimary(
                    failedDatasourceProps, slaveToPromote);
        }
        catch (ClusterManagerException c)
        {
            CLUtils.println(String.format(
                    "UNABLE TO DETERMINE IF THERE IS AN INTERMEDIATE PRIMARY\n%s",
                    c));
            return false;
        }

        if (intermediatePrimary != null)
        {
            CLUtils.println(String.format("LOCAL FAILOVER SLAVE IS '%s'",
                    dataSourceFQN(slaveToPromote.getString("dataServiceName"),
                            slaveToPromote.getString("name"))));

            CLUtils.println(String.format(
                    "IDENTIFIED INTERMEDIATE PRIMARY '%s'", dataSourceFQN(
                            intermediatePrimary.getString("dataServiceName"),
                            intermediatePrimary.getString("name"))));
            try
            {
                // The intermediate's status is read from its own data service, not from the local
                // cluster.
                TungstenProperties intermediatePrimaryReplProps = this.dispatchMgr
                        .replicatorStatus(
                                intermediatePrimary
                                        .getString("dataServiceName"),
                                intermediatePrimary.getString("name"));

                // True is returned only when every catch-up step finished without a
                // ClusterManagerException.
                this.catchUpFromIntermediatePrimary(slaveToPromote,
                        intermediatePrimary, intermediatePrimaryReplProps);
                return true;
            }
            catch (ClusterManagerException c)
            {
                CLUtils.println(String
                        .format("FAILED TO CATCH UP WITH SELECTED INTERMEDIATE PRIMARY\n%s",
                                c));
                return false;
            }
        }
        else
            return false;
    }

    /**
     * Returns the relay with the highest maximum stored seqno if it is ahead
     * of the local slave to promote. Returns null if no such relay is found.
     */
    TungstenProperties getIntermediatePrimary(
            TungstenProperties masterDataSource,
            TungstenProperties localSlaveToPromote)
            throws ClusterManagerException
    {
        CLUtils.println(String.format(
                "IDENTIFYING INTERMEDIATE PRIMARY FOR MASTER '%s', SLAVE TO PROMOTE='%s'",
                masterDataSource.getString("name"),
                localSlaveToPromote.getString("name")), CLLogLevel.debug);
        // Set the default selected slave to local slave. If there are no
        // suitable relays, then this will be the selected one
        TungstenProperties selectedSlave = localSlaveToPromote;

        // Prepare list of relays from all composite data services to search
        Vector<TungstenProperties> relayList = this.getRelayList(masterDataSource);

        // MySQL seqnos are compared as numbers, others as strings.
        String seqnoType = null;
        // The vendor must be exactly "mysql" (case-sensitive) to get numeric comparison. A null
        // vendor throws.
        if (masterDataSource.getString("vendor").equals("mysql"))
            seqnoType = "java.lang.Long";
        else
            seqnoType = "java.lang.String";

        // If there are no relays, return null.
        if (relayList.size() == 0)
            return null;

        // We compare the list of relays to the local slaves data to see
        // if any are ahead

        Comparable maxStoredComparable = null;
        String localSlaveName = null;
        if (localSlaveToPromote != null)
        {
            localSlaveName = localSlaveToPromote.getString("name");
            // Local replicator status is read from clusterName, while relay status is read from
            // each relay's own data service.
            TungstenProperties localReplProps = this.replicatorStatus(
                    clusterName, localSlaveName);
            // MySQL seqnos are parsed as Long because string order differs from numeric order: "9"
            // compares above "10" as strings but below it as numbers. A non-numeric value throws
            // NumberFormatException out of this method.
            if ("java.lang.Long".equals(seqnoType))
                maxStoredComparable = new Long(localReplProps
                        .getString("maximumStoredSeqNo"));
            else
                maxStoredComparable = localReplProps
                        .getString("maximumStoredSeqNo");
        }
        else
        {
            // Null local slave
            if ("java.lang.Long".equals(seqnoType))
                maxStoredComparable = new Long(0L);
            else
                maxStoredComparable = "";
        }

        String relayDataServiceName = null;
        String relayDataSourceName = null;
        Comparable storedLastComparable = null;
        // So now comparing list of relays to local slave
        for (TungstenProperties relayDsProps : relayList)
        {
            relayDataServiceName = relayDsProps.getString("dataServiceName");
            relayDataSourceName = relayDsProps.getString("name");
            TungstenProperties relayReplProperties = this.dispatchMgr
                    .replicatorStatus(relayDataServiceName, relayDataSourceName);
            String storedLastSeqno = relayReplProperties
                    .getString("maximumStoredSeqNo");

            if ("java.lang.Long".equals(seqnoType))
                storedLastComparable = new Long(storedLastSeqno);
            else if ("java.lang.String".equals(seqnoType))
                storedLastComparable = storedLastSeqno;
            else
                storedLastComparable = storedLastSeqno;

            CLUtils.println(String.format("EVALUATING RELAY: %s(stored=%s)",
                    dataSourceFQN(relayDataServiceName, relayDataSourceName),
                    storedLastComparable), CLLogLevel.debug);
            // Only a strictly greater seqno replaces the current best, so on a tie the local slave
            // or the earlier relay is kept. Relays are compared with each other as well, so the
            // one with the highest stored seqno wins.
            if (storedLastComparable.compareTo(maxStoredComparable) > 0)
            {
                // Current relay is better than previous currently selected
                // slave/relay
                maxStoredComparable = storedLastComparable;
                selectedSlave = relayDsProps;
            }
        }

        // The winner is recognised by name alone. If the selection still carries the local slave's
        // name, no relay was ahead and null is returned.
        if (!selectedSlave.getString("name").equals(
                localSlaveToPromote.getString("name")))
        {
            // We found a relay that is "better" than the local slave
            CLUtils.println(String.format(
                    "SELECTED RELAY %s(stored=%s) AS THE INTERMEDIATE PRIMARY",
                    dataSourceFQN(relayDataServiceName, relayDataSourceName),
                    storedLastComparable), CLLogLevel.debug);
            return selectedSlave;
        }

        // No better relay was found, return null.
        return null;
    }

    Vector<TungstenProperties> getRelayList(TungstenProperties masterDataSource)
            throws ClusterManagerException
    {
        // Collect the relays of other data services whose master connect URI
        // points at the given master host.

        // Save the relays.
        Vector<TungstenProperties> relayList = new Vector<TungstenProperties>();

        // Test ONLY - Force an exception if the switch trace vector is
        // enabled.
        if (this.traceVectorManager.isEnabled(TraceVectorComponent.manager,
                "switch", 2))
        {
            throw new ClusterManagerException(
                    this.traceVectorManager.getVectorDescription(this
                            .getClass(), TraceVectorComponent.manager,
                            "failover", 14));
        }

        // Get the master information.
        String remoteMasterHost = masterDataSource.getString("host");
        // A blank or missing master host yields an empty list, which makes getIntermediatePrimary
        // return null.
        if (remoteMasterHost == null || remoteMasterHost.trim().length() == 0)
        {
            return relayList;
        }

        String masterDataServiceName = masterDataSource
                .getString("dataServiceName");

        // Prepare list of relays from all composite data services to search
        for (String dataServiceName : configHelper
                .getUnifiedDataServicesList(serviceMgr.getMemberName()))
        {
            // Skip composite data service and current servcie.
            if (clusterIsCompositeDataService(dataServiceName)
                    || dataServiceName.equals(masterDataServiceName))
                continue;

            // Get the primary source for this data service. If it's a relay
            // proceed with checking Uri.
            try
            {
                // Any exception for one data service, including an unknown role string in valueOf,
                // is logged and that service is skipped. One unreachable service therefore does
                // not abort the relay scan.
                TungstenProperties activePrimary = dispatchMgr
                        .dataServiceGetActivePrimary(dataServiceName,
                                dataServiceName, DataSourceRole.any);

                DataSourceRole primaryRole = DataSourceRole
                        .valueOf(activePrimary.getString("role"));

                if (primaryRole != DataSourceRole.relay)
                    continue;

                // Get the replicator properties so we can get to the master
                // connect URI
                TungstenProperties replProps = dispatchMgr.replicatorStatus(
                        activePrimary.getString("dataServiceName"),
                        activePrimary.getString("host"));

                // This is a substring match on the master connect URI. A master host of "db1" also
                // matches a URI naming "db10".
                if (replProps.getString("masterConnectUri").contains(
                        remoteMasterHost))
                    // The primary is a relay pointing to the master
                    relayList.add(activePrimary);
            }
            catch (Exception e)
            {
                logger.warn(String
                        .format("Exception while getting primary data source for data service '%s'\n%s",
                                dataServiceName, e));
            }
        }
        return relayList;
    }

    /**
     * Returns true if the slave is close enough to the master to promote safely
     * from a latency perspective.
     * 
     * @param slaveToPromoteReplProperties
     * @return
     * @throws ClusterManagerException
     */
    private boolean slaveIsSufficientlyCaughtUp(
            TungstenProperties slaveToPromoteReplProperties)
            throws ClusterManagerException
    {
        String promotionLatencyThresholdValue = this
                .clusterGetProperty("policy.slave.promotion.latency.threshold");
        double promotionLatencyThreshold = 60.0;
        if (promotionLatencyThresholdValue != null)
        {
            // A malformed property value throws NumberFormatException. The 60 second default
            // applies only when the property is absent.
            promotionLatencyThreshold = Double
                    .parseDouble(promotionLatencyThresholdValue);
        }
        double slaveToPromoteLatency = slaveToPromoteReplProperties
                .getDouble("appliedLatency");
        // The accepted range is 0 to the threshold inclusive, so a negative latency counts as not
        // caught up. With the default threshold of 60, a latency of 60.0 passes and 60.5 fails.
        if (slaveToPromoteLatency >= 0
                && slaveToPromoteLatency <= promotionLatencyThreshold)
            return true;
        else
            return false;
    }

    /**
     * Prepares the local slave for fail-over by instructing it to catch up from
     * an intermediate primary, using the replicator offline, to-slave and
     * online commands.
     * 
     * @param slaveToPromote
     * @param intermediatePrimaryDsProps
     * @param intermediatePrimaryReplProps
     * @throws ClusterManagerException
     */
    private void catchUpFromIntermediatePrimary(
            TungstenProperties slaveToPromote,
            TungstenProperties intermediatePrimaryDsProps,
            TungstenProperties intermediatePrimaryReplProps)
            throws ClusterManagerException
    {
        // Test ONLY - Force an exception if the switch trace vector is
        // enabled.
        if (this.traceVectorManager.isEnabled(TraceVectorComponent.manager,
                "switch", 2))
        {
            // The same "switch" vector used in getRelayList also forces a failure here, with
            // failover description 15.
            throw new ClusterManagerException(
                    this.traceVectorManager.getVectorDescription(this
                            .getClass(), TraceVectorComponent.manager,
                            "failover", 15));
        }

        // Put the local replicator offline and catch it up from the
        // intermediate point.

        // Set up names we will need.
        String slaveToPromoteName = slaveToPromote.getString("name");
        String intermediatePrimaryName = intermediatePrimaryDsProps
                .getString("name");
        String intermediatePrimaryDataServiceName = intermediatePrimaryDsProps
                .getString("dataServiceName");

        // The catch-up target is captured before the slave is redirected. Seqnos that the
        // intermediate stores after this point are not waited for.
        String maxStoredSeqno = intermediatePrimaryReplProps
                .getString("maximumStoredSeqNo");

        CLUtils.println(String.format(
                "SYNCHRONIZING '%s' WITH INTERMEDIATE PRIMARY '%s'",
                slaveToPromoteName, dataSourceFQN(
                        intermediatePrimaryDataServiceName,
                        intermediatePrimaryName)));

        // Take the local replicator offline.
        CLUtils.println(this.replicatorOffline(clusterName, slaveToPromoteName),
                CLLogLevel.detailed);

        // Make the replicator a slave of the intermediate primary.
        CLUtils.println(this.replicatorToSlave(clusterName, slaveToPromoteName,
                intermediatePrimaryName), CLLogLevel.detailed);

        // Bring the local replicator online as a slave.
        CLUtils.println(this.replicatorOnline(clusterName, slaveToPromoteName,
                false, false), CLLogLevel.detailed);

        // Wait for our slave to catch up with intermediate primary.
        CLUtils.println(this.replicatorWaitForAppliedSequenceNumber(
                clusterName, slaveToPromoteName, maxStoredSeqno, "-1"),
                CLLogLevel.detailed);

        // Success.
        CLUtils.println(String.format(
                "CATCH UP OF '%s' FROM INTERMEDIATE IS COMPLETE",
                dataSourceFQN(clusterName, slaveToPromoteName)));
    }

    /**
     * Returns a description of the current system status for a member.
     */
    public String systemStatus(String memberName, boolean detailed)
    {
        return this.serviceMgrHelper.systemStatus(memberName, detailed);
    }

    /**
     * Requests a dump of the system state for a member.
     * 
     * @param memberName Member name to dump
     * @throws ClusterManagerException
     */
    public String systemDump(String memberName) throws ClusterManagerException
    {
        return this.serviceMgrHelper.dumpSystem(memberName);
    }

    /**
     * Requests garbage collection for a member.
     * 
     * @param memberName Member name to GC
     */
    public String garbageCollection(String memberName)
    {
        return this.serviceMgrHelper.garbageCollection(memberName);

    }

    /**
     * Returns the IP address for a host name.
     * 
     * @param hostName
     * @return
     */
    public static String getIPAddress(String hostName)
    {
        try
        {
            // Everything from the first colon on is dropped before lookup. For example, "db1:3306"
            // resolves "db1".
            if (hostName.contains(":"))
            {
                hostName = hostName.substring(0, hostName.indexOf(':'));
            }
            InetAddress address = InetAddress.getByName(hostName);
            return address.getHostAddress();
        }
        catch (UnknownHostException u)
        {
            // An unresolvable host gives null instead of an exception. A null hostName still
            // throws NullPointerException.
            return null;
        }
    }

    /**
     * Returns the data source name. Whether the data service part is printed
     * depends on the log verbosity.
     * 
     * @param dataServiceName Name of dataservice
     * @param dataSourceName Name of data source
     * @return Formatted string
     */
    public static String dataSourceFQN(String dataServiceName,
            String dataSourceName)
    {
        // At normal verbosity or above the result is "name@service", for example "db1@east". Below
        // that it is just "db1".
        if (CLUtils.getLogLevel().getLevel() >= CLLogLevel.normal.getLevel())
            return String.format("%s@%s", dataSourceName, dataServiceName);
        else
            return dataSourceName;
    }

    /**
     * Returns the data source name. Whether the data service part is printed
     * depends on the log verbosity.
     * 
     */
    public static String dataSourceFQN(TungstenProperties dsProps)
    {
        return dataSourceFQN(dsProps.getString("dataServiceName"),
                dsProps.getString("name"));
    }

}
