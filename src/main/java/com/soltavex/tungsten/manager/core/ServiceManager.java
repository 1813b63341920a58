package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterSynchronizationNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.UserEventNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ClusterConfiguration;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.directory.Directory;
import com.soltavex.tungsten.common.directory.ResourceNode;
import com.soltavex.tungsten.common.exception.DirectoryException;
import com.soltavex.tungsten.common.exception.DirectoryNotFoundException;
import com.soltavex.tungsten.common.exec.ProcessExecutor;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.MethodDesc;
import com.soltavex.tungsten.common.jmx.ParamDesc;
import com.soltavex.tungsten.common.network.HostAddressService;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.ManifestParser;
import com.soltavex.tungsten.common.utils.OSCommandResult;
import com.soltavex.tungsten.common.utils.StatisticsMap;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.commons.patterns.event.EventDispatcher;
import com.soltavex.tungsten.commons.patterns.event.EventListener;
import com.soltavex.tungsten.commons.patterns.fsm.Action;
import com.soltavex.tungsten.commons.patterns.fsm.Entity;
import com.soltavex.tungsten.commons.patterns.fsm.EntityAdapter;
import com.soltavex.tungsten.commons.patterns.fsm.Event;
import com.soltavex.tungsten.commons.patterns.fsm.EventTypeGuard;
import com.soltavex.tungsten.commons.patterns.fsm.FiniteStateException;
import com.soltavex.tungsten.commons.patterns.fsm.Guard;
import com.soltavex.tungsten.commons.patterns.fsm.State;
import com.soltavex.tungsten.commons.patterns.fsm.StateChangeListener;
import com.soltavex.tungsten.commons.patterns.fsm.StateMachine;
import com.soltavex.tungsten.commons.patterns.fsm.StateTransitionMap;
import com.soltavex.tungsten.commons.patterns.fsm.StateType;
import com.soltavex.tungsten.commons.patterns.fsm.Transition;
import com.soltavex.tungsten.commons.patterns.fsm.TransitionFailureException;
import com.soltavex.tungsten.commons.patterns.fsm.TransitionNotFoundException;
import com.soltavex.tungsten.commons.patterns.fsm.TransitionRollbackException;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManager;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerException;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.common.EventAddress;
import com.soltavex.tungsten.manager.common.EventAddressParser;
import com.soltavex.tungsten.manager.common.ParsedEventAddress;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.exception.ConnectionException;
import com.soltavex.tungsten.manager.exception.ManagerConfigurationException;
import com.soltavex.tungsten.manager.exception.ManagerException;
import com.soltavex.tungsten.manager.fsm.event.ApplicationEvent;
import com.soltavex.tungsten.manager.fsm.event.GcsMemberEvent;
import com.soltavex.tungsten.manager.fsm.event.InitializedEvent;
import com.soltavex.tungsten.manager.fsm.event.IsClusterMemberEvent;
import com.soltavex.tungsten.manager.fsm.event.JoinRequestEvent;
import com.soltavex.tungsten.manager.fsm.event.JoinedClusterEvent;
import com.soltavex.tungsten.manager.fsm.event.ReceiveViewUpdateRequestEvent;
import com.soltavex.tungsten.manager.fsm.event.RequestViewUpdateEvent;
import com.soltavex.tungsten.manager.fsm.event.ShutdownEvent;
import com.soltavex.tungsten.manager.fsm.event.StartEvent;
import com.soltavex.tungsten.manager.fsm.event.StateSynchronizedEvent;
import com.soltavex.tungsten.manager.fsm.event.ViewUpdateEvent;
import com.soltavex.tungsten.manager.gcs.ClusterCommunicationService;
import com.soltavex.tungsten.manager.gcs.GroupCommunicationException;
import com.soltavex.tungsten.manager.handler.event.AbortedRequest;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;
import com.soltavex.tungsten.manager.handler.event.EventIdentifier;
import com.soltavex.tungsten.manager.handler.event.ManagerJoinEvent;
import com.soltavex.tungsten.manager.handler.event.ManagerOnlineEvent;
import com.soltavex.tungsten.manager.handler.event.ManagerRequestDiag;
import com.soltavex.tungsten.manager.handler.event.ManagerViewUpdateRequestEvent;
import com.soltavex.tungsten.manager.handler.event.MonitoringEvent;
import com.soltavex.tungsten.manager.notification.ClusterCommunicationsNotifier;
import com.soltavex.tungsten.manager.resource.physical.ResourceManager;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;
import com.soltavex.tungsten.manager.service.ClusterSynchronizationService;
import com.soltavex.tungsten.monitor.Monitor;
import com.soltavex.tungsten.monitor.MonitorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.rmi.UnmarshalException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.log4j.Logger;

/**
 * This class implements the cluster manager instance. This is the core class of
 * the cluster manager which binds together all the main components of the
 * system. These include state machine, event dispatcher and the cluster
 * communications service.
 */
