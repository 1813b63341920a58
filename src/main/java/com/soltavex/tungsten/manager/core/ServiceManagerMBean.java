package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManager;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.common.EventAddress;
import com.soltavex.tungsten.manager.gcs.ClusterCommunicationService;
import com.soltavex.tungsten.manager.handler.event.EventIdentifier;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * Under the JMX standard MBean convention, these methods are what a JMX client can reach.
 * Parameterless getX and isX methods appear as attributes, a matching setX makes an attribute
 * writable, and all other methods are operations.
 */
public interface ServiceManagerMBean
{

    /**
     * Join a communication group with the specified name
     * 
     * @param groupName
     * @throws Exception
     */
    public void join(String memberName, String groupName, int weight,
            long timeout) throws Exception;

    /**
     * Forceful shutdown with no regard to request status. Used when a hang is
     * detected
     */
    public void nonGraceFullShutdown();

    /**
     * Returns the current state of the ClusterManager and the group it belongs
     * to.
     */
    public String getState();

    /**
     * Evict the cluster member from the group
     * 
     * @param desiredCoordinator Name of the new coordinator node
     * @throws Exception
     */
    public void evict(String desiredCoordinator) throws Exception;

    /**
     * Leave the group.
     * 
     * @param targetCoordinator Name of the new coordinator node
     * @throws Exception
     */
    public void leave(String targetCoordinator) throws Exception;

    /**
     * Generic execution of an arbitrary event.
     * 
     * @param connectionID allowing state lookup for the request
     * @param eventDestination contains destination(s) intended to receive this
     *            request
     * @param eventName name of the request (must have registered handler)
     * @param payload serialized representing parameters to the request
     * @param successCriterion defining when the request should return
     * @param timeout term at which request will terminate
     * @param asynchronous if true request returns immediately, all others
     *            follow the provide SuccessCriterion
     */
    public RequestStatus execute(long connectionID,
            EventAddress eventDestination, String eventName,
            Serializable payload, SuccessCriterion successCriterion,
            long timeout, boolean asynchronous);

    /**
     * Open a connection to the service.
     * 
     * @param connectionProperties Properties for this connection.
     */
    public long open(TungstenProperties connectionProperties) throws Exception;

    /**
     * Close a connection to the service.
     */
    public void close(long connectionID) throws Exception;

    /**
     * Receive feedback for a particular event.
     * 
     * @param connectionID
     * @param clientRequestID
     * @param requestIdentifier
     * @param timeout
     * @return an ActionResponseAggregator holding the feedback
     * @throws Exception
     */
    public ActionResponseAggregator takeFeedback(long connectionID,
            long clientRequestID, EventIdentifier requestIdentifier, long timeout)
            throws Exception;

    /**
     * Set the properties of a connection.
     * 
     * @param connectionID
     * @param connectionProperties
     * @throws Exception
     */
    public void setConnectionProperties(long connectionID,
            TungstenProperties connectionProperties) throws Exception;

    /**
     * Return the cluster member map.
     * 
     * @return The TreeMap of cluster member name to identifier.
     */
    public TreeMap<String, ClusterManagerID> getClusterMemberMap();

    /**
     * Return the name of the group.
     * 
     * @return The channel name of the group
     */
    public String getGroupName();

    /**
     * Return this member's logical name.
     * 
     * @return The logical name of this member
     */
    public String getMemberName();

    /**
     * Returns true if the local ClusterManagerID equals the coordinatorID of the
     * GCS; returns false otheriwse.
     * 
     */
    public boolean isCoordinator();

    /**
     * Return the name of the coordinator.
     * 
     * @return The name of the coordinator
     */
    public String getClusterCoordinator();

    /**
     * Control functions for the policy manager, which is responsible for
     * changing operational policy and taking other actions on behalf of the
     * cluster.
     * 
     * @param mode
     * @throws Exception
     */
    public String policyManagerMode(String mode) throws Exception;

    /**
     * Takes a single flag and reports the outcome as a boolean.
     */
    public boolean sendNotifications(boolean sndresourceOut) throws Exception;

    /**
     * This method does not start with get, so JMX exposes it as an operation, not an attribute.
     */
    public String thePolicyManagerMode();

    public DynamicMBeanHelper createHelper() throws Exception;

    public ClusterPolicyManager getPolicyManager();

    public ClusterManagerID ping();

    public Map<String, NotificationGroupMember> getNotificationGroupMembers();

    /**
     * getResourceStates is exposed as the attribute ResourceStates, while resourceStates below is
     * a separate operation with the same return type.
     */
    public Map<String, String> getResourceStates();

    public Map<String, String> getAlarms();

    public Map<String, String> resourceStates();

