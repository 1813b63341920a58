package com.soltavex.tungsten.cluster.manager;

import com.soltavex.tungsten.cluster.manager.event.ClusterMonitoringEvent;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceAlertStatus;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.exec.ArgvIterator;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.utils.OSCommandResult;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerException;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Standard JMX management interface: the implementing class must be named ClusterManagementHelper
 * for the MBean server to accept it. Methods whose names start with get, is or set and take no
 * parameters (or one, for setters) are exposed as attributes, and all others as operations. Every
 * method here is implicitly public and abstract whether or not those modifiers are written.
 */
public interface ClusterManagementHelperMBean
{

    /**
     * ClusterPolicyManagerException is the only checked exception an implementation may throw from
     * here. Any other checked failure has to be wrapped in it or in an unchecked exception.
     */
    void prepare() throws ClusterPolicyManagerException,
            ClusterPolicyManagerException;

    // CompositeDataSource create is a leaf which is added as an additional
    // Composite service

    public abstract String createCompositeDataService(String compositeName)
            throws ClusterManagerException;

    /**
     * Drops a composite dataSource.
     * 
     * @param parentServiceName
     * @param serviceName
     * @throws ClusterManagerException
     */
    public String dropCompositeDataSource(String parentServiceName,
            String serviceName) throws ClusterManagerException;

    /**
     * Attempts to create a composite dataSource.
     * 
     * @param parentServiceName
     * @param serviceName
     * @param dataSourceRole
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String createCompositeDataSource(String parentServiceName,
            String serviceName, DataSourceRole dataSourceRole)
            throws ClusterManagerException, IOException;

    public abstract void commitDS(String dsName, TungstenProperties dsProperties)
            throws ClusterManagerException;

    public String switchPrimary(String serviceName, boolean isGracefulSwitch,
            TungstenProperties switchProperties)
            throws ClusterManagerException;

    /**
     * Pings the host name specified for a particular dataSource.
     * 
     * @param hostName host to ping
     * @param timeoutInSeconds how much time to try
     * @return true if the host was reached and false otherwise
     */
    public boolean dataSourcePing(String hostName, int timeoutInSeconds)
            throws ClusterManagerException;

    /**
     * Returns a data source given proper TungstenProperties
     * 
     * @param newDataSourceProperties parameters to create dataSource
     * @return the created dataSource
     */
    public DataSource dataSourceCreate(
            TungstenProperties newDataSourceProperties)
            throws ClusterManagerException;

    /**
     * @param serviceName
     * @param dsToRemove
     * @throws ClusterManagerException
     */
    public abstract String dataSourceRemove(String serviceName, String dsToRemove)
            throws ClusterManagerException;

    /**
     * Updates the information of the specified dataSource by replacing it with
     * the properties specified.
     * 
     * @param serviceName is the name of the service being updated
     * @param newDataSourceProperties are the properties to be assigned to it
     * @return the name of the member that has been updated
     * @throws ClusterManagerException if there is an issue updating
     */
    public abstract String dataSourceUpdate(String serviceName,
            TungstenProperties newDataSourceProperties)
            throws ClusterManagerException;