public class ServiceManager implements ServiceManagerMBean, EventListener,
        StateChangeListener, Traceable, NotificationListener
{

	static Logger                            logger                          = Logger
	                                                                                 .getLogger(ServiceManager.class);

	/**
	 * properties used to initialize the manager
	 */
	public static TungstenProperties         managerProperties;
	/**
	 * properties used by GCS
	 * 
	 * @see com.soltavex.tungsten.manager.gcs.ClusterCommunicationService
	 */
	private TungstenProperties               gcsProperties                   = null;

	/**
	 * pointer to directory
	 */
	private Directory                        directory                       = null;

	/**
	 * Identifier for this manager's session
	 */
	private String                           managerSessionID                = null;

	/**
	 * Built in advertiseService around a JMX proxy of this manager's own MBean. Null until the
	 * first entry to ONLINE.
	 */
	private ClusterManagementHelper          cluster                         = null;

	/**
	 * JMX service.
	 */
	private JmxManager                       jmxManager;

	/**
	 * Defines the host where this cluster manager runs.
	 */
	private String                           host                            = null;
	/**
	 * Defines the port where RMI registry for this cluster manager runs.
	 */
	private int                              registryPort                    = 0;
	/**
	 * Defines the port where RMI bean server for this cluster manager runs.
	 */
	private int                              beanPort                        = -1;

	/**
	 * Script to invoke to release the VIP
	 */
	private static String                    vipReleaseScript                = null;

	/**
	 * Script to invoke for fail-safe
	 */
	private static String                    failsafeScript                  = null;

	// Property name constants

	/**
	 * Defines the name of a file in the manager conf directory which is used
	 * to define necessary system properties of the cluster manager.
	 */
	private static final String              MANAGEMENT_PROPERTIES           = "manager.properties";
	/**
	 * When defined to 'true', tells the manager to start an internal monitor
	 */
	private static final String              MONITOR_START_KEY               = "manager.monitor.start";
	/**
	 * When defined to 'true', tells the manager to start an internal policy
	 * manager, by default this property is set to 'true'
	 */
	private static final String              POLICYMGR_START_KEY             = "manager.policy.start";
	/**
	 * Comma-separated list of arbitrators.
	 */
	private static final String              ARBITRATOR_KEY                  = "manager.policy.arbitrator";
	/**
	 * This is a shorter name for naming in resources
	 */
	private final String                     SERVICENAME                     = "manager";
	/**
	 * Bean mask for JMX querying of managed beans
	 */
	private static final String              TUNGSTEN_BEAN_MASK              = "com.soltavex.*:*";

	/**
	 * Service name of the replicator
	 */
	private static final String              SERVICE_REPLICATOR              = "replicator";

	/**
	 * Service name of the manager
	 */
	private static final String              SERVICE_SERVICE_MGR             = "manager";

	/**
	 * Defines a communications service used by this instance of the cluster
	 * manager.
	 */
	private ClusterCommunicationService      clusterComm                     = null;
	/**
	 * Defines a handler manager.
	 * 
	 * @see HandlerManager
	 */
	private HandlerManager                   handlerManager;
	/**
	 * Defines a queue manager.
	 * 
	 * @see QueueManager
	 */
	private QueueManager                     queueManager;
	/**
	 * Handles cluster policy.
	 * 
	 * @see ClusterPolicyManager
	 */
	private ClusterPolicyManager             policyManager;
	/**
	 * If a local monitor is started, it is referenced here.
	 */
	private Monitor                          monitor                         = null;
	/**
	 * Every instance of the manager runs an instance of the synchronization
	 * service
	 */
	private ClusterSynchronizationService    synchronizationService;
	/**
	 * A reference to the ClusterCommunicationsNotifier which is used by the
	 * local (embedded) monitor
	 */
	private ClusterCommunicationsNotifier    clusterNotifier                 = null;

	/**
	 * Statistics map
	 */
	private StatisticsMap                    statistics                      = new StatisticsMap(
	                                                                                 "SERVICE MANAGER STATISTICS");

	/**
	 * Holds a reference to the finite state machine
	 */
	private StateMachine                     stateMachine                    = null;
	/**
	 * EventDispatcher handles events
	 */
	private EventDispatcher                  eventDispatcher                 = new EventDispatcher();
	/**
	 * Used to track state changes for starting up
	 */
	private ServiceManagerState              lastState                       = ServiceManagerState.UNINITIALIZED;
	/**
	 * True until the manager is UP for the first time
	 */
	private boolean                          startingUp                      = true;
	/**
	 * True when the manager has decided to fail safe
	 */
	private static boolean                   doFailSafe                      = false;
	/**
	 * True when this manager will control a local VIP
	 */
	public static boolean                    vipIsFailsafe                   = true;

	/**
	 * Runs in verbose mode when true
	 */
	private boolean                          verbose                         = false;

	/**
	 * Names of the two transition groups built in startup. Each group adds one guarded transition
	 * to several states at once.
	 */
	private static final String              HANDLE_MEMBERSHIP_GROUP         = "MEMBERSHIP";
	private static final String              HANDLE_VIEW_GROUP               = "VIEW";

	/** Used to track actions */
	public static final String               ACTIONS_EXECUTED                = "ACTIONS EXECUTED";
	/**
	 * Registered in initialize. open() increments CONNECTIONS_OPENED before the queue manager
	 * allocates, so a failed open is still counted.
	 */
	public static final String               CONNECTIONS_OPENED              = "CONNECTIONS OPENED";
	public static final String               CONNECTIONS_CLOSED              = "CONNECTIONS CLOSED";

	/** Used to track JVM restarts to have a stampede protection feature */
	private static int                       successfulInvocations           = 0;
	/**
	 * Holds the wrapper.jvmid system property, read once in checkStartupPreConditions. A value of
	 * 1 means a fresh start.
	 */
	private static int                       jvm_id                          = 0;

	private static int                       routerNotificationTimeoutMsecs  = 0;
	/** May be overridden by property setting */
	public static long                       DEFAULT_RMI_TIMEOUT_MSECS       = 45000;

	/**
	 * Shared JVM management beans that getThreadProperties reads for counts, CPU times and uptime.
	 */
	static RuntimeMXBean                     runtime                         = ManagementFactory
	                                                                                 .getRuntimeMXBean();
	static ThreadMXBean                      threads                         = ManagementFactory
	                                                                                 .getThreadMXBean();

	private static long                      peakMemory                      = 0;

	/**
	 * Stays -1 until getDefaultConnection runs during advertiseService.
	 */
	private static long                      internalConnectionID            = -1;

	/**
	 * Cached copy of manager.error.diag. isDiagEnabled overwrites it on every call.
	 */
	private static boolean                   diagEnabled                     = false;

	/**
	 * Static, so the flag is shared by all instances in the JVM.
	 */
	private static boolean                   synchronizedWithCoordinator     = false;

	private long                             requestID                       = 0;

	/**
	 * Set first in startup. importComponent asks it for the replicator and manager ports.
	 */
	private ClusterConfigurationService      configMgr                       = null;

	/* Tools to manage trace levels, etc. */
	private TraceVectorManager               traceVectorManager              = new TraceVectorManager();

	/**
	 * Defines an action to be taken once a message was received and needs to be
	 * processed.
	 */
	Action                                   applicationAction               = new Action()
	                                                                         {

		                                                                         public void doAction(
		                                                                                 Event event,
		                                                                                 Entity entity,
		                                                                                 Transition transition,
		                                                                                 int actionType)
		                                                                                 throws TransitionRollbackException
		                                                                         {
			                                                                         // A failure rolls back an ONLINE-to-ONLINE
			                                                                         // transition, so the manager stays ONLINE and
			                                                                         // onEvent reports the rollback as a
			                                                                         // ManagerException. The cast relies on the guard
			                                                                         // admitting only ApplicationEvent.
			                                                                         try
			                                                                         {
				                                                                         ApplicationEvent appEvent = (ApplicationEvent) event;
				                                                                         clusterComm
				                                                                                 .receiveMessage(appEvent
				                                                                                         .getEvent());
			                                                                         }
			                                                                         catch (Exception e)
			                                                                         {
				                                                                         logger
				                                                                                 .warn("Unable to process application message:",
				                                                                                         e);
				                                                                         throw new TransitionRollbackException(
				                                                                                 "Rolling back to previous state.",
				                                                                                 event,
				                                                                                 entity,
				                                                                                 transition,
				                                                                                 actionType,
				                                                                                 e);
			                                                                         }
		                                                                         }
	                                                                         };

	Action                                   joinGcsAction                   = new Action()
	                                                                         {
		                                                                         public void doAction(
		                                                                                 Event event,
		                                                                                 Entity entity,
		                                                                                 Transition transition,
		                                                                                 int actionType)
		                                                                                 throws TransitionRollbackException
		                                                                         {
			                                                                         // A failure here ends the process with status 99
			                                                                         // instead of rolling back. The GcsMemberEvent is
			                                                                         // queued only after the join returns, and that event
			                                                                         // drives GCS_MEMBER to JOINING_CLUSTER.
			                                                                         try
			                                                                         {
				                                                                         joinGcsGroup();
				                                                                         eventDispatcher
				                                                                                 .putEvent(new GcsMemberEvent());
			                                                                         }
			                                                                         catch (Exception e)
			                                                                         {
				                                                                         logger
				                                                                                 .error(
				                                                                                         "Unable to join the cluster. Exiting....",
				                                                                                         e);
				                                                                         System
				                                                                                 .exit(99);
			                                                                         }

		                                                                         }

	                                                                         };

	Action                                   initializeAction                = new Action()
	                                                                         {
		                                                                         public void doAction(
		                                                                                 Event event,
		                                                                                 Entity entity,
		                                                                                 Transition transition,
		                                                                                 int actionType)
		                                                                                 throws TransitionRollbackException
		                                                                         {
			                                                                         // initialize must finish before InitializedEvent is
			                                                                         // queued, because the auto-join that follows uses
			                                                                         // the gcsProperties, handlerManager and queueManager
			                                                                         // it sets up. A failure rolls back toward
			                                                                         // INITIALIZED and therefore restarts the process.
			                                                                         try
			                                                                         {
				                                                                         initialize();
				                                                                         eventDispatcher
				                                                                                 .putEvent(new InitializedEvent());
			                                                                         }
			                                                                         catch (Exception e)
			                                                                         {
				                                                                         throw new TransitionRollbackException(
				                                                                                 e
				                                                                                         .getMessage(),
				                                                                                 event,
				                                                                                 entity,
				                                                                                 transition,
				                                                                                 actionType,
				                                                                                 e);
			                                                                         }
		                                                                         }
	                                                                         };

	Action                                   initiateJoinClusterAction       = new Action()
	                                                                         {
		                                                                         public void doAction(
		                                                                                 Event event,
		                                                                                 Entity entity,
		                                                                                 Transition transition,
		                                                                                 int actionType)
		                                                                                 throws TransitionRollbackException
		                                                                         {
			                                                                         try
			                                                                         {
				                                                                         logger.info(String
				                                                                                 .format(
				                                                                                         "INITIATE(%s)",
				                                                                                         getClusterManagerID()
				                                                                                                 .getMemberName()));

				                                                                         /**
				                                                                          * Send the message to the members of the
				                                                                          * cluster
				                                                                          */
				                                                                         ManagerJoinEvent joinEvent = new ManagerJoinEvent(
				                                                                                 getClusterManagerID());
				                                                                         // This send needs the clusterComm created by
				                                                                         // joinGcsAction. A failure rolls back a transition
				                                                                         // that targets JOINING_CLUSTER, so onEvent only
				                                                                         // reports it and no restart follows.
				                                                                         clusterComm
				                                                                                 .send(joinEvent);
			                                                                         }
			                                                                         catch (Exception e)
			                                                                         {
				                                                                         throw new TransitionRollbackException(
				                                                                                 e
				                                                                                         .getMessage(),
				                                                                                 event,
				                                                                                 entity,
				                                                                                 transition,
				                                                                                 actionType,
				                                                                                 e);
			                                                                         }
		                                                                         }
	                                                                         };

	Action                                   requestViewUpdateAction         = new Action()
	                                                                         {
		                                                                         public void doAction(
		                                                                                 Event event,
		                                                                                 Entity entity,
		                                                                                 Transition transition,
		                                                                                 int actionType)
		                                                                                 throws TransitionRollbackException
		                                                                         {
			                                                                         try
			                                                                         {
				                                                                         // If we are already in the INITIALIZED state we
				                                                                         // are coming online for the first time and do
				                                                                         // not broadcast.
				                                                                         if (getStateEnum() != ServiceManagerState.INITIALIZED)
				                                                                         {
					                                                                         ManagerViewUpdateRequestEvent requestViewUpdate = new ManagerViewUpdateRequestEvent(
					                                                                                 getClusterMemberMap());
					                                                                         clusterComm
					                                                                                 .send(requestViewUpdate);
				                                                                         }
			                                                                         }
			                                                                         catch (Exception e)
			                                                                         {
				                                                                         throw new TransitionRollbackException(
				                                                                                 e
				                                                                                         .getMessage(),
				                                                                                 event,
				                                                                                 entity,
				                                                                                 transition,
				                                                                                 actionType,
				                                                                                 e);
			                                                                         }
		                                                                         }
	                                                                         };

	Action                                   synchronizeViewAction           = new Action()
	                                                                         {
		                                                                         public void doAction(
		                                                                                 Event event,
		                                                                                 Entity entity,
		                                                                                 Transition transition,
		                                                                                 int actionType)
		                                                                                 throws TransitionRollbackException
		                                                                         {
			                                                                         // Only a ReceiveViewUpdateRequestEvent triggers a
			                                                                         // broadcast. Any other event taking this transition
			                                                                         // leaves the view untouched.
			                                                                         if (event instanceof ReceiveViewUpdateRequestEvent)
			                                                                         {
				                                                                         try
				                                                                         {
					                                                                         clusterComm
					                                                                                 .broadcastView();
				                                                                         }
				                                                                         catch (Exception e)
				                                                                         {
					                                                                         throw new TransitionRollbackException(
					                                                                                 e
					                                                                                         .getMessage(),
					                                                                                 event,
					                                                                                 entity,
					                                                                                 transition,
					                                                                                 actionType,
					                                                                                 e);
				                                                                         }
			                                                                         }
		                                                                         }
	                                                                         };

	/**
	 * Every member in these states takes the membership transition on a join request. Only the
	 * coordinator broadcasts its view, so each join is answered by one view message.
	 */
	Action                                   coordinateViewUpdateAction      = new Action()
	                                                                         {
		                                                                         public void doAction(
		                                                                                 Event event,
		                                                                                 Entity entity,
		                                                                                 Transition transition,
		                                                                                 int actionType)
		                                                                                 throws TransitionRollbackException
		                                                                         {
			                                                                         if (clusterComm
			                                                                                 .isCoordinator())
			                                                                         {
				                                                                         try
				                                                                         {
					                                                                         clusterComm
					                                                                                 .broadcastView();
				                                                                         }
				                                                                         catch (Exception e)
				                                                                         {
					                                                                         throw new TransitionRollbackException(
					                                                                                 e
					                                                                                         .getMessage(),
					                                                                                 event,
					                                                                                 entity,
					                                                                                 transition,
					                                                                                 actionType,
					                                                                                 e);
				                                                                         }
			                                                                         }
		                                                                         }
	                                                                         };

	Action                                   synchronizeStateAction          = new Action()
	                                                                         {
		                                                                         public void doAction(
		                                                                                 Event event,
		                                                                                 Entity entity,
		                                                                                 Transition transition,
		                                                                                 int actionType)
		                                                                                 throws TransitionRollbackException
		                                                                         {
			                                                                         try
			                                                                         {
				                                                                         if (clusterComm
				                                                                                 .isCoordinator())
				                                                                         {
				                                                                         }
			                                                                         }
			                                                                         catch (Exception e)
			                                                                         {
				                                                                         throw new TransitionRollbackException(
				                                                                                 e
				                                                                                         .getMessage(),
				                                                                                 event,
				                                                                                 entity,
				                                                                                 transition,
				                                                                                 actionType,
				                                                                                 e);
			                                                                         }
		                                                                         }
	                                                                         };

	Action                                   onlineEntryAction               = new Action()
	                                                                         {
		                                                                         public void doAction(
		                                                                                 Event event,
		                                                                                 Entity entity,
		                                                                                 Transition transition,
		                                                                                 int actionType)
		                                                                                 throws TransitionRollbackException
		                                                                         {
			                                                                         try
			                                                                         {
				                                                                         // This block runs once per process. startingUp is
				                                                                         // cleared only after every step succeeds, so a
				                                                                         // rollback part way through repeats the whole block
				                                                                         // on the next entry to ONLINE.
				                                                                         if (startingUp)
				                                                                         {
					                                                                         if (useInternalMonitor())
					                                                                         {
						                                                                         startInternalMonitor();
					                                                                         }
					                                                                         else
					                                                                         {
						                                                                         logger
						                                                                                 .info("Using external Monitor...");
					                                                                         }
					                                                                         // A non-null jmxManager means advertiseService has
					                                                                         // already run, so a repeated attempt does not open a
					                                                                         // second default connection, JMX server or directory
					                                                                         // entry.
					                                                                         if (jmxManager == null)
						                                                                         advertiseService();

					                                                                         // The synchronization service and the policy manager
					                                                                         // both use clusterComm and getGroupName. clusterComm
					                                                                         // only exists after joinGcsGroup, which must run
					                                                                         // before ONLINE can be reached.
					                                                                         startSynchronizationService();
					                                                                         policyManagerStart(); // if auto-start is true
					                                                                         handlerManager
					                                                                                 .loadActivatedResources();
					                                                                         startingUp = false;
				                                                                         }
				                                                                         // From here on the steps run on every execution of
				                                                                         // this entry action, not only the first: check the
				                                                                         // view, mark this member online, announce it and
				                                                                         // record a successful start.
				                                                                         validateView();
				                                                                         getClusterManagerID()
				                                                                                 .setOnline(true);
				                                                                         ManagerOnlineEvent onlineEvent = new ManagerOnlineEvent(
				                                                                                 getClusterManagerID());
				                                                                         logger
				                                                                                 .info(String
				                                                                                         .format(
				                                                                                                 "SENDING MANAGER ONLINE EVENT: %s ONLINE",
				                                                                                                 getMemberName()));
				                                                                         clusterComm
				                                                                                 .send(onlineEvent);
				                                                                         // The start is counted as successful only after the
				                                                                         // online event has gone out. A JVM that never
				                                                                         // reaches this point leaves the persisted count
				                                                                         // unchanged, so jvm_id minus that count grows by one
				                                                                         // per failed JVM (see checkStartupPreConditions).
				                                                                         setStartupSuccess();
			                                                                         }
			                                                                         catch (Exception e)
			                                                                         {
				                                                                         throw new TransitionRollbackException(
				                                                                                 e
				                                                                                         .getMessage(),
				                                                                                 event,
				                                                                                 entity,
				                                                                                 transition,
				                                                                                 actionType,
				                                                                                 e);
			                                                                         }
		                                                                         }
	                                                                         };

	Action                                   notImplementedAction            = new Action()
	                                                                         {
		                                                                         public void doAction(
		                                                                                 Event event,
		                                                                                 Entity entity,
		                                                                                 Transition transition,
		                                                                                 int actionType)
		                                                                                 throws TransitionRollbackException
		                                                                         {
			                                                                         String msg = String
			                                                                                 .format(
			                                                                                         "Action for event '%s' is not implemented",
			                                                                                         event);
			                                                                         throw new TransitionRollbackException(
			                                                                                 msg,
			                                                                                 event,
			                                                                                 entity,
			                                                                                 transition,
			                                                                                 actionType,
			                                                                                 null);
		                                                                         }
	                                                                         };

	/**
	 * startup configures the service manager and begins state machine
	 * processing.
	 * 
	 * @throws ManagerException
	 */
	public void startup() throws ManagerException
	{
		// Start up the configuration manager thread so we can track membership
		// configuration for status lists.
		try
		{
			// The configuration service comes first. importComponent later asks it for the
			// replicator and manager ports, and a failure here ends the process with status 99
			// before any state exists.
			configMgr = ClusterConfigurationService.getInstance(this);
		}
		catch (ClusterManagerException c)
		{
			logger.fatal("Unable to start configuration service.", c);
			System.exit(99);
		}

		// Runs before the state machine is built, so an invalid witness list stops the process
		// with status 99 without joining any group.
		if (!witnessHostsAreValid())
		{
			logger
					.fatal(String
							.format(
									"\nCANNOT START WITH INVALID WITNESS HOSTS\nYou can clear this condition by updating the tungsten-manager/conf/manager.properties\n"
											+ "file and remove the invalid witness or witnesses from the %s property\n"
											+ "Be forewarned that if your data service only has two members, running without\n"
											+ "a valid witness host may lead to failsafe behavior if one of the members crashes.\n",
									"manager.global.witnesses"));
			System.exit(99);
		}

		int diagBufferSize = getManagerProperties().getInt(
				"manager.diag.size", null, true);
		ManagerRequestDiag.init(diagBufferSize);

		StateTransitionMap map = new StateTransitionMap();

		State sStart = new State(ServiceManagerState.START, StateType.START);
		State sInitialized = new State(ServiceManagerState.INITIALIZED,
				StateType.ACTIVE);
		State sGcsMember = new State(ServiceManagerState.GCS_MEMBER,
				StateType.ACTIVE);
		State sJoiningCluster = new State(ServiceManagerState.JOINING_CLUSTER,
				StateType.ACTIVE);
		State sClusterMember = new State(ServiceManagerState.CLUSTER_MEMBER,
				StateType.ACTIVE);
		State sOffline = new State(ServiceManagerState.OFFLINE,
				StateType.ACTIVE);
		// Only ONLINE has an entry action. It runs each time the machine enters ONLINE.
		State sOnline = new State(ServiceManagerState.ONLINE, StateType.ACTIVE,
				null, onlineEntryAction, null);
		State sEnd = new State(ServiceManagerState.END, StateType.END);

		Guard startupGuard = new EventTypeGuard(StartEvent.class);
		Guard gcsMemberGuard = new EventTypeGuard(GcsMemberEvent.class);
		Guard isClusterMemberGuard = new EventTypeGuard(
				IsClusterMemberEvent.class);
		Guard joinedClusterGuard = new EventTypeGuard(
				JoinedClusterEvent.class);
		Guard shutdownGuard = new EventTypeGuard(ShutdownEvent.class);
		Guard offlineGuard = new EventTypeGuard(StateSynchronizedEvent.class);
		Guard receiveJoinMessageGuard = new EventTypeGuard(
				JoinRequestEvent.class);
		Guard receiveViewUpdateGuard = new EventTypeGuard(
				ViewUpdateEvent.class);
		Guard requestViewUpdateGuard = new EventTypeGuard(
				RequestViewUpdateEvent.class);
		Guard receiveViewUpdateRequestGuard = new EventTypeGuard(
				ReceiveViewUpdateRequestEvent.class);
		Guard applicationEventGuard = new EventTypeGuard(
				ApplicationEvent.class);

		// Always join on init if so configured
		Guard autoJoinGuard = new Guard()
		{
			// Accepts only the InitializedEvent queued by initializeAction, and only when
			// manager.gc.default_join is true. Otherwise the manager stays INITIALIZED.
			public boolean accept(Event message, Entity entity, State state)
			{
				if (message instanceof InitializedEvent
						&& managerProperties.getBoolean("manager.gc.default_join"))
					return true;
				else
					return false;

			}
		};

		Guard autoOnlineGuard = new Guard()
		{
			// The event is ignored entirely. While manager.autoOnline is true (the default when
			// absent), any event applied in CLUSTER_MEMBER or OFFLINE can take the transition to
			// ONLINE.
			public boolean accept(Event message, Entity entity, State state)
			{
				if (managerProperties.getBoolean("manager.autoOnline",
						"true", false))
					return true;
				else
					return false;
			}
		};

		try
		{
			map.addState(sStart);
			map.addState(sEnd);
			map.addState(sInitialized);
			map.addState(sGcsMember);
			map.addState(sJoiningCluster);
			map.addState(sClusterMember);
			map.addState(sOffline);
			map.addState(sOnline);

			/* Define state transitions below. */

			map.addTransition(new Transition(startupGuard, sStart,
					initializeAction, sInitialized));
			map.addTransition(new Transition(autoJoinGuard, sInitialized,
					joinGcsAction, sGcsMember));
			map.addTransition(new Transition(gcsMemberGuard, sGcsMember,
					initiateJoinClusterAction, sJoiningCluster));
			// Either event completes the join. Both lead to CLUSTER_MEMBER with no action.
			map.addTransition(new Transition(isClusterMemberGuard,
					sJoiningCluster, null, sClusterMember));
			map.addTransition(new Transition(joinedClusterGuard,
					sJoiningCluster, null, sClusterMember));

			// Handle membership changes regardless of state.
			State[] handleMembershipGroup = {sClusterMember, sJoiningCluster,
					sOnline, sOffline};
			// JOIN requests are handled only in these four states. A JoinRequestEvent that arrives
			// in INITIALIZED or GCS_MEMBER finds no transition, which handleTransitionIssue treats
			// as a restart case.
			map.addTransitionGroup(HANDLE_MEMBERSHIP_GROUP,
					receiveJoinMessageGuard, handleMembershipGroup,
					coordinateViewUpdateAction);

			// Handle request for VIEW update regardless of state.
			State[] handleViewUpdate = {sInitialized, sGcsMember,
					sClusterMember, sJoiningCluster, sOnline, sOffline};
			// View update requests are accepted in every active state. Only START and END lack
			// this transition.
			map.addTransitionGroup(HANDLE_VIEW_GROUP, requestViewUpdateGuard,
					handleViewUpdate, requestViewUpdateAction);

			// Request view update.
			map.addTransition(new Transition(requestViewUpdateGuard, sOnline,
					requestViewUpdateAction, sOnline));
			map.addTransition(new Transition(receiveViewUpdateRequestGuard,
					sOnline, synchronizeViewAction, sOnline));

			// Handle view message.
			map.addTransition(new Transition(receiveViewUpdateGuard,
					sJoiningCluster, null, sOnline));
			map.addTransition(new Transition(receiveViewUpdateGuard, sOnline,
					synchronizeStateAction, sOnline));

			// Coming online on startup.
			map.addTransition(new Transition(autoOnlineGuard, sOffline, null,
					sOnline));
			// Becoming online after joining the cluster
			map.addTransition(new Transition(autoOnlineGuard, sClusterMember,
					null, sOnline));

			// When the state machine is synchronized, we go OFFLINE.
			map.addTransition(new Transition(offlineGuard, sOnline,
					notImplementedAction, sOffline));

			// When a message is received, dispatch to message handler.
			map.addTransition(new Transition(applicationEventGuard, sOnline,
					applicationAction, sOnline));

			// Handle shutdown
			map.addTransition(new Transition(shutdownGuard, sOnline, null,
					sEnd));

			/* End state transitions. */

			map.build();
		}
		catch (FiniteStateException e)
		{
			throw new ManagerException(
					ManagerException.Type.STATE_MACHINE_ERROR, String.format(
							"Interrupted while initializing the state machine.\n"
									+ "Error=%s", e.getLocalizedMessage()));
		}

		// Load and start the state machine.
		stateMachine = new StateMachine(map, new EntityAdapter(null));
		stateMachine.setForwardChainEnabled(true);
		// Registers this instance for stateChanged, so each change of state is seen here.
		stateMachine.addListener(this);

		// Read before start(), so the value is in place before any request is executed. execute()
		// compares request timeouts against this value.
		DEFAULT_RMI_TIMEOUT_MSECS = managerProperties.getLong(
				"manager.rmi.default_timeout", null, true);
		// Integer division: 45000 logs as 45, and 1500 would log as 1.
		logger
				.info(String.format("DEFAULT RMI TIMEOUT IS %d SECONDS",
						DEFAULT_RMI_TIMEOUT_MSECS / 1000));

		diagEnabled = managerProperties.getBoolean("manager.error.diag");
		start();
	}

	/**
	 * Start accepting events.
	 * 
	 * @throws ManagerException
	 */
	private void start() throws ManagerException
	{
		try
		{
			// The listener is registered before the dispatcher starts and before the StartEvent is
			// queued, so the first event always has a receiver.
			eventDispatcher.addListener(this);
			eventDispatcher.start();
			/* The first processed event will be the initialize event. */
			eventDispatcher.putEvent(new StartEvent());
			eventDispatcher.await();
		}
		catch (Exception e)
		{
			throw new ManagerException(
					ManagerException.Type.STATE_MACHINE_ERROR,
					"Exception while posting the start event, reason="
							+ e.getLocalizedMessage());
		}
	}

	/**
	 * This method is called when an Event is put into the inbound queue. It is
	 * a central handler for all incoming events.
	 * 
	 * @see com.soltavex.tungsten.commons.patterns.event.EventListener#onEvent(com.soltavex.tungsten.commons.patterns.fsm.Event)
	 */
	public void onEvent(Event ev) throws ManagerException
	{
		/* Apply the event to the state machine and perform the transition */
		logger
				.debug("ServiceManagerEvent: " + ev.getClass().getSimpleName());
		// The three transition exceptions are subclasses of FiniteStateException and must be
		// caught before it, because Java rejects a catch for a subclass placed after its
		// superclass. Any other FiniteStateException becomes a plain ManagerException with no
		// restart.
		try
		{
			stateMachine.applyEvent(ev);
			logger.debug("Applied event: " + ev.getClass().getSimpleName());
		}
		catch (TransitionNotFoundException e)
		{
			handleTransitionIssue(ev, e);
		}
		catch (TransitionRollbackException e)
		{
			handleTransitionIssue(ev, e);
		}
		catch (TransitionFailureException e)
		{
			handleTransitionIssue(ev, e);
		}
		catch (FiniteStateException e)
		{
			String msg = String.format(
					"[FINITE STATE MACHINE EXCEPTION ENCOUNTERED, REASON=%s]",
					e.getLocalizedMessage());
			throw new ManagerException(
					ManagerException.Type.STATE_MACHINE_ERROR, msg);
		}
	}

	/**
	 * Handles state machine issues including rollback and failure.
	 * 
	 * @param event The event that caused the failure
	 * @param exception The exception to be handled
	 * @throws ManagerException
	 */
	private void handleTransitionIssue(Event event,
			FiniteStateException exception) throws ManagerException
	{
		// Restart rule: a rolled-back or failed transition restarts the process only when it was
		// heading for INITIALIZED or GCS_MEMBER. A missing transition restarts it only when the
		// event arrived in one of those two states. Every other case is rethrown as a
		// ManagerException. restart() calls System.exit, which never returns normally, so the
		// throw at the end runs only when no restart happened.
		String msg = exception.getLocalizedMessage();
		if (exception instanceof TransitionRollbackException)
		{
			TransitionRollbackException rollbackException = (TransitionRollbackException) exception;
			msg = String.format(
					"[STATE TRANSITION [%s] WAS ROLLED BACK]\n%s",
					rollbackException.getTransition().getName(),
					rollbackException.getLocalizedMessage());
			// The transition's output state is matched by name through getStateEnum. A name that
			// is not a ServiceManagerState constant becomes UNINITIALIZED and so never triggers a
			// restart.
			ServiceManagerState outputState = getStateEnum(rollbackException
					.getTransition().getOutput().toString());
			if (outputState == ServiceManagerState.INITIALIZED
					|| outputState == ServiceManagerState.GCS_MEMBER)
			{
				logger.fatal(msg);
				logger.fatal(String.format(
						"%s will now restart...", ServiceManager.class
								.getSimpleName()));
				restart();
			}
		}
		else if (exception instanceof TransitionFailureException)
		{
			TransitionFailureException transitionFailure = (TransitionFailureException) exception;
			msg = String.format("[STATE TRANSITION [%s] FAILED]\n%s",
					transitionFailure.getTransition().getName(),
					transitionFailure.getLocalizedMessage());
			ServiceManagerState outputState = getStateEnum(transitionFailure
					.getTransition().getOutput().toString());
			if (outputState == ServiceManagerState.INITIALIZED
					|| outputState == ServiceManagerState.GCS_MEMBER)
			{
				logger.fatal(msg);
				logger.fatal(String.format(
						"%s will now restart...", ServiceManager.class
								.getSimpleName()));
				restart();
			}
		}
		else if (exception instanceof TransitionNotFoundException)
		{
			TransitionNotFoundException transitionNotFound = (TransitionNotFoundException) exception;
			msg = String
					.format(
							"[STATE TRANSITION FROM STATE [%s] VIA EVENT %s FAILED]\n%s",
							transitionNotFound.getState(), event.getClass()
									.getSimpleName(), transitionNotFound
									.getLocalizedMessage());
			// A missing transition has no output state, so the state the event arrived in decides
			// instead.
			ServiceManagerState inputState = getStateEnum(transitionNotFound
					.getState().toString());
			if (inputState == ServiceManagerState.INITIALIZED
					|| inputState == ServiceManagerState.GCS_MEMBER)
			{
				logger.fatal(msg);
				logger.fatal(String.format(
						"%s will now restart...", ServiceManager.class
								.getSimpleName()));
				restart();
			}
		}
		throw new ManagerException(
				ManagerException.Type.STATE_MACHINE_ERROR, msg);
	}

	/**
	 * This method is invoked to perform initialization of the different
	 * components.
	 */
	private void initialize() throws Exception
	{
		// Load up RMI properties.
		host = managerProperties.getString("manager.rmi.host", null, true);
		// host, registryPort and beanPort feed JmxManager in advertiseService. The RMI connector
		// there reads manager.rmi.port again instead of using registryPort.
		registryPort = managerProperties
				.getInt("manager.rmi.port", null, true);
		beanPort = managerProperties.getInt("manager.rmi.beanPort", null,
				true);

		// Load up GCS properties.
		String gcsPropertiesFilePath = managerProperties
				.getString("manager.gc.hedera_properties");
		// A missing or unreadable GCS properties file fails initialize, which rolls back toward
		// INITIALIZED and restarts the process.
		gcsProperties = loadProperties(gcsPropertiesFilePath);

		// Both managers must exist before joinGcsGroup, which passes them to
		// ClusterCommunicationService.
		handlerManager = new HandlerManager(this, managerProperties);
		queueManager = new QueueManager(this, managerProperties);

		// Setup standard statistics.
		statistics.addLongStatistic(ACTIONS_EXECUTED);
		statistics.addLongStatistic(CONNECTIONS_OPENED);
		statistics.addLongStatistic(CONNECTIONS_CLOSED);
	}

	/**
	 * @param args
	 */
	public static void main(String[] args)
	{
		ManifestParser.logReleaseWithBuildNumber(logger);
		
		ServiceManager serviceMgr = null;

		// Runs before any instance exists. It loads managerProperties and may end the process
		// through the startup-loop checks.
		checkStartupPreConditions();

		try
		{
			serviceMgr = new ServiceManager();
			// Setup and start 
			serviceMgr.startup();
		}
		catch (ManagerException e)
		{
			String msg = String.format(
					"Unable to start up the manager, reason=%s\n",
					e.getMessage());
			logger.error(msg, e);
			// startup is the only call that throws ManagerException, so serviceMgr is set whenever
			// this handler runs and the restart path with status 10 is the one taken.
			if (serviceMgr != null)
			{
				logger.info("ATTEMPTING TO RESTART THE MANAGER...");
				serviceMgr.restart();
			}
			else
			{
				logger
						.fatal("NO FURTHER ACTION IS POSSIBLE.  Exiting...");
				System.exit(99);
			}
		}
	}

	/**
	 * Order matters. The default connection needs queueManager. The JMX manager must be started
	 * before the RMI connector below can reach this manager's own MBean. The directory and session
	 * ID must exist before addManager.
	 */
	private void advertiseService() throws Exception
	{
		// TODO: Add some error processing.

		getDefaultConnection();

		/**
		 * Create and start a JMX manager.
		 */
		jmxManager = new JmxManager(host, beanPort, registryPort,
				SERVICENAME);
		jmxManager.start();

		// Create a directory service interface that we can use to enter our IP
		// address.
		directory = Directory.getInstance(getGroupName(), getMemberName());
		managerSessionID = directory.getSystemSessionID();

		// Create a cluster management handler for use by the monitor and
		// register it and ourselves.
		registerService(this, ServiceManager.class);
		int port = managerProperties.getInt("manager.rmi.port", null, true);
		JMXConnector connection = JmxManager.getRMIConnector(getMemberName(),
				port, SERVICENAME);
		// The proxy reaches, over RMI, the ServiceManager MBean registered just above, using
		// manager.rmi.port rather than the registryPort field.
		ServiceManagerMBean mbean = (ServiceManagerMBean) JmxManager
				.getMBeanProxy(connection, ServiceManager.class, false);

		cluster = new ClusterManagementHelper(mbean, internalConnectionID);
		cluster.setClient(false);
		cluster.setForceMode(true);
		try
		{
			registerService(cluster, ClusterManagementHelper.class);
		}
		catch (Exception e)
		{
			logger.fatal("Unable to register "
					+ ClusterManagementHelper.class.getSimpleName());
			System.exit(99);
		}

		try
		{
			// addManager returns false when importing the local MBeans failed, and that is fatal
			// here.
			if (!addManager(getGroupName(), getMemberName(), false, false))
			{
				logger
						.fatal("UNABLE TO ADD CURRENT MANAGER TO THE DIRECTORY");
				System.exit(99);
			}
		}
		catch (Exception e)
		{
			logger.fatal("UNABLE TO ADD CURRENT MANAGER TO THE DIRECTORY", e);
			System.exit(99);
		}
	}

	/**
	 * Registers an MBean for the given instance.
	 * 
	 * @throws Exception
	 */
	public void registerService(Object instance, Class<?> mbeanClass)
			throws Exception
	{
		JmxManager.registerMBean(instance, mbeanClass);
	}

	/**
	 * Calling this method will cause it to execute a hard, non grace-full,
	 * shutdown of the cluster manager.
	 */
	public void nonGraceFullShutdown()
	{
		// The finally block exits with status 0 even when stopping JMX throws, including a
		// NullPointerException when JMX was never started. System.exit does not return, so the
		// return in the catch does not change the outcome.
		try
		{

			jmxManager.stop();
			/** Shutdown JVM */
		}
		catch (Throwable t)
		{
			logger.debug(t);
			return;
		}
		finally
		{
			logger.info("Exiting ServiceManagerServer process");
			System.exit(0);
		}
	}

	/**
	 * Returns the handlerManager value.
	 * 
	 * @return Returns the handlerManager.
	 */
	public HandlerManager getHandlerManager() throws RuntimeException
	{
		// Null until initialize runs on the StartEvent.
		if (handlerManager == null)
		{
			throw new RuntimeException("HandlerManager is not initialized");
		}
		return handlerManager;
	}

	/**
	 * Sets the queueManager value.
	 * 
	 * @param queueManager The queueManager to set.
	 */
	public void setQueueManager(QueueManager queueManager)
	{
		this.queueManager = queueManager;
	}

	/**
	 * Returns the queueManager value.
	 * 
	 * @return Returns the queueManager.
	 */
	public QueueManager getQueueManager() throws RuntimeException
	{
		if (queueManager == null)
		{
			throw new RuntimeException("QueueManager is not initialized");
		}
		return queueManager;
	}

	/**
	 * Allocates a new connection.
	 * 
	 * @param connectionProperties cluster manager connection properties
	 * @return a new connection ID
	 * @throws ConnectionException
	 * @throws ManagerException
	 */
	public long open(TungstenProperties connectionProperties)
			throws ConnectionException, ManagerException
	{
		statistics.increment(ServiceManager.CONNECTIONS_OPENED);

		return queueManager.open(connectionProperties);
	}

	/**
	 * Closes connection.
	 * 
	 * @param connectionID cluster manager connection ID
	 * @throws ConnectionException
	 * @throws ManagerException
	 */
	public void close(long connectionID) throws ConnectionException,
			ManagerException
	{
		// The queue side is closed first. The directory then drops what that connection attached
		// for this member.
		queueManager.close(connectionID);
		directory.disconnectAll(getMemberName(), connectionID);
	}

	/**
	 * Creates a ClusterManagerEvent with an action, enqueues it and sends it
	 * without waiting for completion.
	 * 
	 * @param connectionID cluster manager connection ID
	 * @param destinationAddress destination address of a message
	 * @param actionString action to invoke on the remote end point
	 * @param eventData data associated with an action
	 * @param criterion success criterion
	 * @return instance of the request status class
	 */
	private RequestStatus executeAsync(long connectionID,
			EventAddress destinationAddress, String actionString,
			Serializable eventData, SuccessCriterion criterion)
	{
		try
		{
			// A member name of "*" addresses every member and is passed through without a
			// membership check. Any other name must be in the current GCS membership, or a failed
			// status is returned without sending anything.
			ParsedEventAddress parsedDestinationAddress = EventAddressParser
					.parse(destinationAddress);
			String memberUUID = null;
			String memberName = parsedDestinationAddress.getMemberName();
			if (memberName.compareTo("*") == 0)
				memberUUID = "*";
			else
			{
				ClusterManagerID destination = clusterComm.getMember(memberName);
				if (destination == null)
				{
					return new RequestStatus(new ManagerException(
							ManagerException.Type.GROUP_ERROR, String.format(
									"Addressed member '%s' is not a part of "
											+ "the cluster '%s'", memberName,
									getGroupName())));
				}
				memberUUID = destination.getMemberName();
			}
			parsedDestinationAddress = new ParsedEventAddress(
					parsedDestinationAddress.getGroupName(), memberName,
					memberUUID, parsedDestinationAddress.getResourceName(),
					null, destinationAddress.getRequestID());
			ActionEvent actionEvent = new ActionEvent(queueManager
					.getNextEventIdentifier(connectionID, destinationAddress
							.getRequestID()), actionString, eventData,
					parsedDestinationAddress, destinationAddress, connectionID,
					criterion);
			// Must ensure we enqueue the request before sending or we can get
			// the response asynchronously before we have enqueued the request.
			queueManager.createResponseContext(connectionID, actionEvent,
					clusterComm.getMemberList());
			logger
					.debug(String
							.format(
									"Sending action event after enqueueing, for connectionID=%d, event=%s",
									connectionID, actionEvent));
			// The action is counted before the send, so an action whose send throws still appears
			// in ACTIONS_EXECUTED.
			statistics.increment(ServiceManager.ACTIONS_EXECUTED);
			if (isDiagEnabled())
				ManagerRequestDiag.trackSendActionEvent(actionEvent);

			clusterComm.sendEvent(actionEvent);
			RequestStatus statusToReturn = new RequestStatus(actionEvent,
					criterion, true);
			return statusToReturn;
		}
		catch (Exception e)
		{
			/** Purposely don't return an EventID to abort further state monitoring */
			if (isDiagEnabled())
				ManagerRequestDiag.trackAbortedRequest(new AbortedRequest(
						connectionID, destinationAddress.getRequestID(), e));
			// Errors are returned as a failed RequestStatus and never thrown, so callers must
			// check the status.
			return new RequestStatus(e);
		}
	}

	/**
	 * Sends a request for re processing ina system thread. This method is
	 * called by internal ClusterManager correlating threads and need not be
	 * used by any external tools. Calling on behalf of tools may result in
	 * underfined behavior.
	 * 
	 * @param event event to re-send
	 * @return a new event identifier
	 * @throws Exception
	 */
	public EventIdentifier send(
			com.soltavex.tungsten.manager.handler.event.Event event)
			throws Exception
	{
		try
		{
			// Only events that already carry an ID can be re-sent. The returned ID comes from the
			// communication service.
			if (event.getEventID() == null)
				throw new Exception(
						"Trying to send an event that does not have an event ID, event="
								+ event);
			return clusterComm.sendEvent(event);
		}
		catch (Exception e)
		{
			String msg = String
					.format(
							"Unable to send() message of class '%s' for execution, reason=%s",
							event.getClass().getSimpleName(), e
									.getLocalizedMessage());
			logger.error(msg, e);
			throw new Exception(msg, e);
		}

	}

	public void sendMonitoringEvent(String resourceType, String resourceName,
			String resourceHost, String resourceState, Properties eventData)
			throws Exception
	{
		// The group and member in the notification come from this manager's own ID, not from the
		// arguments.
		UserEventNotification notification = new UserEventNotification(
				getClusterManagerID().getGroupName(), getClusterManagerID()
						.getMemberName(), resourceHost, resourceName,
				resourceState, eventData);

		MonitoringEvent event = new MonitoringEvent(notification);
		try
		{
			// Send failures are logged and dropped, and the caller is not told.
			clusterComm.send(event);
		}
		catch (GroupCommunicationException g)
		{
			logger.error(String.format(
					"Exception while processing notification %s", notification),
					g);
		}
	}

	/**
	 * Returns a blocking future for the request.
	 * 
	 * @param connectionID
	 * @param clientRequestID
	 * @param requestIdentifier
	 * @param timeout
	 * @return the aggregated responses, or null if none arrived
	 * @throws ConnectionException
	 */
	public ActionResponseAggregator takeFeedback(long connectionID,
			long clientRequestID, EventIdentifier requestIdentifier,
			long timeout) throws ConnectionException
	{
		// Blocks for up to the timeout. A null result means no responses arrived in that time.
		return queueManager.takeFeedback(connectionID, clientRequestID,
				requestIdentifier, timeout);
	}

	/**
	 * Re-configures a connection.
	 * 
	 * @param connectionID cluster manager connection ID
	 * @param connectionProperties new connectionProperties
	 * @throws Exception
	 */
	public void setConnectionProperties(long connectionID,
			TungstenProperties connectionProperties) throws Exception
	{
		queueManager.setConnectionProperties(connectionID,
				connectionProperties);
	}

	/**
	 * Is responsible for joining the cluster. The member that is joining must
	 * provide a member name, cluster name, weight to be associated with a
	 * member.
	 * 
	 * @see ServiceManagerMBean#join(String, String, int, long)
	 */
	public void join(String memberName, String groupName, int weight,
			long timeout) throws Exception
	{
		try
		{
			clusterComm.join(memberName, groupName, weight, timeout);
		}
		catch (GroupCommunicationException g)
		{
			throw new Exception(g.getLocalizedMessage());
		}
	}

	/**
	 * Evicts a register member from the cluster group.
	 * 
	 * @param memberName Name of the member to be evicted.
	 * @throws Exception if operation fails
	 */
	public void evict(String memberName) throws Exception
	{
		// TODO: Implement group manager-related stuff
		throw new Exception("Evict not supported");
	}

	/**
	 * This method is called when a member desires to leave the cluster
	 * gracefully.
	 */
	public void leave(String reason) throws Exception
	{
		try
		{
			clusterComm.leave(reason);
		}
		catch (GroupCommunicationException g)
		{
			throw new Exception(g.getLocalizedMessage());
		}
	}

	/**
	 * Returns a String representation of the current state stored in the State
	 * Machine.
	 * 
	 * @return a String object representing the TransitionState of the Finite
	 *         State Machine.
	 */
	public String getState()
	{
		return stateMachine.getImmediateState().toString();
	}

	/**
	 * Returns the stateEnum value.
	 * 
	 * @return Returns the currentState.
	 */
	public ServiceManagerState getStateEnum()
	{
		return getStateEnum(stateMachine.getImmediateState().toString());
	}

	/**
	 * Converts a state string to enum value
	 * 
	 * @param state state
	 * @return state enum value.
	 */
	public ServiceManagerState getStateEnum(String state)
	{
		try
		{
			// Enum.valueOf throws for any name that is not a constant of ServiceManagerState. Such
			// names map to UNINITIALIZED, and both handleTransitionIssue and stateChanged rely on
			// that instead of catching errors themselves.
			return Enum.valueOf(ServiceManagerState.class, state);
		}
		catch (Exception e)
		{
			// Or, if we do get exceptions, we are most likely not in the
			// cluster. Should never be the case.
			return ServiceManagerState.UNINITIALIZED;
		}
	}

	/**
	 * @return This method return a map of all members in the cluster with
	 *         ClusterManagerID for their attributes.
	 */
	public TreeMap<String, ClusterManagerID> getClusterMemberMap()
	{
		// Keyed and sorted by member name. Two IDs with the same name collapse to the last one
		// listed. Requires clusterComm, so it cannot be used before joinGcsGroup.
		TreeMap<String, ClusterManagerID> memberMap = new TreeMap<String, ClusterManagerID>();
		for (ClusterManagerID member : clusterComm.getMemberList())
		{
			memberMap.put(member.getMemberName(), member);
		}
		return memberMap;
	}

	public Map<String, NotificationGroupMember> getNotificationGroupMembers()
	{
		// Returns an empty map when no policy manager is loaded.
		if (policyManager != null)
			return policyManager.getNotificationGroupMembers();
		else
			return new LinkedHashMap<String, NotificationGroupMember>();
	}

	/**
	 * Returns the properties of this cluster manager.
	 * 
	 * @return reference to the properties used by this manager
	 */
	public TungstenProperties getManagerProperties()
	{
		return managerProperties;
	}

	/**
	 * Returns the destination referenced by the provided name.
	 * 
	 * @param memberName name of the member as defined in a group communications
	 *            system.
	 * @return an instance of ClusterManagerID. If a member is not found a
	 *         null-object pointer is returned to the caller.
	 */
	public ClusterManagerID getMember(String memberName)
	{
		return clusterComm.getMember(memberName);
	}

	public String getGroupName()
	{
		// Returns null until the communication service has an ID for this member. clusterComm
		// itself must already exist.
		ClusterManagerID serverId = clusterComm.getClusterManagerID();
		if (serverId == null)
		{
			return null;
		}
		else
		{
			return serverId.getGroupName();
		}
	}

	public String getMemberName()
	{
		ClusterManagerID serverId = clusterComm.getClusterManagerID();
		if (serverId == null)
		{
			return null;
		}
		else
		{
			return serverId.getMemberName();
		}
	}

	/**
	 * <p>
	 * Sends a message to the cluster manager at a remote end.
	 * </p>
	 * <p>
	 * Unless asyncFlag is set, the caller blocks for the response, which is
	 * returned after the block is lifted.
	 * </p>
	 * 
	 * @param connectionID cluster manager connection ID
	 * @param destinationAddress destination address of a message
	 * @param actionString action to invoke on the remote end point
	 * @param eventData data associated with an action
	 * @param criterion success criterion
	 * @param timeoutMsecs time to block in ms
	 * @param asyncFlag true to return without waiting for the response
	 * @return instance of response status
	 */
	public RequestStatus execute(long connectionID,
			EventAddress destinationAddress, String actionString,
			Serializable eventData, SuccessCriterion criterion,
			long timeoutMsecs, boolean asyncFlag)
	{
		RequestStatus status = null;
		try
		{
			status = executeAsync(connectionID, destinationAddress,
					actionString, eventData, criterion);
			if (logger.isDebugEnabled() && status.getEventID() != null)
				logger.debug("EXECUTED REQUEST, EVENTID="
						+ status.getEventID().getLocalIndex());

			// Async calls, and requests that failed before anything was sent, return at once. Only
			// a synchronous request that was actually sent waits for responses.
			if (asyncFlag
					|| status.getStatus() == RequestStatus.Status.FAIL)
			{
				if (isDiagEnabled())
				{
					if (status.getStatus() == RequestStatus.Status.FAIL)
					{
						if (status.getEvent() != null)
							ManagerRequestDiag.trackFailedRequest(new AbortedRequest(
									status.getEvent(), status.getException()));
						else
							ManagerRequestDiag.trackFailedRequest(new AbortedRequest(
									connectionID,
									destinationAddress.getRequestID(), status
											.getException()));
					}
					else
						ManagerRequestDiag.trackAsyncReturn(status.getEvent());
				}
				return status;
			}
			ActionResponseAggregator response = null;
			// The wait is keyed by the request ID and event ID of the event that was actually
			// sent. A null result means no responses arrived within timeoutMsecs.
			response = takeFeedback(connectionID, status.getEvent()
					.getRequestID(), status.getEventID(), timeoutMsecs);
			if (response != null)
			{
				status.setResponse(this, response);
				if (isDiagEnabled())
					ManagerRequestDiag.trackCompletedRequest(status);
			}
			else
			{
				// Only a wait that used exactly the default RMI timeout is logged and diagnosed as
				// timed out. A null response after any other timeout, including 0, is returned
				// silently. With the default of 45000, a caller passing 45000 gets "after 45
				// seconds"; a caller passing 30000 gets no warning.
				if (timeoutMsecs > 0
						&& timeoutMsecs == DEFAULT_RMI_TIMEOUT_MSECS)
				{
					logger
							.warn(String
									.format(
											"RESPONSE WAIT TIMED OUT AFTER %d SECONDS. REQUEST(%d %d)",
											timeoutMsecs / 1000, destinationAddress
													.getConnectionID(), destinationAddress
													.getRequestID()));
					if (isDiagEnabled())
					{
						// TODO: Enhance the statemachine to add a
						// connectionID/requestID here
						ManagerRequestDiag.trackTimedOutRequest(status);
						// dumpStateOnError sends its dump request asynchronously, so it returns
						// early in execute and never comes back through this timeout branch.
						dumpStateOnError(destinationAddress.getConnectionID(),
								destinationAddress.getRequestID());
					}
				}
			}
			return status;
		}
		catch (Exception e)
		{
			if (isDiagEnabled())
				ManagerRequestDiag.trackAbortedRequest(new AbortedRequest(
						connectionID, destinationAddress.getRequestID(), e));
			return new RequestStatus(e);
		}
	}

	/**
	 * Implements the joinGcsGroup action
	 * 
	 * @throws ManagerException
	 */
	public void joinGcsGroup() throws ManagerException
	{
		String group = managerProperties.getString("manager.gc.group");
		String member = managerProperties.getString("manager.gc.member");

		// Both names are required. If either is missing, the process ends with status 99 instead
		// of returning.
		if (group == null || member == null)
		{
			logger
					.error("Unable to join a group because the group or member name is missing from manager.properties\n");
			logger.error(String.format(
					"The current values of the properties are: %s=%s, %s=%s",
					"manager.gc.group", group,
					"manager.gc.member", member));
			logger.error("Exiting....");
			System.exit(99);
		}

		logger.debug("joining GC as provided in properties: group=" + group
				+ ", member=" + member);
		logger.info(String.format(
				"Member '%s' is joining the '%s' cluster", member, group));

		try
		{
			// Needs gcsProperties, handlerManager and queueManager from initialize. The join
			// weight is fixed at 1 with a timeout of 0.
			clusterComm = new ClusterCommunicationService(this,
					eventDispatcher, gcsProperties, managerProperties,
					handlerManager, queueManager);
			clusterComm.init(group);
			// TODO: Figure out how to configure weight
			clusterComm.join(member, group, 1, 0);
		}
		catch (GroupCommunicationException g)
		{
			logger.error(String.format(
					"The current values of the properties are: %s=%s, %s=%s",
					"manager.gc.group", group,
					"manager.gc.member", member));
			logger.error(String.format(
					"Problem with joining the group, exception=%s\nExiting....",
					g), g);
			System.exit(99);
		}
	}

	/**
	 * Return a helper class for JMX clients.
	 */
	@MethodDesc(description = "Returns a DynamicMBeanHelper to facilitate dynamic JMX calls", usage = "createHelper")
	public DynamicMBeanHelper createHelper() throws Exception
	{
		return JmxManager.createHelper(this.getClass());
	}

	public ClusterManagerID getClusterManagerID()
	{
		return clusterComm.getClusterManagerID();
	}

	private static TungstenProperties loadProperties(String filePath)
			throws ManagerConfigurationException
	{
		TungstenProperties properties = null;
		try
		{
			// Any failure, including a null path, becomes a ManagerConfigurationException that
			// carries only the message.
			InputStream is = new FileInputStream(filePath);
			try
			{
				properties = new TungstenProperties();
				properties.load(is);
			}
			finally
			{
				is.close();
			}
			return properties;
		}
		catch (Exception e)
		{
			String msg = String.format(
					"Unable to load the properties file '%s', reason='%s'",
					filePath, e.getLocalizedMessage());
			throw new ManagerConfigurationException(msg);
		}
	}

	private static String validateSystemFolder(String key)
			throws ManagerConfigurationException
	{
		String value = System.getProperty(key);
		// The property must name an existing, readable directory. The path is returned unchanged.
		if (value == null)
		{
			throw new ManagerConfigurationException(String.format(
					"The system property '%s' is not set.", key));
		}
		else
		{
			File fileToCheck = new File(value);
			if (!fileToCheck.isDirectory())
			{
				throw new ManagerConfigurationException(
						String
								.format(
										"The file '%s', as indicated by the system property '%s' is not a directory",
										value, key));
			}
			else if (!fileToCheck.canRead())
			{
				throw new ManagerConfigurationException(
						String
								.format(
										"The file '%s', as indicated by the system property '%s' is not readable",
										value, key));
			}
		}
		return value;
	}

	public StateMachine getStateMachine()
	{
		return stateMachine;
	}

	/**
	 * Returns the eventDispatcher value.
	 * 
	 * @return Returns the eventDispatcher.
	 */
	public EventDispatcher getServiceEventDispatcher()
	{
		return eventDispatcher;
	}

	/**
	 * Create a new Synchronization service and start it.
	 * 
	 * @throws ManagerException
	 */
	private void startSynchronizationService() throws ManagerException
	{
		try
		{
			// The service is added as a listener on both the state machine and the communication
			// service before it starts, so it sees changes from the moment it runs.
			synchronizationService = ClusterSynchronizationService
					.getInstance(this);
			stateMachine.addListener(synchronizationService);
			clusterComm.addListener(synchronizationService);
			synchronizationService.start();
		}
		catch (ManagerException m)
		{
			throw new ManagerException(
					ManagerException.Type.INITIALIZATION_ERROR, m
							.getLocalizedMessage());
		}
	}

	/**
	 * policyManagerStart is a client-initiated method to start the policy
	 * manager on demand.
	 */
	public String policyManagerStart() throws ClusterPolicyManagerException
	{
		// Configuration problems come back as the returned text, not as exceptions. Only errors
		// raised after the class has loaded and initialized can escape.
		boolean startPolicyManager = managerProperties.getBoolean(
				POLICYMGR_START_KEY, "true", false);

		if (!startPolicyManager)
		{
			String message = "Service manager not configured to start the policy manager.";
			logger.info(message);
			return message;
		}

		String policyManagerClass;

		// Get the classname for a policy manager
		if ((policyManagerClass = managerProperties
				.getString("manager.cluster.policy")) == null)
		{
			String message = String.format(
					"No cluster policy manager was specified in manager.properties:%s",
					"manager.cluster.policy");
			logger.warn(message);
			return message;
		}

		// Load the classname
		try
		{
			// The class named by manager.cluster.policy needs a public no-argument constructor and
			// must implement ClusterPolicyManager. Any other problem is logged and returned as
			// text.
			Class<?> classToLoad = Class.forName(policyManagerClass);
			policyManager = (ClusterPolicyManager) classToLoad.newInstance();
			// TODO: Put this call before the group joins when group
			// synchronization is enabled
			policyManager.init(this);
		}
		catch (Exception e)
		{
			String message = String.format(
					"Unable to load the policy manager class %s, reason=%s",
					policyManagerClass, e.getMessage());
			logger.error(message, e);
			return message;
		}

		// Set the cluster name and mode
		policyManager.setClusterName(getGroupName());

		// The mode defaults to "manual" when the key is unset.
		String policyManagerMode = managerProperties.getString(
				"manager.policy.mode", "manual", true);

		// Set the policy mode
		policyManager.setMode(policyManagerMode);

		logger.info(String.format("Using %s as the Cluster Policy Manager",
				policyManager.getClass().getSimpleName()));

		// Start the policy manager
		policyManager.start();
		return "Policy manager was STARTED";
	}

	public String policyManagerStop()
	{
		if (policyManager != null)
		{
			clusterComm.removeListener(policyManager);
			policyManager.stop();
			policyManager = null;
			return "Policy manager was STOPPPED";
		}
		else
		{
			return "Policy manager is STOPPED";
		}
	}

	public String policyManagerStatus()
	{
		if (policyManager != null)
		{
			if (policyManager.isSuspended())
				return "SUSPENDED";
			else
				return "ONLINE";
		}
		else
		{
			return "STOPPED";
		}
	}

	public String policyManagerRestart() throws ClusterPolicyManagerException
	{
		// start builds a new policy manager instance each time, so a restart replaces the old
		// instance rather than resuming it.
		policyManagerStop();
		policyManagerStart();
		return "Policy manager was RESTARTED";
	}

	// This accessor might go away if the synchronization service
	// becomes integrated into the manager or if we inject a service
	// manager dependency.
	public ClusterSynchronizationService getSynchronizationService()
	{
		return synchronizationService;
	}

	/**
	 * Called from the synchronization service when a synchronization attempt is
	 * successful.
	 */
	public void signalSynchronized()
	{
		try
		{
			// Any error from handling the event is swallowed, so the caller never sees a failure
			// here.
			eventDispatcher
					.handleEvent(new StateSynchronizedEvent());
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Validate that our current view is up to date.
	 */
	private void validateView()
	{
		// Compare our view to GCS view for current members. If GCS view has
		// more all bets are off
		// because we may have missed JOIN messages or
		// won't have the correct cluster list to avoid failsafe anyway. If
		// they are the same
		// or our list is longer we can assume that a GCS view message will be
		// delivered with all
		// updates so we can wait.
		if (getClusterMemberMap().size() < clusterComm.getGcsMemberMap()
				.size())
			requestViewSync();
	}

	public void requestViewSync()
	{
		logger.info(String.format("REQUEST SYNCHRONIZE(%s)", clusterComm
				.formatView()));
		try
		{
			// The event is only queued here, and errors are dropped silently.
			eventDispatcher.putEvent(new RequestViewUpdateEvent(
					getClusterMemberMap()));
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * @see com.soltavex.tungsten.commons.patterns.fsm.StateChangeListener#stateChanged(com.soltavex.tungsten.commons.patterns.fsm.Entity,
	 *      com.soltavex.tungsten.commons.patterns.fsm.State,
	 *      com.soltavex.tungsten.commons.patterns.fsm.State)
	 */
	public void stateChanged(Entity entity, State oldState, State newState)
	{
		// Logs only when the enum value differs from the last one logged. Moves between unknown
		// state names all read as UNINITIALIZED and are logged once.
		if (getStateEnum() != lastState)
		{
			logger.info(String.format(
					"ServiceManager is now in state '%s'", stateMachine
							.getImmediateState().toString()));
			lastState = getStateEnum();
		}
	}

	/**
	 * Returns true if I am the cluster coordinator, otherwise false.
	 */
	public boolean isCoordinator()
	{
		return clusterComm.isCoordinator();
	}

	/**
	 * Returns true if the named member is the coordinator, otherwise false
	 */
	public boolean isCoordinator(String memberName)
	{
		return clusterComm.isCoordinator(memberName);
	}

	/**
	 * Returns the policyManager value.
	 * 
	 * @return Returns the policyManager.
	 */
	public ClusterPolicyManager getPolicyManager()
	{
		return policyManager;
	}

	/**
	 * Sets alternative policy mode.
	 * 
	 * @param mode Policy mode
	 * @return the normalized mode
	 */
	@MethodDesc(description = "Sets the policy manager mode", usage = "policyManagerMode <mode>")
	public String policyManagerMode(
			@ParamDesc(name = "mode", description = "Mode for the policy manager") String mode)
			throws Exception
	{
		// The normalized text is returned even when no policy manager exists and nothing changed.
		// A null mode throws NullPointerException.
		mode = mode.toUpperCase().trim();
		if (policyManager != null)
			policyManager.setMode(mode);
		return mode;
	}

	/**
	 * Sets flag indicating whether to propagate router notifications.
	 */
	@MethodDesc(description = "Enables or disables propagation of notifications", usage = "sendNotifications <sendFlag>")
	public boolean sendNotifications(
			@ParamDesc(name = "sendFlag", description = "true to send notifications, otherwise false") boolean sendFlag)
			throws Exception
	{
		// This changes the in-memory properties only. Nothing here writes the value to
		// manager.properties or dynamic.properties.
		getManagerProperties().setBoolean(
				"manager.notifications.send", sendFlag);
		logger.info(String.format("%s SENDING OF ROUTER NOTIFICATIONS",
				sendFlag ? "ENABLING" : "DISABLING"));
		return sendFlag;
	}

	/**
	 * Return policy mode as a string.
	 */
	public String thePolicyManagerMode()
	{
		// The mode is read statically from ClusterPolicyManager, not from this instance.
		if (policyManager != null)
			return ClusterPolicyManager.getMode().toString();
		else
			return "NO POLICY MANAGER PRESENT";
	}

	/**
	 * Return the coordinator of this cluster based on most recent GCS view.
	 */
	public String getClusterCoordinator()
	{
		return clusterComm.getCoordinator();
	}

	/**
	 * Returns a map of resources in various states. N.B. It is possible for a
	 * resource to be reported by two managers at different states. The same
	 * resources may appear mulitple times.
	 */
	public Map<String, String> resourceStates()
	{
		return getResourceStates();
	}

	/**
	 * Returns a map of resources in various states. N.B. It is possible for a
	 * resource to be reported by two managers at different states. The same
	 * resources may appear mulitple times.
	 */
	public Map<String, String> getResourceStates()
	{
		if (policyManager != null)
			return policyManager.getResourceStates();
		else
		{
			logger
					.warn("policymgr is null.  Cannot get resource states");
			return new TreeMap<String, String>();
		}
	}

	/**
	 * Returns a map of alarms that indicate failure conditions.
	 */
	public Map<String, String> getAlarms()
	{
		if (policyManager != null)
			return policyManager.getAlarms();
		else
		{
			logger.warn("policymgr is null.  Cannot get alarms");
			return new TreeMap<String, String>();
		}
	}

	/**
	 * Returns this node's ClusterManagerID to indicate that the manager is
	 * alive and responding.
	 */
	@MethodDesc(description = "Tests manager liveness", usage = "ping")
	public ClusterManagerID ping()
	{
		return getClusterManagerID();
	}

	public String dumpRequestState(EventIdentifier eventID)
	{
		return getQueueManager().dumpState(eventID);
	}

	public String dumpSystemStatus(boolean isError, String errorMember,
			long errorConnectionID, long errorRequestID, boolean detailed,
			boolean toManagerLog)
	{
		String separator = "\n================================================================\n";
		String errorDelimiter = "\n############ %s: DUMPED DUE TO ERROR ON MEMBER %s ############\n";
		String requestedDelimiter = "\n############ %s: DUMPED DUE TO USER REQUEST ############\n";

		StringBuilder builder = new StringBuilder();

		if (isError)
			logger.info(String.format(errorDelimiter, "BEGIN", errorMember));
		else
			logger.info(String.format(requestedDelimiter, "BEGIN"));

		TungstenProperties systemProps = new TungstenProperties();
		systemProps.setObject("memory", getMemoryProperties());
		systemProps.setObject("threads", getThreadProperties(detailed));

		builder
				.append(formatSystemStatus(getMemberName(), systemProps,
						detailed)).append(separator);
		builder.append(
				String.format("REQUEST QUEUE STATUS:\n%s", clusterComm
						.dumpAllState(detailed))).append(separator);

		// A value of -1 for either ID means there is no specific request to trace.
		if (errorConnectionID != -1 && errorRequestID != -1)
		{
			builder.append(ManagerRequestDiag.trackRequest(getMemberName(),
					errorConnectionID, errorRequestID));
		}

		// The text is printed to stdout only in detailed mode, but it is always returned.
		if (detailed)
			System.out.println("\n" + builder.toString() + "\n");

		if (isError)
			logger.info(String.format(errorDelimiter, "END", errorMember));
		else
			logger.info(String.format(requestedDelimiter, "END"));

		return builder.toString();
	}

	public void createStatistics(String name)
	{
		statistics.addLongStatistic(name);
	}

	public long incrementStatistics(String name)
	{
		// Unknown names are created on first use, so increment and decrement never need
		// createStatistics first.
		if (statistics.get(name) == null)
		{
			statistics.addLongStatistic(name);
		}
		return (Long) statistics.increment(name);
	}

	public long decrementStatistics(String name)
	{
		if (statistics.get(name) == null)
		{
			statistics.addLongStatistic(name);
		}
		return (Long) statistics.decrement(name);
	}

	public void clearStatistics(String name)
	{
		statistics.clear(name);
	}

	public TungstenProperties dumpStatistics()
	{
		TungstenProperties props = new TungstenProperties(true);

		Map<String, ? > statsMap = statistics.getMap();

		for (String key : statsMap.keySet())
			props.setString(key, statsMap.get(key).toString());

		// Dump stats from the policy manager, as well
		if (policyManager != null)
		{
			// Policy manager statistics are written after this manager's own, so a key present in
			// both ends up with the policy manager's value.
			statsMap = policyManager.dumpStatistics();
			for (String key : statsMap.keySet())
				props.setObject(key, statsMap.get(key).toString());
		}

		return props;
	}

	public boolean useInternalMonitor()
	{
		boolean useInternalMonitor = false;

		// Returns false when called before manager properties are loaded, and defaults to false
		// when the key is absent.
		if (managerProperties != null)
			useInternalMonitor = managerProperties.getBoolean(
					MONITOR_START_KEY, "false", false);
		return useInternalMonitor;
	}

	/**
	 * Creates a monitor running over the service manager
	 * 
	 * @throws Exception if a monitor is already running or not configured
	 */
	public String startInternalMonitor() throws Exception
	{
		// clusterNotifier is set only here, so sync() needs a monitor to have been started at
		// least once.
		if (monitor != null)
			throw new Exception("A monitor is already running");
		if (!useInternalMonitor())
			throw new Exception(
					"The manager is not configured for an internal Monitor");
		clusterNotifier = new ClusterCommunicationsNotifier(clusterComm);
		monitor = Monitor.startMonitor(clusterNotifier);
		return "Internal monitor was STARTED";
	}

	/**
	 * Stops locally running monitor
	 * 
	 * @throws Exception if no monitor runs or it cannot be stopped
	 */
	public String stopInternalMonitor() throws Exception
	{
		if (monitor != null)
		{
			try
			{
				Monitor.stopMonitor(monitor);
			}
			catch (MonitorException m)
			{
				throw new Exception("Unable to stop the monitor.", m);
			}
			// The field is cleared only after a successful stop. A failed stop leaves the monitor
			// referenced and the reported status unchanged.
			monitor = null;
			return "Internal monitor was STOPPED";
		}
		else
		{
			throw new Exception("No monitor is currently running");
		}
	}

	/**
	 * Remove current Monitor and start a new one
	 * 
	 * @return String. Result of operation
	 * @throws Exception
	 */
	public String restartInternalMonitor() throws Exception
	{
		if (monitor != null)
			stopInternalMonitor();
		startInternalMonitor();
		return "Internal monitor was RESTARTED";
	}

	/**
	 * Return current state of monitor as a string
	 * 
	 * @return String. Result of operation
	 * @throws Exception
	 */
	public String internalMonitorStatus() throws Exception
	{
		if (!useInternalMonitor())
			return "The manager is not configured for an internal Monitor";
		if (internalMonitorIsRunning())
			return "The internal monitor is RUNNING";
		else
			return "The internal monitor is STOPPED";
	}

	/**
	 * Indicate whether the internal Monitor is running
	 */
	public boolean internalMonitorIsRunning()
	{
		return monitor != null;
	}

	public boolean isVerbose()
	{
		// TODO: Send verbose down to monitor.
		return verbose;
	}

	public boolean isSuspended()
	{
		if (policyManager != null)
		{
			return policyManager.isSuspended();
		}
		else
		{
			return false;
		}
	}

	/**
	 * Sends down a command from the coordinator that tells cluster members to
	 * store their configuration information.
	 */
	public void flushConfiguration()
	{
		// Do nothing unless we are the coordinator.
		if (isCoordinator())
		{
			logger
					.info("I AM THE COORDINATOR: RESPONDING TO SYNC CONFIGURATION REQUEST");
			// synchronizationService exists only after the first entry to ONLINE.
			synchronizationService.flushConfiguration();
		}
	}

	@MethodDesc(description = "Enables detailed logging immediately", usage = "verbose {true | false}")
	public String verbose(
			@ParamDesc(name = "verbose", description = "Turn on verbose mode") boolean verbose)
	{
		this.verbose = verbose;
		if (policyManager != null)
			policyManager.setVerbose(verbose);
		return "verbose: " + verbose;
	}

	/**
	 * Sets suspend flag on or off if using policy manager.
	 */
	@MethodDesc(description = "Suspends the policy manager", usage = "suspend {true | false}")
	public String policyManagerSuspend(
			@ParamDesc(name = "suspend", description = "Suspend the policy manager") boolean suspend)
	{
		if (policyManager != null)
			policyManager.suspend(suspend);
		return policyManagerStatus();
	}

	/**
	 * Exits the process so that the manager is restarted.
	 */
	public void restart()
	{
		// Initiate shutdown with special return value indicating a restart.
		System.exit(10);
	}

	public String[] getArbitratorList()
	{
		// An unset key yields the empty default, and "".split(",") gives one empty string, so the
		// result is never empty: "a,b" gives ["a","b"] and "" gives [""].
		return managerProperties.getString(ARBITRATOR_KEY, "", false)
				.split(",");
	}

	public ClusterCommunicationService getClusterComm()
	{
		return clusterComm;
	}

	public void forceExit(String exitValue)
	{
		logger.info(String.format(
				"Exit of manager forced by expert user, status=%s",
				exitValue));
		// A value that is not an integer throws NumberFormatException, and the process keeps
		// running.
		System.exit(Integer.parseInt(exitValue));
	}

	/**
	 * preliminary checks which can/must be made before starting the manager.
	 */
	private static void checkStartupPreConditions()
	{
		try
		{
			// Any failure to load configuration marks fail-safe and exits with status 99 before
			// any other value is read.
			getManagerConfiguration();
		}
		catch (Exception e)
		{

			logger.fatal(
					"Unable to get the manager configuration. Forcing a fatal exit.",
					e);
			setDoFailSafe(true);
			System.exit(99);
		}

		// Test for stamp-pedes
		int lastSuccessfulInvocations = managerProperties.getInt(
				"manager.successful.invocations", "0", true);
		logger.info("manager.successful.invocations: "
				+ lastSuccessfulInvocations);

		// wrapper.jvmid starts at 1 and increments on every attempted JVM
		// startup.
		jvm_id = Integer.parseInt((String) getSystemProperty("wrapper.jvmid",
				true));

		// A jvm_id of 1 resets the persisted count to 0, so on a fresh start the differences below
		// are 1 - 0 = 1. On later JVMs the count read from dynamic.properties is carried into
		// successfulInvocations, so setStartupSuccess keeps counting up from it.
		if (jvm_id == 1)
		{
			// This is a fresh start so clear properties related to previous
			// invocations.
			clearStartupSuccess();
			lastSuccessfulInvocations = 0;
		}
		else
		{
			// If we have restarted make sure that we don't zero out. Otherwise
			// we get in a loop and never see the numbers change.
			successfulInvocations = lastSuccessfulInvocations;
		}

		// Read from the manager.max_invocations system property. If it is missing,
		// getSystemProperty marks fail-safe and exits 99. A non-numeric value throws
		// NumberFormatException.
		int failedInvocations = Integer
				.parseInt((String) getSystemProperty(
						"manager.max_invocations", true));

		// Display our relevent properties
		logger.info("wrapper.jvmid: " + jvm_id);
		// The checks below form one else-if chain, so at most one of them runs per start. Worked
		// example: manager.failsafe.invocation is 4, manager.max_invocations is 5 and 3 successful
		// starts are persisted. jvm_id 7 gives 7-3=4 and fails safe. jvm_id 8 gives 5, which is
		// neither 4 nor above 5, and starts normally. jvm_id 9 gives 6>5 and exits.
		int releaseInvocation = managerProperties.getInt(
				"manager.vip.release.invocation", null, true);
		int failsafeInvocation = managerProperties.getInt(
				"manager.failsafe.invocation", null, true);
		vipReleaseScript = managerProperties.getString(
				"manager.vip.release.script", null, true);
		logger.info("VIP release script: " + vipReleaseScript);
		failsafeScript = managerProperties.getString(
				"manager.failsafe.script", null, true);
		vipIsFailsafe = managerProperties.getBoolean(
				"manager.vip.isFailSafe", "true", true);
		if (vipIsFailsafe)
			logger.info("Fail-safe script: " + failsafeScript);
		else
			logger.warn("VIP fail-safety disabled on this manager");

		// Initiate VIP release?
		if (jvm_id == releaseInvocation)
		{
			// Once jvm_id equals the release invocation this branch is taken even with VIP
			// fail-safety off. In that case neither the release nor the two invocation checks
			// below run for this start.
			if (vipIsFailsafe)
			{
				if (!releaseVIP())
				{
					// VIP release failed. Okay, this is bad but we need
					// to get past this or nobody will ever start.
					// Fail-safe instead.
					setDoFailSafe(true);
					logger
							.fatal("Forcing a fatal exit because VIP release failed.");
					System.exit(99);
				}
			}
		}

		// Initiate a fail-safe instead?
		else if (jvm_id - lastSuccessfulInvocations == failsafeInvocation)
		{
			// Something is seriously wrong. Tell other managers we must die.
			setDoFailSafe(true);
			logger.fatal("Forcing a fatal exit because we must fail safe.");
			System.exit(99);
		}

		// If we have tried to restart too many times, definitely
		// fail safe. Fail safe means something is seriously wrong.
		else if (jvm_id - lastSuccessfulInvocations > failedInvocations)
		{
			setDoFailSafe(true);
			logger
					.fatal(String
							.format(
									"Forcing a fatal exit because have tried to restart %d times.",
									failedInvocations));
			System.exit(99);
		}
	}

	/** Execute an arbitrary command and return exit code, stdout, and stderr */
	public static OSCommandResult executeOSCommand(String path, String name)
	{
		ProcessExecutor shell = new ProcessExecutor();
		OSCommandResult result = null;
		System.out.println("EXECUTING: " + path);
		// The command is split on runs of spaces with no quoting. "/opt/x.sh a  b" runs with
		// arguments "a" and "b", and a path that contains spaces is broken apart.
		String[] cmdBuffer = path.split(" +");
		shell.setCommands(cmdBuffer);
		// The command's output is echoed to stdout as well as returned in the result.
		shell.run();
		result = new OSCommandResult(shell.getStdout(), shell.getStderr(),
				shell.getExitValue());
		System.out.println(String.format(
				"RETURN STATUS FOR: '%s'\n%s", path, result.toString()));
		return result;
	}

	/**
	 * Release a VIP on this node.
	 * 
	 * @return true if the VIP was released, otherwise false.
	 */
	public static boolean releaseVIP()
	{
		// Test for VIP enabled
		if (managerProperties.getBoolean("vip.isEnabled") == false)
			return true; // Success is returned automatically...
		else
		{
			if (vipReleaseScript != null)
			{
				OSCommandResult result = null;
				logger.info("RELEASING VIP ON THIS HOST");
				result = executeOSCommand(vipReleaseScript, "VIP release script");
				logger.info("VIP release exit code: " + result.getExitCode());
				// Exit codes 0, 1 and 255 all count as a completed release. Any other code fails
				// it, and at startup that forces fail-safe and exit 99.
				switch (result.getExitCode())
				{
					case 0 :
						// Success
						logger.info("VIP was successfully released");
						return true;
					case 1 :
						// Suspend; VIP not enabled
						logger.info("VIP was not enabled");
						return true;
					case 255 :
						// VIP not bound
						logger.info("VIP was not bound");
						return true;
					default :
						// Something went wrong
						logger.error("VIP release failed!");
						return false;
				}
			}
			else
			{
				// Without a configured script the release always fails. The error is logged only
				// when VIP fail-safety is on.
				if (vipIsFailsafe)
				{
					logger
							.error("VIP release script not configured, cannot invoke!");
				}
				return false;
			}
		}
	}

	/** Initiate a system fail-safe operation by running the fail-safe script. */
	public static void failsafe()
	{
		logger.info("INVOKING FAILSAFE ON THIS HOST");
		// Without a configured script the fail-safe is only logged and nothing runs.
		if (failsafeScript != null)
			executeOSCommand(failsafeScript, "fail-safe script");
		else
			logger.error("Fail-safe script not configured, cannot invoke!");
	}

	private static Object getSystemProperty(String key, boolean required)
	{
		Object prop = System.getProperty(key);
		// A missing required property marks fail-safe and exits with status 99, so callers never
		// see null for required keys.
		if (required && prop == null)
		{
			logger.fatal(String.format(
					"Unable to get value for required system property '%s'",
					key));
			setDoFailSafe(true);
			System.exit(99);
		}
		return prop;
	}

	private static void setSystemProperty(String key, String value)
	{
		logger.info(String.format("Setting system property: %s=%s", key,
				value));
		System.setProperty(key, value);
	}

	private static void getManagerConfiguration() throws Exception
	{
		// Let's get started by loading configuration and setting system
		// values.
		String managerHome = validateSystemFolder("manager.home");
		// Both homes must be readable directories. manager.properties is then read from
		// <manager.home>/conf.
		validateSystemFolder("cluster.home");
		String managerPropertiesFilePath = String.format("%s/conf/%s",
				managerHome, ServiceManager.MANAGEMENT_PROPERTIES);
		managerProperties = loadProperties(managerPropertiesFilePath);

		// Read back any configs from dynamic properties (overriding the
		// defaults in manager.properties)
		String mgrDynamicPropertiesPath = null;
		try
		{
			// The file sits beside the cluster home, e.g. a cluster home of /opt/c gives
			// /opt/c/../tungsten-manager/conf/dynamic.properties. A missing or unreadable file
			// only logs a warning and leaves manager.properties as loaded.
			mgrDynamicPropertiesPath = String
					.format("%s/../tungsten-manager/conf/dynamic.properties",
							ClusterConfiguration.getClusterHome());
			InputStream is = new FileInputStream(mgrDynamicPropertiesPath);
			try
			{
				managerProperties.add(is);
			}
			finally
			{
				is.close();
			}
		}
		catch (Exception e)
		{
			logger
					.warn(String
							.format(
									"Exception while attempting to load properties from %s, reason=%s",
									mgrDynamicPropertiesPath, e));
		}
	}

	/**
	 * @see com.soltavex.tungsten.manager.core.ServiceManager#doFailSafe
	 */
	public static boolean isDoFailSafe()
	{
		return doFailSafe;
	}

	/**
	 * @see com.soltavex.tungsten.manager.core.ServiceManager#doFailSafe
	 */
	public static void setDoFailSafe(boolean doFailSafe)
	{
		ServiceManager.doFailSafe = doFailSafe;
	}

	/**
	 * Zero out properties indicating that the service has started
	 * successfully. Invoked when wrapper.jvmid is 1.
	 */
	public static void clearStartupSuccess()
	{
		successfulInvocations = 0;
		// Writes a file that holds only this key, replacing whatever dynamic.properties held
		// before.
		TungstenProperties dynamicProps = new TungstenProperties();
		dynamicProps.setInt("manager.successful.invocations",
				successfulInvocations);
		try
		{
			writeDynamicProperties(dynamicProps);
		}
		catch (Exception e)
		{
			logger.warn(String.format(
					"Unable to write dynamic properties, reason=%s", e));
		}
	}

	/**
	 * Write back properties indicating that the service has started
	 * successfully. Used to detect a startup loop.
	 */
	public void setStartupSuccess() throws ClusterManagerException
	{
		// The file is rewritten with just the counter on every successful start. A failed write is
		// only logged inside writeDynamicProperties and does not fail the ONLINE transition.
		successfulInvocations++;
		TungstenProperties dynamicProps = new TungstenProperties();
		dynamicProps.setInt("manager.successful.invocations",
				successfulInvocations);
		writeDynamicProperties(dynamicProps);
	}

	public static synchronized void writeDynamicProperties(
			TungstenProperties props)
	{
		String mgrConfigFilePath = null;
		try
		{
			// The file is replaced, not merged. Callers that must keep other keys read it first,
			// as updateDynamicProperty does. The lock serializes writers in this JVM only. Storage
			// and I/O failures are logged, never thrown.
			String mgrDynamicPropertiesPath = String.format(
					"%s/../tungsten-manager/conf/dynamic.properties",
					ClusterConfiguration.getClusterHome());
			mgrConfigFilePath = mgrDynamicPropertiesPath;
			FileOutputStream os = new FileOutputStream(
					mgrDynamicPropertiesPath);
			try
			{
				props.store(os);
			}
			finally
			{
				os.close();
			}
			logger.info(String.format("Stored dynamic properties to '%s'",
					mgrDynamicPropertiesPath));
		}
		catch (ConfigurationException c)
		{
			logger.warn(String.format(
					"Could not store manager properties into %s",
					mgrConfigFilePath), c);
		}
		catch (IOException i)
		{
			logger.warn(String.format(
					"Unable to store properties because of an i/o exception writing %s",
					mgrConfigFilePath), i);
		}
	}

	public static TungstenProperties readDynamicProperties()
	{
		String mgrDynamicPropertiesPath = null;
		try
		{
			mgrDynamicPropertiesPath = String
					.format("%s/../tungsten-manager/conf/dynamic.properties",
							ClusterConfiguration.getClusterHome());
			// Returns null when the file is missing or unreadable. Callers must handle that.
			InputStream is = new FileInputStream(mgrDynamicPropertiesPath);
			try
			{
				TungstenProperties dynamicProps = new TungstenProperties();
				dynamicProps.add(is);
				return dynamicProps;
			}
			finally
			{
				is.close();
			}
		}
		catch (Exception e)
		{
			logger
					.warn(String
							.format(
									"Exception while attempting to load properties from %s, reason=%s",
									mgrDynamicPropertiesPath, e));
			return null;
		}
	}

	public static void updateDynamicProperty(String key, String value)
	{
		// Read-modify-write of a single key. Without a readable file, the new file holds only this
		// key.
		TungstenProperties dynProps = readDynamicProperties();
		if (dynProps == null)
			dynProps = new TungstenProperties();
		dynProps.setString(key, value);
		writeDynamicProperties(dynProps);
	}

	/** Implements a trace command to enable/disable a specific trace setting. */
	@MethodDesc(description = "enable/disable a specific trace vector", usage = "trace <vectorPath> {true|false}")
	public String trace(
			@ParamDesc(name = "vectorPath", description = "vector to enable/disable") String vectorPath,
			@ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
			throws Exception
	{
		return traceVectorManager.enable(vectorPath, enableFlag);
	}

	/** Controls global trace setting. */
	@MethodDesc(description = "enable/disable, globally, all tracing", usage = "traceEnable {true|false}")
	public String traceEnable(
			@ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
	{
		traceVectorManager.traceEnable(enableFlag);
		return traceVectorManager.describe();
	}

	/** Controls auto-disable of trace for a single operation */
	@MethodDesc(description = "enable/disable auto reset of trace", usage = "traceAutoDisable {true|false}")
	public String traceAutoDisable(
			@ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
	{
		traceVectorManager.traceAutoDisable(enableFlag);
		return traceVectorManager.describe();
	}

	/** List all traceVectors including status */
	@MethodDesc(description = "list state of all enable trace flags", usage = "traceList")
	public String traceList()
	{
		return traceVectorManager.list();
	}

	/** Reset all traceVectors to false */
	@MethodDesc(description = "reset all trace vectors to disabled", usage = "traceReset")
	public String traceReset()
	{
		return traceVectorManager.reset();
	}

	public boolean clusterMemberIsActive(String memberName)
	{
		// True only for names in the current GCS member list.
		return getClusterMemberMap().get(memberName) != null;
	}

	public static TungstenProperties getThreadProperties(boolean detailed)
	{
		TungstenProperties threadProps = new TungstenProperties();
		Map<String, TungstenProperties> threadDetails = new TreeMap<String, TungstenProperties>();
		threadProps.setObject("threads", threadDetails);
		try
		{
			threadProps.setString("thread-count", Long
					.toString(threads.getThreadCount()));
			threadProps.setString("total-started-thread-count", Long
					.toString(threads.getTotalStartedThreadCount()));
			threadProps.setString("daemon-thread-count", Long
					.toString(threads.getDaemonThreadCount()));
			threadProps.setString("peak-thread-count", Long
					.toString(threads.getPeakThreadCount()));

			long totalCpuTime = 0;
			long totalUserTime = 0;
			// dumpAllThreads with both flags true also gathers locked monitors and synchronizers.
			// A JVM that cannot do so throws, and the catch below then returns null.
			ThreadInfo[] threadInfos = threads.dumpAllThreads(true, true);
			for (int i = 0; i < threadInfos.length; i++)
			{
				TungstenProperties threadDetail = new TungstenProperties();
				threadDetail.setString("id", Long
						.toString(threadInfos[i].getThreadId()));
				threadDetail.setString("name", threadInfos[i].getThreadName());
				// Per-thread entries are stored only in detailed mode. CPU and user times are
				// summed for every thread either way.
				if (detailed)
				{
					threadDetail.setString("cpu-time-nano", Long
							.toString(threads.getThreadCpuTime(threadInfos[i]
									.getThreadId())));
					threadDetail.setString("cpu-time-ms", Long
							.toString(threads.getThreadCpuTime(threadInfos[i]
									.getThreadId()) / 1000000));
					threadDetail.setString("user-time-nano", Long
							.toString(threads.getThreadUserTime(threadInfos[i]
									.getThreadId())));
					threadDetail.setString("user-time-ms", Long
							.toString(threads.getThreadUserTime(threadInfos[i]
									.getThreadId()) / 1000000));
					threadDetail.setString("blocked-count", Long
							.toString(threadInfos[i].getBlockedCount()));
					threadDetail.setString("blocked-time", Long
							.toString(threadInfos[i].getBlockedTime()));
					threadDetail.setString("waited-count", Long
							.toString(threadInfos[i].getWaitedCount()));
					threadDetail.setString("waited-time", Long
							.toString(threadInfos[i].getWaitedTime()));
					threadDetail.setString("stack-trace",
							formatStackTrace(threadInfos[i].getStackTrace()));
					threadDetails
							.put(
									String.format("%d", threadInfos[i].getThreadId()),
									threadDetail);
				}
				totalCpuTime += threads.getThreadCpuTime(threadInfos[i]
						.getThreadId());
				totalUserTime += threads.getThreadUserTime(threadInfos[i]
						.getThreadId());
			}
			long totalCpuTimeMs = totalCpuTime / 1000000;
			long totalUserTimeMs = totalUserTime / 1000000;
			threadProps.setString("total-cpu-time-nano", Long
					.toString(totalCpuTime));
			threadProps.setString("total-user-time-nano", Long
					.toString(totalUserTime));
			threadProps.setString("total-cpu-time-ms", Long
					.toString(totalCpuTimeMs));
			threadProps.setString("total-user-time-ms", Long
					.toString(totalUserTimeMs));
			long uptime = runtime.getUptime();
			threadProps.setString("uptime", Long.toString(uptime));
			// This is a percentage of one CPU over JVM uptime: 1500 ms of CPU time in 60000 ms of
			// uptime gives 2.5. With several busy cores it can exceed 100.
			double cpuPercentage = (double) totalCpuTimeMs / (double) uptime
					* 100.0;
			double userPercentage = (double) totalUserTimeMs
					/ (double) uptime * 100.0;
			threadProps.setString("total-cpu-percent", Double
					.toString(cpuPercentage));
			threadProps.setString("total-user-percent", Double
					.toString(userPercentage));
			return threadProps;
		}
		catch (Exception e)
		{
			// Any failure prints the stack trace and yields null instead of partial properties.
			e.printStackTrace();
			return null;
		}
	}

	private static String formatStackTrace(StackTraceElement[] elements)
	{
		StringBuilder builder = new StringBuilder();
		for (StackTraceElement e : elements)
		{
			int lineNumber = e.getLineNumber();
			// StackTraceElement reports a negative line number when the line is unknown or the
			// method is native. Those frames print as "pkg.Cls.m(Cls.java)" instead of
			// "pkg.Cls.m(Cls.java:42)".
			String lineString = (lineNumber > 0 ? String.format(":%d",
					lineNumber) : "");
			builder.append(String.format("%s.%s(%s%s)", e.getClassName(), e
					.getMethodName(), e.getFileName(), lineString)).append(
					"\n");
		}
		return builder.toString();
	}

	public static String formatSystemStatus(String memberName,
			TungstenProperties statusProps, boolean detailed)
	{
		if (statusProps == null)
			return "";

		StringBuilder builder = new StringBuilder();
		builder.append(
				CLUtils.formatProperties(String.format(
						"%s memory info", memberName),
						(TungstenProperties) statusProps.getObject("memory"),
						"")).append("\n\n");

		// Expects the "memory" and "threads" entries laid out as dumpSystemStatus builds them.
		TungstenProperties threadProps = (TungstenProperties) statusProps
				.getObject("threads");
		Map<String, TungstenProperties> threadDetailMap = (Map<String, TungstenProperties>) threadProps
				.getObject("threads");
		// The per-thread map is taken out of the caller's properties and removed there, so it is
		// not printed among the flat thread values. A second call on the same properties finds no
		// detail map.
		threadProps.remove("threads");
		builder
				.append(
						CLUtils.formatProperties(String.format(
								"%s thread info", memberName), threadProps, ""))
				.append("\n");

		if (detailed)
		{
			for (String threadId : threadDetailMap.keySet())
			{
				TungstenProperties threadDetail = threadDetailMap
						.get(threadId);
				String compositeName = String.format("STACK FOR THREAD: %s(%s)",
						threadDetail.getString("name"), threadId);
				builder.append(String.format("%s\n", compositeName));
				builder.append(threadDetail.getString("stack-trace")).append(
						"\n");
			}
			builder.append("\n");
		}
		return builder.toString();
	}

	public static TungstenProperties getMemoryProperties()
	{
		TungstenProperties memoryProps = new TungstenProperties();
		// The figures use the default locale's grouping, e.g. 1048576 becomes "1,048,576". "used"
		// is total minus free.
		memoryProps.setString("max", String.format("%,d", Runtime
				.getRuntime().maxMemory()));
		memoryProps.setString("total", String.format("%,d", Runtime
				.getRuntime().totalMemory()));
		memoryProps.setString("free", String.format("%,d", Runtime
				.getRuntime().freeMemory()));
		long used = Runtime.getRuntime().totalMemory()
				- Runtime.getRuntime().freeMemory();
		memoryProps.setString("used", String.format("%,d", used));
		// The peak only rises, and only when this method runs, so it is the highest value sampled
		// here rather than the JVM's true peak.
		if (used > peakMemory)
			peakMemory = used;
		memoryProps.setString("peak", String.format("%,d", peakMemory));

		return memoryProps;
	}

	public void dumpStateForDiag(long errorConnectionID, long errorRequestID)
	{
		if (isDiagEnabled())
		{
			dumpAllManagers(false, getMemberName(), errorConnectionID,
					errorRequestID);
			try
			{
				// The dump request is asynchronous, so this 2-second pause is the only time other
				// members get before the caller continues.
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void dumpStateOnError(long errorConnectionID, long errorRequestID)
	{
		if (isDiagEnabled())
		{
			dumpAllManagers(true, getMemberName(), errorConnectionID,
					errorRequestID);
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Sends messages to dump system properties from the remotes managers
	 * 
	 * @param isError true if the dump is due to an error
	 * @param errorMember member on which the error occurred
	 * @param errorConnectionID connection of the failed request
	 * @param errorRequestID failed request
	 * @return status of the dump request
	 */
	public RequestStatus dumpAllManagers(boolean isError, String errorMember,
			long errorConnectionID, long errorRequestID)
	{
		Map<String, Object> eventData = new HashMap<String, Object>();
		eventData.put("isError", isError);
		eventData.put("errorMember", errorMember);
		eventData.put("errorConnectionID", new Long(errorConnectionID));
		eventData.put("errorRequestID", new Long(errorRequestID));
		final String MANAGER_RESOURCE_FORMAT = "resource://%s/%s/ClusterManagementHandler";
		final String MEMBER_NAME_ALL = "*";
		EventAddress eventAddr = new EventAddress(this, internalConnectionID,
				String.format(MANAGER_RESOURCE_FORMAT, getGroupName(),
						MEMBER_NAME_ALL));
		return execute(internalConnectionID, eventAddr, "dump",
				(Serializable) eventData, SuccessCriterion.ANY_MEMBER,
				DEFAULT_RMI_TIMEOUT_MSECS, true);
	}

	private void getDefaultConnection() throws ClusterManagerException
	{
		try
		{
			TungstenProperties cprops = new TungstenProperties();
			cprops.setProperty("IDLE_CONNECTION_TIMEOUT",
					"360000");
			cprops
					.setProperty(
							"RECEIVE_EVENTS",
							"ActionResponseEvent, ManagementExceptionEvent, ActionResponseEvent, ExceptionEvent");
			// Sets internalConnectionID, which the ClusterManagementHelper and dumpAllManagers
			// use. Must run after initialize has created the queue manager.
			internalConnectionID = this.open(cprops);
		}
		catch (Exception e)
		{
			throw new ClusterManagerException(String.format(
					"Unable to get default connection, reason=%s", e));
		}
	}

	public String dumpStateForConnection(String connectionID)
	{
		// A non-numeric ID throws NumberFormatException.
		return queueManager.dumpStateForConnection(Long
				.parseLong(connectionID));
	}

	public static boolean isDiagEnabled()
	{
		// Re-reads manager.error.diag on every call and refreshes the cached field, so
		// managerSetProperty on that key takes effect at once.
		return diagEnabled = managerProperties
				.getBoolean("manager.error.diag");
	}

	public synchronized long getNextRequestID()
	{
		// Synchronized so concurrent callers get distinct, increasing IDs. The first ID for an
		// instance is 1.
		return ++requestID;
	}

	@MethodDesc(description = "track a specific request", usage = "trackRequest connectionID, requestID")
	public String trackRequest(
			@ParamDesc(name = "connectionID", description = "connection that started the request") String connectionID,
			@ParamDesc(name = "requestID", description = "request to track}") String requestID)
	{
		// Both IDs arrive as text and must parse as longs, or NumberFormatException is thrown.
		return ManagerRequestDiag.trackRequest(getMemberName(), Long
				.parseLong(connectionID), Long.parseLong(requestID));
	}

	public String dumpRequests(String stageID)
	{
		return ManagerRequestDiag.dumpRequests(stageID);
	}

	public void dumpAllRequests()
	{
		ManagerRequestDiag.dumpAllRequests();
	}

	public String listTrackerStages()
	{
		return ManagerRequestDiag.listTrackerStages();
	}

	/**
	 * Forwards a resource notification to the policy manager.
	 * 
	 * @param notification
	 * @throws ResourceNotificationException
	 */
	public void notify(ClusterResourceNotification notification)
			throws ResourceNotificationException
	{
		// Before the policy manager is loaded, notifications are logged and dropped.
		if (policyManager != null)
		{
			policyManager.notify(notification);
		}
		else
		{
			logger
					.error(String
							.format(
									"Attempted to notify before policy manager is initialized.\n%s\n",
									notification));
		}
	}

	public synchronized boolean isSynchronizedWithCoordinator()
	{
		return ServiceManager.synchronizedWithCoordinator;
	}

	public synchronized void setSynchronizedWithCoordinator(
			boolean synchronizedWithCoordinator)
	{
		ServiceManager.synchronizedWithCoordinator = synchronizedWithCoordinator;
	}

	/**
	 * Add a manager to the directory service. This will delete the old manager
	 * and create a new one.
	 * 
	 * @param clusterName Name of cluster to which we are adding manager
	 * @param hostName Host name of manager
	 * @param isRemote true if remote, false if local (used in context)
	 * @param onlyIfMissing
	 * @return true if successful
	 * @throws Exception
	 */
	public boolean addManager(String clusterName, String hostName,
			boolean isRemote, boolean onlyIfMissing) throws Exception
	{
		String resourcePath = null;
		String lookupPath = null;
		ResourceNode resource = null;
		resourcePath = String.format("/%s/%s/%s", clusterName, hostName,
				SERVICENAME);

		try
		{
			resource = directory.locate(managerSessionID, resourcePath);
		}
		catch (DirectoryNotFoundException e)
		{
			// Obviously, these may be expected.
			if (logger.isDebugEnabled())
				logger.debug(String.format(
						"Exception looking for directory '%s'\n%s",
						lookupPath, e));
		}

		// An existing entry is kept when onlyIfMissing is set. Otherwise it is removed and rebuilt
		// from a fresh MBean import.
		if (resource != null)
		{
			if (onlyIfMissing)
				return false;
			else
			{
				if (logger.isInfoEnabled())
				{
					logger
							.info(String.format("Removing resource %s",
									resourcePath));
				}
				directory.rm(managerSessionID, resourcePath);
			}
		}

		Map<String, Object> statusMessage = new HashMap<String, Object>();
		Serializable status = (Serializable) addProcess(managerSessionID,
				clusterName, hostName, registryPort, SERVICENAME);
		// Null means importService failed, which it logs at debug level only.
		if (status == null)
			return false;

		// Try to retrieve the node we just added.
		try
		{
			// Success is judged by locating the node again. The located node is not used further.
			resource = directory.locate(managerSessionID, resourcePath);
			return true;
		}
		catch (Exception e)
		{
			System.out.println(e);
			statusMessage.put("message", String.format(
					"Failed to add manager %s\n%s", resourcePath, e));
			return false;
		}
	}

	/**
	 * Add a process.
	 * 
	 * @param sessionID Directory session
	 * @param clusterName Name of the data service to which we add a process
	 * @param hostName Host hosting the process
	 * @param port Port of the new process
	 * @param processName Process service name.
	 * @return import response, or null if the import failed
	 */
	private Map<String, String> addProcess(String sessionID,
			String clusterName, String hostName, int port, String processName)
	{
		Map<String, String> response = importService(sessionID, clusterName,
				hostName, processName, port, processName);
		return response;
	}

	/**
	 * Imports MBeans from another host and directory. Use this when creating
	 * services and the resulting import is sufficient for services running only
	 * MBeans.
	 */
	public Map<String, String> importService(String sessionID,
			String dataServiceName, String host, String beanServiceName,
			int port, String component)
	{
		Map<String, String> response = null;

		try
		{
			// All exceptions are swallowed, so callers see only a null response.
			response = _importMBeans(sessionID, dataServiceName, host,
					beanServiceName, port, component);
		}
		catch (Exception e)
		{
			logger
					.debug(String
							.format(
									"Failed to import beans for MBEAN service '%s' on host '%s' port %d component '%s': %s",
									beanServiceName, host, port, component, e));
			if (logger.isDebugEnabled())
				e.printStackTrace();
		}

		return response;
	}

	/**
	 * Internal implementation of the MBean import. This method does the actual
	 * work.
	 * 
	 * @see #importService(String, String, String, String, int, String)
	 */
	private Map<String, String> _importMBeans(String sessionID,
			String dataServiceName, String host, String beanServiceName,
			int port, String component) throws Exception
	{

		// Create the JMX connector to talk to the MMX server.
		JMXConnector connection = JmxManager.getRMIConnector(host, port,
				beanServiceName);
		MBeanServerConnection server = null;
		Set<ObjectInstance> foundMBeans = null;
		ResourceNode processNode = null;
		try
		{
			server = connection.getMBeanServerConnection();

			// Find a list of candidate MBeans.
			ObjectName beansToFind = new ObjectName(ServiceManager.TUNGSTEN_BEAN_MASK);
			// The mask matches every MBean whose domain starts with "com.soltavex.". With none
			// registered the set is empty, and only the process node is added.
			foundMBeans = server.queryMBeans(beansToFind, null);

			// Find the process corresponding to "host"
			processNode = getProcessNode(sessionID,
					dataServiceName, host, beanServiceName, port, component);
			// An existing process node is reused. Only a missing one is created, under the same
			// relative path.
			if (processNode == null)
			{
				processNode = createProcessNode(sessionID, dataServiceName, host,
						beanServiceName, port, component);
			}
		}
		catch (Exception e)
		{
			try
			{
				connection.close();
			}
			catch (IOException ignored)
			{
			}
			throw e;
		}

		// Attach the JMX server and connection to the process.
		((com.soltavex.tungsten.manager.resource.physical.Process) processNode
				.getResource()).setServer(server);
		((com.soltavex.tungsten.manager.resource.physical.Process) processNode
				.getResource()).setConnection(connection);
		// The process node is passed as the handback, and handleNotification casts it back to
		// ResourceNode.
		connection.addConnectionNotificationListener(this, null, processNode);
		logger.info(String.format("ADDED RMI CONNECTION FOR PROCESS %s",
				processNode.toString()));

		// Prepare response indicating INCLUDED status.
		Map<String, String> response = new LinkedHashMap<String, String>();

		// Now add the asset-based resources. We need to determine their status
		// as
		// well.
		for (ObjectInstance obj : foundMBeans)
		{
			ObjectName mbeanName = obj.getObjectName();

			// Each MBean is asked over JMX for its own helper. The helper's short name names the
			// manager node under the process.
			DynamicMBeanHelper helper = getMBeanHelper(server, mbeanName);
			ResourceNode managerNode = getManagerNode(sessionID,
					dataServiceName, host, beanServiceName, port, component,
					helper.getShortName());

			if (logger.isDebugEnabled())
				logger.debug(String.format(
						"Setting resource manager:\n%s\nparent process %s\n",
						managerNode.toString(), processNode.toString()));
			managerNode.setParent(processNode);

			ResourceManager resourceManager = (ResourceManager) managerNode
					.getResource();
			resourceManager.setManager(helper, managerNode, directory,
					sessionID);
		}

		String componentPath = String.format("/%s/%s/%s", dataServiceName,
				host, component);
		logger.info(String.format("ADDED PROCESS '%s' TO THE MANAGER DIRECTORY",
				componentPath));
		response.put("host", host);
		// The listing in the response covers the whole directory seen by this session, not just
		// this process.
		response.put("components", directoryLs(sessionID, false).toString());
		return response;
	}

	private ResourceNode getProcessNode(String sessionID,
			String dataServiceName, String memberName, String beanServiceName,
			int port, String component)
	{
		// The path has no leading slash, so it is resolved from the session's current node, unlike
		// addManager's absolute path.
		String path = String.format("%s/%s/%s", dataServiceName, memberName,
				beanServiceName);
		ResourceNode processNode = null;
		try
		{
			processNode = directory.locate(sessionID, path, directory
					.getCurrentNode(sessionID));
		}
		catch (DirectoryNotFoundException d)
		{
			// Not found means the caller should create the node, so this returns null instead of
			// throwing.
			return null;
		}

		return processNode;
	}

	/**
	 * Create a new process node object.
	 * 
	 * @param sessionID
	 * @param dataServiceName Name of data service in which we create the node
	 * @param memberName
	 * @param beanServiceName Name by which service is advertised
	 * @param port Port on which we reach the server
	 * @param component Role
	 * @return Newly created resource node
	 * @throws ClusterManagerException
	 */
	public ResourceNode createProcessNode(String sessionID,
			String dataServiceName, String memberName, String beanServiceName,
			int port, String component) throws ClusterManagerException
	{
		String path = String.format("%s/%s/%s", dataServiceName, memberName,
				beanServiceName);

		// A missing member name or a port of 0 is rejected before the directory is touched.
		if ((memberName) == null || (port == 0))
		{
			String message = String.format(
					"Attempting to create an invalid process entry for component '%s'",
					beanServiceName);
			logger.error(message);
			throw new ClusterManagerException(message);
		}
		else
		{
			// Create a new process node and get process.
			try
			{
				ResourceNode processNode = directory.create(sessionID, path,
						true);
				com.soltavex.tungsten.manager.resource.physical.Process process = (com.soltavex.tungsten.manager.resource.physical.Process) processNode
						.getResource();
				process.setMember(memberName);
				process.setPort(port);
				return processNode;
			}
			catch (Exception di)
			{
				throw new ClusterManagerException(String.format(
						"Unable to create directory entry, reason=%s", di
								.getMessage()), di);
			}
		}
	}

	private DynamicMBeanHelper getMBeanHelper(MBeanServerConnection server,
			ObjectName mbeanName) throws Exception
	{
		return (DynamicMBeanHelper) invokeJMXMethod(server, mbeanName,
				"createHelper", null, null);
	}

	private Object invokeJMXMethod(MBeanServerConnection server,
			ObjectName mbeanObjectName, String method, Object[] params,
			String[] signature) throws Exception
	{
		try
		{
			if (logger.isDebugEnabled())
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Invoking method: mBeanObjectName=").append(
						mbeanObjectName);
				if (method != null)
				{
					sb.append(" method=").append(method);
				}
				else
				{
					sb.append(" method=null");
				}
				sb.append(" params={");
				if (params != null)
				{
					for (Object param : params)
					{
						sb.append("[").append(param).append("]");
					}
				}
				sb.append(" } signature={");
				if (signature != null)
				{
					for (String val : signature)
					{
						sb.append("[").append(val).append("]");
					}
				}
				sb.append("}");
				logger.debug(sb.toString());
			}
			return server.invoke(mbeanObjectName, method, params, signature);
		}
		catch (Exception e)
		{
			// An UnmarshalException is treated as expected and yields null instead of an error.
			if (e instanceof UnmarshalException)
			{
				logger
						.debug("invokeJMXMethod(...): caught an expected java.rmi.UnmarshalException");
				return null;
			}
			// Strip the RuntimeException messages which typically wrap a remote
			// exception. It is ugly to see in shell screen
			String message = e.toString();
			// The cause is appended only when its text differs from the exception's own, so the
			// same line is not shown twice.
			if (e.getCause() != null && e.getCause().toString() != null)
			{
				if (e.getCause().toString().compareTo(message) != 0)
					message += ":\n" + e.getCause().toString();
			}
			throw new Exception(message, e);
		}
	}

	/**
	 * Returns the cluster directory listing in a printable format.
	 */
	private String directoryLs(String sessionID, boolean detailed)
	{
		// This text is returned when the listing cannot be found.
		String listing = "NOT AVAILABLE";
		List<ResourceNode> entries = null;
		try
		{
			entries = directory.ls(sessionID, null, true);
			listing = Directory.formatEntries(entries, directory
					.getRootNode(), detailed, false);
			return listing;
		}
		catch (DirectoryNotFoundException e)
		{
			return listing;
		}
	}

	/**
	 * Callback that receives RMI notifications.
	 */
	public void handleNotification(Notification notification, Object handback)
	{
		// handback must be the ResourceNode registered in _importMBeans. The notification is only
		// logged.
		com.soltavex.tungsten.manager.resource.physical.Process process = (com.soltavex.tungsten.manager.resource.physical.Process) ((ResourceNode) handback)
				.getResource();
		logger
				.info(String.format(
						"RMI NOTIFICATION, PROCESS=%s,  TYPE=%s", process,
						notification.getType()));
	}

	private ResourceNode getManagerNode(String sessionID,
			String dataServiceName, String host, String beanServiceName,
			int port, String component, String managerName) throws Exception
	{

		String path = String.format("%s/%s/%s/%s", dataServiceName, host,
				beanServiceName, managerName);

		ResourceNode managerNode = null;
		try
		{
			managerNode = directory.locate(sessionID, path);
		}
		catch (DirectoryNotFoundException d)
		{
			// This is expected.
			try
			{
				// A missing manager node is created on first lookup.
				managerNode = directory.create(sessionID, path, true);
			}
			catch (DirectoryException di)
			{
				throw new Exception(String.format(
						"Unable to create directory entry, reason=%s", di
								.getMessage()));
			}
		}
		return managerNode;
	}

	public synchronized Map<String, String> importComponent(String sessionID,
			String beanServiceName) throws Exception
	{

		// Get some basic local information.
		String defaultDataServiceName = getGroupName();
		Map<String, String> retResponse = new LinkedHashMap<String, String>();
		String hostName = getMemberName();

		Map<String, String> response = null;
		// Only "replicator", "manager" and "router" (the router on this host, older router protocol)
		// are recognized. Any other name returns an empty map.
		if (beanServiceName.equals(ServiceManager.SERVICE_REPLICATOR))
		{
			// Ports come from the configuration service created in startup.
			response = importService(sessionID, defaultDataServiceName,
					hostName, SERVICE_REPLICATOR, configMgr
							.getReplicatorPort(), SERVICE_REPLICATOR);

			if (response != null)
			{
				logger
						.debug(String.format(
								"Successfully imported local replicator MBeans:\n%s",
								response));
				retResponse.putAll(response);
			}
		}
		else if (beanServiceName.equals(ServiceManager.SERVICE_SERVICE_MGR))
		{
			response = importService(sessionID, defaultDataServiceName,
					hostName, SERVICE_SERVICE_MGR, configMgr.getManagerPort(),
					SERVICE_SERVICE_MGR);

			if (response != null)
			{
				logger.debug(String.format(
						"Successfully imported local manager MBeans:\n%s",
						response));
				retResponse.putAll(response);
			}
		}
		else if (beanServiceName.equals("router"))
			response = importService(sessionID, defaultDataServiceName,
					hostName, beanServiceName, configMgr.getRouterPort(),
					beanServiceName);

		return retResponse;
	}

	public ClusterManagementHelper getCluster()
	{
		return cluster;
	}

	public void setCluster(ClusterManagementHelper cluster)
	{
		this.cluster = cluster;
	}

	/**
	 * Sends a cluster synchronization notification to the cluster notifier's
	 * listeners.
	 * 
	 * @param state
	 */
	public void sync(String reason, String source, ResourceState state)
	{
		ClusterSynchronizationNotification syncNotification = new ClusterSynchronizationNotification(
				this.getGroupName(), this.getMemberName(), source,
				ResourceType.CLUSTER, "CLUSTER SYNC", state, null);

		try
		{
			// clusterNotifier is set only by startInternalMonitor.
			clusterNotifier.notifyListeners(syncNotification);
		}
		catch (ResourceNotificationException r)
		{
			logger
					.warn("Exception during cluster synchronization: " + r);
		}

	}

	/**
	 * Returns false if any configured witness host is invalid, otherwise true
	 */
	public boolean witnessHostsAreValid()
	{
		CLUtils.println("CHECKING WITNESS HOSTS");
		String witnesses = getManagerProperties().getString(
				"manager.global.witnesses");
		if (witnesses == null)
		{
			CLUtils.println("NO WITNESSES SPECIFIED IN MANAGER CONFIGURATION");
			return true;
		}
		// split drops trailing empty strings, so a value made only of commas such as ",," gives
		// length 0. An empty string gives one empty element, which the loop skips.
		String[] witnessElements = witnesses.split(",");
		if (witnessElements.length == 0)
		{
			CLUtils.println("NO WITNESSES SPECIFIED IN MANAGER CONFIGURATION");
			return true;
		}

		// Subnet and address checks compare each witness with manager.gc.member, so a null member
		// name fails the whole check.
		String memberName = getManagerProperties().getString(
				"manager.gc.member");
		if (memberName == null)
		{
			CLUtils.println("GC MEMBER NAME IS NULL");
			return false;
		}

		int invalidWitnessCount = 0;
		for (String witness : witnessElements)
		{
			if (witness.trim().length() == 0)
				continue;
			boolean witnessIsOnSameSubnet = false;
			try
			{
				// An exception while checking counts the witness as off-subnet, which makes it
				// invalid.
				witnessIsOnSameSubnet = HostAddressService
						.addressesAreInSameSubnet(
								memberName,
								witness,
								HostAddressService
										.getLocalNetworkPrefix(memberName));
			}
			catch (Exception e)
			{
				logger
						.warn(
								String
										.format(
												"EXCEPTION WHILE CHECKING FOR SUBNET FOR WITNESS '%s'.  ASSUMING FALSE...",
												witness), e);
			}
			if (!witnessIsOnSameSubnet)
			{
				CLUtils
						.println(String
								.format(
										"INVALID WITNESS: %s(%s) IS NOT IN THE SAME SUBNET AS ME, %s(%s)",
										witness, HostAddressService
												.getCanonicalAddress(witness),
										memberName, HostAddressService
												.getCanonicalAddress(memberName)));
				++invalidWitnessCount;
			}
			else if (HostAddressService.addressesAreEqual(memberName, witness))
			{
				CLUtils
						.println(String
								.format(
										"INVALID WITNESS: %s(%s) HAS THE SAME ADDRESS AS ME, %s(%s)",
										witness, HostAddressService
												.getCanonicalAddress(witness),
										memberName, HostAddressService
												.getCanonicalAddress(memberName)));
				++invalidWitnessCount;
			}
			else
			{
				CLUtils.println(String.format("WITNESS %s(%s) IS VALID",
						witness, HostAddressService
								.getCanonicalAddress(witness)));
			}
		}
		// A single invalid witness fails the whole list.
		if (invalidWitnessCount > 0)
		{
			CLUtils.println("WITNESS HOSTS ARE INVALID");
			return false;
		}
		else
		{
			CLUtils.println("WITNESS HOSTS ARE VALID");
			return true;
		}
	}

	/** Permits updating or an existing property */
	@MethodDesc(description = "Sets an existing manager property", usage = "managerSetProperty <key> <value>")
	public String managerSetProperty(
			@ParamDesc(name = "key", description = "Property key") String key,
			@ParamDesc(name = "value", description = "Value to set") String value)
			throws ClusterManagerException
	{
		// Only keys that already exist can be set, and only in memory. Nothing here persists the
		// change.
		if (!getManagerProperties().containsKey(key))
			throw new ClusterManagerException(String.format(
					"Key '%s' not found in manager properties", key));
		String currentValue = getManagerProperties().getString(key);
		getManagerProperties().setString(key, value);
		String message = null;
		if (!currentValue.equals(value))
			message = String.format(
					"PROPERTY CHANGED: %s '%s' => '%s'", key, currentValue,
					value);
		else
			message = String.format(
					"PROPERTY UNCHANGED: %s == '%s'", key, currentValue,
					value);
		logger.info(message);
		return message;
	}

	/** Returns the value of the specified property. */
	@MethodDesc(description = "Gets the value of an existing manager property", usage = "managerGetProperty <key>")
	public String managerGetProperty(
			@ParamDesc(name = "key", description = "Property key") String key)
			throws ClusterManagerException
	{
		if (!getManagerProperties().containsKey(key))
			throw new ClusterManagerException(String.format(
					"Key '%s' not found in manager properties", key));
		return getManagerProperties().getString(key);
	}

	/** Returns the current properties. */
	@MethodDesc(description = "Gets the current properties.", usage = "properties")
	public Map<String, String> properties(
			@ParamDesc(name = "key", description = "optional key of a single property") String key)
			throws Exception
	{
		Map<String, String> returnProps = getManagerProperties().map();

		// Do not show passwords to anyone.
		for (String currentKey : returnProps.keySet())
		{
			// Masks any key that contains "password" in any letter case.
			if (currentKey.toLowerCase().contains("password"))
			{
				returnProps.put(currentKey, "**********");
			}

		}

		// The filter is a case-sensitive substring match over the masked map, so "rmi" matches
		// "manager.rmi.port".
		if (key != null)
		{
			Map<String, String> matchingItems = new HashMap<String, String>();
			for (String currentKey : returnProps.keySet())
			{
				if (currentKey.contains(key))
					matchingItems.put(currentKey, returnProps
							.get(currentKey));
			}
			return matchingItems;
		}
		return returnProps;
	}
}