    /**
     * Dump diagnostic information for a request.
     * 
     * @param requestIdentifier
     */
    public String dumpRequestState(EventIdentifier requestIdentifier);

    /**
     * Methods without the public keyword are still public, as in any interface.
     */
    TungstenProperties dumpStatistics();

    /**
     * Dump complete cluster status.
     */
    String dumpSystemStatus(boolean verbose, String type, long lastTime,
            long sequenceNumber, boolean includeStatistics, boolean includeHosts);

    /**
     * verbose(boolean) is an operation, not a JMX setter, so the Verbose attribute from isVerbose
     * stays read-only.
     */
    String verbose(boolean verbose);

    boolean isVerbose();

    /**
     * As with verbose, suspending goes through this operation. isSuspended gives a read-only
     * Suspended attribute.
     */
    String policyManagerSuspend(boolean suspend);

    boolean isSuspended();

    /**
     * An is-method with a parameter is not a getter, so this overload is an operation. The
     * parameterless isCoordinator stays an attribute.
     */
    boolean isCoordinator(String targetCoordinatorName);

    boolean useInternalMonitor();

    String startInternalMonitor() throws Exception;

    String stopInternalMonitor() throws Exception;

    String restartInternalMonitor() throws Exception;

    String internalMonitorStatus() throws Exception;

    /**
     * Start the policy manager
     * 
     * @return status message
     */
    String policyManagerStart() throws Exception;

    /**
     * Stop the policy manager
     * 
     * @return status message
     */
    String policyManagerStop() throws Exception;

    /**
     * Restart the policy manager
     * 
     * @return status message
     */
    String policyManagerRestart() throws Exception;

    /**
     * Status of the policy manager
     * 
     * @return status message
     */
    String policyManagerStatus() throws Exception;

    /**
     * The name does not follow the getter pattern, so JMX exposes this as an operation.
     */
    boolean internalMonitorIsRunning();

    /**
     * Perform an in-process reset of the ClusterManager such that the
     * GroupCommunicationService is reconnected.
     */
    public void restart();

    /**
     * Together with the setter below, this forms the read-write attribute
     * SynchronizedWithCoordinator.
     */
    public boolean isSynchronizedWithCoordinator();

    public void setSynchronizedWithCoordinator(boolean bool);

    /**
     * Exposed as the read-only attribute ArbitratorList.
     */
    public String[] getArbitratorList();
    
    public ClusterCommunicationService getClusterComm();
    
    public TungstenProperties getManagerProperties();
    
    public void forceExit(String sender);
    
    /**
     * Allows an arbitrary trace lavel to be turned on or off. 
     * @param level Trace level to operate on 
     * @param set true to set the level, false to clear 
     * @throws Exception
     */
    public String trace(String level, boolean set) throws Exception;
    
    /**
     * Turns on or off all tracing mechanisms 
     * @param enable If true tracing is globally enabled 
     * @return Status message describing action
     * 
     */
    public String traceEnable(boolean enable);
    
    /**
     * Prints a list of all enabled traces.
     */
    public String traceList();

    /**
     * Clears all traces
     */
    public String traceReset();

    /**
     * Register a manageable service.
     */
    public void registerService(Object service, Class<?> serviceInterface) throws Exception;
    
    /**
     * Flush this member's configuration to disk.  
     */
    public void flushConfiguration();
    
    /**
     * Returns true if the named cluster member is active.
     */
    public boolean clusterMemberIsActive(String memberName);
    
    /**
     * Dumps the state held for the given connection.
     * @param connectionID
     */
    public String dumpStateForConnection(String connectionID);
    
    /**
     * Returns the next request ID available from the request server. 
     */
    public long getNextRequestID();

    /**
     * Tracks a request as it makes its way through different stages of the 
     * manager processing loop.  This allows incomplete requests to be
     * detected even if the request ID is left as zero.  
     * 
     * @param connectionID Connection that started the request
     * @param requestID Request identifier
     */
    public String trackRequest(String connectionID, String requestID);
    
    /**
     * The request ID is passed as a String, as in trackRequest.
     */
    public String dumpRequests(String requestID);
    
    public void dumpAllRequests();
    
    public String listTrackerStages();
    
    
    /**
    * Provide access to cluster helper routines. 
    */
   public ClusterManagementHelper getCluster();

   public void sync(String memberName, String resourceName, ResourceState state);
   
   /**
    * Get or set properties within this manager.
    */
   public String managerSetProperty(String name, String value) throws Exception;
   public String managerGetProperty(String name) throws Exception;
   
   /** Return properties matching a regex in manager properties store. */
   public Map<String,String> properties(String regex) throws Exception;
   
}