    /**
     * Moves dataSourceName to the master state. In doing so, it redefines the
     * master.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource to change to master.
     * @return the name of the previous master.
     * @throws ClusterManagerException exception raised if fails
     */
    public String dataSourceToMaster(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Moves dataSourceName to the relay master state. In doing so, it redefines
     * the master.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource to change to relay
     *            primary.
     * @return the name of the previous relay master.
     * @throws ClusterManagerException exception raised if fails
     */
    public String dataSourceToRelay(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Moves dataSourceName to the slave state.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource to change to slave.
     * @return the name of the master to which the specified slave connects.
     * @throws ClusterManagerException is raised if it fails
     */
    public String dataSourceToSlave(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Takes offline an already defined dataSource. To remove a dataSource,
     * remove() should be used.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource to take offline.
     * @param isGraceful do we want do a graceful offline?
     * @throws ClusterManagerException
     */
    public String dataSourceOffline(String serviceName, String dataSourceName,
            boolean isGraceful) throws ClusterManagerException;

    /**
     * Moves specified data source to online state.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName name of dataSource to make online
     * @param forceOffline force data source offline if it is not.
     * @throws ClusterManagerException
     */
    public String dataSourceOnline(String serviceName, String dataSourceName,
            boolean forceOffline) throws ClusterManagerException;

    /**
     * Waits for datasource to reach a state.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName name of dataSource to wait for
     * @param state the state to wait for
     * @param timeToWaitSeconds how long to wait
     * @throws ClusterManagerException
     */
    public String dataSourceWaitForState(String serviceName,
            String dataSourceName, ResourceState state, long timeToWaitSeconds)
            throws ClusterManagerException;

    /**
     * Start a VIP for a dataSource
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource to start a VIP
     *            for
     * @throws ClusterManagerException
     */
    public String dataSourceVIPBind(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Updates the VIP for the specified data service
     * 
     * @param serviceName data service name to operate on
     */
    public String dataSourceVIPRefresh(String serviceName)
            throws ClusterManagerException;

    /**
     * Attempts to release a VIP.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the dataSource from which it wants to release
     *            the VIP
     * @param switchProperties properties of the switch operation
     * @param isSimulation flag that indicates we want to have a simulation
     *            execution mode
     */
    public String dataSourceVIPRelease(String serviceName,
            String dataSourceName, TungstenProperties switchProperties,
            boolean isSimulation) throws ClusterManagerException;

    /**
     * Checks whether VIPs are enabled for the specified dataSource.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource you want to check.
     */
    public boolean dataSourceVIPIsEnabled(String serviceName,
            String dataSourceName) throws ClusterManagerException;

    /**
     * Checks whether VIPs should be handled in fail-safe mode, i.e. release
     * the VIP of a dataSource and only bind that VIP after it has been
     * released elsewhere.
     */
    public boolean clusterVIPIsFailSafe();

    /**
     * Checks whether the VIP configuration of the cluster is consistent.
     * 
     * @throws ClusterManagerException
     */
    public boolean clusterVIPIsConsistent() throws ClusterManagerException;

    /**
     * Returns the configuration property for VIPs
     * 
     * @return true if VIPs are enabled and false otherwise
     */
    public boolean clusterVIPIsEnabled();

    /**
     * Updates the VIP on the server. It does its best to release it and refresh
     * the ARP table
     * 
     * @param serviceName data service name to operate on
     * @param switchProperties properties of the switch operation
     */
    public String clusterVIPRefresh(String serviceName,
            TungstenProperties switchProperties)
            throws ClusterManagerException;

    /**
     * Returns the cluster members for this data service
     * 
     * @return List containing member names
     */
    public List<String> clusterGetPotentialMembers(String serviceName);

    /**
     * Overloaded with the Boolean variant below. A primitive argument binds to this form and a
     * Boolean object to the other. A null literal can only bind to the Boolean form. Through
     * MBeanServer.invoke the two are told apart only by the signature strings "boolean" and
     * "java.lang.Boolean", so renaming or retyping either one changes which method existing
     * callers reach.
     */
    public boolean clusterGetBooleanProperty(String propKey, boolean propValue);

    /**
     * The only variant that can receive null as the default. Keep it distinct from the primitive
     * overload above.
     */
    public boolean clusterGetBooleanProperty(String propKey, Boolean propValue);

    public Map<String, TungstenProperties> dataSourceGetMap(String serviceName)
            throws ClusterManagerException;

    public Map<String, TungstenProperties> dataSourceGetMapLocal(
            String serviceName) throws ClusterManagerException;

    /**
     * Returns the dataSource associated to the specified dataSource.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName name of the dataSource to return
     * @return is used the DataSource object reference may be used
     * @throws ClusterManagerException
     */
    public DataSource dataSourceGet(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Retrieves the name of the parent data service for the specified
     * dataSource.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName associated to the parent that will be returned.
     * @throws ClusterManagerException
     */
    public String dataSourceGetParentService(String serviceName,
            String dataSourceName) throws ClusterManagerException;
    
    /**
     * Returns the status properties of the specified dataSource.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName name of the dataSource
     * @throws ClusterManagerException
     */
    public TungstenProperties dataSourceStatus(String serviceName,
            String dataSourceName) throws ClusterManagerException;

    /**
     * Resyncronizes this dataSource.
     * <P>
     * Note that dataSourceName must be inserted into the cluster before it is
     * resynchronized.
     * 
     * @param serviceName
     * @param dataSourceName name of dataSource to be resynchronized
     * @throws ClusterManagerException
     */
    public String dataSourceRecover(String serviceName, String dataSourceName,
            boolean isGraceful, boolean isSimulation)
            throws ClusterManagerException;

    /**
     * Set all dataSources of a service to the specified state.
     * 
     * @param serviceName
     * @param isSimulation
     * @throws ClusterManagerException
     */
    public String allDataSourcesToState(String serviceName,
            boolean isSimulation) throws ClusterManagerException;

    /**
     * Resyncronizes this dataSource.
     * 
     * @param serviceName
     * @param dataSourceName name of dataSource to be resynchronized
     * @param isSimulation run in simulation mode
     * @throws ClusterManagerException
     */
    public String physicalDataServiceRecover(String serviceName,
            String dataSourceName, boolean isSimulation)
            throws ClusterManagerException;

    /**
     * The set prefix with one parameter makes this a write-only JMX attribute named ClusterName.
     * clusterSetName below takes the same argument but is exposed as an operation, so JMX clients
     * reach the two by different paths.
     */
    public void setClusterName(String clusterName);

    /**
     * Declares plain Exception, so callers must catch Exception rather than a cluster-specific
     * type.
     */
    public DynamicMBeanHelper createHelper() throws Exception;

    /**
     * Moves dataSource to the shunned state
     * 
     * @param serviceName
     * @param dataSource name of the dataSource to move to shunned state
     * @param targetDataSourceName The name of the data source that we want to
     *            mark as shunned
     * @param isSimulation where it runs a dry run without making any
     *            modifications
     * @throws ClusterManagerException
     */
    public String dataSourceShun(String serviceName, String dataSource,
            String targetDataSourceName, String causeShunning,
            boolean isSimulation) throws ClusterManagerException;

    /**
     * Moves dataSource to the failed state
     * 
     * @param dataSourceName name of the dataSource to move to failed state
     * @param causeFailing the cause of the failure
     * @param isSimulation where it runs a dry run without making any
     *            modifications
     * @throws ClusterManagerException
     */
    public String dataSourceFail(String serviceName, String dataSourceName,
            String causeFailing, boolean isSimulation)
            throws ClusterManagerException;

    /**
     * Marks a dataSource and an alert and attempts to find the next available,
     * alert notification protocol.
     * 
     * @param serviceName data service name to operate on
     * @param targetDataSourceName is the name of the dataSource to send
     *            notifications
     * @param alertType is the alert associated with the notification
     * @param notes are the notes that may be associated with the alert
     * @throws ClusterManagerException is raised if it fails to send
     *             notifications
     */
    public String dataSourceAlert(String serviceName,
            String targetDataSourceName, DataSourceAlertStatus alertType,
            String notes) throws ClusterManagerException;

    /**
     * Perform welcome operation on a data source.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource to do a welcome
     * @param isGraceful flag that indicates we want a graceful welcome
     * @param isSimulation flag that indicates we want to have a simulation
     *            execution mode
     * @throws ClusterManagerException exception if an error occurs during
     *             welcome
     */
    public String dataSourceWelcome(String serviceName, String dataSourceName,
            boolean isGraceful, boolean isSimulation)
            throws ClusterManagerException;

    /**
     * Perform a backup operation on a dataSource.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource to do a backup
     * @throws ClusterManagerException exception if an error occurs during
     *             backup
     */
    public String dataSourceBackup(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Perform a restore operation on a dataSource.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource to do a restore
     * @throws ClusterManagerException exception if an error occurs during
     *             restore
     */
    public String dataSourceRestore(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Informs the dataSource that it should move to the archive data set.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource that will set its
     *            data to archive
     */
    public String dataSourceSetArchive(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Informs the dataSource that it should clear the archive data set.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the dataSource to reset
     *            archive
     */
    public String dataSourceClearArchive(String serviceName,
            String dataSourceName) throws ClusterManagerException;

    /**
     * Send all datasources to online state (normally only router)
     * 
     * @return operation return message
     * @throws ClusterManagerException exception if anything goes wrong
     */

    public String allRoutersOnline() throws ClusterManagerException;

    /**
     * Send all routers to offline state
     */
    public String allRoutersOffline() throws ClusterManagerException;

    /**
     * Send all routers to the specified state
     */
    public String allRoutersToState(String routerState)
            throws ClusterManagerException;

    /**
     * Start a router gateway
     */
    public String routerGatewayStart(String gatewayName)
            throws ClusterManagerException;

    /**
     * Send stop to the router gateway
     */
    public String routerGatewayStop(String gatewayName)
            throws ClusterManagerException;

    /**
     * Returns the state of the specified router.
     * 
     * @param routerName name of the router
     * @throws ClusterManagerException
     */
    public String routerGetState(String routerName)
            throws ClusterManagerException;

    /**
     * Returns the state of the specified router.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName name of the router
     * @throws ClusterManagerException
     */
    public String routerGetState(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Checks if router gateway is running. Note a process could be running and
     * the router gateway would not be runnble
     * 
     * @return true if it is and false otherwise
     * @throws ClusterManagerException
     */
    public boolean routerGatewayIsRunning(String routerName)
            throws ClusterManagerException;

    /**
     * Takes the specified router offline.
     * 
     * @param routerName is the name of the router to take offline.
     * @throws ClusterManagerException
     */
    public String routerOffline(String routerName)
            throws ClusterManagerException;

    /**
     * Moves the specified router online.
     * 
     * @param routerName name of the router to make online
     * @throws ClusterManagerException
     */
    public String routerOnline(String routerName)
            throws ClusterManagerException;

    /**
     * Ask router to reload its configuration file and apply the new changes.
     * 
     * @param routerName name of the router that we want it to reload
     * @throws ClusterManagerException
     */
    public String routerConfigure(String routerName)
            throws ClusterManagerException;

    public String routerNotify(String routerName, ClusterResourceNotification notification, int timeout) throws ClusterManagerException;

    /**
     * Returns the status of the specified router.
     */
    public String routerStatus(String routerName, boolean detailed)
            throws ClusterManagerException;

    /**
     * This turns on and off the router tracing capabilities.
     * 
     * @param routerName name of router component to perform action on
     * @param isEnabled true to turn tracing on
     * @throws ClusterManagerException
     */
    public String routerTraceEnable(String routerName, boolean isEnabled)
            throws ClusterManagerException;

    /**
     * This enables and disables particular router trace commands.
     * 
     * @param routerName name of router component to perform action on
     * @param traceName name of trace command
     * @param isEnabled true to turn tracing on
     * @throws ClusterManagerException
     */
    public String routerTrace(String routerName, String traceName,
            boolean isEnabled) throws ClusterManagerException;

    /**
     * List enabled trace commands for router.
     * 
     * @param routerName name of router component to perform action on
     * @return String with list of tracing comands and their enabled status.
     * @throws ClusterManagerException
     */
    public String routerTraceList(String routerName)
            throws ClusterManagerException;

    /**
     * Reset trace command buffers.
     * 
     * @param routerName name of router component to perform action on
     * @throws ClusterManagerException
     */
    public String routerTraceReset(String routerName)
            throws ClusterManagerException;

    /**
     * Returns void, unlike allRoutersOffline and allRoutersOnline, so callers get no status text.
     * Failure shows up only as the declared exception.
     */
    public void allReplicatorsOffline() throws ClusterManagerException;

    /**
     * Same contract as allReplicatorsOffline: no returned message, and errors arrive only as
     * ClusterManagerException.
     */
    public void allReplicatorsOnline() throws ClusterManagerException;

    /**
     * Send heardbeat to replicator
     * 
     * @return Status message of success/failure
     * @throws ClusterManagerException exception when there was a problem
     *             sending a heartbeat
     */
    public String replicatorHeartbeat(String serviceName, String rmiUrl,
            String heartbeatName) throws ClusterManagerException;

    /**
     * This turns on and off replicator tracing capabilities.
     * 
     * @param isEnabled true to turn tracing on
     * @throws ClusterManagerException
     */
    public String replicatorTraceEnable(String serviceName, boolean isEnabled)
            throws ClusterManagerException;

    /**
     * This enables or disables a particular replicator trace command.
     * 
     * @param traceName name of the trace command
     * @param isEnabled use true to turn tracing on
     * @throws ClusterManagerException
     */
    public String replicatorTrace(String serviceName, String traceName,
            boolean isEnabled) throws ClusterManagerException;

    /**
     * List enabled trace commands for replicator.
     * 
     * @return String with list of tracing commands and their enabled status.
     * @throws ClusterManagerException
     */
    public String replicatorTraceList(String serviceName)
            throws ClusterManagerException;

    /**
     * Reset trace command output buffers.
     * 
     * @throws ClusterManagerException
     */
    public String replicatorTraceReset(String serviceName)
            throws ClusterManagerException;

    /**
     * Returns the status as TungstenProperties rather than as a formatted string, unlike the
     * router status call.
     */
    public TungstenProperties replicatorStatus(String serviceName,
            String dataSourceName) throws ClusterManagerException;

    /**
     * Declares no checked exception, so an implementation cannot throw ClusterManagerException
     * here. A lookup failure has to come back through the return value or as an unchecked
     * exception. Through a JMX proxy, an undeclared checked exception reaches the caller as
     * UndeclaredThrowableException.
     */
    public ResourceState replicatorGetState(String serviceName,
            String dataSourceName);

    /**
     * The role is returned as a String rather than as DataSourceRole, so callers compare text. As
     * with replicatorGetState, no checked exception can be thrown.
     */
    public String replicatorGetRole(String serviceName, String dataSourceName);

    public String replicatorOnline(String serviceName, String dataSourceName,
            boolean clearState, boolean isSimulation)
            throws ClusterManagerException;

    /**
     * Force Shun of Replicator
     */
    public String replicatorShunned(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Offlines a given dataSource. If dataSource is a replicator, it does so by
     * issuing a setOffline call through what the implicit manager interface
     * connectivity.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName name of the dataSource to move offline
     * @throws ClusterManagerException exception on raised if dataSource cannot
     *             be switched off.
     */
    public String replicatorOffline(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Promotes dataSourceName to primary state (if it is replicator).
     * 
     * @param serviceName data service name to operate on
     * @param serviceAndDataSourceName name of the dataSource to switch its
     *            primary state.
     * @throws ClusterManagerException is raised if it fails to switch state
     */
    public String replicatorToMaster(String serviceName,
            String serviceAndDataSourceName) throws ClusterManagerException;

    /**
     * Promotes dataSourceName to relay primary state (if it is replicator).
     * 
     * @param serviceName data service name to operate on
     * @param serviceAndDataSourceName name of the dataSource to switch its
     *            primary state.
     * @throws ClusterManagerException is raised if it fails to switch state
     */
    public String replicatorToRelay(String serviceName,
            String serviceAndDataSourceName, String mastername)
            throws ClusterManagerException;

    /**
     * Demotes dataSourceName to replica state (if it is replicator) by
     * connecting to the proposed master.
     * 
     * @param serviceName data service name to operate on
     * @param serviceAndDataSourceName name of the dataSource to switch its
     *            primary state.
     * @param proposedMasterURI holds URI of replicator to which this will be
     *            connecting.
     * @throws ClusterManagerException is raised if it fails to switch state
     */
    public String replicatorToSlave(String serviceName,
            String serviceAndDataSourceName, String proposedMasterURI)
            throws ClusterManagerException;

    /**
     * Demotes dataSourceName to replica state (if it is replicator) without
     * connecting to the proposed master.
     * 
     * @param serviceName data service name to operate on
     * @param serviceAndDataSourceName name of the dataSource to switch its
     *            primary state.
     * @throws ClusterManagerException is raised if it fails to switch state
     */
    public String replicatorToSlaveNoMaster(String serviceName,
            String serviceAndDataSourceName) throws ClusterManagerException;

    /**
     * Repairs the replicator by forcing it to read depart from its current
     * position.
     * 
     * @param serviceName data service name to operate on
     * @throws ClusterManagerException if it fails to repair replicator
     */
    public String recoverReplicator(String serviceName)
            throws ClusterManagerException;

    /**
     * Perform a backup operation on a replicator.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the replicator to do a backup
     * @throws ClusterManagerException exception if an error occurs during
     *             backup
     */
    public String replicatorBackup(String serviceName, String dataSourceName,
            String backupAgent, String storageAgent, int timeoutInSeconds)
            throws ClusterManagerException;

    /**
     * Perform a restore operation on a replicator.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName is the name of the replicator to do a restore
     * @param timeoutInSeconds how long to give this process
     * @throws ClusterManagerException exception if an error occurs during
     *             restore
     */
    public String replicatorRestore(String serviceName, String dataSourceName,
            String uri, int timeoutInSeconds) throws ClusterManagerException;

    /**
     * Informs selected replicator to flush logs.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName name of replicator to prepare
     * @throws ClusterManagerException throws exception when it fails to prepare
     *             datasource
     */
    public String replicatorFlush(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Purge transaction history to catch up with master node.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName name of the dataSource to fix replication on
     * @throws ClusterManagerException exception is raised if there is a
     *             connection or execution problem
     */
    public int replicatorPurge(String serviceName, String dataSourceName)
            throws ClusterManagerException;

    /**
     * Waits the specified dataSource to reach the provided sequence number.
     * 
     * @param serviceName data service name to operate on
     * @param dataSourceName name of the dataSource to wait for the sequence
     *            number
     * @param seqNo the sequence number to wait at
     * @throws ClusterManagerException if the dataSource reaches the specified
     *             sequence number but this does not matches seqNo
     */
    public String replicatorWaitForAppliedSequenceNumber(String serviceName,
            String dataSourceName, String seqNo, String timeToWaitInSeconds)
            throws ClusterManagerException;

    public abstract String policyManagerGetMode();

    /*
     * Set operational policy for the cluster
     */
    public abstract String policyManagerSetMode(String policyName)
            throws ClusterManagerException;

    /**
     * Returns nothing and declares plain Exception, unlike policyManagerSetMode, which returns a
     * message and throws only ClusterManagerException.
     */
    public abstract void policyManagerSetMyMode(String policyMode)
            throws Exception;

    public abstract String clusterOnline(String serviceName)
            throws ClusterManagerException;

    /**
     * Returns void where the dataSource state calls return a message, so success is signalled only
     * by the absence of an exception.
     */
    public void clusterShun(String dataServiceName, String memberName, String perspectiveName, boolean coordinatorOnly)
            throws ClusterManagerException;

    public abstract String clusterOffline(String serviceName)
            throws ClusterManagerException;

    /**
     * Forces checking of all data sources in this cluster. Make sure checks
     * performed by specific data source implementations are at least as quick
     * as the load checking algorithm because system stability is dependent on
     * this.
     */
    public abstract String clusterCheck(String serviceName,
            String perspectiveName) throws ClusterManagerException;

    /**
     * Changes the cluster resource state to FLUSHED
     */
    public abstract String clusterFlush() throws ClusterManagerException;

    /**
     * Sends a heartbeat request to specified resourceName. This should make the
     * component to refresh their resource state or perform the standard
     * maintenance operation.
     * 
     * @param serviceName data service name to operate on
     * @param resourceName is the name of the resource (data source or
     *            replicator) to heartbeat
     */
    public String clusterHeartbeat(String serviceName, String resourceName)
            throws ClusterManagerException;

    /**
     * Support a heartbeat request that does not execute part automatic
     * procedures.
     * 
     * @param serviceName data service name to operate on
     * @param commandLine the heartbeat arguments
     */
    public String clusterHeartbeatWithArgs(String serviceName,
            ArgvIterator commandLine) throws ClusterManagerException;

    /**
     * Method for listing cluster members.
     * 
     * @return String listing member information
     */
    public String clusterMembers();

    /**
     * This returns the name of the local cluster member.
     */
    public String clusterGetMemberName();

    /**
     * This returns the name of the local cluster.
     */
    public String clusterGetName();

    /**
     * An operation, not an attribute, because the name does not start with set. See
     * setClusterName.
     */
    public void clusterSetName(String clusterName);

    /**
     * The only cluster toggle that reports its outcome as a boolean rather than as a message
     * string.
     */
    public boolean clusterSendNotifications(boolean enable)
            throws ClusterManagerException;

    public String clusterServiceCommand(String serviceName, String userCommand)
            throws ClusterManagerException;

    /**
     * Returns a String, so a caller cannot tell an absent key from one whose value is text without
     * checking the result for null.
     */
    public String clusterGetProperty(String propName);

    /**
     * The primitive int return leaves no null for a missing key. An implementation has to pick a
     * value or throw unchecked, because no checked exception is declared.
     */
    public int clusterGetIntProperty(String propKey);

    public String clusterConfigSync() throws ClusterManagerException;

    /**
     * Takes a logical router name, not a data service name, and yields per-dataSource properties
     * keyed by name.
     */
    public Map<String, TungstenProperties> clusterGetRouterDataSources(
            String logicalRouterName) throws ClusterManagerException;

    /**
     * SortedSet: iteration follows the natural String order of router names, so callers may rely
     * on a sorted listing.
     */
    public SortedSet<String> routerList() throws ClusterManagerException;

    /**
     * The policyManager start, stop and restart calls all declare plain Exception, while
     * policyManagerStatus declares none and must report problems in its returned text or
     * unchecked.
     */
    public abstract String policyManagerStart(String dsName) throws Exception;

    public abstract String policyManagerStop(String dsName) throws Exception;

    public abstract String policyManagerRestart(String dsName) throws Exception;

    /**
     * No checked exception is declared, so status errors cannot be raised as
     * ClusterManagerException.
     */
    public abstract String policyManagerStatus(String dsName);

    public abstract TungstenProperties clusterServices(String clusterName,
            String monitorPerspective) throws ClusterManagerException;

    /**
     * Find master or relay master
     * 
     * @param dataServiceName name of the data service to query
     * @param includeReplicators true if relays should be included in definition
     * @param forceMaster true if master must be returned
     * @param throwErrorIfNoMasterFound true if we want to raise an exception if
     *            no master or relay master was found
     */
    public abstract TungstenProperties dataServiceGetPrimary(
            String dataServiceName, boolean includeReplicators,
            boolean forceMaster, boolean throwErrorIfNoMasterFound)
            throws ClusterManagerException;

    /**
     * Find active master for a dormant passive cluster.
     * 
     * @param dataServiceName name of data service to query
     * @param targetMasterName is the name of the master
     * @throws ClusterManagerException
     */
    public abstract TungstenProperties dataServiceGetActivePrimary(
            String dataServiceName, String targetMasterName)
            throws ClusterManagerException;

    /**
     * Find online relay data server.
     * 
     * @param dataServiceName name of data service to query
     * @throws ClusterManagerException
     */
    public abstract TungstenProperties dataServiceGetOnlineRelay(
            String dataServiceName) throws ClusterManagerException;

    /**
     * Returns the properties that we need changed locally to make up for coding
     * inconsistencies. For example, if PARSES property as currently booleans as
     * string and network agents are updated to handle booleans as TRUE or
     * FALSE.
     * <p>
     * Additionally, this also updates the version construct for data source
     * properties
     * 
     * @param currentDataSourceProperties current configuration available to
     *            policy manager
     * @param oldDataSourceProperties previous configuration file
     * @return current configuration filtered based on greater inconsistencies
     */
    public abstract TungstenProperties getPersistentChanges(
            TungstenProperties currentDataSourceProperties,
            TungstenProperties oldDataSourceProperties);

    /**
     * Void and with no checked exception. The silent and suppressPolicyErrorMessage flags only
     * affect reporting, because a failure cannot propagate as a declared exception.
     */
    public abstract void clusterWelcome(String dataSourceName, boolean silent,
            boolean suppressPolicyErrorMessage);

    /**
     * No checked exception is allowed, so the partition check has to resolve to true or false or
     * throw unchecked.
     */
    public abstract boolean managerIsInPrimaryPartition();

    /**
     * managerRestart and managerStop are void and declare no exception, so a caller receives no
     * confirmation that the action happened.
     */
    public abstract void managerRestart();

    public abstract void managerStop();

    /**
     * This returns the state of the specified data service.
     * 
     * @param dataServiceName name of the data service to query
     * @return state of the data service
     */
    public abstract DataServiceState dataServiceGetState(String dataServiceName)
            throws ClusterManagerException;

    /**
     * Exposed as the read-only JMX attribute NotificationGroupMembers because of the get prefix
     * and the lack of parameters.
     */
    public Map<String, NotificationGroupMember> getNotificationGroupMembers();

    /**
     * The only method here that declares ResourceNotificationException, so callers of this
     * interface must catch that type only around this call.
     */
    public void notifyListeners(ClusterResourceNotification notification)
            throws ResourceNotificationException;

    /**
     * Returns Object, so callers must cast to whatever the command yields. When called remotely
     * over JMX, the returned object also has to be serializable.
     */
    public abstract Object executePhysicalCommand(String command)
            throws Exception;


    /**
     * Declares ConfigurationException rather than ClusterManagerException, unlike most service
     * lookups here. compositeServicesMap follows the same contract.
     */
    public Map<String, Map<String, TungstenProperties>> dataServicesMap()
            throws ConfigurationException;

    /**
     * Results are keyed by String, one OSCommandResult per entry.
     */
    public Map<String, OSCommandResult> executeOSCommand(String dataSourceName,
            String command) throws ClusterManagerException;

    /**
     * Exposed as the read-only boolean JMX attribute Coordinator because of the is prefix.
     */
    public abstract boolean isCoordinator();

    /**
     * Remove a data source listener. The listener will no longer be notified.
     */
    public void removeListener(ResourceNotificationListener listener);

    /**
     * Read-only JMX attribute SessionStatistics as a String. clusterSessionStatistics returns the
     * same area as properties and may throw ClusterManagerException.
     */
    public abstract String getSessionStatistics();

    /**
     * pingHost declares no exception, while pingMember may throw ClusterManagerException. Both
     * take their timeout in seconds.
     */
    public boolean pingHost(String host, int timeoutSecs);

    public boolean pingMember(String memberName, int timeoutSecs)
            throws ClusterManagerException;

    /**
     * Here to test the network
     * 
     * @return true if the network is good
     */
    public abstract boolean hasNetworkConnectivity();

    /**
     * Send a panic message to clients
     */
    public abstract void panic();

    /**
     * Does rpc on dataSourceName to determine if it is up and running.
     * 
     * @return TRUE if the data source is alive
     */
    public abstract boolean remoteMemberIsActive(String serviceName,
            String dataSourceName);

    /**
     * With no matching getter in this interface, this is a write-only JMX attribute named Client.
     */
    public void setClient(boolean isClient);

    public abstract void clusterForceExit(String msg);

    public abstract void failSafe();

    public abstract void restartSafe();

    public abstract boolean remoteServiceIsActive(String dataServiceName);

    public abstract void compositeDataServiceReconcile(
            String compositeDataService, String masterDataSourceName,
            boolean useMasterFailSafeOption) throws Exception;

    public abstract boolean checkDataServer(String dataSourceName,
            String vendor) throws ClusterManagerException;

    public abstract boolean checkReplicator(String serviceName,
            String dataSourceName) throws ClusterManagerException;

    /**
     * isForceMode and setForceMode together form the read-write JMX attribute ForceMode. Renaming
     * either one or changing its boolean type splits them into separate members.
     */
    public abstract boolean isForceMode();

    public abstract void setForceMode(boolean force);

    public abstract String clusterAddManager(String dataService,
            String dataSourceToAdd) throws ClusterManagerException;

    public abstract Map<String, Map<String, TungstenProperties>> compositeServicesMap()
            throws ConfigurationException;

    public String compositeClusterOnline(String dataServiceName) throws Exception;

    public String compositeClusterOffline(String dataServiceName) throws Exception;

    public String compositeClusterShun(String dataServiceName, String shunReason) throws Exception;

    public String compositeClusterWelcome(String dataServiceName) throws Exception;

    public String compositeDataSourceOnline(String dataServiceName, String dataSourceName,
            boolean propagateToPhysicalDs) throws Exception;

    public String compositeDataSourceOffline(String dataServiceName, String dataSourceName,
            boolean propagateToPhysicalDs, String dataServiceToIgnore) throws Exception;

    public String compositeDataSourceShun(String dataServiceName, String dataSourceName,
            String reason, String lastShunError, boolean propagateToPhysicalDs) throws Exception;

    public String compositeDataSourceWelcome(String dataServiceName, String dataSourceName,
            boolean force, boolean propagateToPhysicalDs) throws Exception;

    public String switchCompositeMaster(String compositeDataService, String target,
            boolean isFailover) throws Exception;

    public String compositeDataServiceRecover(String compositeDataServiceName,
            String compositeDataSourceToRecoverName, String physicalDataSourceToRecoverName)
            throws Exception;

    public String compositeDataServiceGetPolicyMode(String dataServiceName, String defaultMode,
            boolean forceDefault, String dataServiceToIgnore, boolean ignoreExceptions)
            throws Exception;

    public String compositeDataServiceSetPolicyMode(String dataServiceName, String mode,
            String dataServiceToIgnore, boolean ignoreExceptions) throws Exception;

    public TungstenProperties remoteActivePrimary(String dataServiceName) throws Exception;

    /**
     * Takes a parameter, so JMX exposes it as an operation despite the get prefix. The same holds
     * for getSlaveToPromote and getPersistentChanges.
     */
    public abstract TungstenProperties getDbProps(String dataSource);

    public abstract void syncConfigurations();

    /**
     * The String[] parameter appears in a JMX invoke signature as "[Ljava.lang.String;". Callers
     * using MBeanServer.invoke must pass exactly that name.
     */
    public abstract String clusterStatus(String[] serviceNames, boolean mapView);

    public abstract String verbose(String serviceName, boolean on);

    public abstract boolean log(String logMessage);

    public abstract String sleep(String dataSourceName) throws ClusterManagerException;

    public abstract String policyManagerSuspend(String dsName,
            boolean isSuspended);

    public abstract String trace(String traceCommand, boolean enable)
            throws Exception;

    public abstract String traceEnable(boolean enable);

    public abstract String traceList();

    public abstract String traceAutoDisable(boolean disable);

    public abstract String systemStatus(String memberName, boolean detailed);

    public abstract String trackRequest(String host, long connectionID,
            long requestID) throws ClusterManagerException;

    public abstract Map<String, TungstenProperties> routerAggregateUsage(
            Map<String, Map<String, Map<String, TungstenProperties>>> clusterView);

    public abstract Map<String, TungstenProperties> routerGetConsolidatedMap(
            String dataService);

    public abstract TungstenProperties clusterGetProperties();

    /**
     * Unlike getSessionStatistics, this may throw ClusterManagerException and returns properties
     * instead of text.
     */
    public abstract TungstenProperties clusterSessionStatistics()
            throws ClusterManagerException;

    public TungstenProperties getSlaveToPromote(String dataService)
            throws ClusterManagerException;

    public abstract String clusterGetCoordinator();

    /**
     * Declares plain Exception, while clusterGetCoordinator declares none.
     */
    public abstract String clusterGetCoordinatorPolicyMode() throws Exception;

    public abstract List<String> clusterGetDataServiceManagers(
            String dataSource) throws ClusterManagerException;
    
    public abstract boolean clusterMemberIsActive(String dataSourceName);

    public abstract boolean managerIsOnline(String managerName);

    public abstract boolean monitorIsConnected(String monitorName);

    public abstract String monitorMembers();

    public abstract String managerSetProperty(String propertyName, String propertyValue, String managerName)
            throws Exception;

    public abstract String managerGetProperty(String propertyName, String managerName)
            throws Exception;

    public abstract String managerTraceEnable(String managerName, boolean trace) throws ClusterManagerException;

    public abstract String managerTrace(String managerName, String trace, boolean enable) throws ClusterManagerException;

    public abstract String managerTraceList(String managerName) throws ClusterManagerException;

    public abstract String managerTraceReset(String managerName) throws ClusterManagerException;

    public Map<String, String> replicatorProperties(String serviceName,
            String memberName, String startTag) throws ClusterManagerException;

    public String replicatorServiceCommand(String dataService,
            String source, String command) throws ClusterManagerException;
    
    public abstract String clusterMonitorStart(String monitorHost);

    public abstract String clusterMonitorStop(String monitorHost);

    public abstract String clusterMonitorRestart(String monitorHost);

    public abstract String clusterMonitorStatus(String monitorHost);

    /**
     * Read-only JMX attribute TraceVectorManager. A remote JMX client can only receive it if the
     * returned object is serializable.
     */
    public TraceVectorManager getTraceVectorManager();

    public abstract String handleEvent(ClusterMonitoringEvent event) throws ClusterManagerException;

    /**
     * The command is passed as a String[], which is the same JMX signature concern as for
     * clusterStatus.
     */
    public abstract String executeExtension(String hostName, String extensionType, String extensionName,
                                            String command, String[] args) throws ClusterManagerException;

}
