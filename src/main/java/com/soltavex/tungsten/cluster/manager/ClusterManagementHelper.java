package com.soltavex.tungsten.cluster.manager;

import com.soltavex.tungsten.cluster.manager.event.ClusterMonitoringEvent;
import com.soltavex.tungsten.common.cluster.resource.ClusterMembershipDigest;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceAlertStatus;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.Replicator;
import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ReplicatorNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.exec.ArgvIterator;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.MethodDesc;
import com.soltavex.tungsten.common.jmx.ParamDesc;
import com.soltavex.tungsten.common.mysql.MySQLIOs;
import com.soltavex.tungsten.common.network.HostAddress;
import com.soltavex.tungsten.common.network.HostAddressService;
import com.soltavex.tungsten.common.network.HostException;
import com.soltavex.tungsten.common.network.PingNotification;
import com.soltavex.tungsten.common.network.PingResponse;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.OSCommandResult;
import com.soltavex.tungsten.common.utils.ResultFormatter;
import com.soltavex.tungsten.common.utils.SerializationDebuggingUtils;
import com.soltavex.tungsten.common.utils.TraceVectorArgDesc;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerException;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.exception.ClusterManagerRollbackException;
import com.soltavex.tungsten.manager.jmx.DynamicMBeanExec;
import com.soltavex.tungsten.manager.resource.proxy.ClusterConfigurationManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.DirectoryProxy;
import com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerFactory;
import com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * This is a helper class for cluster management operations selected from the
 * cctrl command line and return results as TungstenProperties objects or as
 * depictions of those properties.
 */
@SuppressWarnings("rawtypes")
public class ClusterManagementHelper
        implements ResourceNotifier, Traceable, ClusterManagementHelperMBean
{

    /** Logger for this class. */
    private static Logger          logger                                  = Logger
                                                                                   .getLogger(ClusterManagementHelper.class);

    /**
     * Router I/O proxy.
     */
    private RouterManagerProxy     routerManagerProxy                      = null;

    /**
     * Replicators I/O proxy.
     *
     * Dereferenced without a null check on every switch, so it must be assigned before
     * switchPrimary runs.
     *
     * Null until assigned. The flush, wait and relay master lookup all call it, so it must be set
     * before a switch.
     */
    private ReplicatorManagerProxy replicatorManagerProxy                  = null;

    /**
     * Connection helper for service manager.
     *
     * This must be set before dataSourceBackup reaches its master restore step, which reads the
     * policy manager mode from it.
     */
    private ServiceManagerHelperProxy serviceMgrHelper = null;
    
	public DirectoryProxy getDirectory() {
		return directory;
	}

	private DirectoryProxy         directory = null;

    // The Service Manager MBean
    /** Service manager interface. */
    private ServiceManagerMBean    serviceMgr                              = null;

    // Reference to the dispatch manager
    /**
     * Cluster Dispatch Manager interface.
     *
     * Used for every rollback step without a null check, so it must be assigned before a rollback
     * can happen.
     */
    private ClusterDispatchManager dispatchMgr                             = null;

    /** Connection helper for cluster configuration manager. */
    private ClusterConfigurationManagerProxy configHelper                  = null;

    private TungstenProperties     managerProperties                       = null;

    // Local member name
    /**
     * Static, so each init() overwrites the value seen by every instance in the JVM.
     *
     * Static, so the local member name is shared by every instance of this class.
     *
     * This field is static, so every instance in the JVM shares the same member name.
     */
    private static String          memberName                              = null;

    private long                   connectionID                            = -1;

    private String                 clusterName;

    private HashMap<String, String> persistentProperties                               = new HashMap<String, String>();

    /**
     * Static and shared by all instances, like memberName. The latest init() wins.
     *
     * Static, so every instance reads replicator properties from the same configuration service.
     *
     * This field is static, so every instance shares the same configuration service.
     * routerGetState reads its router protocol setting.
     *
     * Static, so it is shared by every instance of this class.
     *
     * This is static, so every instance shares it. compositeServicesMap throws
     * NullPointerException if it was never set.
     */
    private static ClusterConfigurationService configService                        = null;

    private static final String    ONLINE_MASTER                           = "ONLINE";

    /**
     * Long.MAX_VALUE acts as a timeout with no practical limit.
     */
    private static final long      FLUSH_TIMEOUT                           = Long.MAX_VALUE;

    private static final int       DEFAULT_PURGE_TIMEOUT_SECONDS           = 120;

    private static final String    DBNAME_TOKEN                            = "${DBNAME}";

    private static final long      DEFAULT_POLLING_INTERVAL_MSECS          = 250;

    /** A list of all helper objects on which to perform cleanup. */
    private Vector<DynamicMBeanExec>       helpers                         = new Vector<DynamicMBeanExec>();

    private HostAddressService     hostAddressService                      = null;

    /**
     * Chooses between printing and logging for reconciliation warnings.
     *
     * This flag selects console output for client sessions, or logger output otherwise.
     */
    public boolean                 isClient                                = false;

    /**
     * This is public, so it can be changed without setForceMode. A pending nextCommandForceMode
     * still takes priority over it.
     *
     * Temporarily forced on while a composite master is recovered, then restored to its earlier
     * value.
     */
    public boolean                 forceMode                               = false;

    private Boolean                 nextCommandForceMode                    = null;

    /**
     * Bounds the router status call used by formatRouterStatus and routerList. When it expires,
     * the router list is reported as temporarily unavailable rather than failing the command.
     */
    public long                    routerStatusTimeoutMsecs                = 500;

    public static final String     VIP_BIND_COMMAND                        = "bind";
    public static final String     VIP_RELEASE_COMMAND                     = "release";
    public static final String     VIP_DELETE_COMMAND                      = "delete";
    public static final String     VIP_REFRESH_COMMAND                     = "refresh";
    public static final String     VIP_CHECK_COMMAND                       = "check";

    public static final String     CATEGORY_SWITCH_MASTER                  = "switch";
    public static final String     CATEGORY_DIAG                           = "diag";
    public static final String     CATEGORY_SWITCH_COMPOSITE               = "switchComposite";
    public static final String     CATEGORY_FAILOVER                       = "failover";

    public static final String     FAILSAFE_SHUN                           = "FAILSAFE_SHUN";

    private static SimpleDateFormat dateFormat                              = new SimpleDateFormat(
                                                                                   "[yyyy/MM/dd hh:mm:ss a z]");

    // 2 seconds
    /**
     * This timeout applies to each ping of a candidate manager, in milliseconds.
     *
     * Ping timeout in milliseconds used when checking whether a remote member or data service
     * answers.
     *
     * Used as the per-member timeout when validating membership.
     */
    private int                    managerPingTimeoutMsecs                 = 2000;

    // Trace vector for testing.
    // *** Trace Vector Support ***
    /**
     * Lets a trace setting steer switchPrimary into its no-candidate error path.
     *
     * The numbered "switch" trace vectors are checkpoints; an enabled one throws at that exact
     * step. Vectors inside try blocks reach the caller wrapped the same way a real failure at that
     * step would.
     *
     * Checked in the remote lookups so that a failure can be injected through the manager
     * "failover" vector 16.
     */
    private TraceVectorManager     traceVectorManager                      = new TraceVectorManager();

    // / Vector file -- switch category
    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: NO SLAVE TO PROMOTE")
    public static final int        NO_SLAVE_TO_PROMOTE                     = 1;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: CANNOT PUT CURRENT MASTER OFFLINE")
    public static final int        CURRENT_MASTER_OFFLINE                  = 2;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: CANNOT PUT NEW MASTER OFFLINE")
    public static final int        NEW_MASTER_OFFLINE                      = 3;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: CANNOT MAKE NEW MASTER A MASTER")
    public static final int        NEW_MASTER_TO_MASTER                    = 4;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: CANNOT MAKE NEW MASTER REPLICATOR A MASTER")
    public static final int        NEW_MASTER_REPL_TO_MASTER               = 5;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: CANNOT PUT NEW MASTER DS ONLINE")
    public static final int        NEW_MASTER_DATASOURCE_ONLINE            = 6;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: CANNOT PUT MASTER REPL ONLINE")
    public static final int        NEW_MASTER_REPL_ONLINE                  = 7;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: FLUSH FAILED")
    public static final int        FLUSH_FAILED                            = 8;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: WAIT FOR FLUSH FAILED")
    public static final int        WAIT_FOR_FLUSH_FAILED                   = 9;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: CURRENT MASTER TO SLAVE FAILED")
    public static final int        CURRENT_MASTER_TO_SLAVE                 = 10;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "NON-ROLLBACK FAULT INJECTION: BEFORE RECONFIGUING REPLICATION CHAIN")
    public static final int        BEFORE_RECONFIGURE_CHAIN                = 11;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "NON-ROLLBACK FAULT INJECTION: WHILE CONFIGURING REPLICATION CHAIN")
    public static final int        IN_RECONFIGURE_CHAIN                    = 12;

    @TraceVectorArgDesc(category = CATEGORY_FAILOVER, component = TraceVectorComponent.manager, description = "NON-ROLLBACK FAULT INJECTION: CAN'T GET REMOTE REPLICATOR STATUS")
    public static final int        EXCEPTION_REMOTE_REPLICATOR_STATUS      = 13;

    @TraceVectorArgDesc(category = CATEGORY_FAILOVER, component = TraceVectorComponent.manager, description = "NON-ROLLBACK FAULT INJECTION: CAN'T GET RELAY LIST")
    public static final int        EXCEPTION_RELAY_LIST                    = 14;

    @TraceVectorArgDesc(category = CATEGORY_FAILOVER, component = TraceVectorComponent.manager, description = "NON-ROLLBACK FAULT INJECTION: EXCEPTION, CATCH UP INTERMEDIATE PRIMARY")
    public static final int        EXCEPTION_INTERMEDIATE_CATCHUP          = 15;

    @TraceVectorArgDesc(category = CATEGORY_FAILOVER, component = TraceVectorComponent.manager, description = "NON-ROLLBACK FAULT INJECTION: EXCEPTION, REMOTE ACTIVE PRIMARY")
    public static final int        EXCEPTION_REMOTE_ACTIVE_PRIMARY         = 16;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: SLAVE MANAGER IS NOT ACTIVE")
    public static final int        INACTIVE_SLAVE_MANAGER                  = 17;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: SLAVE REPLICATOR IS NOT ONLINE")
    public static final int        SLAVE_REPLICATOR_NOT_ONLINE             = 18;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_MASTER, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: PURGE FAILED")
    public static final int        PURGE_FAILED                            = 19;

	@TraceVectorArgDesc(category = CATEGORY_FAILOVER, component = TraceVectorComponent.manager, description = "FAULT INJECTION: INVALID WITNESS IS REACHABLE")
	public static final int INVALID_WITNESS_IS_REACHABLE = 20;

    // / Vector file -- switch composite category
    @TraceVectorArgDesc(category = CATEGORY_SWITCH_COMPOSITE, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: AFTER COMPOSITE MASTER OFFLINE")
    public static final int        COMPOSITE_MASTER_OFFLINE                                      = 1;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_COMPOSITE, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: AFTER COMPOSITE MASTER SHUNNED")
    public static final int        COMPOSITE_MASTER_SHUNNED                                      = 2;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_COMPOSITE, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: AFTER COMPOSITE SLAVE OFFLINE")
    public static final int        COMPOSITE_SLAVE_OFFLINE                                       = 3;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_COMPOSITE, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: AFTER COMPOSITE FLUSH")
    public static final int        COMPOSITE_AFTER_FLUSH                                         = 4;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_COMPOSITE, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: AFTER NEW MASTER OFFLINE")
    public static final int        COMPOSITE_AFTER_NEW_MASTER_OFFLINE                            = 5;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_COMPOSITE, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: AFTER CURRENT MASTER REPLICATOR OFFLINE")
    public static final int        COMPOSITE_AFTER_CURRENT_MASTER_REPLICATOR_OFFLINE             = 6;

    @TraceVectorArgDesc(category = CATEGORY_SWITCH_COMPOSITE, component = TraceVectorComponent.manager, description = "ROLLBACK FAULT INJECTION: AFTER NEW MASTER REPLICATOR OFFLINE")
    public static final int        COMPOSITE_AFTER_NEW_MASTER_REPLICATOR_OFFLINE                 = 7;

    // / Vector file -- for diag
    @TraceVectorArgDesc(category = CATEGORY_DIAG, component = TraceVectorComponent.manager, description = "DIAG FOR REMOTE SERVICES")
    public static final int        REMOTE_SERVICE_DIAG                                           = 1;

    // / Vector file -- partition
    @TraceVectorArgDesc(category = "partition", component = TraceVectorComponent.manager, description = "MANAGER ITSELF NOT IN THE GROUP")
    public static final int        MANAGER_ITSELF_NOT_IN_GROUP                                   = 1;
    

    /**
     * Names the scope of a property change: runtime only, stored only, both, or neither.
     */
    public enum PropertyChangeType
    {
        DYNAMIC, PERSISTENT, BOTH, NONE
    }

    /**
     * Parsed command attributes for special situations, i.e.,long cmd, recursive
     */
    public enum MetaCommands
    {
        LONG, RECURSIVE, BACKGROUND
    }

    /**
     * Initializes the proxies, manager properties, trace and host address
     * service used by this helper.
     * 
     * @param serviceMgr
     * @throws ClusterPolicyManagerException
     * @throws ClusterPolicyManagerException
     */
    private void init(ServiceManagerMBean serviceMgr)
            throws ClusterPolicyManagerException,
                ClusterPolicyManagerException
    {
        try
        {
            clusterName = serviceMgr.getGroupName();

            memberName = serviceMgr.getMemberName();

            // Must run before the router and replicator proxies are built, because their ports
            // come from this service.
            configService = ClusterConfigurationService.getInstance(serviceMgr,
                    true);
            configHelper = new ClusterConfigurationManagerProxy(serviceMgr,
                    connectionID, clusterName, memberName);
            // Each proxy is registered in helpers as soon as it exists, so close() releases
            // exactly those that were created.
            helpers.add(configHelper);

            routerManagerProxy = new RouterManagerProxy(serviceMgr,
                    connectionID, clusterName, memberName,
                    configService.getRouterPort());
            routerManagerProxy.setClient(isClient);
            helpers.add(routerManagerProxy);
            ReplicatorManagerFactory replicatorManagerFactory = new ReplicatorManagerFactory(configService);
            replicatorManagerProxy =
            		replicatorManagerFactory.createProxy(serviceMgr,
                    connectionID, clusterName, memberName,
                    configService.getReplicatorPort());
            // The factory's return type is cast so it fits in the helpers list. A proxy that does
            // not implement DynamicMBeanExec fails here with a ClassCastException, which the
            // catch-all below wraps.
            helpers.add((DynamicMBeanExec)replicatorManagerProxy);
            
            serviceMgrHelper = new ServiceManagerHelperProxy(serviceMgr,
                    connectionID, clusterName, memberName);
            helpers.add(serviceMgrHelper);
            
            directory = new DirectoryProxy(serviceMgr,
                    connectionID, clusterName, memberName);
            helpers.add(directory);

            // Load persistent property settings.
            loadPersistentPropTable();

            managerProperties = serviceMgr.getManagerProperties();
            
            // The "500" default matches the field initializer, so an absent property changes
            // nothing.
            routerStatusTimeoutMsecs = managerProperties
                    .getLong("manager.router.timeout", "500", false);
            
            // Replaces the 2000 ms field default with the property value, or 5000 ms if the
            // property is absent.
            managerPingTimeoutMsecs=managerProperties
                    .getInt("policy.liveness.manager.ping.timeout", "5000", false);

            /**
             * Now try to (dynamically) load & init trace.
             */
            initTrace();

            // isClient must be set before init runs, since it chooses this branch and the trace
            // log level.
            if (!isClient)
            {
                logger.info("OUTPUT LEVEL SET TO DETAILED");
                CLUtils.setLogLevel(CLLogLevel.detailed);

                logger.info("EXPERT MODE=true");
                setForceMode(true);
            }
            else
            {
                // On the cctrl client, MySQLIOs logging is switched off entirely so it does not
                // reach the console.
                Logger.getLogger(MySQLIOs.class).setLevel(Level.OFF);
            }

            // The dispatch manager receives this helper after the proxies and force mode are in
            // place.
            dispatchMgr = new ClusterDispatchManager(this);

            hostAddressService = new HostAddressService(false);

            // The property is in seconds and the service takes milliseconds. The default of 5
            // gives 5000 ms.
            int timeoutSeconds = managerProperties.getInt(
                    "policy.liveness.hostPingTimeout", "5", true);
            hostAddressService.setTimeout(timeoutSeconds * 1000);

            List<String> methodNames = managerProperties
                    .getStringList("policy.liveness.hostPingMethods");

            // At least one ping method is required. An empty or missing property aborts init
            // before any method is enabled.
            if (methodNames.size() == 0)
                throw new ClusterPolicyManagerException(
                        String.format(
                                "No ping method names specified; property %s is missing or invalid",
                                "policy.liveness.hostPingMethods"));

            for (String methodName : methodNames)
                hostAddressService.enableMethod(methodName);
        }
        catch (ClusterPolicyManagerException e)
        {
            // Rethrown as is so the caller sees the original message instead of the generic
            // "Exception encountered" wrapper used below.
            throw e; // Pass through without converting.
        }
        catch (Exception exception)
        {
            // Every other failure, including runtime exceptions, is wrapped. A failure part way
            // through leaves the proxies added so far in helpers, where close() can still release
            // them.
            throw new ClusterPolicyManagerException("Exception encountered: "
                    + exception.getLocalizedMessage(), exception);
        }
    }

    /**
     * Sets up the trace mechanism and trace vectors for this clusters service.
     * 
     * @throws Exception If error encountered
     */
    private void initTrace() throws Exception
    {
        // Make sure we turn off trace output on the client.
        if (isClient)
        {
            // The level is set before the vectors are imported.
            traceVectorManager.setLogLevel(Level.OFF);
        }

        // Import the clusters trace vectors using standard trace vector scanner.
        traceVectorManager.importVectors(this.getClass());
    }

    /**
     * Creates a new <code>ClusterManagementHelper</code> object
     * 
     * @param isClient Determines whether we are manager or cctrl
     */
    public ClusterManagementHelper(ServiceManagerMBean serviceMgr,
            long connectionID, boolean isClient)
            throws ClusterPolicyManagerException,
                ClusterPolicyManagerException
    {
        // The constructors open nothing. prepare() must be called before any command, or the proxy
        // fields are still null.
        this.serviceMgr = serviceMgr;
        this.connectionID = connectionID;
        this.isClient = isClient;
    }

    /**
     * Creates a new <code>ClusterManagementHelper</code> object associated with
     * a cluster
     */
    public ClusterManagementHelper(ServiceManagerMBean serviceMgr,
            long connectionID) throws ClusterPolicyManagerException,
                ClusterPolicyManagerException
    {
        // isClient keeps its default false, so prepare() takes the manager path: detailed output
        // and force mode on.
        this.serviceMgr = serviceMgr;
        this.connectionID = connectionID;
    }

    /**
     * Sets up connections and information required to execute management
     * commands.
     */
    public void prepare()
            throws ClusterPolicyManagerException,
                ClusterPolicyManagerException
    {
        // Connections are built here, not in the constructors, so a failure surfaces as a
        // ClusterPolicyManagerException from this call.
        init(serviceMgr);
    }

    /**
     * Closes all managed helpers and the active service manager connection,
     * logging any errors at debug level.
     */
    public void close()
    {
    	// Close all managed helper objects.
        for (DynamicMBeanExec helper : helpers)
        {
            try
            {
                // Each helper is closed on its own, so one failure does not stop the rest. Errors
                // are visible only at debug level.
                helper.close();
            }
            catch (Exception exception)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(exception.getMessage(), exception);
                }
            }
        }
        
        // Close any active database connections on the service manager. 
        if (serviceMgr != null && connectionID != 0)
        {
        	// Skipped when there is no service manager or the connection id is zero. Any other id,
        	// including the default -1, is passed to close.
        	try 
        	{
        		if (logger.isDebugEnabled())
                    logger.debug(String.format(
                            "Closing active connection %d", connectionID));

        		serviceMgr.close(connectionID);
        	}
        	catch (Exception e)
        	{
        		if (logger.isDebugEnabled())
                    logger.debug(String.format(
                            "Exception while closing connection %d", connectionID), e);
        	}
        }
    }

    /**
     * Only the router proxy is told about the composite service. The message names the local group
     * as the cluster it was sent to.
     */
    public String createCompositeDataService(String dataServiceName)
            throws ClusterManagerException
    {
        routerManagerProxy.createDataService(dataServiceName);
        return String
                .format("composite data service'%s' propagated to cluster '%s'",
                        dataServiceName, serviceMgr.getGroupName());
    }

    public String dropCompositeDataSource(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        // Composite sources are removed through the same path as any other data source.
        return dataSourceRemove(dataServiceName, dataSourceName);
    }

    /**
     * Creates a new composite data source with a given name after validating
     * that it can legally be added to the dataservice with the given name.
     * 
     * @throws IOException
     */
    public String createCompositeDataSource(String dataServiceName,
            String dataSourceName, DataSourceRole role)
            throws ClusterManagerException, IOException
    {
        // Ensure that a data service name was given.

        if (dataServiceName == null)
        {
            // A null service name means no target service was given, so there is nowhere to add
            // the source.
            throw new ClusterManagerException(
                    "Cannot create a composite data source in the current directory.");
        }

        // Ensure that the composite data source is real.
        Set<String> dataServices = configHelper
                .getUnifiedDataServicesList(serviceMgr.getMemberName());
        // The composite source is named after an existing data service, so its name must be in the
        // unified list. The name of the service being added to is not checked here.
        if (!dataServices.contains(dataSourceName))
        {
            throw new ClusterManagerException(
                    String.format(
                            "\nCould not find data service '%s' with which to create the composite data source\n"
                                    + "Make sure your cluster-home/conf/dataservices.properties has an entry\n"
                                    + "for this service and try the command again.\n",
                            dataSourceName));
        }

        // Ensure that the new composite data source can legally be added to the
        // current data service.
        Map<String, TungstenProperties> dsMap = dataSourceGetMap(dataServiceName);
        for (TungstenProperties dsProps : dsMap.values())
        {
            // A source without an isComposite flag counts as physical and blocks the add. An empty
            // service passes this check.
            if (!dsProps.getBoolean("isComposite", "false", false))
            {
                throw new ClusterManagerException(
                        String.format(
                                "\nData service '%s' already contains physical data sources.\n"
                                        + "You cannot mix physical and composite data sources in the same service.\n",
                                serviceMgr.getGroupName()));
            }
        }

        // Ensure the composite data source does not already exist.
        if (dataSourceStatus(dataServiceName, dataSourceName) != null)
        {
            throw new ClusterManagerException(
                    String.format(
                            "composite data source '%s' already exists on cluster '%s'.",
                            dataSourceName, serviceMgr.getGroupName()));
        }

        // Create the new composite data source.
        TungstenProperties newDs = newCompositeDataSource(dataServiceName,
                dataSourceName, role);
        if (newDs != null)
        {
            // The source is stored through the general data source update path before any attempt
            // to bring it online.
            commitDS(dataServiceName, newDs);

            try
            {
                // Equivalent to: not in AUTOMATIC mode, or in AUTOMATIC mode with
                // policy.recover.offline.datasources false. Only then is the new composite source
                // put online here; otherwise it stays OFFLINE after the commit.
                if (!serviceMgrHelper.getPolicyManagerMode().equals(
                        "AUTOMATIC")
                        || serviceMgrHelper.getPolicyManagerMode().equals(
                                "AUTOMATIC")
                        && !clusterGetBooleanProperty(
                                "policy.recover.offline.datasources", true))
                    compositeDataSourceOnline(dataServiceName, dataSourceName,
                            true);
            }
            catch (Exception e)
            {
                // A failed online step does not undo the commit. The source stays stored in the
                // OFFLINE state it was created with, and only this warning is printed.
                CLUtils.println("WARNING: COULD NOT PUT COMPOSITE DATA SOURCE ONLINE AFTER CREATION");
            }
            return String
                    .format("Composite data source '%s' propagated to cluster '%s'",
                            dataSourceFQN(dataServiceName, dataSourceName),
                            serviceMgr.getGroupName());
        }
        else
        {
            throw new ClusterManagerException(
                    String.format(
                            "Unable to create composite data source '%s' on cluster '%s'",
                            dataSourceFQN(dataServiceName, dataSourceName),
                            serviceMgr.getGroupName()));
        }
    }

    /**
     * A thin pass-through to dataSourceUpdate, kept public for callers that commit prepared
     * properties.
     */
    public void commitDS(String dataServiceName, TungstenProperties dsToCommit)
            throws ClusterManagerException
    {
        dataSourceUpdate(dataServiceName, dsToCommit);
    }

    /**
     * Create a new composite data source given a name, which is also the name
     * of the virtual host for the composite data source.
     * 
     * @param dataServiceName Name of the composite data service in which to
     *            create the data source
     * @param dataSourceName Name of the data source to create
     * @param role The desired role (MASTER or SLAVE) of the data source
     * @throws IOException
     */
    private TungstenProperties newCompositeDataSource(String dataServiceName,
            String dataSourceName, DataSourceRole role) throws IOException
    {
        // Create the properties.
        TungstenProperties dsProps = new TungstenProperties();
        dsProps.setString("name", dataSourceName);
        dsProps.setString("dataServiceName", dataServiceName);
        // The host is the source name itself, which acts as the composite source's virtual host.
        dsProps.setString("host", dataSourceName);
        dsProps.setString("vendor", "soltavex");
        dsProps.setBoolean("isAvailable", true);
        dsProps.setBoolean("isComposite", true);

        dsProps.setString("alertStatus",
                DataSourceAlertStatus.OK.toString());
        // The alert time is stamped with the creation time in epoch milliseconds.
        dsProps.setLong("alertTime", System.currentTimeMillis());
        dsProps.setString("alertMessage", "");

        // New composite sources always start OFFLINE. Putting them online is left to
        // createCompositeDataSource or to policy.
        dsProps.setString("state", ResourceState.OFFLINE.toString());
        dsProps.setBoolean("isAvailable", false);
        dsProps.setInt("precedence", 1);
        dsProps.setString("role", role.toString());
        dsProps.setString("url",
                String.format("jdbc:t-router://%s/%s", dataSourceName,
                        DBNAME_TOKEN));
        dsProps.setString("driver",
                "com.soltavex.tungsten.router.jdbc.TSRDriver");

        dsProps.setDouble("appliedLatency", -1.0);

        // Build a DataSource from the properties; the object itself is not kept.
        new DataSource(dsProps);

        return dsProps;
    }

    /*
     * Coordinates a primary switch or failover for one cluster and rolls the cluster back to its
     * earlier roles when the switch reports a rollback condition.
     */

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
                    CATEGORY_SWITCH_MASTER, NO_SLAVE_TO_PROMOTE))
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
                if (master.getState() == ResourceState.ONLINE)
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

    /*
     * Cluster management helper, coordinating datasource and replicator state
     * changes such as the primary switch and failover sequence.
     */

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
                CATEGORY_SWITCH_MASTER, INACTIVE_SLAVE_MANAGER))
            throw new ClusterManagerException(
                    traceVectorManager.getVectorDescription(this.getClass(),
                            TraceVectorComponent.manager,
                            CATEGORY_SWITCH_MASTER,
                            INACTIVE_SLAVE_MANAGER));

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
                        TraceVectorComponent.manager, CATEGORY_SWITCH_MASTER,
                        CURRENT_MASTER_OFFLINE))
                    throw new ClusterManagerException(
                            traceVectorManager.getVectorDescription(
                                    this.getClass(),
                                    TraceVectorComponent.manager,
                                    CATEGORY_SWITCH_MASTER,
                                    CURRENT_MASTER_OFFLINE));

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
                    CATEGORY_SWITCH_MASTER,
                    NEW_MASTER_OFFLINE))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                CATEGORY_SWITCH_MASTER,
                                NEW_MASTER_OFFLINE));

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
                        CATEGORY_SWITCH_MASTER,
                        PURGE_FAILED))
                    throw new ClusterManagerException(
                            traceVectorManager.getVectorDescription(
                                    this.getClass(),
                                    TraceVectorComponent.manager,
                                    CATEGORY_SWITCH_MASTER,
                                    PURGE_FAILED));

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
                                            "policy.liveness.purgeTimeout", DEFAULT_PURGE_TIMEOUT_SECONDS));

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
                            CATEGORY_SWITCH_MASTER,
                            FLUSH_FAILED))
                        throw new ClusterManagerException(
                                traceVectorManager.getVectorDescription(
                                        this.getClass(),
                                        TraceVectorComponent.manager,
                                        CATEGORY_SWITCH_MASTER,
                                        FLUSH_FAILED));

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
                            CATEGORY_SWITCH_MASTER,
                            WAIT_FOR_FLUSH_FAILED))
                        throw new ClusterManagerException(
                                traceVectorManager.getVectorDescription(
                                        this.getClass(),
                                        TraceVectorComponent.manager,
                                        CATEGORY_SWITCH_MASTER,
                                        WAIT_FOR_FLUSH_FAILED));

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
                        CATEGORY_SWITCH_MASTER,
                        CURRENT_MASTER_TO_SLAVE))
                    throw new ClusterManagerException(
                            traceVectorManager.getVectorDescription(
                                    this.getClass(),
                                    TraceVectorComponent.manager,
                                    CATEGORY_SWITCH_MASTER,
                                    CURRENT_MASTER_TO_SLAVE));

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
                    CATEGORY_SWITCH_MASTER,
                    NEW_MASTER_TO_MASTER))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                CATEGORY_SWITCH_MASTER,
                                NEW_MASTER_TO_MASTER));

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
                    CATEGORY_SWITCH_MASTER,
                    NEW_MASTER_REPL_TO_MASTER))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                CATEGORY_SWITCH_MASTER,
                                NEW_MASTER_REPL_TO_MASTER));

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
                    CATEGORY_SWITCH_MASTER,
                    NEW_MASTER_REPL_ONLINE))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                CATEGORY_SWITCH_MASTER,
                                NEW_MASTER_REPL_ONLINE));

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
                    CATEGORY_SWITCH_MASTER,
                    NEW_MASTER_DATASOURCE_ONLINE))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                CATEGORY_SWITCH_MASTER,
                                NEW_MASTER_DATASOURCE_ONLINE));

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
                    CATEGORY_SWITCH_MASTER,
                    BEFORE_RECONFIGURE_CHAIN))
                throw new ClusterManagerException(
                        traceVectorManager.getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                CATEGORY_SWITCH_MASTER,
                                BEFORE_RECONFIGURE_CHAIN));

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

    /*
     * Cluster management operations carried out through the router, replicator and service-manager
     * proxies. Most of them return readable text that callers print.
     */

    /**
     * Recovers a failed or shunned data source as a slave, standby or relay
     * of the current master.
     */
    public String dataSourceRecover(String dataServiceName,
            String dataSourceToRecoverName, boolean toStandby,
            boolean isFailoverRecovery) throws ClusterManagerException
    {
        String mode = "RECOVERY";
        // Stays null until the slave has been shunned; the success message reads it.
        String slaveName = null;
        
        // Set only when a relay found a master through its parent composite service. It selects
        // the relay branch below and the word RELAY in the progress message.
        boolean recoverToRelay = false;

        DataSource slaveToRecover = dataSourceGet(dataServiceName,
                dataSourceToRecoverName);
        if (!managerIsOnline(dataSourceToRecoverName))
            throw new ClusterManagerException(String
                    .format(
                            "\nYou cannot recover the data source '%s' unless the manager\n"
                                    + "on that host is ONLINE. Please start the manager and retry\n"
                                    + "your command.\n",
                            dataSourceToRecoverName));

        TungstenProperties targetDsProps = dataSourceStatus(dataServiceName,
                dataSourceToRecoverName);
        // valueOf throws if the role string is null or is not the exact name of a DataSourceRole
        // constant.
        DataSourceRole targetRole = DataSourceRole.valueOf(targetDsProps
                .getString("role"));

        TungstenProperties theCurrentMaster = null;

        try
        {
            // Failing to find a local primary is tolerated only for a relay. A relay then falls
            // back to the active master of a parent composite service. Every other role rethrows.
            theCurrentMaster = dataServiceGetPrimary(dataServiceName,
                    !isFailoverRecovery, false, false);
        }
        catch (ClusterManagerException e)
        {
            // If the datasource is a relay, we'll need to try
            // to recover to a remote master. In other cases,
            // we can't recover
            if (targetRole != DataSourceRole.relay)
                throw e;
            else
            {
                CLUtils
                        .println(
                                String
                                        .format("\nCould not identify a local relay to serve as the primary data source\n"
                                                + "We'll try to identify a remote master to recover from.\n"),
                                CLLogLevel.detailed);
            }
        }

        // If the datasource is a relay, we'll need to find whether there is
        // a remote master available to recover.
        if (targetRole == DataSourceRole.relay && theCurrentMaster == null
                && !isFailoverRecovery)
        {
            // Only a non-composite service can have a parent. A null result leaves
            // theCurrentMaster null, and recoverToRelay stays false.
            String parentCompositeService = dataSourceGetParentService(
                    dataServiceName, dataSourceToRecoverName);

            if (parentCompositeService != null)
            {
                // Try to get the active primary from the parent composite
                // cluster
                TungstenProperties theCompositeMaster = dataServiceGetActivePrimary(
                        parentCompositeService,
                        DataSourceRole.master.toString());

                String theCompositeMasterName = theCompositeMaster
                        .getString("name");

                // The composite's active master is itself a data service, so its name is passed as
                // both the service name and the data source name in this lookup.
                theCurrentMaster = dispatchMgr.dataServiceGetActivePrimary(
                        theCompositeMasterName, theCompositeMasterName,
                        DataSourceRole.master);

                // recoverToRelay is set only when the remote lookup actually returned a master.
                if (theCurrentMaster != null)
                    recoverToRelay = true;
            }
        }

        // Make sure we go back to the original policy manager mode
        // at the end of the recovery
        String prevMode = policyManagerGetMode();

        try
        {
            // Maintenance mode is set before any change to the data source, and the finally block
            // restores prevMode on every exit, including each "Recovery was rolled back"
            // exception. The earlier checks on the manager and the master run before this, so a
            // failure there leaves the mode untouched.
            CLUtils.println("SET POLICY " + policyManagerSetMode("maintenance"),
                    CLLogLevel.detailed);

            // Make sure the master is online and is not the data source being
            // recovered.
            if (!isFailoverRecovery)
            {
                try
                {
                    // These master checks run only for a normal recovery; a failover recovery
                    // skips them.
                    if ((theCurrentMaster == null)
                            || (!theCurrentMaster.getString("state").equals(
                                    ResourceState.ONLINE.toString())))
                    {
                        throw new ClusterManagerException(
                                "The master datasource is not currently online or there is no master.\n"
                                        + "Recovery is designed for cases when the master is ONLINE\n"
                                        + "and you are trying to recover a FAILED or SHUNNED datasource.");
                    }

                    // compareTo == 0 is an exact, case-sensitive name match.
                    if (dataSourceToRecoverName.compareTo(theCurrentMaster
                            .getString("name")) == 0)
                    {
                        throw new ClusterManagerException(
                                "ERROR: You are trying to recover an ONLINE master.\n"
                                        + "Recovery is designed for cases when the master is ONLINE\n"
                                        + "to recover a FAILED or SHUNNED slave.");
                    }
                }
                catch (Exception e)
                {
                    // Any exception from the checks above, including the two thrown there, becomes
                    // this one message. The original cause is logged only at debug level.
                    if (logger.isDebugEnabled())
                        logger.debug("Failed to access master replicator: "
                                + e.getMessage(), e);
                    throw new ClusterManagerException(
                            "INFO: CURRENT MASTER REPLICATOR IS UNAVAILABLE");
                }
            }

            String primaryDataServiceName = theCurrentMaster
                    .getString("dataServiceName");
            String primaryDataSourceName = theCurrentMaster.getString("name");

            // Check if the master is active and is able to complete a transfer.
            if (!checkReplicator(primaryDataServiceName, primaryDataSourceName))
            {
                throw new ClusterManagerException(
                        String
                                .format(
                                        "PRIMARY REPLICATOR '%s' IS NOT AVAILABLE.\n"
                                                + "UNABLE TO CONTINUE WITH RECOVERY. RECOVERY WAS ROLLED BACK.",
                                        primaryDataSourceName));
            }

            // Put master replicator online if it is not already.
            if (dispatchMgr.replicatorGetState(primaryDataServiceName,
                    primaryDataSourceName) != ResourceState.ONLINE)
            {
                // The master replicator must be online before the slave is shunned and pointed at
                // it.
                CLUtils.println(dispatchMgr.replicatorOnline(
                        primaryDataServiceName, primaryDataSourceName, false,
                        false), CLLogLevel.detailed);
            }

            /*
             * If recovering a MySQL datasource, make sure we can connect to the
             * data server. This should be done regardless of the role of the
             * slave we are recovering
             */
            if (slaveToRecover.getVendor().equals("mysql")
                    && !checkDataServer(slaveToRecover.getName(),
                            slaveToRecover.getVendor()))
            {
                // The data server connection is checked only for the mysql vendor. Other vendors
                // go straight to the replicator check.
                CLUtils
                        .println("Unable to continue with recovery because data server is not available.");
                throw new ClusterManagerException("Recovery was rolled back");
            }
            
            // Both the data server and the slave's replicator are checked before the shun. A
            // failure up to this point leaves the data source's state as it was.
            if (!checkReplicator(dataServiceName, slaveToRecover.getName()))
            {
                CLUtils
                        .println(String
                                .format(
                                        "No replicator is running or could be started on host '%s'.",
                                        slaveToRecover.getName()));
                throw new ClusterManagerException("Recovery was rolled back");
            }

            // Shun the recovering slave to stop traffic.
            CLUtils.println(dataSourceShun(dataServiceName, slaveToRecover
                    .getName(), "SHUNNED-FOR-RECOVERY", "--", false),
                    CLLogLevel.detailed);
            // From here on, a failure can leave the data source shunned as SHUNNED-FOR-RECOVERY.
            // The role-change failures re-shun it as ROLLED-BACK-RECOVERY before throwing.
            slaveName = slaveToRecover.getName();

            CLUtils
                    .println(
                            String
                                    .format("RECOVERING '%s' TO A %s USING '%s' AS THE MASTER",
                                            dataSourceFQN(dataServiceName,
                                                    dataSourceToRecoverName),
                                            recoverToRelay
                                                    ? "RELAY"
                                                    : (toStandby
                                                            ? "STANDBY"
                                                            : "SLAVE"),
                                            dataSourceFQN(
                                                    theCurrentMaster
                                                            .getString("dataServiceName"),
                                                    theCurrentMaster
                                                            .getString("name"))),
                            CLLogLevel.normal);

            CLUtils.println(String.format(
                    "SETTING REPLICATOR '%s' TO '%s'",
                    dataSourceFQN(dataServiceName, slaveName),
                    ResourceState.OFFLINE), CLLogLevel.detailed);

            // Put slave replicator offline
            try
            {
                // The slave replicator goes offline before any role or master change. It is
                // brought back online only after the role and master have been set.
                CLUtils
                        .println(replicatorOffline(dataServiceName, slaveName),
                                CLLogLevel.detailed);
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "REPLICATORS OFFLINE: Recovery is rolling back.\n%s",
                        e.getLocalizedMessage()));
                throw new ClusterManagerException("Recovery was rolled back");
            }

            // If not recovering as a relay, set the role accordingly

            if (!recoverToRelay)
            {
                // If we have not chosen to recover to a standby, we recover to
                // a
                // slave
                if (!toStandby)
                {
                    // The role is compared as a string with the enum's toString. An exact match
                    // skips the data source role change.
                    if (!slaveToRecover.getRole().equals(
                            DataSourceRole.slave.toString()))
                    {
                        CLUtils.println(String.format(
                                "SETTING THE ROLE OF DATASOURCE '%s' FROM '%s' TO '%s'",
                                dataSourceFQN(dataServiceName, slaveName),
                                slaveToRecover.getRole(), DataSourceRole.slave));

                        try
                        {
                            CLUtils.println(dataSourceToSlave(dataServiceName,
                                    slaveName), CLLogLevel.detailed);
                        }
                        catch (Exception e)
                        {
                            CLUtils
                                    .println(String
                                            .format(
                                                    "DS TO SLAVE: Recovery is rolling back.\n%s",
                                                    e
                                                            .getLocalizedMessage()));
                            dataSourceShun(dataServiceName, slaveName,
                                    "ROLLED-BACK-RECOVERY", "--", true);
                            throw new ClusterManagerException(
                                    "Recovery was rolled back");
                        }
                    }
                }
                // If we are recovering to a standby, we make sure the data
                // source is a standby
                else
                {
                    if (!slaveToRecover.getRole().equals(
                            DataSourceRole.standby.toString()))
                    {
                        CLUtils
                                .println(String
                                        .format(
                                                "SETTING THE ROLE OF DATASOURCE '%s' FROM '%s' TO '%s'",
                                                dataSourceFQN(dataServiceName,
                                                        slaveName),
                                                slaveToRecover.getRole(),
                                                DataSourceRole.standby));

                        try
                        {
                            CLUtils.println(dataSourceToStandby(
                                    dataServiceName, slaveName),
                                    CLLogLevel.detailed);
                        }
                        catch (Exception e)
                        {
                            CLUtils
                                    .println(String
                                            .format(
                                                    "DS TO SLAVE: Recovery is rolling back.\n%s",
                                                    e
                                                            .getLocalizedMessage()));
                            dataSourceShun(dataServiceName, slaveName,
                                    "ROLLED-BACK-RECOVERY", "--", true);
                            throw new ClusterManagerException(
                                    "Recovery was rolled back");
                        }
                    }
                }

                // If the slave to recover is configured to a different master
                // then reassign it.
                String slavesMaster = replicatorManagerProxy
                        .getMaster(slaveName);
                // Reassignment happens whenever the replicator reports a different master name. A
                // null answer from getMaster also counts as different, because equals(null) is
                // false.
                if (!theCurrentMaster.getString("name").equals(slavesMaster))
                {
                    CLUtils.println(String.format(
                            "SETTING THE ROLE OF REPLICATOR '%s' FROM '%s' TO '%s'",
                            dataSourceFQN(dataServiceName, slaveName),
                            slaveToRecover.getRole(), DataSourceRole.slave),
                            CLLogLevel.detailed);

                    try
                    {
                        CLUtils.println(replicatorToSlave(dataServiceName,
                                slaveName, theCurrentMaster.getString("name")),
                                CLLogLevel.detailed);
                    }
                    catch (Exception e)
                    {
                        CLUtils
                                .println(String
                                        .format(
                                                "REPLICATOR ROLE CHANGE: Recovery is rolling back.\n%s",
                                                e.getLocalizedMessage()));
                        throw new ClusterManagerException(
                                "Recovery was rolled back");
                    }
                }

                // Otherwise, we recover as a relay and make sure we have the
                // right role and the replicator is connected to the remote
                // master
            }
            else
            {
                // Make sure the datasource is a relay
                if (!slaveToRecover.getRole().equals(
                        DataSourceRole.relay.toString()))
                {
                    CLUtils.println(String.format(
                            "SETTING THE ROLE OF DATASOURCE '%s' FROM '%s' TO '%s'",
                            dataSourceFQN(dataServiceName, slaveName),
                            slaveToRecover.getRole(), DataSourceRole.relay),
                            CLLogLevel.detailed);

                    try
                    {
                        CLUtils.println(dataSourceToRelay(dataServiceName,
                                slaveName));
                    }
                    catch (Exception e)
                    {
                        CLUtils.println(String.format(
                                "DS TO RELAY: Recovery is rolling back.\n%s", e
                                        .getLocalizedMessage()));
                        dataSourceShun(dataServiceName, slaveName,
                                "ROLLED-BACK-RECOVERY", "--", true);
                        throw new ClusterManagerException(
                                "Recovery was rolled back");
                    }
                }

                // The relay is pointed at the remote master by host, not by name.
                // replicatorToRelay is called even when the replicator already follows that host.
                String remoteMasterHost = theCurrentMaster.getString("host");
                // Now make sure the replicator is connected to the right remote
                // master (we do want to force it even if this is already the
                // master)
                CLUtils
                        .println(String
                                .format(
                                        "SETTING THE ROLE OF REPLICATOR '%s' TO '%s' OF '%s'",
                                        dataSourceFQN(dataServiceName, slaveName),
                                        DataSourceRole.relay, remoteMasterHost),
                                CLLogLevel.detailed);
                try
                {
                    replicatorToRelay(dataServiceName, slaveName,
                            remoteMasterHost);
                }
                catch (Exception e)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "REPLICATOR TO RELAY: Recovery is rolling back.\n%s",
                                            e.getLocalizedMessage()));
                    throw new ClusterManagerException(
                            "Recovery was rolled back");
                }
            }

            // Put slave replicator online
            try
            {
                // Asynchronously for a failover recovery.
                CLUtils.println(replicatorOnline(dataServiceName, slaveName,
                        isFailoverRecovery, false), CLLogLevel.detailed);
            }
            catch (Exception e)
            {
                // After a failure, the replicator status is read to get its pending exception
                // text.
                TungstenProperties statusProps = replicatorStatus(
                        dataServiceName, slaveName);

                // See if the replicator exception is "Log epoch numbers do not
                // match",
                // in which case we should not offer a solution for restore
                String replicatorException = statusProps
                        .getString("pendingExceptionMessage");

                String message = null;

                // An epoch mismatch gets a message explaining diverged transactions. Any other
                // failure includes the exception text. Both messages point to a restore.
                if (replicatorException != null
                        && replicatorException
                                .contains("Log epoch numbers do not match"))
                    throw new ClusterManagerException(
                            String
                                    .format(
                                            "\nRecovery failed because the failed master has applied transactions which\n"
                                                    + "were not applied on the current master.  This problem is inherent with\n"
                                                    + "asynchronous replication and is one expected outcome of recovery.\n\n"
                                                    + "Provided you have a recent backup available, you can try to restore\n"
                                                    + "the data source by executing the following command:\n\n"
                                                    + "    datasource %s restore",
                                            slaveName));

                message = String
                        .format(
                                "\nRecovery failed because of the following replicator exception:\n"
                                        + "%s\n"
                                        + "Provided you have a recent backup available, you can restore this\n"
                                        + "data source by issuing the following command:\n\n"
                                        + "datasource %s restore", e, slaveName);

                throw new ClusterManagerException(message);
            }

            // Welcome recovering slave.
            CLUtils.println(String.format("WELCOMING SHUNNED DATASOURCE '%s'",
                    dataSourceFQN(dataServiceName, slaveName)),
                    CLLogLevel.detailed);

            try
            {
                // The slave is welcomed only after its replicator is back online.
                CLUtils.println(dataSourceWelcome(dataServiceName, slaveName,
                        false, true));
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "DATASOURCE WELCOME: Recovery is rolling back.\n%s", e
                                .getLocalizedMessage()));
                throw new ClusterManagerException("Recovery was rolled back");
            }

            // Make slave ONLINE if it is not a standby.
            if (!toStandby)
            {
                // A standby is welcomed but never put online here.
                try
                {
                    // In automatic mode with policy.recover.offline.datasources
                    // set, wait for the data source to come online; otherwise
                    // put it online here.
                    if (serviceMgrHelper.getPolicyManagerMode().equals(
                            "AUTOMATIC")
                            && (!serviceMgrHelper.getPolicyManagerMode().equals(
                                    "AUTOMATIC") || clusterGetBooleanProperty(
                                    "policy.recover.offline.datasources",
                                    false)))
                    {
                        // Reached only when the mode is AUTOMATIC and
                        // policy.recover.offline.datasources is true, because the inner clause
                        // reduces to that property once the mode is AUTOMATIC. A failover recovery
                        // skips the wait entirely. The wait timeout is 60 * 1000 = 60000.
                        if (!isFailoverRecovery)
                        {
                            // Wait for recovery to be complete (in which case
                            // its state will be ONLINE)
                            CLUtils.println(dataSourceWaitForState(
                                    dataServiceName, slaveName,
                                    ResourceState.ONLINE, 60 * 1000),
                                    CLLogLevel.detailed);
                        }
                    }
                    else
                    {
                        // Outside automatic mode with that property set, the data source is put
                        // online directly.
                        CLUtils
                                .println(dataSourceOnline(dataServiceName,
                                        slaveName, true), CLLogLevel.detailed);
                    }
                }
                catch (Exception e)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "DATASOURCE WELCOME: Recovery is rolling back.\n%s",
                                            e.getLocalizedMessage()));
                    throw new ClusterManagerException(
                            "Recovery was rolled back");
                }
            }

        }
        finally
        {
            // Reset the policy manager mode to whatever it was
            // originally
            CLUtils.println("SET POLICY " + policyManagerSetMode(prevMode),
                    CLLogLevel.detailed);
        }

        // Reaching this line means the shun step ran, so slaveName is set.
        return String
                .format("RECOVERY OF '%s' WAS SUCCESSFUL", dataSourceFQN(
                        dataServiceName, slaveName), CLLogLevel.normal);
    }

    /**
     * Sets all data sources in a cluster on or offline.
     */
    public String allDataSourcesToState(String dataServiceName, boolean online)
            throws ClusterManagerException
    {
        // toState is used only in the summary line.
        String toState = online
                ? ResourceState.ONLINE.toString()
                : ResourceState.OFFLINE.toString();
        StringBuilder builder = new StringBuilder();
        for (TungstenProperties ds : routerManagerProxy.getDataSourceMap(
                dataServiceName).values())
        {
            // valueOf throws if a data source reports a state that is not a ResourceState name.
            ResourceState currentState = ResourceState.valueOf(ds
                    .getString("state"));
            // Only OFFLINE-to-ONLINE and ONLINE-to-OFFLINE transitions are made; a data source in
            // any other state is left as it is. An empty map yields only the summary line.
            if (online && currentState == ResourceState.OFFLINE)
                builder.append(
                        dataSourceOnline(dataServiceName, ds.getString("name"),
                                false)).append("\n");
            else if (!online && currentState == ResourceState.ONLINE)
                builder.append(
                        dataSourceOffline(dataServiceName,
                                ds.getString("name"), false)).append("\n");
        }

        builder.append(String.format("The cluster is now %s", toState));
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Returns true if a datasource can be reached. Returns false if a
     * connectivity cannot be established.
     */
    public boolean dataSourcePing(String dsName, int timeoutSecs)
            throws ClusterManagerException
    {
        // Looks the data source up in the clusterName field, not in a service passed by the
        // caller.
        DataSource ds = dataSourceGet(clusterName, dsName);
        // Credentials come from the global replicator properties, so they are the same for every
        // data source. A missing or empty user or password stops the ping before any connection is
        // tried.
        String dbUser = configService.getReplicatorProperty("replicator.global.db.user");
        String dbPassword = configService.getReplicatorProperty("replicator.global.db.password");
        
        if (dbUser == null || dbUser.length() == 0 || dbPassword == null || dbPassword.length() == 0)
            throw new ClusterManagerException("username or password for this data source is not available");
        
        if (ds.getVendor().equals("mysql"))
        {
            // parseInt throws NumberFormatException if the port property is missing or not
            // numeric.
            int port = Integer.parseInt(configService.getReplicatorProperty("replicator.extractor.dbms.port"));
            String dbName = configService.getReplicatorProperty("replicator.schema");
            String url = ds.getUrl();
            url = url.replace("${DBNAME}", dbName);
            // The timeout is converted to milliseconds; for example, timeoutSecs 10 gives 10000.
            return mysqlDataSourceIsAlive(ds.getHost(), port, dbUser,
                    dbPassword, "mysql", "select 1", timeoutSecs * 1000);
        }
        else if (ds.getVendor().equals("postgresql"))
        {
            // PostgreSQL is always probed against the database postgres, substituted into the data
            // source URL.
            String dbName="postgres";
            int port=-1;
            return genericDataSourceIsAlive(ds.getHost(), port, dbUser,
                        dbPassword, dbName, "select 1", timeoutSecs * 1000, ds);
        }
        else
            throw new ClusterManagerException(String.format(
                    "Cannot generate ping for unknown dbms vendor '%s'", ds
                            .getVendor()));
    }
    /**
     * Connects through DriverManager using the data source URL, with ${DBNAME} replaced by dbName.
     * Any SQLException gives false rather than an exception.
     */
    private boolean genericDataSourceIsAlive(String hostname, int port, String dbUser, String dbPassword,
    										 String dbName, String query, int timeoutMsecs, DataSource ds) 
    {
        String url = ds.getUrl();
        url = url.replace("${DBNAME}", dbName);
        
        Connection conn = null;
        Statement stmt = null;
        
        try 
        {
	          // A non-positive timeout is reported as 10000; for example, timeoutSecs 0 gives 0 ms
	          // here, which prints as 10000.
	          int queryTimeout = (timeoutMsecs > 0 ? timeoutMsecs : 10000);
	          CLUtils.println(String.format("Pinging database server, timeout=%d using url %s", queryTimeout, url));
	          conn = DriverManager.getConnection(url, dbUser, dbPassword);
	          stmt = conn.createStatement();
	          // A null statement is treated as an unresponsive server.
	          if (stmt == null)
	          {
	        	  CLUtils.println(String.format("Database server %s is UNRESPONSIVE - NULL statement", dbName));
	        	  return false;
	          }
	          // The result is not read; a successful execution is enough to count as alive.
	          stmt.executeQuery(query);
	          CLUtils.println(String.format("Database server %s is ALIVE", dbName));
	          return true;
	     } 
        catch (SQLException e) 
        {
        	CLUtils.println(String.format("Database server %s is UNRESPONSIVE - Exception\n%s", dbName, e));
        	return false;
	     } 
        finally
        {
	          // The statement is closed before the connection. Close errors are ignored, so they
	          // cannot change the result already chosen.
	          try 
	          {
	        	  if (stmt != null)
	        		  stmt.close();
	        	  if (conn != null)
	        		  conn.close();
	          } 
	          catch (SQLException e) {}
        }				    	
	}

    /**
     * Returns the result of MySQLIOs.isAlive unchanged. dataSourcePing passes the timeout in
     * milliseconds.
     */
    public boolean mysqlDataSourceIsAlive(String hostname, int port,
            String user, String password, String database, String query,
            int timeout)
    {
        return MySQLIOs.isAlive(hostname, port, user, password, database,
                query, timeout);
    }

    // Get DataSource object representing the local data service.
    public DataSource dataSourceGetLocal(String clusterName,
            String dataSourceName) throws ClusterManagerException
    {
        Map<String, TungstenProperties> response = null;

        response = routerManagerProxy
                .getDataSourceMapLocal(clusterName);

        return (new DataSource(response.get(dataSourceName)));
    }

    // Get DataSource object representing the configured data service.
    public DataSource dataSourceGet(String clusterName, String dataSourceName)
            throws ClusterManagerException
    {
        Map<String, TungstenProperties> response = null;

        response = routerManagerProxy
                .getDataSourceMap(clusterName);

        // A null map, an empty map and an absent name all produce the same not-found message.
        if (response != null && response.size() != 0)
        {
        	TungstenProperties dsProps = response.get(dataSourceName);
        	if (dsProps == null)
        		throw new ClusterManagerException(String.format("Data Source '%s' not found in service '%s'", dataSourceName, clusterName));
        	
            return (new DataSource(response.get(dataSourceName)));
        }
        else
            throw new ClusterManagerException(String.format(
                    "Data Source '%s' not found in service '%s'", dataSourceName,
                    clusterName));
    }

    /**
     * Returns the composite service that lists dataServiceName among its data sources. A composite
     * service has no parent, so it returns null. Only the services listed for this manager's
     * member are searched, and the first match wins.
     */
    public String dataSourceGetParentService(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        // This is not an error.
        if (clusterIsCompositeDataService(dataServiceName))
            return null;

        for (String theDataServiceName : configHelper
                .getUnifiedDataServicesList(serviceMgr.getMemberName()))
        {
            if (clusterIsCompositeDataService(theDataServiceName))
            {
                for (TungstenProperties compositeDataSource : dataSourceGetMap(
                        theDataServiceName).values())
                {
                    if (compositeDataSource.getString("name").equals(
                            dataServiceName))
                        return theDataServiceName;
                }
            }
        }

        return null;
    }

    public Map<String, TungstenProperties> dataSourceGetChildren(
            String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        DataSource ds = dataSourceGet(dataServiceName, dataSourceName);

        if (ds == null)
            throw new ClusterManagerException(String.format(
                    "data source '%s' does not exist", dataSourceFQN(
                            dataServiceName, dataSourceName)));

        // The children are the data sources of the composite service itself. dataSourceName is
        // used only for the existence check and the error text.
        if (!clusterIsCompositeDataService(dataServiceName))
            throw new ClusterManagerException(String.format(
                    "data source '%s' is not composite", dataSourceFQN(
                            dataServiceName, dataSourceName)));

        return dataSourceGetMap(dataServiceName);
    }

    // Get DataSource properties representing the configured data service.
    public TungstenProperties dataSourceStatus(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        return routerManagerProxy.getDataSourceProperties(dataServiceName,
                dataSourceName);
    }

    public Map<String, TungstenProperties> dataSourceGetMap(
            String dataServiceName) throws ClusterManagerException
    {
        return routerManagerProxy.getDataSourceMap(dataServiceName);
    }

    public Map<String, TungstenProperties> dataSourceGetMapLocal(
            String dataServiceName) throws ClusterManagerException
    {
        return routerManagerProxy.getDataSourceMapLocal(dataServiceName);
    }

    public DataSource dataSourceCreate(TungstenProperties dsProps)
            throws ClusterManagerException
    {
        if (dsProps != null)
        {
            // The data source is stored under the clusterName field. Null properties are rejected
            // before any proxy call.
            routerManagerProxy.updateDs(clusterName, dsProps, true);
            logger.info(String.format("DataSource %s was created", dsProps
                    .getString("name")));
            return new DataSource(dsProps);
        }
        else
            throw new ClusterManagerException(
                    "Cannot create a new DataSource with null properties");
    }

    /*
     * Runs VIP, read-only and role commands for data sources. It works through the service manager's
     * properties and the router manager proxy.
     */

    private String dataSourceCheckReadOnly(TungstenProperties ds)
            throws ClusterManagerException
    {
        // postgresql data sources skip read-only handling entirely and return null.
        if (ds.getString("vendor").equals("postgresql"))
        {
            return null;
        }
        
        String dataSourceName = ds.getString("name");
        String dsRole = ds.getString("role");
        
        // An inactive manager throws even when read-only handling is switched off, because this
        // check runs before manager.readOnlySlaves is read.
        if (clusterMemberIsActive(dataSourceName) == false)
        {
            throw new ClusterManagerException(String.format(
                    "No manager is available to set read-only status for '%s'", dataSourceName));
        }
        
        // With manager.readOnlySlaves off, the server is left untouched and null is returned.
        if (!serviceMgr.getManagerProperties().getBoolean(
                "manager.readOnlySlaves"))
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // The master gets the mysql_readonly service stopped (read/write). Every other role gets
        // it started (read-only).
        if (dsRole.equals(DataSourceRole.master.toString()))
        {
            builder.append(String.format(
                    "Setting server for data source '%s' to READ/WRITE\n",
                    dataSourceName));
            builder.append(clusterServiceCommand(dataSourceName + "/mysql_readonly", "stop"));
        }
        else
        {
            builder.append(String.format(
                    "Setting server for data source '%s' to READ-ONLY\n",
                    dataSourceName));
            builder.append(clusterServiceCommand(dataSourceName + "/mysql_readonly", "start"));
        }

        return builder.toString().trim();
    }

    private String dataSourceVIPCommand(String command, String bindHost,
            TungstenProperties dsProps) throws ClusterManagerException
    {
        TungstenProperties managerProps = serviceMgr.getManagerProperties();
        String propsPath = String.format("%s%sconf%smanager.properties",
                System.getProperty("manager.home"), File.separator,
                File.separator);

        String sudo = managerProps.getString("manager.sudoCommandPrefix", null,
                true);

        String ifconfig_path = managerProps.getString("vip.ifconfig_path",
                null, true);
        if (ifconfig_path.trim().length() == 0)
        {
            throw new ClusterManagerException(
                    "\nThe path to 'ifconfig' is not correctly defined in your manager configuration.\n"
                            + String.format(
                                    "Check the definition of the %s property in %s\n",
                                    "vip.ifconfig_path", propsPath));
        }

        String arp_path = managerProps.getString("vip.arp_path", null, true);
        if (arp_path.trim().length() == 0)
        {
            throw new ClusterManagerException(
                    "\nThe path to 'arp' is not correctly defined in your manager configuration.\n"
                            + String.format(
                                    "Check the definition of the '%s' property in:\n%s\n",
                                    "vip.arp_path", propsPath));
        }

        String helper_path = managerProps.getString(
                "vip.vip_management_helper", null, true);

        String iface = dsProps.getString("vipInterface", null, true);
        String ip_address = dsProps.getString("vipAddress", null, true);
        int netmaskLoc = ip_address.indexOf("netmask");
        String netmask = "255.255.255.0";
        if (netmaskLoc != -1)
        {
            // Split an optional "netmask" suffix off the address
            netmask = ip_address
                    .substring(netmaskLoc + "netmask".length())
                    .trim();
            ip_address = ip_address.substring(0, netmaskLoc).trim();
        }

        String dataSourceName = dsProps.getString("name");

        String vipCommand = String.format("%s %s %s %s %s %s %s %s %s",
                helper_path, command, bindHost, sudo, ifconfig_path, arp_path,
                ip_address, netmask, iface).trim();

        Map<String, OSCommandResult> commandResult = executeOSCommand(
                dataSourceName, vipCommand);
        // The command results are keyed by data source name, so the lookup must use the same name
        // the command was run under.
        OSCommandResult hostResult = commandResult.get(dataSourceName);

        // A non-zero exit aborts with the full command line and its output, so callers never get a
        // partial success string.
        if (hostResult.getExitCode() != 0)
            throw new ClusterManagerException(String.format(
                    "Command failed: '%s'\n%s", vipCommand,
                    hostResult.getMessages()));

        return hostResult.getMessages();
    }

    public boolean clusterVIPIsFailSafe()
    {
        return serviceMgr.getManagerProperties().getBoolean(
                "manager.vip.isFailSafe");
    }

    /**
     * This uses the cluster this helper was built for, not a service name passed in by the caller.
     */
    public String dataSourceVIPRefresh(String bindHost)
            throws ClusterManagerException
    {
        if (clusterVIPIsEnabled() == false)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        Map<String, TungstenProperties> dsMap = dataSourceGetMap(clusterName);

        if (dsMap == null)
        {
            return null;
        }

        for (String key : dsMap.keySet())
        {
            builder.append(String.format("Refreshing VIP on host %s\n", key));
            TungstenProperties dsProps = dsMap.get(key);

            // Each host is wrapped separately, so a failure on one host becomes a WARNING line and
            // the remaining hosts are still refreshed.
            try
            {
                builder.append(dataSourceVIPCommand("refresh", bindHost,
                        dsProps));
            }
            catch (Exception e)
            {
                builder.append(
                        String.format(
                                "WARNING: EXCEPTION WHILE REFRESHING VIP ON HOST '%s'\n%s\n",
                                key, e.getLocalizedMessage()));
            }
        }

        return builder.toString();
    }

    public String dataSourceVIPBind(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        if (clusterVIPIsEnabled() == false)
        {
            return null;
        }

        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        TungstenProperties currentMaster = routerManagerProxy
                .getCurrentMaster();

        if (currentMaster == null)
        {
            throw new ClusterManagerException("There is no current master");
        }

        // Only the data source the router currently reports as master may take the VIP.
        if (dataSourceName.equals(currentMaster.getString("name")) == false)
        {
            throw new ClusterManagerException(String.format(
                    "Datasource '%s' is not the current master", dataSourceName));
        }

        StringBuilder builder = new StringBuilder();
        // An already-bound flag only adds a warning; the bind command still runs.
        if (dsProps.getBoolean("vipIsBound"))
        {
            builder.append(String.format(
                    "Warning: VIP appears already bound for DataSource '%s'\n",
                    dataSourceName));
        }

        // The current master supplies both the bind host name and the VIP address.
        builder.append(dataSourceVIPCommand("bind", currentMaster, dsProps));

        return builder.toString();
    }

    /**
     * Unlike the overload above, the address and netmask come from bindHostProps. The interface
     * and the host that runs the command come from targetDsProps. This lets one master's VIP be
     * bound, released or refreshed on another data source's host.
     */
    private String dataSourceVIPCommand(String command,
            TungstenProperties bindHostProps, TungstenProperties targetDsProps)
            throws ClusterManagerException
    {
        TungstenProperties managerProps = serviceMgr.getManagerProperties();

        String sudo = managerProps.getString("manager.sudoCommandPrefix", null,
                true);

        String bindHost = bindHostProps.getString("name");

        String ifconfig_path = managerProps.getString("vip.ifconfig_path",
                null, true);
        String arp_path = managerProps.getString("vip.arp_path", null, true);
        String helper_path = managerProps.getString(
                "vip.vip_management_helper", null, true);

        String iface = targetDsProps.getString("vipInterface", null, true);
        String ip_address = bindHostProps.getString("vipAddress", null, true);
        // Same split as in the other overload: everything after "netmask" becomes the netmask, and
        // the default is 255.255.255.0.
        int netmaskLoc = ip_address.indexOf("netmask");
        String netmask = "255.255.255.0";
        if (netmaskLoc != -1)
        {
            // Split an optional "netmask" suffix off the address
            netmask = ip_address
                    .substring(netmaskLoc + "netmask".length())
                    .trim();
            ip_address = ip_address.substring(0, netmaskLoc).trim();
        }

        String dataSourceName = targetDsProps.getString("name");

        String vipCommand = String.format("%s %s %s %s %s %s %s %s %s",
                helper_path, command, bindHost, sudo, ifconfig_path, arp_path,
                ip_address, netmask, iface).trim();

        Map<String, OSCommandResult> commandResult = executeOSCommand(
                dataSourceName, vipCommand);
        OSCommandResult hostResult = commandResult.get(dataSourceName);

        if (hostResult.getExitCode() != 0)
            throw new ClusterManagerException(String.format(
                    "Command failed: '%s'\n%s", vipCommand,
                    hostResult.getMessages()));

        return hostResult.getMessages();
    }

    public boolean dataSourceVIPIsEnabled(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        TungstenProperties managerProps = serviceMgr.getManagerProperties();

        String sudo = managerProps.getString("manager.sudoCommandPrefix", null,
                true);

        String ifconfig_path = managerProps.getString("vip.ifconfig_path",
                null, true);

        String iface = dsProps.getString("vipInterface", null, true);

        String vipAddress = dsProps.getString("vipAddress", null, true);
        int netmaskLoc = vipAddress.indexOf("netmask");
        if (netmaskLoc != -1)
        {
            vipAddress = vipAddress.substring(0, netmaskLoc).trim();
        }

        String checkVIPCommand = String.format("%s %s %s", sudo, ifconfig_path,
                iface, vipAddress).trim();

        Map<String, OSCommandResult> commandResult = executeOSCommand(
                dataSourceName, checkVIPCommand);
        OSCommandResult hostResult = commandResult.get(dataSourceName);

        // A failed ifconfig call counts as not bound rather than raising an error.
        if (hostResult.getExitCode() != 0)
        {
            return false;
        }

        // Binding is judged only by the text "inet addr:<vip>" in the ifconfig output. Output in
        // any other layout reads as not bound.
        if (hostResult.getMessages().contains(
                String.format("inet addr:%s", vipAddress)))
        {
            return true;
        }
        return false;
    }

    public boolean clusterVIPIsConsistent() throws ClusterManagerException
    {
        Map<String, TungstenProperties> dsMap = dataSourceGetMap(clusterName);

        int inconsistencies = 0;

        boolean vipsInUse = clusterVIPIsEnabled();

        CLUtils.println(String.format("VIP MANAGEMENT IS %s",
                vipsInUse ? "ENABLED" : "DISABLED"));

        for (TungstenProperties dsProps : dsMap.values())
        {
            String dataSourceName = dsProps.getString("name");
            boolean dsVIPBound = dsProps.getBoolean("vipIsBound");
            String vipAddress = dsProps.getString("vipAddress");
            String vipInterface = dsProps.getString("vipInterface");
            String state = dsProps.getString("state");
            String role = dsProps.getString("role");

            // Members without an active manager are only logged at detailed level. They are
            // neither probed nor counted.
            if (clusterMemberIsActive(dataSourceName) == false)
            {
                CLUtils.println(
                        String.format(
                                "SKIPPING %s(%s:%s), VIP(%s:%s, %s) : MANAGER NOT AVAILABLE",
                                dataSourceName, role, state, vipInterface,
                                vipAddress, dsVIPBound ? "BOUND" : "NOT BOUND"),
                        CLLogLevel.detailed);
                continue;
            }

            boolean interfaceIsBound = dataSourceVIPIsEnabled(clusterName,
                    dsProps.getString("name"));

            CLUtils.println(String.format(
                    "CHECKING %s(%s:%s, VIP %s), VIP(%s:%s, %s)",
                    dataSourceName, role, state,
                    dsVIPBound ? "BOUND" : "NOT BOUND", vipInterface,
                    vipAddress, interfaceIsBound ? "BOUND" : "NOT BOUND"));

            // These two checks are exclusive, so at most one of them counts per data source. The
            // mismatch and state checks below count on their own, so one data source can add up to
            // three inconsistencies.
            if (interfaceIsBound && vipsInUse == false)
            {
                CLUtils.println("   INCONSISTENCY: VIPS ARE NOT IN USE BUT INTERFACE IS BOUND");
                inconsistencies++;
            }
            else if (dsVIPBound && vipsInUse == false)
            {
                CLUtils.println("   INCONSISTENCY: VIPS ARE NOT IN USE BUT DATASOURCE BOUND=true");
                inconsistencies++;
            }

            if (interfaceIsBound != dsVIPBound)
            {
                CLUtils.println(String.format(
                        "   INCONSISTENCY: INTERFACE BOUND=%s, DATASOURCE BOUND=%s",
                        interfaceIsBound, dsVIPBound));
                inconsistencies++;
            }

            // A bound interface is flagged only when the data source is neither master nor ONLINE.
            if (interfaceIsBound
                    && role.equals(DataSourceRole.master.toString()) == false
                    && state.equals(ResourceState.ONLINE.toString()) == false)
            {
                CLUtils.println(String.format(
                        "   INCONSISTENCY: INVALID DATASOURCE STATE %s(%s:%s)",
                        dataSourceName, role, state));
                inconsistencies++;
            }

        }

        if (inconsistencies > 0)
        {
            CLUtils.println(String.format(
                    "VIP IS NOT CONSISTENT: FOUND %d %s", inconsistencies,
                    inconsistencies == 1 ? "INCONSISTENCY" : "INCONSISTENCIES"));
        }
        else
        {
            CLUtils.println("VIP IS CONSISTENT");
        }

        // Returns true when at least one inconsistency was counted, and false when the pass found
        // none.
        return inconsistencies > 0;
    }

    public boolean clusterVIPIsEnabled()
    {
        return serviceMgr.getManagerProperties().getBoolean("vip.isEnabled");
    }

    public String dataSourceVIPRelease(String dataServiceName,
            String dataSourceName, TungstenProperties bindDsProps,
            boolean flushDsState) throws ClusterManagerException
    {
        if (clusterVIPIsEnabled() == false)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        // A data source not flagged as bound only gets a warning; the release command still runs.
        if (dsProps.getBoolean("vipIsBound") == false)
        {
            builder.append(String
                    .format("Warning: VIP does not appear to be bound for DataSource '%s'\n",
                            dataSourceName));
        }

        builder.append(dataSourceVIPCommand("release", bindDsProps, dsProps));

        if (flushDsState)
        {
            // The flag is cleared only after the release command succeeded, since a failed command
            // throws first. With flushDsState false, the stored state is left as it was.
            dsProps.setBoolean("vipIsBound", false);

            // Now flush out our new state.

            routerManagerProxy.updateDs(clusterName, dsProps, true);
        }

        return builder.toString();
    }

    public String clusterVIPRefresh(String dataServiceName,
            TungstenProperties bindDsProps) throws ClusterManagerException
    {
        if (clusterVIPIsEnabled() == false)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        Map<String, TungstenProperties> dsMap = dataSourceGetMap(dataServiceName);

        if (dsMap == null)
        {
            return null;
        }

        for (String key : dsMap.keySet())
        {
            builder.append(String.format("Refreshing VIP on host %s\n", key));
            TungstenProperties dsProps = dsMap.get(key);
            // Unlike dataSourceVIPRefresh, nothing is caught here. The first failing host throws,
            // and the hosts after it are not refreshed.
            builder.append(dataSourceVIPCommand("refresh", bindDsProps, dsProps));
        }

        return builder.toString();
    }

    // ------------------------------ //
    // DATASOURCE CONFIG COMMANDS
    // ------------------------------ //

    public String dataSourceRemove(String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {

        // The data source is fetched first (an unknown one is an error) so removeDs receives the
        // full properties, not just the name.
        routerManagerProxy.removeDs(dataServiceName,
                dataSourceGet(dataServiceName, dataSourceName).toProperties());
        return String.format("DataSource '%s' was removed", dataSourceName);
    }

    public String dataSourceUpdate(String dataServiceName,
            TungstenProperties ds) throws ClusterManagerException
    {
        routerManagerProxy.updateDs(dataServiceName, ds, true);
        return String.format("Datasource '%s' has been successfully updated",
                ds.getString("name"));
    }

    // ------------------------------ //
    // DATASOURCE ROLE COMMANDS
    // ------------------------------ //
    public String dataSourceToMaster(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        // Every role change except standby requires the data source to be out of the ONLINE state.
        if (dsProps.getString("state").equals(ResourceState.ONLINE.toString()))
            throw new ClusterManagerException(
                    String.format(
                            "DataSource '%s' must be OFFLINE/FAILED/SHUNNED before changing its role",
                            dataSourceName));

        TungstenProperties currentMaster = routerManagerProxy
                .getCurrentMaster(dataServiceName);

        // Force mode skips the existing-master check, so a second data source can be given the
        // master role.
        if (currentMaster != null && !isForceMode())
        {
            if (currentMaster.getString("name").equals(dataSourceName))
            {
                return String.format("DataSource '%s' is the current master",
                        dataSourceName);
            }
            else
            {
                throw new ClusterManagerException(
                        String.format(
                                "You cannot set DataSource '%s' to '%s' because\nDataSource '%s' is currently a '%s' ",
                                dataSourceName, DataSourceRole.master,
                                currentMaster.getString("name"),
                                DataSourceRole.master));
            }
        }

        // Force mode reapplies the master role even when it is already set.
        if (dsProps.getString("role").equals(DataSourceRole.master.toString())
                && !isForceMode())
        {
            return String.format("DataSource '%s' is already a '%s'",
                    dataSourceName, DataSourceRole.master);
        }

        routerManagerProxy.setRole(dataServiceName, dsProps,
                DataSourceRole.master.toString());

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("Datasource '%s' now has role '%s'",
                dataSourceName, DataSourceRole.master));

        return builder.toString();
    }

    public String dataSourceToRelay(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        if (dsProps.getString("state").equals(ResourceState.ONLINE.toString()))
            throw new ClusterManagerException(
                    String.format(
                            "DataSource '%s' must be OFFLINE/FAILED/SHUNNED before changing its role",
                            dataSourceName));

        // There is no force bypass here, so an existing relay is never re-set.
        if (dsProps.getString("role").equals(DataSourceRole.relay.toString()))
        {
            return String.format("DataSource '%s' is already a '%s'",
                    dataSourceName, DataSourceRole.relay);
        }

        routerManagerProxy.setRole(dataServiceName, dsProps,
                DataSourceRole.relay.toString());

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("Datasource '%s' now has role '%s'",
                dataSourceName, DataSourceRole.relay));

        return builder.toString();
    }

    public String dataSourceToSlave(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        if (dsProps.getString("state").equals(ResourceState.ONLINE.toString()))
            throw new ClusterManagerException(
                    String.format(
                            "DataSource '%s' must be OFFLINE/FAILED/SHUNNED before changing its role",
                            dataSourceName));

        if (dsProps.getString("role").equals(DataSourceRole.slave.toString())
                && !isForceMode())
        {
            return String.format("DataSource '%s' is already a '%s'",
                    dataSourceName, DataSourceRole.slave);
        }

        routerManagerProxy.setRole(dataServiceName, dsProps,
                DataSourceRole.slave.toString());

        return String.format("Datasource '%s' now has role '%s'",
                dataSourceName, DataSourceRole.slave);
    }

    public String dataSourceToStandby(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {

        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        // This check comes before the slave-only check, so an existing standby gets the "already"
        // message rather than "Only a slave".
        if (dsProps.getString("role").equals(DataSourceRole.standby.toString())
                && !isForceMode())
        {
            return String.format("DataSource '%s' is already a '%s'",
                    dataSourceName, DataSourceRole.standby);
        }

        if (dsProps.getString("role").equals(DataSourceRole.slave.toString()) == false)
        {
            return "Only a slave data source can be set to standby.";
        }

        // Refusals here and below return a message instead of throwing, so callers cannot tell
        // them from success by exceptions.
        if (dsProps.getString("state").equals(ResourceState.SHUNNED.toString()))
        {
            return "You cannot set a SHUNNED data source to standby.";
        }

        // The role is changed before the offline step. The state tested next was read before
        // setRole.
        routerManagerProxy.setRole(dataServiceName, dsProps,
                DataSourceRole.standby.toString());

        /* If the slave wasn't already OFFLINE, set it offline */
        if (dsProps.getString("state").equals(ResourceState.OFFLINE.toString()) == false)
        {
            // The offline result is printed rather than returned, so the caller only sees the role
            // message.
            CLUtils.println(dataSourceOffline(dataServiceName, dataSourceName,
                    false));
        }

        return String.format("Datasource '%s' now has role '%s'",
                dataSourceName, DataSourceRole.standby);
    }

    public String dataSourceSetArchive(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        // An ARCHIVE slave is a slave with precedence -1.
        if (dsProps.getString("role").equals(DataSourceRole.slave.toString())
                && dsProps.getInt("precedence") == -1 && !isForceMode())
        {
            return String.format("DataSource '%s' is already an ARCHIVE slave.",
                    dataSourceName);
        }

        if (dsProps.getString("role").equals(DataSourceRole.slave.toString()) == false)
        {
            return "Only a slave data source can be set to an ARCHIVE slave.";
        }

        if (dsProps.getString("state").equals(ResourceState.SHUNNED.toString()))
        {
            return "You cannot set a SHUNNED data source to an ARCHIVE slave.";
        }

        routerManagerProxy.setPrecedence(dataServiceName, dsProps, -1);

        return String.format("Datasource '%s' is now an ARCHIVE slave",
                dataSourceName);
    }

    public String dataSourceClearArchive(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        if (dsProps.getString("role").equals(DataSourceRole.slave.toString())
                && dsProps.getInt("precedence") != -1 && !isForceMode())
        {
            return String.format("DataSource '%s' is not an ARCHIVE slave.",
                    dataSourceName);
        }

        if (dsProps.getString("role").equals(DataSourceRole.slave.toString()) == false)
        {
            return "Only a slave data source can be an ARCHIVE slave.";
        }

        // Clearing archive always sets precedence 99; any precedence the slave had before
        // archiving is not restored.
        routerManagerProxy.setPrecedence(dataServiceName, dsProps, 99);

        return String.format("Datasource '%s' is no longer an ARCHIVE slave",
                dataSourceName);
    }

    /*
     * Manages commands to a cluster.
     */

    /**
     * Responsible for setting a Data Source ONLINE. Applies only to master and
     * slave data sources. The data source must be in state OFFLINE and, unless
     * composite, its role must match the replicator role.
     * 
     * If the role is 'master' and the data source is not composite, then the
     * VIP is bound.
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param propagateToComposite
     * @return
     * @throws ClusterManagerException
     */
    public String dataSourceOnline(String dataServiceName,
            String dataSourceName, boolean propagateToComposite)
            throws ClusterManagerException
    {
        StringBuilder builder = new StringBuilder();

        // Get and check Data Source properties.
        TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);

        // Standby data sources cannot be put ONLINE.
        DataSourceRole role = DataSourceRole.valueOf(ds.getString("role"));
        // valueOf throws IllegalArgumentException for a role name that is not a DataSourceRole
        // constant, before any state is changed.
        if (role == DataSourceRole.standby)
            return String
                    .format("You cannot set standby Data Source '%s' to ONLINE",
                            dataSourceFQN(dataServiceName, dataSourceName));

        // The state MUST be OFFLINE
        boolean isComposite = ds.getBoolean("isComposite", "false", false);
        String state = ds.getString("state");
        // Asking for ONLINE when already ONLINE is answered with a message. Any state other than
        // OFFLINE is an error.
        if (state.equals(ResourceState.ONLINE.toString()))
            return String.format("DataSource '%s' is already ONLINE",
                    dataSourceName);

        if (!(state.equals(ResourceState.OFFLINE.toString())))
            throw new ClusterManagerException(
                    String.format(
                            "DataSource '%s' is in state %s and must be in state OFFLINE prior to ONLINE",
                            dataSourceName, state));

        // The replicator role MUST match Data Source role.
        String dsRole = ds.getString("role");
        // Composite data sources skip the replicator role match, the read-only check and the VIP
        // bind.
        if (isComposite == false)
        {
            String replicatorRole = replicatorGetRole(dataServiceName,
                    dataSourceName);
            if (!dsRole.equals(replicatorRole))
                throw new ClusterManagerException(
                        String.format(
                                "DataSource role of '%s' differs from the replicator role of '%s'",
                                dsRole, replicatorRole));

            // Slave/Master must be in READ-ONLY/writable mode.
            String message = null;
            // A read-only mismatch is reported in the result but does not stop the data source
            // going ONLINE.
            if ((message = dataSourceCheckReadOnly(ds)) != null)
            {
                builder.append(message).append("\n");
            }

            // If the Data Source is a master, we need to bind the VIP
            if (dsRole.equals(DataSourceRole.master.toString()))
            {
                // Verify if the VIP needs to be bound.
                String vipStatus = null;
                // A null result means no bind took place. Connections are refreshed and vipIsBound
                // is set only after an actual bind.
                if ((vipStatus = dataSourceVIPBind(dataServiceName,
                        dataSourceName)) != null)
                {
                    builder.append(vipStatus);
                    // Refresh connections if need be
                    builder.append(clusterVIPRefresh(dataServiceName, ds));
                    ds.setBoolean("vipIsBound", true);
                }
            }
        }

        // Do we need to inform the composite data service?
        String compositeDataService = dataSourceGetParentService(
                dataServiceName, dataSourceName);
        // A propagation failure is only printed. The local state change below still happens.
        if (propagateToComposite && (compositeDataService != null))
        {
            try
            {
                propagateToComposite(compositeDataService, dataServiceName,
                        dataSourceName, ds.getString("role"),
                        ResourceState.ONLINE);
            }
            catch (Exception warning)
            {
                CLUtils.println(String
                        .format("WARNING: Exception while propagating state to composite data service\n%s",
                                warning.getLocalizedMessage()));
            }
        }
        // Update service representation.
        ds.setString("alertStatus", DataSourceAlertStatus.OK.toString());
        ds.setString("alertMessage", "");
        ds.setLong("alertTime", System.currentTimeMillis());
        // The router is updated last, after the VIP and propagation steps, so the ONLINE state is
        // published only once those are done.
        this.routerManagerProxy.setIsAvailable(dataServiceName, ds, true);
        builder.append(String.format("DataSource '%s' is now ONLINE",
                dataSourceFQN(dataServiceName, dataSourceName)));
        return builder.toString();
    }
    
    /**
     * Check repeatedly that the data source is in the given state.
     * 
     * @param dataSourceName
     * @param state
     * @param timeoutMsecs
     * @throws ClusterManagerException
     */
    public String dataSourceWaitForState(String dataServiceName,
            String dataSourceName, ResourceState state, long timeoutMsecs)
            throws ClusterManagerException
    {
        // This is an absolute deadline in milliseconds. With timeoutMsecs = 20000 the log says 20
        // seconds. Integer division truncates, so 1500 would print as 1.
        long timeout = System.currentTimeMillis() + timeoutMsecs;
        CLUtils.println(String.format(
                "WAITING UP TO %d SECONDS FOR '%s@%s' TO ENTER STATE '%s'",
                (timeoutMsecs / 1000), dataSourceName, dataServiceName,
                state.toString()), CLLogLevel.debug);

        // With timeoutMsecs of 0 or less, the state is never read and the exception below is
        // thrown immediately.
        while (System.currentTimeMillis() < timeout)
        {
            TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);
            // An unrecognised state name throws from valueOf and ends the wait early.
            ResourceState currentState = ResourceState.valueOf(ds
                .getString("state"));
            CLUtils.println(String.format(
                    "STATE OF '%s@%s' IS '%s'", dataSourceName, dataServiceName,
                    currentState.toString()), CLLogLevel.debug);
            if ( currentState == state)
                return String.format("DataSource '%s' is now %s", dataSourceName, state);
            localSleep(1);
        }

        // If we get here, the state wasn't reached.
        throw new ClusterManagerException(
                String.format("Data source '%s' failed to reach state '%s' within %d seconds",
                        dataSourceName, state, timeoutMsecs / 1000));
    }

    /**
     * Responsible for setting a Data Source OFFLINE.
     * 
     * If the role is 'master' and the data source is not composite, then the
     * VIP is released.
     * 
     * A SHUNNED data source cannot be set to OFFLINE.
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param propagateToComposite
     * @return
     * @throws ClusterManagerException
     */
    public String dataSourceOffline(String dataServiceName,
            String dataSourceName, boolean propagateToComposite)
            throws ClusterManagerException
    {
        StringBuilder builder = new StringBuilder();

        // Get and check Data Source properties.
        TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);
        if (ds == null)
            throw new ClusterManagerException(String.format(
                    "Could not get status for '%s@%s'", dataServiceName,
                    dataSourceName));
        
        String state = ds.getString("state");
        // The role is parsed before the state checks, so an unknown role throws even for a data
        // source that is already OFFLINE. SHUNNED data sources are answered with a message rather
        // than an exception.
        DataSourceRole role = DataSourceRole.valueOf(ds.getString("role"));

        // Nothing to do if already OFFLINE
        if (state.equals(ResourceState.OFFLINE.toString()))
            return String.format("DataSource '%s' is already OFFLINE",
                    dataSourceName);

        // If we are shunned, deny OFFLINE requests
        if (state.equals(ResourceState.SHUNNED.toString()))
            return String.format(
                    "DataSource '%s' is SHUNNED and cannot be set to OFFLINE",
                    dataSourceName);

        // Deal with master if not composite
        if ((role == DataSourceRole.master) && (!ds.getBoolean("isComposite")))
        {
            String vipStatus = null;
            try
            {
                vipStatus = dataSourceVIPRelease(dataServiceName,
                        dataSourceName, ds, false);
            }
            catch (ClusterManagerException e)
            {
                // Just a warning here. We don't know that the VIP was bound on
                // this DataSource
                CLUtils.println(
                        String.format(
                                "\nWARNING: COULD NOT RELEASE VIP FOR DATA SOURCE '%s'\n%s\n",
                                dataSourceName, e.getLocalizedMessage()));
            }
            if (vipStatus != null)
            {
                builder.append(vipStatus);
            }
            // The flag is cleared even when the release failed and only a warning was printed.
            ds.setBoolean("vipIsBound", false);
        }
        // Do we need to inform the composite data service?
        String compositeDataService = dataSourceGetParentService(
                dataServiceName, dataSourceName);
        if (propagateToComposite && (compositeDataService != null))
        {
            // We will not stop here on exceptions.
            try
            {
                propagateToComposite(compositeDataService, dataServiceName,
                        dataSourceName, ds.getString("role"),
                        ResourceState.OFFLINE);
            }
            catch (Exception warning)
            {
                CLUtils.println(String
                        .format("WARNING: Exception while propagating state to composite data service\n%s",
                                warning.getLocalizedMessage()));
            }
        }

        // OFFLINE is recorded as a WARN alert rather than OK.
        ds.setString("alertStatus", DataSourceAlertStatus.WARN.toString());
        ds.setString("alertMessage", "state is OFFLINE");
        ds.setLong("alertTime", System.currentTimeMillis());
        this.routerManagerProxy.setIsAvailable(dataServiceName, ds, false);
        builder.append(String.format("DataSource '%s' is now OFFLINE",
                dataSourceFQN(dataServiceName, dataSourceName)));

        return builder.toString();
    }

    /**
     * Sets the data source to FAILED and releases any virtual IP resource. This
     * command is invoked when we need to advertise a data source is not usable.
     */

    public String dataSourceFail(String dataServiceName,
            String dataSourceName, String error, boolean propagateToComposite)
            throws ClusterManagerException
    {
        StringBuilder builder = new StringBuilder();

        // Get Data Source properties.
        TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);

        // If we are master, also release the VIP
        String dsRole = ds.getString("role");
        if (dsRole.equals("master") && (!ds.getBoolean("isComposite")))
        {
            String vipStatus = null;
            try
            {
                vipStatus = dataSourceVIPRelease(dataServiceName,
                        dataSourceName, ds, false);
            }
            catch (ClusterManagerException e)
            {
                // Unlike dataSourceOffline, a failed release is put into the returned text rather
                // than printed. The data source is still set to FAILED.
                vipStatus = String
                        .format("\nWARNING: COULD NOT RELEASE VIP FOR DATA SOURCE '%s'\n%s\n",
                                dataSourceFQN(dataServiceName, dataSourceName),
                                e.getLocalizedMessage());
            }
            if (vipStatus != null)
                builder.append("\n").append(vipStatus);
            ds.setBoolean("vipIsBound", false);
        }

        // Do we need to inform the composite data service?
        String compositeDataService = dataSourceGetParentService(
                dataServiceName, dataSourceName);
        if (propagateToComposite && (compositeDataService != null))
        {
            // We will not stop here on exceptions.
            try
            {
                propagateToComposite(compositeDataService, dataServiceName,
                        dataSourceName, ds.getString("role"),
                        ResourceState.FAILED);
            }
            catch (Exception warning)
            {
                CLUtils.println(String
                        .format("WARNING: Exception while propagating state to composite data service\n%s",
                                warning.getLocalizedMessage()));
            }
        }

        ds.setString("alertStatus", DataSourceAlertStatus.CRITICAL.toString());
        ds.setString("alertMessage", error);
        ds.setLong("alertTime", System.currentTimeMillis());
        // The error text is stored both as the alert message and in the router's FAILED state.
        this.routerManagerProxy.setFailed(dataServiceName, ds, error);
        builder.append(String.format("DataSource '%s' set to FAILED",
                dataSourceName));
        return builder.toString();
    }

    /** Sets the data source alert status for a given data service. */
    public String dataSourceAlert(String dataServiceName,
            String dataSourceName, DataSourceAlertStatus status, String message)
            throws ClusterManagerException
    {
        try
        {
            StringBuilder builder = new StringBuilder();
            TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);
            this.routerManagerProxy.setAlert(dataServiceName, ds, status,
                    message);
            // Only the name and status appear. The message argument has no placeholder, and
            // String.format ignores extra arguments.
            builder.append(String.format(
                    "Data Source '%s' set to STATUS[%s]", dataSourceName,
                    status, message));
            return builder.toString();
        }
        catch (Exception e)
        {
            // Every failure, including one from the router, is returned as text, so this method
            // never throws.
            return String.format(
                    "Unable to get datasource properties for Data Source '%s'\n'%s'",
                    dataSourceName, e);
        }
    }

    /** Sets the data source to SHUNNED. */
    public String dataSourceShun(String dataServiceName, String dataSourceName,
            String reason, String lastShunError, boolean propagateToRelative)
            throws ClusterManagerException
    {
        try
        {
            StringBuilder builder = new StringBuilder();

            // Get Data Source properties.
            TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);

            // If we are master, also release the VIP. An ONLINE master may
            // only be shunned in force mode.
            String dsRole = ds.getString("role");
            ResourceState state = ResourceState
                    .valueOf(ds.getString("state"));
            boolean isComposite = ds.getBoolean("isComposite");

            if (dsRole.equals("master") && (!isComposite))
            {
                // An ONLINE non-composite master is refused outside force mode. The exception is
                // caught below and returned as text.
                if ((!isForceMode()) && state == ResourceState.ONLINE)
                    throw new ClusterManagerException(
                            String.format(
                                    "CANNOT SHUN ONLINE MASTER '%s'\nYou can override this behavior in expert mode.",
                                    dataSourceFQN(ds)));
                String vipStatus = null;
                try
                {
                    vipStatus = dataSourceVIPRelease(
                        this.clusterName, dataSourceName, ds, false);
                }
                catch (Exception e)
                {
                    builder.append(String
                            .format("WARNING: EXCEPTION WHILE RELEASING VIP ON HOST '%s'\n%s\n",
                                    dataSourceName, e.getLocalizedMessage()));
                }

                // vipIsBound is cleared here only when the release returned a status.
                // dataSourceOffline and dataSourceFail clear it in every case.
                if (vipStatus != null)
                {
                    builder.append(vipStatus);
                    ds.setBoolean("vipIsBound", false);
                }
            }

            String compositeDataService = dataSourceGetParentService(
                    dataServiceName, dataSourceName);

            // For a composite data source, the data source name is also a cluster name. Its member
            // clusters are shunned instead of informing a parent service. This check refuses any
            // ONLINE composite, whatever its role, outside force mode.
            if (isComposite && propagateToRelative)
            {
                if ((!isForceMode()) && state == ResourceState.ONLINE)
                    throw new ClusterManagerException(
                            String.format(
                                    "CANNOT SHUN ONLINE MASTER '%s'\nYou can override this behavior in expert mode.",
                                    dataSourceFQN(ds)));
                // This is a composite cluster that needs to be shunned. Send
                // all relatives down.
                this.clusterShun(dataSourceName, reason, lastShunError, false);
            }
            else if (propagateToRelative && (compositeDataService != null))
            {
                // Do we need to inform the composite data service?
                // We will not stop here on exceptions.
                try
                {
                    propagateToComposite(compositeDataService, dataServiceName,
                            dataSourceName, ds.getString("role"),
                            ResourceState.SHUNNED);
                }
                catch (Exception warning)
                {
                    CLUtils.println(String
                            .format("WARNING: Exception while propagating state to composite data service\n%s",
                                    warning.getLocalizedMessage()));
                }
            }

            ds.setString("alertStatus", DataSourceAlertStatus.SHUNNED
                    .toString());
            ds.setString("alertMessage", "");
            ds.setLong("alertTime", System.currentTimeMillis());
            this.routerManagerProxy.setShunned(dataServiceName, ds, reason,
                    lastShunError);
            builder.append(String.format("DataSource '%s' set to SHUNNED",
                    dataSourceName));
            return builder.toString();
        }
        catch (Exception e)
        {
            // Every exception is turned into a returned string, including the refusal to shun an
            // ONLINE master. Callers never see a thrown error from this method and must read the
            // text instead. dataSourceBackup prints that text and carries on with the backup.
            return e.getMessage();
        }
    }

    /**
     * Takes a data source from SHUNNED or FAILED state and moves it to the
     * OFFLINE state. Unless forced, the data source role must match the
     * replicator role and the replicator must not be SUSPECT.
     * 
     * @param dataSourceName
     * @param force
     * @throws ClusterManagerException
     */
    public String dataSourceWelcome(String dataServiceName,
            String dataSourceName, boolean force, boolean propagateToComposite)
            throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName, dataSourceName);
        DataSource ds = new DataSource(dsProps);

        // The state MUST be SHUNNED or FAILED.
        if (ds.getState() != ResourceState.SHUNNED
                && ds.getState() != ResourceState.FAILED)
            throw new ClusterManagerException(
                    String.format(
                            "DataSource '%s' is not in state SHUNNED or FAILED and cannot be welcomed",
                            ds.getName()));

        // Verify the replicator role.
        int retries = 0;
        String replRole;
        ResourceState replState;
        String dsRole = ds.getRole();
        if (!ds.isComposite())
        {
            replRole = replicatorGetRole(dataServiceName, dataSourceName);
            replState = replicatorGetState(dataServiceName, dataSourceName);
            // Only the role is re-queried, up to 10 more times, while the replicator reports
            // "unknown". replState keeps its first value. If the role is still "unknown"
            // afterwards, the role check below rejects the welcome unless forced.
            while (replRole.equals("unknown") && retries++ < 10)
            {
                if (logger.isDebugEnabled())
                    logger.debug(String.format(
                            "Trying to get current role for %s replicator, retry=%d",
                            replRole, retries));
                localSleep(1);
                replRole = replicatorGetRole(dataServiceName, dataSourceName);
            }
            // A standby data source is accepted with a slave replicator. Otherwise the roles must
            // be equal unless force mode or the force flag is set.
            if (!isForceMode()
                    && !force
                    && (!dsRole.equals(replRole))
                    && (!(dsRole.equals(DataSourceRole.standby.toString()) && replRole
                            .equals("slave"))))
                throw new ClusterManagerException(
                        String.format(
                                "Unable to welcome DataSource '%s'\nRoles differ: DataSource '%s' is '%s' and Replicator '%s' is '%s'",
                                dataSourceName, dataSourceName, dsRole,
                                dataSourceName, replRole));

            // If the replicator is SUSPECT, deny WELCOME requests.
            if (!isForceMode() && !force && replState == ResourceState.SUSPECT)
                throw new ClusterManagerException(
                        String.format(
                                "Unable to welcome DataSource '%s'\nReplicator '%s' is '%s'",
                                dataSourceName, dataSourceName, replState));
        }

        // If this is a master, we cannot have two masters.
        if (!isForceMode() && !force && dsRole.equals(DataSourceRole.master.toString()))
        {
            TungstenProperties currentMaster = dataServiceGetActivePrimary(
                    dataServiceName, DataSourceRole.master.toString());
            // Welcoming the data source that is already the active master is allowed. Only a
            // different active master blocks it.
            if ((currentMaster != null)
                    && (!currentMaster.getString("name").equals(dataSourceName)))
                throw new ClusterManagerException(
                        String.format(
                                "Unable to welcome DataSource '%s' in role '%s\nDataSource '%s' is the current master",
                                dataSourceName, dsRole,
                                currentMaster.getString("name")));

            // If we are part of the composite data source and it's role isn't
            // master, also do not welcome
            String compositeDataService = dataSourceGetParentService(
                    dataServiceName, dataSourceName);
            if (compositeDataService != null)
            {
                TungstenProperties compositeDs = dataSourceStatus(
                        compositeDataService, dataServiceName);
                if (!compositeDs.getString("role").equals(
                        DataSourceRole.master.toString()))
                    throw new ClusterManagerException(
                            String.format(
                                    "Unable to welcome DataSource '%s' in role '%s\nComposite data source '%s' has role '%s'",
                                    dataSourceName, dsRole, dataSourceFQN(
                                            compositeDataService,
                                            dataServiceName), compositeDs
                                            .getString("role")));
                ResourceState compositeDsState = ResourceState
                        .valueOf(compositeDs.getString("state"));
                // The composite data source must be ONLINE or OFFLINE. This check is skipped only
                // in force mode.
                if ((!isForceMode())
                        && (compositeDsState != ResourceState.ONLINE)
                        && (compositeDsState != ResourceState.OFFLINE))
                {
                    throw new ClusterManagerException(
                            String.format(
                                    "Unable to welcome DataSource '%s' in role '%s\nComposite data source '%s' is currently in the '%s' state.",
                                    dataSourceName, dsRole, dataSourceFQN(
                                            compositeDataService,
                                            dataServiceName), compositeDsState
                                            .toString()));
                }
            }
        }

        // Marking the data source unavailable is what moves it out of SHUNNED or FAILED. Resetting
        // the alert to OK cannot abort the welcome, because dataSourceAlert returns its errors as
        // text.
        this.routerManagerProxy.setIsAvailable(dataServiceName, dsProps, false);
        dataSourceAlert(dataServiceName, dsProps.getString("name"),
                DataSourceAlertStatus.OK, "");

        // Re-read after the router update, since dsProps still holds the state from before the
        // welcome.
        dsProps = dataSourceStatus(dataServiceName, dataSourceName);
        // Wait for the state to go to OFFLINE. Will not stay there very long
        // but we want to make sure the service transitioned out of SHUNNED.
        retries = 0;
        // This loop re-reads the state up to 20 times, sleeping between reads, and stops early at
        // OFFLINE. Because the counter is post-incremented, it holds 21 when the loop gives up.
        // That is the figure the error messages below would report.
        while ((!dsProps.getString("state").equals(
                ResourceState.OFFLINE.toString()))
                && retries++ < 20)
        {
            localSleep(1);
            try
            {
                dsProps = dataSourceStatus(dataServiceName, dataSourceName);
            }
            catch (Exception i)
            {
                // A failed re-read ends the wait at once. The message carries the last state that
                // was successfully read.
                throw new ClusterManagerException(
                        String.format(
                                "Unable to welcome DataSource '%s'\nDataSource '%s' is %s after %d retries. Reason=\n%s",
                                dataSourceName, dataSourceName, dsProps
                                        .getString("state"), retries, i));
            }
        }

        // Only SHUNNED counts as a failed welcome. Any other state still present after the wait,
        // FAILED included, is reported as the new state at the end.
        if (dsProps.getString("state").equals(ResourceState.SHUNNED.toString()))
            throw new ClusterManagerException(
                    String.format(
                            "Unable to welcome DataSource '%s'\nDataSource '%s' is in state %s after %d retries",
                            dataSourceName, dataSourceName,
                            dsProps.getString("state"), retries));

        // Do we need to inform the composite data service?
        String compositeDataService = dataSourceGetParentService(
                dataServiceName, dataSourceName);
        if (propagateToComposite && (compositeDataService != null))
        {
            // We will not stop here on exceptions.
            try
            {
                propagateToComposite(compositeDataService, dataServiceName,
                        dataSourceName, dsProps.getString("role"),
                        ResourceState.OFFLINE);
            }
            catch (Exception warning)
            {
                CLUtils.println(String
                        .format("WARNING: Exception while propagating state to composite data service\n%s",
                                warning.getLocalizedMessage()));
            }
        }

        return String.format("DataSource '%s' is now %s", dataSourceName,
                dsProps.getString("state"));
    }

    /**
     * Backup a data source using the replicator backup agent set in the
     * replicator properties.
     * 
     * @param dataSourceName
     * @return string status
     */
    public String dataSourceBackup(String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        TungstenProperties ds = dataSourceStatus(dataServiceName, dataSourceName);
        Map<String, String> replProps = this.replicatorProperties(dataServiceName, dataSourceName, null);
        // If no default agent is configured, the key looked up below contains "null". Hot backup
        // then stays disabled unless such a key exists.
        String backupAgent = replProps.get("replicator.backup.default");

        String hotBackupEnabledValue = replProps.get(String.format(
                "replicator.backup.agent.%s.hotBackupEnabled", backupAgent));
        boolean hotBackupEnabled = false;

        if (hotBackupEnabledValue != null)
        {
            // Only the text "true", in any case, enables hot backup. Any other value counts as
            // false.
            hotBackupEnabled = Boolean.parseBoolean(hotBackupEnabledValue);
        }

        boolean datasourceOnline = ds.getString("state").equals(
                ResourceState.ONLINE.toString());
        // The role is parsed before the backup begins, so an unknown role aborts it before
        // anything is shunned or stopped.
        DataSourceRole role = DataSourceRole.valueOf(ds.getString("role"));

        String replName = ds.getString("host");
        boolean replicatorOnline = false;

        CLUtils.println(String.format(
                "Using the '%s' backup agent.", backupAgent));
        CLUtils.println(String.format("This agent %s hot backup.",
                (hotBackupEnabled ? "supports" : "does not support")),
                CLLogLevel.detailed);

        String backupStatus = String.format(
                "Backup of '%s' was not completed", dataSourceName);
        try
        {
            // Check whether the replicator is online.
            String repState = replicatorGetState(dataServiceName, replName).toString();
            // Any state whose name starts with ONLINE counts as the replicator being online.
            if (repState != null && repState.startsWith(ResourceState.ONLINE.toString()))
            {
                replicatorOnline = true;
            }

            // If hot backup is not enabled, shun the datasource and put the
            // replicator offline.
            if (!hotBackupEnabled)
            {
                // If the data source is online and a master, shun it.
                if (datasourceOnline
                        && (role == DataSourceRole.master))
                {
                    CLUtils.println(dataSourceShun(dataServiceName,
                            dataSourceName, "SHUNNED DURING BACKUP", "", true),
                            CLLogLevel.detailed);
                }

                // If the replicator is online, put it offline.
                if (replicatorOnline)
                {
                    CLUtils.println(replicatorOffline(dataServiceName, replName),
                            CLLogLevel.detailed);
                    // Clearing the flag makes the replicator restart after the backup. The restart
                    // also happens when the replicator was not online before the backup started.
                    replicatorOnline = false;
                }
            }

            // Perform the backup.
            backupStatus = replicatorBackup(dataServiceName, replName, null,
                    null, -1);

            // Put the replicator back ONLINE.
            if (!replicatorOnline)
            {
                CLUtils.println(replicatorOnline(dataServiceName, replName,
                        false, true), CLLogLevel.detailed);
            }

            // If the data source is online and a master welcome it back.
            if (datasourceOnline
                    && (role == DataSourceRole.master))
            {
                // The welcome runs without force, so it can still be refused, for example when
                // another master is active.
                CLUtils.println(dataSourceWelcome(dataServiceName,
                        dataSourceName, false, true), CLLogLevel.detailed);
                
                // The effective rule is that the method waits for the data source to come back
                // ONLINE only when the policy manager mode is AUTOMATIC and the cluster property
                // policy.recover.offline.datasources is true. The second clause cannot add a case
                // once the first holds. In every other case the data source is put ONLINE
                // directly, with propagation to the composite service.
                if (serviceMgrHelper.getPolicyManagerMode().equals("AUTOMATIC") && 
                        (!serviceMgrHelper.getPolicyManagerMode().equals("AUTOMATIC") || this.clusterGetBooleanProperty( "policy.recover.offline.datasources", false)))
                    CLUtils
                            .println(dataSourceWaitForState(dataServiceName, dataSourceName,
                                    ResourceState.ONLINE, 20000));
                else
                    // Put the data source online
                    CLUtils.println(dataSourceOnline(dataServiceName,
                                dataSourceName, true));
            }
        }
        catch (Exception e)
        {
            // An exception ends the backup without the restore steps. A data source shunned or a
            // replicator taken offline above stays that way.
            return (String.format("Backup failed: %s", e.getMessage()));
        }

        // backupStatus is used as the format pattern, so any '%' in it is read as a conversion.
        return (String.format(backupStatus));
    }

    /*
     * This class carries out cluster-level operations for routers, replicators and data sources
     * through the manager proxies. Most operations return a human-readable result string, and the data
     * source restore reports its failures that way instead of throwing.
     */

    public String dataSourceRestore(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        // Get the data source status
        TungstenProperties ds = dataSourceStatus(dataServiceName,
                dataSourceName);
        boolean dataSourceWasShunned = ds.getString("state").equals(
                ResourceState.SHUNNED.toString());
        // No primary means there is no source to restore from. The method returns before the node
        // is shunned or otherwise changed.
        TungstenProperties theCurrentPrimary = null;
        try
        {
            theCurrentPrimary = getActivePrimaryDataServiceMaster(dataServiceName);
        }
        catch (ClusterManagerException c)
        {
            // there must be a primary or get out of here.
            return String
                    .format("Could not identify a primary data source for data source '%s'. Restore aborted",
                            dataSourceFQN(dataServiceName, dataSourceName));
        }
        // The role string must exactly match a DataSourceRole constant name. This runs outside the
        // try below, so an IllegalArgumentException reaches the caller rather than becoming a
        // "Restore failed" message.
        DataSourceRole role = DataSourceRole.valueOf(ds.getString("role"));
        try
        {
            // A shunned master cannot be restored while another primary exists, since welcoming it
            // would put two masters in the service. Nothing has been changed yet when this message
            // is returned, so the operator can run the suggested recover and then retry.
            if (dataSourceWasShunned && role == DataSourceRole.master
                    && theCurrentPrimary != null)
            {
                String message = String
                        .format("\nYou are attempting to restore a data source that was previously a %s\n"
                                + "and '%s' is the current %s. You must, therefore, attempt to\n"
                                + "recover this datasource to a slave before attempting to restore it.\n\n"
                                + "Issue the following command to do this:\n\n"
                                + "datasource %s recover\n", role.toString(),
                                theCurrentPrimary.getString("name"),
                                role.toString(), dataSourceName);
                return message;
            }
            else if (!checkDataServer(dataSourceName, ds.getString("vendor")))
                return "Unable to continue with restore because the database server is not available.";
            else if (!checkReplicator(dataServiceName, dataSourceName))
                return "Unable to continue with restore because replicator is not available.";
            else
            {
                Map<String, String> replProps = replicatorProperties(
                        dataServiceName, dataSourceName, null);
                // Replicators are addressed by the data source's host value, not by the data
                // source name.
                String replName = ds.getString("host");
                String thlLogDir = replProps
                        .get("replicator.store.thl.log_dir");

                // Shun this node if it wasn't already
                if (!dataSourceWasShunned)
                    CLUtils.println(
                            dataSourceShun(dataServiceName, dataSourceName,
                                    "Shunned during restore", "", true),
                            CLLogLevel.detailed);

                // Make sure the active primary is ONLINE. This also ensures we
                // have a recoverable master.

                String primaryDataServiceName = theCurrentPrimary
                        .getString("dataServiceName");
                String primaryDataSourceName = theCurrentPrimary
                        .getString("name");

                // make sure the primary is ONLINE
                if (!dispatchMgr.checkReplicator(primaryDataServiceName,
                        primaryDataSourceName))
                {
                    return String
                            .format("PRIMARY REPLICATOR '%s' IS NOT AVAILABLE.\n"
                                    + "UNABLE TO CONTINUE WITH RESTORE. RESTORE WAS ROLLED BACK.",
                                    primaryDataSourceName);

                }

                // The primary replicator is brought online before this node is touched further, so
                // the restored node has a master to catch up from.
                if (dispatchMgr.replicatorGetState(primaryDataServiceName,
                        primaryDataSourceName) != ResourceState.ONLINE)
                    CLUtils.println(dispatchMgr.replicatorOnline(
                            primaryDataServiceName, primaryDataSourceName,
                            false, false), CLLogLevel.detailed);

                // Put this node OFFLINE
                if (!checkReplicator(dataServiceName, dataSourceName))
                {
                    // Only undo the shun if this call did the shunning, so a node that was already
                    // shunned before the restore stays shunned after a rollback.
                    if (!dataSourceWasShunned)
                        dataSourceWelcome(dataServiceName, dataSourceName,
                                false, true);
                    return "Unable to continue with restore. Restore was rolled back.";
                }

                // The restore is only run against a replicator in OFFLINE. Any other state,
                // including UNKNOWN, triggers an offline request.
                if (replicatorGetState(dataServiceName, dataSourceName) != ResourceState.OFFLINE)
                    CLUtils.println(
                            replicatorOffline(dataServiceName, replName),
                            CLLogLevel.detailed);
                String command;
                OSCommandResult result;
                // THL cleanup runs only for the "mysql" vendor; other vendors go straight to the
                // restore. The comparison is exact and case-sensitive.
                if (ds.getString("vendor").equals("mysql"))
                {
                    String clusterHome = System.getProperty("cluster.home");
                    // The manager bin directory is taken as a sibling of cluster.home. For
                    // example, "/opt/x/repl" gives "/opt/x/repl/../tungsten-manager/bin".
                    String managerBin = clusterHome + File.separator + ".."
                            + File.separator + "tungsten-manager/bin";
                    // Do the MySql specific bits of removing logs.
                    CLUtils.println(String.format(
                            "REMOVING THL FROM '%s'", thlLogDir), CLLogLevel.detailed);

                    // This script will remove the logs for us.
                    command = String.format("%s/cleanTHL.sh %s", managerBin,
                            thlLogDir);

                    // The script runs on the replicator's host. The result map is keyed by that
                    // same host name, which is why replName is used for the lookup.
                    Map<String, OSCommandResult> resultMap = serviceMgrHelper
                            .execOSCommand(replName, command);
                    result = resultMap.get(replName);
                    CLUtils.println(result.toString(), CLLogLevel.detailed);
                    if (result.getExitCode() != 0)
                    {
                        if (!dataSourceWasShunned)
                            dataSourceWelcome(dataServiceName, replName,
                                    false, true);
                        String message = String
                                .format("Could not remove the THL using the command '%s'\n"
                                        + "Restore was rolled back.", command);
                        return message;
                    }
                }

                // A PRE-RESTORE annotation
                try
                {
                    // A failed PRE-RESTORE heartbeat is only a warning, and the restore proceeds
                    // regardless.
                    CLUtils.println(
                            clusterHeartbeat(dataServiceName, "PRE-RESTORE"),
                            CLLogLevel.normal);
                }
                catch (ClusterManagerException c)
                {
                    CLUtils.println(String
                            .format("WARNING: TRIED TO DO A CLUSTER HEARTBEAT BEFORE THE RESTORE AND IT FAILED.\n"
                                    + "YOU MAY ENCOUNTER SUBSEQUENT PROBLEMS WITH RESTORE.  CONTINUING NEVERTHELESS.\n"
                                    + "HEARTBEAT FAILURE REASON: %s\n", c
                                    .getLocalizedMessage()));
                }

                // Do the restore.
                replicatorRestore(dataServiceName, replName, null, -1);

                // Go back online.
                CLUtils.println(replicatorOnline(dataServiceName, replName,
                        false, true), CLLogLevel.detailed);

                // If this is a member of a composite data source, make sure the
                // composite is properly configured before welcoming it.
                // Otherwise we could end up with two master roles assigned in
                // the composite at the same time.
                CLUtils.println(
                        String.format("Welcoming data source '%s'",
                                dataSourceName), CLLogLevel.detailed);
                String parentCompositeServiceName = null;
                TungstenProperties compositeMaster = null;
                try
                {
                    parentCompositeServiceName = dataSourceGetParentService(
                            dataServiceName, replName);
                    if (parentCompositeServiceName != null)
                        compositeMaster = dataServiceGetActivePrimary(
                                parentCompositeServiceName,
                                DataSourceRole.master.toString());
                    if (compositeMaster != null)
                    {
                        DataSource parentCompositeDataSource = dataSourceGet(
                                parentCompositeServiceName, dataServiceName);
                        // Only relay data sources get the composite check. If this data service is
                        // itself the composite master, the method returns here without welcoming.
                        // The node stays shunned and its replicator stays online.
                        if (parentCompositeDataSource != null)
                            if (role == DataSourceRole.relay)
                            {
                                // is this data service the composite master?
                                if (compositeMaster.getString("name").equals(
                                        dataServiceName))
                                    return String
                                            .format("DATA SOURCE '%s' IS THE COMPOSITE MASTER\n"
                                                    + "UNABLE TO FINALIZE RESTORE. CONSULT WITH EXAMPLECO SUPPORT.\n",
                                                    dataSourceFQN(parentCompositeDataSource
                                                            .toProperties()));
                                else
                                {
                                    // make sure the composite data source
                                    // isn't set to master
                                    if (parentCompositeDataSource
                                            .getDataSourceRole() != DataSourceRole.slave)
                                    {
                                        CLUtils.println(String
                                                .format("SETTING COMPOSITE DATA SOURCE '%s' ROLE TO SLAVE",
                                                        dataSourceFQN(parentCompositeDataSource
                                                                .toProperties())));
                                        // The composite data source is demoted to slave before the
                                        // welcome below. Otherwise the composite could briefly
                                        // hold two master roles.
                                        compositeDataSourceToSlave(
                                                parentCompositeServiceName,
                                                dataServiceName);
                                    }
                                }
                            }
                    }
                }
                catch (Exception ignored)
                {
                    // Any failure while synchronizing the composite is logged at debug level only.
                    // The restore then continues to the welcome as if no composite existed.
                    CLUtils.println(
                            "Exception while synchronizing relative composite data source:\n"
                                    + ignored, CLLogLevel.debug);
                }

                // Come online.
                dataSourceWelcome(dataServiceName, dataSourceName, false, true);

                // Bring the data source online and wait for it to get there.
                dataSourceOnline(dataServiceName, dataSourceName, true);

                // Waits up to 120000 ms (two minutes) for the data source to reach ONLINE.
                CLUtils.println(dataSourceWaitForState(dataServiceName,
                        dataSourceName, ResourceState.ONLINE, 120000L), CLLogLevel.detailed);
            }
        }
        catch (Exception e)
        {
            // The fallback text is used only for the debug log below.
            String msg = e.getMessage();
            if (msg == null)
            {
                msg = e.getClass().getSimpleName()
                        + " (No message provided)";
            }
            // The stack trace is printed only when the log level is debug or finer.
            if (CLUtils.getLogLevel().getLevel() >= CLLogLevel.debug
                    .getLevel())
                CLUtils.error(msg, e);
            return String.format("Restore failed: %s", e.getMessage());
        }
        return String.format(
                "DATASOURCE '%s' WAS RESTORED SUCCESSFULLY", dataSourceName);
    }

    public String allRoutersOnline() throws ClusterManagerException
    {
        return allRoutersToState(ResourceState.ONLINE.toString());
    }

    public String allRoutersOffline() throws ClusterManagerException
    {
        return allRoutersToState(ResourceState.OFFLINE.toString());
    }

    public String allRoutersToState(String state)
            throws ClusterManagerException
    {
        // Only the exact strings ONLINE and OFFLINE are accepted; any other value returns the
        // usage message.
        if (state.equals(ResourceState.OFFLINE.toString())
                || state.equals(ResourceState.ONLINE.toString()))
        {
            String status = routerManagerProxy.status();
            // A null status or "INACTIVE" means no routers are managed, so nothing is changed.
            if (status == null || status.equals("INACTIVE"))
                return String
                        .format("No routers are currently active or actively managed");
            else
            {
                String[] routers = status.split("\n");
                for (String router : routers)
                {
                    // Skip the header line and the NONE entry
                    if ((!router.startsWith("Connected to manager "))
                            && !router.equals("NONE"))
                    {
                        // Each status line starts with the router name before the first colon.
                        String[] components = router.split(":");
                        String routerName = components[0].trim();

                        // An exception from one router propagates out of this loop. Routers later
                        // in the listing are then left unchanged.
                        if (state.equals(ResourceState.ONLINE.toString()))
                            CLUtils.println(routerOnline(routerName));
                        else if (state.equals(ResourceState.OFFLINE.toString()))
                            CLUtils.println(routerOffline(routerName));
                    }
                }
                return String.format(
                        "All active routers are now in state %s", state);
            }
        }
        else
        {
            return String.format("Valid states are OFFLINE and ONLINE");
        }
    }

    public String routerGetState(String routerHost)
            throws ClusterManagerException
    {
        String status = routerManagerProxy.status();
        return routerGetState(routerHost, status);
    }

    public String routerGetState(String routerHost, String allRoutersStatus)
            throws ClusterManagerException
    {
        if (allRoutersStatus == null || allRoutersStatus.equals("INACTIVE"))
            return "UNKNOWN";
        else
        {
            String[] routers = allRoutersStatus.split("\n");
            for (String router : routers)
            {
                // Skip the header line and the NONE entry
                if ((!router.startsWith("Connected to manager "))
                        && !router.equals("NONE"))
                {
                    String[] components = router.split(":");
                    String host = components[0].trim();
                    if (routerHost.equals(host))
                    {
                        String currentState = null;
                        // The state column depends on the router protocol. With the new protocol
                        // it is field 1 of the colon-split line, and otherwise it is field 2. For
                        // example, "r1:ONLINE:..." gives ONLINE under the new protocol.
                        if (configService.getRouterConfig()
                                .getUseNewProtocol())
                            currentState = components[1].trim();
                        else
                            currentState = components[2].trim();
                        return currentState;
                    }
                }
            }
        }
        // A router not found in the status listing reports UNKNOWN rather than throwing.
        return "UNKNOWN";
    }

    public String routerOnline(String routerName)
            throws ClusterManagerException
    {
        // Each call fetches the full router status. Online is requested only when the router is
        // not already ONLINE.
        if (routerGetState(routerName).equals(ResourceState.ONLINE.toString()))
            return String.format("SQLRouter '%s' is already ONLINE", routerName);
        else
        {
            routerManagerProxy.online(routerName);
            return String.format("SQLRouter '%s' is now ONLINE", routerName);
        }
    }

    public String routerOffline(String routerName)
            throws ClusterManagerException
    {
        // Offline is requested only when the router is not already OFFLINE.
        if (routerGetState(routerName).equals(ResourceState.OFFLINE.toString()))
            return String
                    .format("SQLRouter '%s' is already OFFLINE", routerName);
        else
        {
            routerManagerProxy.offline(routerName);
            return String
                    .format("SQLRouter '%s' is now OFFLINE", routerName);
        }
    }

    public String routerConfigure(String routerName)
            throws ClusterManagerException
    {
        routerManagerProxy.configure(routerName);
        return String
                .format("All currently active routers have been configured.");
    }

    /**
     * Send notification to a router.
     * 
     * @param hostName
     *            Connector host name
     * @param notification
     *            The cluster notification
     * @param timeoutMilliSecs
     *            Timeout to deliver the notification
     * @return Description of whether or not notification delivery succeeded
     * @throws ClusterManagerException
     */
    public String routerNotify(String hostName,
            ClusterResourceNotification notification, int timeoutMilliSecs)
            throws ClusterManagerException
    {
        routerManagerProxy.deliverNotification(hostName, notification,
                timeoutMilliSecs);
        return "OK";
    }

    public String routerResetClusterView(String routerName)
            throws ClusterManagerException
    {
        routerManagerProxy.resetClusterView(routerName);
        return "Router " + routerName + "'s cluster view reset";
    }

    public String routerTraceEnable(String routerName, boolean enableFlag)
            throws ClusterManagerException
    {
        return routerManagerProxy.traceEnable(routerName, enableFlag);
    }

    public String routerTrace(String routerName, String vectorPath,
            boolean enableFlag) throws ClusterManagerException
    {
        // Any failure from the proxy, checked or not, is rethrown as a ClusterManagerException.
        try
        {
            return routerManagerProxy.trace(routerName, vectorPath,
                    enableFlag);
        }
        catch (Exception e)
        {
            throw new ClusterManagerException("trace failed", e);
        }
    }

    public String routerTraceList(String routerName)
            throws ClusterManagerException
    {
        return routerManagerProxy.traceList(routerName);
    }

    public String routerTraceReset(String routerName)
            throws ClusterManagerException
    {
        return routerManagerProxy.traceReset(routerName);
    }

    public void allReplicatorsOffline() throws ClusterManagerException
    {
        // Each host is handled independently. A failure is printed and the loop moves on to the
        // remaining data sources.
        for (TungstenProperties dsToConfigure : routerManagerProxy
                .getDataSourceMap(clusterName).values())
        {
            try
            {
                replicatorManagerProxy.offline(dsToConfigure
                        .getString("host"));
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "Unable to set replicator '%s' to OFFLINE\n%s",
                        dsToConfigure.getString("host"), e
                                .getLocalizedMessage()));
            }
        }
    }

    public void allReplicatorsOnline() throws ClusterManagerException
    {
        for (TungstenProperties dsToConfigure : routerManagerProxy
                .getDataSourceMap(clusterName).values())
        {
            try
            {
                String hostName = dsToConfigure.getString("host");
                // Each replicator is brought online in the role it currently reports, with empty
                // properties.
                String role = replicatorManagerProxy.getRole(hostName);
                replicatorManagerProxy.online(hostName, role,
                        new TungstenProperties(), false);
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "Unable to set replicator '%s' to ONLINE\n%s",
                        dsToConfigure.getString("host"), e
                                .getLocalizedMessage()));
            }
        }
    }

    public String replicatorTraceEnable(String replName, boolean enableFlag)
            throws ClusterManagerException
    {
        return replicatorManagerProxy.traceEnable(replName, enableFlag);
    }

    public String replicatorTrace(String replName, String vectorPath,
            boolean enableFlag) throws ClusterManagerException
    {
        // Any failure from the proxy, checked or not, is rethrown as a ClusterManagerException.
        try
        {
            return replicatorManagerProxy.trace(replName, vectorPath,
                    enableFlag);
        }
        catch (Exception e)
        {
            throw new ClusterManagerException("trace failed", e);
        }
    }

    public String replicatorTraceList(String replName)
            throws ClusterManagerException
    {
        return replicatorManagerProxy.traceList(replName);
    }

    public String replicatorTraceReset(String replName)
            throws ClusterManagerException
    {
        return replicatorManagerProxy.traceReset(replName);
    }

    // Support functions for replicator management.

    public TungstenProperties replicatorStatusWithTimeout(String dataServiceName, String replName, long timeoutMsecs)
            throws ClusterManagerException
    {
        return replicatorManagerProxy.status(replName,timeoutMsecs);
    }
    
    public TungstenProperties replicatorStatus(String dataServiceName,
            String replName) throws ClusterManagerException
    {
        return replicatorManagerProxy.status(replName);
    }

    private String getManagerForService(String dataServiceName)
            throws ClusterManagerException
    {
        String managerForService = null;
        boolean managerIsAlive = false;
        try
        {
            // Try to resolve the current manager
            managerForService = directory.lsOne(String.format("/%s",
                    dataServiceName));
            managerForService = managerForService.split("/")[0];

            managerIsAlive = dispatchMgr.pingMember(dataServiceName,
                    managerForService, managerPingTimeoutMsecs);
        }
        catch (Exception e)
        {
            // A failing directory lookup or ping here aborts at once. The fallback loop over other
            // managers runs only when these calls return normally.
            throw new ClusterManagerException(
                    String.format(
                            "Unable to get manager for data service '%s'' status.\n%s",
                            dataServiceName, e));
        }

        if (!managerIsAlive || (managerForService == null)
                || (managerForService.length() == 0)
                || (managerForService.split("/").length > 1))
        {
            // The current manager is not valid, so we need to start another

            List<String> managerNames = clusterGetDataServiceManagers(dataServiceName);

            // Managers are tried in list order. The loop stops at the first one whose start and
            // lookup do not throw, whether or not its ping succeeded; the check below decides if
            // that result is usable.
            for (String managerName : managerNames)
            {
                try
                {
                    clusterAddManager(dataServiceName, managerName);

                    // Now make sure this manager is the one for the service
                    managerForService = directory.lsOne(String.format("/%s",
                            dataServiceName));
                    managerIsAlive = dispatchMgr.pingMember(dataServiceName,
                            managerForService, managerPingTimeoutMsecs);
                    break;
                }
                catch (Exception e)
                {
                    CLUtils.println(String.format(
                            "could not connect to manager %s@%s",
                            dataServiceName, managerName), CLLogLevel.diag);
                }
            }
        }
        // If we're still not alive, we're out of luck.
        if (!managerIsAlive || (managerForService == null)
                || (managerForService.length() == 0)
                || (managerForService.split("/").length > 1))
        {
            throw new ClusterManagerException(
                    String.format(
                            "\nCOULD NOT IDENTIFY AN ACTIVE MANAGER FOR DATA SERVICE '%s'\n"
                                    + "AT LEAST ONE MANAGER MUST BE RUNNING, FOR THAT SERVICE,\n"
                                    + "TO COMPLETE THE CURRENT COMMAND.",
                            dataServiceName));
        }
        else
        {
            // Return manager name, less IP address
            managerForService = managerForService.split("/")[0];
            return managerForService;
        }
    }

    public Map<String, String> replicatorProperties(String dataServiceName,
            String replName, String key) throws ClusterManagerException
    {
        return replicatorManagerProxy.properties(replName, key);
    }

    public ResourceState replicatorGetState(String dataServiceName,
            String replName)
    {
        // Every failure, including an unrecognised state string, maps to UNKNOWN. This method
        // never throws.
        try
        {
            String replicatorState = replicatorManagerProxy.getState(replName);
            return ReplicatorNotification
                    .replicatorStateToResourceState(replicatorState);
        }
        catch (Exception e)
        {
            return ResourceState.UNKNOWN;
        }
    }

    public boolean replicatorIsAlive(String dataServiceName, String replName)
    {
        // Only ONLINE counts as alive; UNKNOWN and every other state count as not alive.
        if (replicatorGetState(dataServiceName, replName) != ResourceState.ONLINE)
            return false;
        else
            return true;
    }

    public String replicatorGetRole(String dataServiceName, String replName)
    {
        // Any failure is reported as the role "unknown" instead of throwing.
        try
        {
            return replicatorManagerProxy.getRole(replName);
        }
        catch (Exception e)
        {
            return "unknown";
        }
    }

    /**
     * Online a replicator, checking that the master is online.
     * 
     * @param dataServiceName
     * @param replName
     * @return Result of the online operation
     * @throws ClusterManagerException
     */
    
    public String xreplicatorOnline(String dataServiceName, String replName)
            throws ClusterManagerException
    {
        // This overload never runs asynchronously and always checks that the master is online.
        return replicatorOnline(dataServiceName, replName,
                new ArgvIterator(new String[0]), false, true);
    }

    /**
     * Online a replicator.
     * 
     * @param dataServiceName
     * @param replName
     * @param async
     * @param checkForOnlineMaster Should we check if the master DS is online?
     * @return Result of the online operation
     * @throws ClusterManagerException
     */
    
    public String replicatorOnline(String dataServiceName, String replName,
            boolean async, boolean checkForOnlineMaster)
            throws ClusterManagerException
    {
        // No extra online arguments are passed.
        return replicatorOnline(dataServiceName, replName, new ArgvIterator(
                new String[0]), async, checkForOnlineMaster);
    }

    /*
     * Replicator, policy manager and cluster operations exposed by the manager.
     */

    
    // -----/* Replicator control and monitoring commands */-----

    // Helper method to put a replicator online with the given options.
    private String replicatorOnline(String dataServiceName, String replName,
            ArgvIterator argvIterator, boolean async, boolean checkForOnlineMaster)
            throws ClusterManagerException
    {
        String role = replicatorManagerProxy.getRole(replName);
        String fromEvent = null;
        String toEvent = null;
        // -1 means the option was not given. Only values of 0 or more are forwarded, so seqno 0 is
        // still sent.
        long toSeqno = -1;
        String heartbeat = null;
        long toTime = -1;
        long skip = 0;
        String skipSeqnos = null;

        // Do not endlessly try to go online if already in that state!
        if (replicatorManagerProxy.getState(replName).contains(ResourceState.ONLINE.toString())
                && !isForceMode())
              return String.format("Replicator '%s' is already ONLINE",
                                  replName);

        // Get the current master, if it exist.
        TungstenProperties currentMaster = null;
        checkForOnlineMaster = false;

        if (checkForOnlineMaster && (!isForceMode()) && !role.equals(DataSourceRole.master.toString()))
        {
            currentMaster = dataServiceGetActivePrimary(dataServiceName,
                    DataSourceRole.any.toString());
        }

        // Return An error if there's an ONLINE master already
        if (role.equals("master") && !isForceMode() && currentMaster != null
                && !(currentMaster.getString("name").equals(replName)))
              throw new ClusterManagerException(
                            String
                                    .format(
                                            "Unable to put replicator '%s' ONLINE as a master\nDataSource '%s' is already the master",
                                            replName, currentMaster
                                                    .getString("name")));

        // If the replicator's role is 'slave' and it is not an async call, check
        // that the master is "online"
        if (role.equals("slave") && !async && checkForOnlineMaster
                && !isForceMode())
        {
            if (currentMaster == null)
                throw new ClusterManagerException(
                        String
                                .format(
                                        "Unable to put replicator '%s' ONLINE\nbecause no master exists",
                                        replName));

            // Check the master is "online"
            String replicatorState = replicatorManagerProxy
                    .getState(currentMaster.getString("name"));
            if (!replicatorState.equals("ONLINE"))
                throw new ClusterManagerException(
                        String
                                .format(
                                        "Unable to put replicator '%s' ONLINE\nbecause the current master '%s' is in state %s",
                                        replName, currentMaster
                                                .getString("name"),
                                        replicatorState));
        }

        // Build the arguments properties object.
        TungstenProperties paramProps = new TungstenProperties();
        // Each flag consumes the next token as its value. For example, "seqno 500 heartbeat hb1"
        // gives toSeqno=500 and heartbeat="hb1".
        while (argvIterator.hasNext())
        {
            String curArg = argvIterator.next();
            try
            {
                if ("event".equals(curArg))
                    fromEvent = argvIterator.next();
                else if ("skip".equals(curArg))
                    throw new ClusterManagerException(
                            "Skip option is no longer supported; use skip-seqno instead",
                            null);
                else if ("event".equals(curArg))
                    toEvent = argvIterator.next();
                else if ("seqno".equals(curArg))
                    toSeqno = Long.parseLong(argvIterator.next());
                else if ("heartbeat".equals(curArg))
                    heartbeat = argvIterator.next();
                else if ("time".equals(curArg))
                    toTime = getDatetimeMillis(argvIterator.next(),
                            "yyyy-MM-dd_HH:mm:ss");
                else if ("skip-seqno".equals(curArg))
                    skipSeqnos = argvIterator.next();
                else
	                    throw new ClusterManagerException(
	                            "Unrecognized option: " + curArg, null);
            }
            catch (ClusterManagerException e)
            {
                // ClusterManagerException is rethrown unchanged so its specific message survives:
                // unrecognized option, the unsupported skip flag, or the date-format error from
                // getDatetimeMillis. Without this catch it would be swallowed by the generic
                // wrapper below.
                throw e;
            }
            catch (Exception e)
            {
                // Any other failure while reading a flag's value becomes a generic argument error
                // with the cause attached. For example, a NumberFormatException from a non-numeric
                // seqno ends up here.
                throw new ClusterManagerException(
                        "Missing or invalid argument to flag: " + curArg, e);
            }
        }
        if (skip > 0)
            paramProps.setLong("skipApplyEvents", skip);
        // Only options that were actually given are put into paramProps. With no arguments an
        // empty property set is passed, which is a plain online.
        if (fromEvent != null)
            paramProps.setString("extractFromId", fromEvent);
        if (toEvent != null)
            paramProps.setString("toEventId", toEvent);
        if (toSeqno >= 0)
            paramProps.setLong("toSeqno", toSeqno);
        if (heartbeat != null)
            paramProps.setString("toHeartbeat", heartbeat);
        if (toTime >= 0)
            paramProps.setLong("toTimestamp", toTime);
        if (skipSeqnos != null)
            paramProps.setString("skipApplySeqnos", skipSeqnos);

        // The role read at the start is passed through unchanged. With async=false this call
        // returns only once the replicator is online, which is why the messages below differ.
        replicatorManagerProxy.online(replName, role, paramProps, async);

        // If NOT async, then we are already ONLINE at this point
        if (!async)
            return String.format("Replicator '%s' is now ONLINE", replName);

        return String.format("Replicator '%s' set to go ONLINE", replName);
    }

    public String replicatorOfflineDeferred(String dataServiceName, String replName,
            ArgvIterator argvIterator) throws ClusterManagerException
    {
        String toEvent = null;
        long toSeqno = -1;
        String heartbeat = null;
        long toTime = -1;

        // A replicator that is OFFLINE but also in ERROR is not treated as already offline, so the
        // deferred request still goes ahead. The state is fetched twice, once per condition.
        if (replicatorManagerProxy.getState(replName).contains(ResourceState.OFFLINE.toString())
        && !replicatorManagerProxy.getState(replName).contains("ERROR"))
			return String.format("Replicator '%s' is already OFFLINE",
                                 replName);

        // Build the arguments properties object.
        TungstenProperties paramProps = new TungstenProperties();
        while (argvIterator.hasNext())
        {
            String curArg = argvIterator.next();
            try
            {
                if ("event".equals(curArg))
                    toEvent = argvIterator.next();
                else if ("seqno".equals(curArg))
                    toSeqno = Long.parseLong(argvIterator.next());
                else if ("heartbeat".equals(curArg))
                    heartbeat = argvIterator.next();
                else if ("time".equals(curArg))
                    toTime = getDatetimeMillis(argvIterator.next(),
                            "yyyy-MM-dd_HH:mm:ss");
                else
                    throw new ClusterManagerException(
                            "Unrecognized option: " + curArg, null);
            }
            catch (ClusterManagerException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                // The original exception is not attached here, so only the flag name reaches the
                // caller.
                throw new ClusterManagerException(
                        "Missing or invalid argument to flag: " + curArg, null);
            }
        }
        if (toEvent != null)
            paramProps.setString("atEventId", toEvent);
        if (toSeqno >= 0)
            paramProps.setLong("atSeqno", toSeqno);
        if (heartbeat != null)
            paramProps.setString("atHeartbeat", heartbeat);
        if (toTime >= 0)
            paramProps.setLong("atTimestamp", toTime);

        // A deferred offline needs at least one point to stop at: event, seqno, heartbeat or time.
        // Only options that were supplied add keys, so an empty argument list lands here.
        if (paramProps.size() == 0)
            throw new ClusterManagerException(
                    "No options provided for offline deferred operation");

        replicatorManagerProxy.offlineDeferred(replName, paramProps);

        return String.format("OFFLINE DEFERRED REQUEST QUEUED FOR REPLICATOR '%s'",
                             replName);
    }

    /**
     * Parses a timestamp in the given pattern into epoch milliseconds, using the JVM's default
     * time zone. A parse failure is reported as ClusterManagerException, quoting both the format
     * and the input.
     */
    private long getDatetimeMillis(String datetimeString, String format)
            throws Exception
    {
        // A new formatter is made on every call because SimpleDateFormat is not thread-safe. It is
        // lenient by default, so out-of-range fields roll over instead of failing.
        DateFormat formatter = new SimpleDateFormat(format);
        // The -1 is never returned: parse either yields a date or throws.
        long dateMillis = -1;

        try
        {
            // DateFormat.parse(String) may stop before the end of the text, so trailing characters
            // after a valid date are ignored.
            Date date = formatter.parse(datetimeString);
            dateMillis = date.getTime();
        }
        catch (ParseException e)
        {
            throw new ClusterManagerException("Date must conform to format "
                    + format + ": " + datetimeString);
        }

        return dateMillis;
    }

    public String replicatorOffline(String dataServiceName, String replName)
            throws ClusterManagerException
    {
        // The public form always passes force=true, so the already-offline check is skipped and
        // offline is always sent.
        return replicatorOffline(dataServiceName, replName, true);
    }

    public String replicatorHeartbeat(String dataServiceName, String replName, String heartbeatName)
            throws ClusterManagerException
    {
        return replicatorManagerProxy.heartbeat(replName, heartbeatName);
    }

    // Helper function to set replicator offline.
    private String replicatorOffline(String dataServiceName, String replName,
            boolean force) throws ClusterManagerException
    {
        // The already-offline short-cut applies only when neither the force flag nor force mode is
        // set. An OFFLINE replicator in ERROR is still sent offline again.
        if ((!force)
                && !isForceMode()
                && replicatorManagerProxy.getState(replName).contains(ResourceState.OFFLINE.toString())
                && !replicatorManagerProxy.getState(replName).contains("ERROR"))
        {
            return String.format("Replicator '%s' is already OFFLINE", replName);
        }

        replicatorManagerProxy.offline(replName);
        return String.format("Replicator '%s' is now OFFLINE", replName);
    }

    public String replicatorToMaster(String dataServiceName, String replName)
            throws ClusterManagerException
    {
        String role = replicatorManagerProxy.getRole(replName);

        // In force mode the role is set again even when the replicator is already master.
        if (role.equals("master") && !isForceMode())
            return String.format("Replicator '%s' is already a 'master'",
                    replName);

        // Set the role here.
        replicatorManagerProxy.setRoleToMaster(replName);
        return String.format("Replicator '%s' now has role 'master'", replName);
    }

    public String replicatorToRelay(String dataServiceName, String replName,
            String masterVIP) throws ClusterManagerException
    {
        String masterUri = String.format("thl://%s/", masterVIP.trim());

        replicatorManagerProxy.setRoleToRelay(replName, masterUri);

        return String.format(
                "Replicator '%s' is now a 'relay' of replicator '%s'",
                replName, masterVIP);
    }

    public String replicatorShunned(String dataServiceName, String replName) throws ClusterManagerException
    {
    	replicatorManagerProxy.setShunned(replName);
        return String.format("Replicator '%s' now has role 'SHUNNED'", replName);
    }
    public String replicatorServiceCommand(String dataServiceName, String replName, String command) throws ClusterManagerException
    {
        // Targets the replicator component on that host, for example "db1" becomes
        // "db1/replicator".
        String hostPlusComponent = replName + "/"
                + "replicator";
        return clusterServiceCommand(hostPlusComponent, command);
    }

    // Set the replicator role to slave of the current primary
    public String replicatorToSlaveNoMaster(String dataServiceName, String replName) throws ClusterManagerException
    {
        return replicatorToSlave(dataServiceName, replName, null);
    }

    /**
     * Set the replicator to be a slave
     *
     * @param dataServiceName The data service of the replicator
     * @param replName The replicator to change
     * @param masterName The master to follow; if null, the current primary
     * @return A status message
     * @throws ClusterManagerException If there is no master to follow
     */
    public String replicatorToSlave(String dataServiceName, String replName,
            String masterName) throws ClusterManagerException
    {
        // Find the master to use for allocation.
        if (masterName == null)
        {
            // With no master named, the data service's current primary is followed. If there is
            // none, an exception is thrown before any role change.
            TungstenProperties currentMaster = dataServiceGetPrimary(dataServiceName, false, false, false);
            if (currentMaster == null)
                throw new ClusterManagerException(
                        String
                                .format(
                                        "Cannot set Replicator '%s' to slave because\nthere is no current master",
                                        replName));

            masterName = currentMaster.getString("name");
        }

        // Done if we are already a slave.
        String role = replicatorManagerProxy.getRole(replName);

        String master = replicatorManagerProxy.getMaster(replName);
        // Skips the change only when the replicator is already a slave of the same master. A slave
        // of a different master is re-pointed to the new one.
        if (role.equals(DataSourceRole.slave.toString())
                && masterName.equals(master))
            return String.format(
                    "Replicator '%s' is already a slave of '%s'", replName,
                    master);

        // Set the role here.
        replicatorManagerProxy.setRoleToSlave(replName, String.format("thl://%s/", masterName));
        return String.format("Replicator '%s' is now a slave of replicator '%s'", replName, masterName);
    }

    // -----/* Backup and restore commands */-----

    public String replicatorBackup(String dataServiceName, String replName, String backupAgentName, String storageAgentName, int timeout)
            throws ClusterManagerException
    {
        CLUtils
                .println(String.format(
                        "Replicator '%s' starting backup", replName));

        // A null URI is reported as an incomplete backup in the returned message rather than
        // thrown as an error.
        String uri = replicatorManagerProxy.backup(replName, backupAgentName, storageAgentName, timeout);
        if (uri == null)
            return String
                    .format(
                            "Backup of dataSource '%s' did not complete; check replicator status",
                            replName);
        else
            return String.format(
                    "Backup of dataSource '%s' succeeded; uri=%s", replName,
                    uri);
    }

    public String replicatorRestore(String dataServiceName, String replName, String uri, int timeout)
            throws ClusterManagerException
    {
        CLUtils.println(
                String.format("REPLICATOR '%s' STARTING RESTORE", replName),
                CLLogLevel.normal);

        // Unlike backup, a failed restore is raised as an exception rather than returned as a
        // message.
        if (replicatorManagerProxy.restore(replName, uri, timeout))
            return String.format(
                    "DataSource '%s' was successfully restored.", replName);
        else
            throw new ClusterManagerException(String.format(
                    "Unable to restore dataSource '%s'", replName));
    }

    /**
     * Purges a single replicator, using the purge timeout from the manager
     * properties (default 120 seconds).
     * @param replHost Host or fully qualified name of a data source
     */
    public int replicatorPurge(String dataServiceName, String replHost) throws ClusterManagerException
    {
        // retrieve default policy timeout
        int timeoutSeconds = this.clusterGetIntProperty(
                "policy.liveness.purgeTimeout", DEFAULT_PURGE_TIMEOUT_SECONDS);
        // Seconds are converted to milliseconds, so 120 becomes 120000. The int product overflows
        // for timeouts above 2147483 seconds.
        return replicatorManagerProxy.purge(replHost, timeoutSeconds * 1000);
    }

    public String replicatorFlush(String dataServiceName, String replHost) throws ClusterManagerException
    {
        // Send flush; timeout default to indefinite
        String flushSeqno = replicatorManagerProxy.flush(replHost, Long.MAX_VALUE);
        return flushSeqno;
    }

    public String replicatorWaitForAppliedSequenceNumber(String dataServiceName, String hostName, String seqno,
            String timeout) throws ClusterManagerException
    {

        if (seqno != null)
        {
            // "-1" is rejected before waiting. A null seqno skips the wait entirely.
            if (seqno.equals("-1"))
                throw new ClusterManagerException(
                        String
                                .format(
                                        "Internal replicator error: Cannot wait for a seqno=%s",
                                        seqno));

            CLUtils
                    .println(
                            String
                                    .format(
                                            "WAITING UP TO %s SECONDS FOR SLAVE '%s' TO CATCH UP TO SEQNO=%s",
                                            timeout, hostName, seqno),
                            CLLogLevel.normal);

            // Long.valueOf throws an unchecked NumberFormatException for a non-numeric timeout,
            // which is not converted to ClusterManagerException.
            replicatorManagerProxy.pollForAppliedSequenceNumber(hostName, seqno, Long.valueOf(timeout));
        }

        return String.format("SLAVE '%s' IS NOW CAUGHT UP TO AT LEAST SEQNO=%s", hostName, seqno);
    }

    // -----/* Policy control commands */-----

    public String policyManagerGetMode()
    {
        String policyManagerMode = "";
        policyManagerMode = serviceMgr.thePolicyManagerMode();
        return policyManagerMode;
    }

    public String policyManagerSetMode(String mode) throws ClusterManagerException
    {
        String policyManagerMode = "";
        // The mode is lower-cased before it is sent. The router is then given the mode the service
        // manager returns, not the caller's string.
        policyManagerMode = serviceMgrHelper.setPolicyManagerMode(mode
                .toLowerCase());
        // Router maintenance mode is kept in step with the policy manager mode.
        routerManagerProxy.setMaintenanceMode(policyManagerMode);

        return policyManagerMode;
    }

    public void policyManagerSetMyMode(String mode) throws Exception
    {
        serviceMgr.policyManagerMode(mode);
    }

    public String clusterOnline(String dataServiceName) throws ClusterManagerException
    {
        return allDataSourcesToState(dataServiceName, true);
    }

    public String clusterOffline(String dataServiceName) throws ClusterManagerException
    {
        return allDataSourcesToState(dataServiceName, false);
    }

    public String clusterCheck(String schemaTable, String rowSpan) throws ClusterManagerException
    {
        String theCurrentMasterName = getActiveOnlineMaster("Consistency check");

        return replicatorManagerProxy.consistencyCheck(theCurrentMasterName, schemaTable, rowSpan);
    }

    public String clusterFlush() throws ClusterManagerException
    {
        String theCurrentMasterName = getActiveOnlineMaster("Flush");

        return "Master log is synchronized with database at sequence number: "
                + replicatorManagerProxy.flush(theCurrentMasterName, Long.MAX_VALUE);
    }

    public String clusterHeartbeat(String dataServiceName, String heartbeatName) throws ClusterManagerException
    {
        // A single heartbeat name is wrapped in an iterator so both entry points share one code
        // path.
        String[] args = {heartbeatName};
        return clusterHeartbeatWithArgs(dataServiceName, new ArgvIterator(args));
    }

    public String clusterHeartbeatWithArgs(String dataServiceName, ArgvIterator argvIterator)
            throws ClusterManagerException
    {
        try
        {
            // Find the active primary master for the data service; the
            // heartbeat is issued through it.
            TungstenProperties theCurrentMaster = getActivePrimaryDataServiceMaster(dataServiceName);

            String theCurrentMasterDataService = theCurrentMaster
                    .getString("dataServiceName");
            String replName = theCurrentMaster.getString("name");

            // The active primary may belong to another data service. The console then shows which
            // master the heartbeat goes through.
            if (!theCurrentMasterDataService.equals(dataServiceName))
                CLUtils
                        .println(String
                                .format(
                                        "ISSUING HEARTBEAT THROUGH MASTER '%s'",
                                        dataSourceFQN(theCurrentMaster)));

            String heartbeatName = null;
            if (argvIterator.hasNext())
            {
                heartbeatName = argvIterator.next();
            }
            else
            {
                // Without a name argument the heartbeat is called "DEFAULT".
                heartbeatName = "DEFAULT";
            }

            // The heartbeat is dispatched to the master's own data service, not necessarily the
            // one requested.
            String result = dispatchMgr.replicatorHeartbeat(
                    theCurrentMasterDataService, replName, heartbeatName);

            String msg = String.format("HEARTBEAT '%s' INSERTED",
                    heartbeatName);

            // Append the replicator output, if any.
            if (result != null)
                msg = msg + "\n" + result;

            return msg;
        }
        catch (Exception e)
        {
            // Every failure, including ClusterManagerException, is rewrapped. Only the localized
            // message is kept and the cause is dropped.
            throw new ClusterManagerException(String.format(
                    "UNABLE TO COMPLETE A CLUSTER HEARTBEAT.\nREASON:\n%s",
                    e.getLocalizedMessage()));
        }

    }

    public String clusterGetMemberName()
    {
        return serviceMgr.getMemberName();
    }

    public String clusterGetName()
    {
        return clusterName;
    }

    public boolean clusterSendNotifications(boolean enableFlag)
            throws ClusterManagerException
    {
        // A null default means the property is read with no fallback value.
        boolean prevState = clusterGetBooleanProperty(
                "manager.notifications.send", null);
        // The send flag is changed only when it differs from the current value. Otherwise the
        // current value is returned and nothing is sent.
        if (prevState != enableFlag)
        {
            CLUtils.println(String.format("%s SENDING OF ROUTER NOTIFICATIONS",
                    enableFlag ? "ENABLING" : "DISABLING"),
                    CLLogLevel.detailed);
            return serviceMgrHelper.sendNotifications(enableFlag);
        }
        else
            return prevState;
    }

    public void clusterSyncPoint(String reason, String source,
            ResourceState state)
    {
        serviceMgr.sync(reason, source, state);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.cluster.manager.ClusterManagementHelperMBean#clusterGetProperty(java.lang.String)
     */
    public String clusterGetProperty(String key)
    {
        return serviceMgr.getManagerProperties().getString(key);
    }

    /**
     * Retrieves a property and forces it be a boolean.
     * 
     * @param key The property key
     * @param defaultValue The default value to assign
     * @return Non-null boolean
     */
    public boolean clusterGetBooleanProperty(String key, Boolean defaultValue)
    {
        if (defaultValue != null)
        {
            return serviceMgr.getManagerProperties().getBoolean(key,
                    defaultValue.toString(), true);
        }
        else
        {
            return serviceMgr.getManagerProperties().getBoolean(key);
        }

    }

    /**
     * Retrieves a property and forces it be an int.
     * 
     * @param key The property key
     * @return Non-null int
     */
    public int clusterGetIntProperty(String key)
    {
        return serviceMgr.getManagerProperties().getInt(key);
    }

    public int clusterGetIntProperty(String key, int defaultValue)
    {
        return serviceMgr.getManagerProperties().getInt(key,
                String.valueOf(defaultValue), false);
    }

    /**
     * Sets the cluster name
     * 
     * @param clusterName the cluster name to set
     */
    public void clusterSetName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    public String clusterConfigSync() throws ClusterManagerException
    {
        routerManagerProxy.sync(clusterName);

        return String.format("Cluster configuration has been synchronized");
    }

    public Map<String, Map<String, Map<String, TungstenProperties>>> clusterGetRouters()
    {
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = null;
        
        try
        {
            // Any failure is ignored and null is returned, so callers must handle a null map.
            allRoutersMap = routerManagerProxy.getAllRoutersMap(this.clusterName, "*");
        }
        catch(Exception ignored)
        {}

        return allRoutersMap; 
    }

    public Map<String, TungstenProperties> clusterGetRouterDataSources(String dataServiceName) throws ClusterManagerException
    {
        return routerManagerProxy.getRouterDataSources(dataServiceName, "*");
    }

    /*
     * Builds the text and maps shown for cluster, router, manager and monitor status. Most work is
     * delegated to the router, service manager, directory and dispatch proxies. When clusterName is
     * null, clusterStatus runs in unified mode and lists data services only.
     */

    /**
     * Returns a freeform status string for a cluster. This string shows all
     * cluster resources and is intended for use on command lines and other text
     * displays.
     */
    public String clusterStatus(String[] args, boolean status)
    {
        StringBuilder builder = new StringBuilder();

        // Unified mode gives a list of all data services.
        if (clusterName == null)
        {
            // In unified mode only the data service names are shown, one per line. Any failure
            // replaces the whole output with the exception text instead of a partial list.
            builder.append(CLUtils.formatHeaderRow("DATA SERVICES:"));
            try
            {
                for (String service : configHelper
                        .getUnifiedDataServicesList(serviceMgr.getMemberName()))
                {
                    builder.append(service).append("\n");
                }
            }
            catch (Exception e)
            {
                return String.format(
                        "Exception while fetching data services: %s", e);
            }
            return builder.toString();
        }

        // Extract the names of data sources from the cluster.
        Map<String, TungstenProperties> dataSourceProps = null;
        String selectedDs = null;

        // Table of data sources per router
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = null;

        try
        {
            // The router's own view of the data sources comes first. If that view fails, or comes
            // back null or empty, the cluster's data source map is used instead. A failure in that
            // second call drops to the outer catch and leaves dataSourceProps null.
            try
            {
                dataSourceProps = routerManagerProxy.getRouterDataSources(
                        clusterName, "*");
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "Unable to get data source props from router: %s", e),
                        CLLogLevel.diag);
            }
            if (dataSourceProps == null || dataSourceProps.size() == 0)
            {
                dataSourceProps = routerManagerProxy
                        .getDataSourceMap(clusterName);
            }

        }
        catch (Exception e)
        {
            // Whatever was fetched so far is used below.
        }
        // Only a null map counts as unavailable. An empty map still prints the header and an empty
        // DATASOURCES section.
        if (dataSourceProps == null)
        {
            return String
                    .format("CLUSTER '%s' IS NOT AVAILABLE\n", clusterName);
        }

        // If we have a DataSource argument, we will only print this DS status
        if (args.length > 1)
        {
            // Only args[1] is read, as the single data source to show. An unknown name returns
            // before routers, coordinator or replicators are queried.
            selectedDs = args[1];
            if (dataSourceProps.get(selectedDs) == null)
            {
                return String.format("DataSource '%s' was not found\n",
                        selectedDs);
            }
        }

        // Store all statuses
        try
        {
            // A failure here is silent. allRoutersMap stays null, which only removes the router
            // section and the per data source usage below.
            allRoutersMap = routerManagerProxy.getAllRoutersMap(clusterName,
                    "*");
        }
        catch (Exception e)
        {
        }

        // Print header after querying the status of everything.
        builder.append("\n");

        // Print the coordinator info on first line of output
        String coordinator = serviceMgr.getClusterCoordinator();
        // The coordinator line appears only while a coordinator is known. Its policy mode and raw
        // status are then both fetched for it.
        if (coordinator != null)
        {
            builder.append(String.format("COORDINATOR[%s:%s:%s]\n", coordinator,
                    policyManagerGetMode(),
                    serviceMgrHelper.policyManagerRawStatus(coordinator)));
            builder.append("\n");
        }

        // Now aggregate the router data and check status
        Map<String, TungstenProperties> routerDataSourceAggregates = new TreeMap<String, TungstenProperties>();
        // Composite data services get no router section. A failed router query does the same. In
        // both cases routerDataSourceAggregates stays empty and every data source is formatted
        // with null router usage.
        if (allRoutersMap != null
                && !clusterIsCompositeDataService(clusterName))
        {
            builder.append(formatRouterStatus("*", allRoutersMap, status))
                    .append("\n");
            routerDataSourceAggregates.putAll(routerAggregateUsage(allRoutersMap));
        }

        // Append the list of dataSources
        builder.append(String.format("DATASOURCES:\n"));

        // Sort DS table into a TreeMap
        Map<String, TungstenProperties> sortedDs = new TreeMap<String, TungstenProperties>();
        // The TreeMap only fixes the name order of the output. The values are still the entries of
        // dataSourceProps.
        sortedDs.putAll(dataSourceProps);

        // Iterate through datasources by name
        for (String dataSourceName : sortedDs.keySet())
        {
            if (selectedDs != null && !dataSourceName.equals(selectedDs))
                continue;

            // ds is the object held in dataSourceProps, not a copy made here, so the alert fields
            // set below are written into that map's entries.
            TungstenProperties ds = dataSourceProps.get(dataSourceName);

            // append the alert, if any
            try
            {
                DataSource staticDataSource = dataSourceGet(
                        clusterName, dataSourceName);
                if (staticDataSource != null)
                {
                    // Take the alert fields from the stored data source
                    ds.setString("alertStatus", staticDataSource.getAlertStatus()
                            .toString());
                    ds.setString("alertMessage",
                            staticDataSource.getAlertMessage());
                    ds.setLong("alertTime", ds.getLong("alertTime"));
                }
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "EXCEPTION GETTING DATASOURCE '%s'", dataSourceFQN(ds)),
                        CLLogLevel.debug);
            }

            // Get replicator details
            TungstenProperties replProps = null;
            // The replicator is asked about by host and must answer within 2000 ms. On any failure
            // replProps stays null and the data source is still listed, with only a debug line
            // printed.
            if (!clusterIsCompositeDataService(clusterName))
            {
                try
                {
                    replProps = replicatorStatusWithTimeout(clusterName,
                            ds.getString("host"), 2000L);
                }
                catch (Exception e)
                {
                    String msg = e.getMessage();
                    if (e.getCause() != null)
                        msg += ": " + e.getCause().getMessage();
                    CLUtils.println("Exception while retrieving replicatorStatus(...): "
                            + e, CLLogLevel.debug);
                }
            }

            // Get state for dataServer (this is kept by the
            // resource-managers)
            TungstenProperties dbProps = getDbProps(ds.getString("name"));

            // Determine whether manager is online. We show that
            // separately from transition to allow detecting manager
            // crashes and restarts.
            boolean managerIsOnline = managerIsOnline(ds.getString("host"));

            // Trim router status down to current datasource
            TungstenProperties routerUsage = routerDataSourceAggregates
                    .get(dataSourceName);

            // Collect various values for the component that we
            // format.

            builder.append(CLUtils.formatStatus(ds, replProps, dbProps,
                    routerUsage, managerIsOnline, "", false, status, status));
        }

        return builder.toString();
    }

    public boolean routerRemoveDataSource(String routerName,
            String clusterName, String dsName) throws Exception
    {
        return routerManagerProxy.removeDsFromRouter(routerName, clusterName,
                dsName);
    }

    public String routerStatus(String host, boolean status)
            throws ClusterManagerException
    {
        // Unlike clusterStatus, failures to fetch the router map are passed on to the caller.
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = routerManagerProxy
                .getAllRoutersMap(clusterName, host);

        return formatRouterStatus(host, allRoutersMap, status);
    }

    public Map<String, Map<String, Map<String, TungstenProperties>>> routerStatus(
            String host) throws ClusterManagerException
    {
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = routerManagerProxy
                .getAllRoutersMap(clusterName, host);

        return allRoutersMap;
    }

    /** Turns method tracing on or off. */
    public String managerTraceEnable(String replName, boolean enableFlag)
            throws ClusterManagerException
    {
        return serviceMgrHelper.traceEnable(replName, enableFlag);
    }

    /** Turns method tracing of a specific setting on or off. */
    public String managerTrace(String replName, String vectorPath,
            boolean enableFlag) throws ClusterManagerException
    {
        // Every failure is rethrown as a ClusterManagerException that keeps the original as its
        // cause.
        try
        {
            return serviceMgrHelper.trace(replName, vectorPath, enableFlag);
        }
        catch (Exception e)
        {
            throw new ClusterManagerException("trace failed", e);
        }
    }

    /**
     * Returns methods that can be traced in the service manager representing
     * the replication service.
     */
    public String managerTraceList(String replName)
            throws ClusterManagerException
    {
        return serviceMgrHelper.traceList(replName);
    }

    /** Resets all service manager traces to their default settings. */
    public String managerTraceReset(String replName)
            throws ClusterManagerException
    {
        return serviceMgrHelper.traceReset(replName);
    }

    /**
     * Returns a freeform status string for the routers. This string is
     * intended for use on command lines and other text displays. Each router
     * is shown with its state and its created and active connection counts,
     * followed by its data sources and gateway when detailed output is asked
     * for.
     */
    public String formatRouterStatus(String host,
            Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap,
            boolean status)
    {
        StringBuilder wholeStatus = new StringBuilder();

        if (host == null)
            host = "*";

        Vector<String> propsToAggregate = new Vector<String>();

        // Names of the properties that must be aggregated
        propsToAggregate.add("activeConnectionsCount");
        propsToAggregate.add("connectionsCreatedCount");

        try
        {
            // status
            wholeStatus.append("ROUTERS:\n");
            wholeStatus.append(ResultFormatter.makeSeparator(75, 1, true))
                    .append("\n");

            String allRoutersStatuses = null;
            // statusOk only changes the message shown when no router matched. When routers are
            // listed, a failed status call shows up only in the state that routerGetState derives
            // from a null status string.
            boolean statusOk = true;
            try
            {
                allRoutersStatuses = routerManagerProxy
                        .status(routerStatusTimeoutMsecs);
            }
            catch (ClusterManagerException e)
            {
                // We couldn't get all the routers statuses in a reasonable
                // time; continue and let the user know the status is
                // temporarily unavailable
                statusOk = false;
            }

            // Each entry is the full text of one router, so the set orders routers by their text,
            // which begins with the router ID. Two routers whose text is identical collapse into
            // one entry.
            Set<String> routers = new TreeSet<String>();
            for (String gatewayHost : allRoutersMap.keySet())
            {
                // allRoutersMap is keyed by gateway host, then by router ID, then by data source
                // name. A null map throws here; the outer catch prints the exception and only the
                // header is returned.
                Map<String, Map<String, TungstenProperties>> routerDsProps = allRoutersMap
                        .get(gatewayHost);

                for (String routerID : routerDsProps.keySet())
                {
                    // The host filter is matched against the router ID, not the gateway host used
                    // as the outer map key. "*" keeps every router.
                    if (host.equals("*") || host.equals(routerID))
                    {
                        StringBuilder oneRouterStatus = new StringBuilder();

                        // Aggregate
                        TungstenProperties routerAggregate = new TungstenProperties();

                        Map<String, TungstenProperties> dsProps = routerDsProps
                                .get(routerID);
                        for (String dataSourceName : dsProps.keySet())
                        {
                            TungstenProperties ds = dsProps.get(dataSourceName);

                            // Aggregate counts across datasources
                            RequestStatus.aggregate(propsToAggregate, ds,
                                    routerAggregate);
                        }

                        String totals = String.format("(%s, created=%s, active=%s)",
                                routerGetState(routerID, allRoutersStatuses),
                                routerAggregate
                                        .getString("connectionsCreatedCount"),
                                routerAggregate
                                        .getString("activeConnectionsCount"));

                        oneRouterStatus.append(String.format("%s%s\n",
                                routerID, totals));

                        // Per data source lines and the gateway line are only added for detailed
                        // output. The summary line with state and counts is always present.
                        if (status)
                        {
                            // Sort DS table into a TreeMap
                            Map<String, TungstenProperties> sortedDsProps = new TreeMap<String, TungstenProperties>();
                            sortedDsProps.putAll(dsProps);

                            // Print data source table
                            for (String dataSourceName : sortedDsProps.keySet())
                            {
                                TungstenProperties ds = sortedDsProps
                                        .get(dataSourceName);

                                oneRouterStatus.append("\t"
                                        + CLUtils.formatRouterStatus(ds, false)
                                        + "\n");
                            }

                            // Now print the gateway
                            oneRouterStatus.append(String.format("\tgateway:%s\n",
                                    gatewayHost));
                        }
                        routers.add(oneRouterStatus.toString());
                    }
                }
            }

            if (routers.isEmpty())
            {

                if (statusOk)
                    wholeStatus.append(ResultFormatter.makeRow(
                            new String[]{"<NONE>"}, 75, 6, false, true));
                else
                    wholeStatus.append(ResultFormatter.makeRow(
                            new String[]{"STATUS TEMPORARILY UNAVAILABLE"}, 75,
                            6, false, true));
            }
            else
            {
                for (String router : routers)
                    wholeStatus.append(ResultFormatter.makeRow(
                            new String[]{router}, 75, 6, true, true));
            }
            wholeStatus.append(ResultFormatter.makeSeparator(75, 1, true))
                    .append("\n");

        }
        catch (Exception e)
        {
            System.out.println("Exception getting datasources from router:" + e);
        }

        return wholeStatus.toString();
    }

    /**
     * Combines the connection counts of every router for each data source name, regardless of
     * which gateway or router reported them. The result is keyed and sorted by data source name.
     * On an exception the aggregates built so far are returned.
     */
    public Map<String, TungstenProperties> routerAggregateUsage(
            Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap)
    {
        Vector<String> propsToAggregate = new Vector<String>();

        // Names of the properties that must be aggregated
        propsToAggregate.add("activeConnectionsCount");
        propsToAggregate.add("connectionsCreatedCount");

        Map<String, TungstenProperties> aggregatesByDataSource = new TreeMap<String, TungstenProperties>();
        try
        {
            // for each router add totals to dataSource map

            for (String routerHost : allRoutersMap.keySet())
            {
                Map<String, Map<String, TungstenProperties>> routerDsProps = allRoutersMap
                        .get(routerHost);

                for (String routerID : routerDsProps.keySet())
                {
                    Map<String, TungstenProperties> dsProps = routerDsProps
                            .get(routerID);
                    for (String dataSourceName : dsProps.keySet())
                    {
                        TungstenProperties ds = dsProps.get(dataSourceName);

                        // Create the aggregate for this data source if needed
                        TungstenProperties aggregateProps = aggregatesByDataSource
                                .get(dataSourceName);
                        // Entries are created only for data sources that appear under some router,
                        // so a data source no router knows has no aggregate and gets null usage in
                        // clusterStatus.
                        if (aggregateProps == null)
                        {
                            aggregateProps = new TungstenProperties();
                            aggregatesByDataSource.put(dataSourceName,
                                    aggregateProps);
                        }

                        RequestStatus.aggregate(propsToAggregate, ds,
                                aggregateProps);
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception getting datasources from router:" + e);
        }

        return aggregatesByDataSource;

    }

    /** Returns the names of the routers listed in the router status. */
    public SortedSet<String> routerList() throws ClusterManagerException
    {
        SortedSet<String> result = new TreeSet<String>();

        // When the router configuration does not use the new protocol, no routers are queried and
        // the set is always empty.
        if (configService.getRouterConfig().getUseNewProtocol())
        {
            String status = null;
            try
            {
                status = routerManagerProxy.status(routerStatusTimeoutMsecs);
            }
            catch (ClusterManagerException e)
            {
                // The router status call may take too long, so we catch
                // the exception and handle it using a special message in
                // the response.
                result.add("ROUTER INFORMATION NOT AVAILABLE");
                // On timeout the set holds this one placeholder text instead of router names, so
                // callers see it as if it were a router name.
                return result;
            }
            // One router per line, the router name comes before the first ':'
            String[] allRouters = status.split("\n");

            for (String router : allRouters)
            {
                // Status lines announcing the manager connection and the "NONE" line are not
                // router entries. For others the name is the trimmed text before the first ':', so
                // a line "r1: ONLINE" yields "r1".
                if (!router.startsWith("Connected to manager ")
                        && !router.equals("NONE"))
                {
                    String[] components = router.split(":");
                    String routerName = components[0].trim();
                    result.add(routerName);
                }
            }
        }

        return result;
    }

    /**
     * Starts the policy manager on the given host.
     */
    public String policyManagerStart(String host) throws Exception
    {
        return serviceMgrHelper.policyManagerStart(host);
    }

    /**
     * Stops the policy manager on the given host.
     */
    public String policyManagerStop(String host) throws Exception
    {
        return serviceMgrHelper.policyManagerStop(host);
    }

    /**
     * Restarts the policy manager on the given host.
     */
    public String policyManagerRestart(String host) throws Exception
    {
        return serviceMgrHelper.policyManagerRestart(host);
    }

    /**
     * Any failure is reported as the text "UNAVAILABLE" instead of an exception.
     */
    public String policyManagerStatus(String host)
    {
        try
        {
            return serviceMgrHelper.policyManagerStatus(host);
        }
        catch (Exception e)
        {
            return "UNAVAILABLE";
        }
    }

    /**
     * Starts the cluster monitoring process which generates alerts.
     */
    public String clusterMonitorStart(String host)
    {

        try
        {
            // With the internal monitor the service manager helper handles the request. Otherwise
            // the request goes to the "<host>/monitor" component as a service command. Failures on
            // either path are returned as text and never thrown.
            if (serviceMgr.useInternalMonitor())
                return serviceMgrHelper.startInternalMonitor(host);
            else
            {
                String component = String.format("%s/monitor", host);

                try
                {
                    return clusterServiceCommand(component, "start");
                }
                catch (ClusterManagerException c)
                {
                    return String.format(
                            "Exception while starting the monitor:%s", c);
                }
            }
        }
        catch (Exception e)
        {
            return String.format("Exception while starting the monitor:%s", e);
        }
    }

    /**
     * Stops the cluster monitoring process which generates alerts.
     */
    public String clusterMonitorStop(String host)
    {
        try
        {
            if (serviceMgr.useInternalMonitor())
                return serviceMgrHelper.stopInternalMonitor(host);
            else
            {
                String component = String.format("%s/monitor", host);

                try
                {
                    return clusterServiceCommand(component, "stop");
                }
                catch (ClusterManagerException c)
                {
                    return String.format(
                            "Exception while stopping the monitor:%s", c);
                }

            }
        }
        catch (Exception e)
        {
            return String.format("Exception while stopping the monitor:%s", e);
        }
    }

    /**
     * Restarts the cluster monitoring process which generates alerts.
     */
    public String clusterMonitorRestart(String host)
    {
        try
        {
            if (serviceMgr.useInternalMonitor())
                return serviceMgrHelper.restartInternalMonitor(host);
            else
            {
                String component = String.format("%s/monitor", host);

                try
                {
                    return clusterServiceCommand(component, "restart");
                }
                catch (ClusterManagerException c)
                {
                    return String.format(
                            "Exception while restarting the monitor:%s", c);
                }
            }
        }
        catch (Exception e)
        {
            return String
                    .format("Exception while restarting the monitor:%s", e);
        }
    }

    /**
     * Returns the status of the cluster monitoring process.
     */
    public String clusterMonitorStatus(String host)
    {
        try
        {
            if (serviceMgr.useInternalMonitor())
                return serviceMgrHelper.internalMonitorStatus(host);
            else
            {
                String component = String.format("%s/monitor", host);
                try
                {
                    return clusterServiceCommand(component, "status");
                }
                catch (ClusterManagerException c)
                {
                    return String.format(
                            "Exception while restarting the monitor:%s", c);
                }
            }
        }
        catch (Exception e)
        {
            return String
                    .format("Exception while restarting the monitor:%s", e);
        }
    }

    /**
     * Returns the current cluster coordinator host.
     */
    public String clusterGetCoordinator()
    {
        return serviceMgr.getClusterCoordinator();
    }

    /**
     * The local mode is used only when this manager is the coordinator. Otherwise the coordinator
     * itself is asked.
     */
    public String clusterGetCoordinatorPolicyMode() throws Exception
    {
        if (isCoordinator())
            return policyManagerGetMode();

        return serviceMgrHelper.getPolicyManagerMode(serviceMgr
                .getClusterCoordinator());
    }

    /**
     * Keys of the resource state map must have the form name:type. A key without a ':' makes
     * elements[1] throw, and any further ':' parts are ignored. Only the DATASERVER entry for the
     * given name is used, so the result holds at most a single "state" property. It returns null,
     * not an empty set, when there is no match.
     */
    public TungstenProperties getDbProps(String dbName)
    {
        // Extract all resources from the cluster.
        Map<String, String> resourceProps = serviceMgr.getResourceStates();

        if (resourceProps == null)
            return null;

        TungstenProperties dbProps = new TungstenProperties();
        for (String key : resourceProps.keySet())
        {
            // Keys have the form name:type
            String[] elements = key.split(":");

            String resourceName = elements[0];
            String resourceType = elements[1];

            String resourceState = resourceProps.get(key);

            if (resourceName.equals(dbName)
                    && resourceType.equals("DATASERVER"))
            {
                dbProps.put("state", resourceState.toString());
            }
        }
        if (dbProps.size() > 0)
            return dbProps;

        return null;
    }

    /**
     * Returns a map of all resources in a cluster and their states.
     */
    public Map<String, TungstenProperties> clusterGetResources()
    {
        // Extract all resources from the cluster.
        Map<String, String> resourceProps = serviceMgr.getResourceStates();

        if (resourceProps == null)
            return null;

        Map<String, TungstenProperties> resources = new TreeMap<String, TungstenProperties>();

        // Groups the flat name:type state map by resource name, with one property per type. For
        // example, the keys "db1:DATASERVER" and "db1:MANAGER" become one entry "db1" with the
        // properties DATASERVER and MANAGER, each set to its state. Results are sorted by name
        // because of the TreeMap.
        for (String key : resourceProps.keySet())
        {
            // Keys have the form name:type
            String[] elements = key.split(":");

            String resourceName = elements[0];
            String resourceType = elements[1];

            String resourceState = resourceProps.get(key);

            TungstenProperties propsForHost = null;
            if ((propsForHost = resources.get(resourceName)) == null)
            {
                propsForHost = new TungstenProperties();
                resources.put(resourceName, propsForHost);
            }

            propsForHost.setString(resourceType, resourceState);
        }

        return resources;
    }

    private ResourceState dataServerState(String dataSourceName)
    {
        TungstenProperties dbProps = getDbProps(dataSourceName);

        if (dbProps != null)
        {
            try
            {
                // A missing state or a name that is not a ResourceState constant makes valueOf
                // fail, so both cases report UNKNOWN.
                return ResourceState.valueOf(dbProps.getString("state"));
            }
            catch (Exception ignored)
            {
            }
        }

        return ResourceState.UNKNOWN;
    }

    /**
     * Returns a map of all the cluster members along with their IDs.
     */
    public TreeMap<String, ClusterManagerID> clusterMembers_()
    {
        TreeMap<String, ClusterManagerID> clusterMembers = serviceMgr
                .getClusterMemberMap();

        return clusterMembers;
    }

    public String clusterMembers()
    {
        StringBuilder builder = new StringBuilder();

        TreeMap<String, ClusterManagerID> clusterMembers = clusterMembers_();

        for (ClusterManagerID member : clusterMembers.values())
        {
            // A member that is not online is shown as JOINING.
            builder.append(String.format("%s/%s(%s)%s\n", member.getGroupName(),
                    member.getMemberName(), member.isOnline() ? "ONLINE"
                            : "JOINING", member.getIpAddress()));
        }

        return builder.toString();
    }

    public Map<String, ClusterManagerID> clusterGetMembers()
    {
        return serviceMgr.getClusterMemberMap();
    }

    /**
     * Returns the names of the configured managers of the given data service,
     * that is, its potential members.
     */
    public List<String> clusterGetPotentialMembers(String serviceName)
    {
        List<String> members = null;

        // Null when the service name has no configured managers.
        members = ClusterConfigurationService
                .getPhysicalDataServiceManagerList().get(serviceName);

        return members;
    }

    private TreeMap<String, TungstenProperties> findServices(String member)
            throws ClusterManagerException
    {
        TreeMap<String, TungstenProperties> services = new TreeMap<String, TungstenProperties>();

        String[] params = new String[]{"locateServices", member};

        Object response;
        try
        {
            response = directory.cmd(params);
        }
        catch (Exception e)
        {
            throw new ClusterManagerException(
                    "Unable to fetch services for member: " + member, e);
        }
        // The directory answer is taken as a list of service properties. A later entry with the
        // same "name" replaces an earlier one.
        List<TungstenProperties> servicePropList = (List<TungstenProperties>) response;

        for (TungstenProperties serviceProps : servicePropList)
            services.put(serviceProps.getString("name"), serviceProps);

        return services;
    }

    /**
     * Locates the services running on the members of the cluster, keyed by
     * member:service. When a member name is given, only that member is
     * searched.
     * 
     * @throws ClusterManagerException
     */
    public TungstenProperties clusterServices(String memberName,
            String serviceName) throws ClusterManagerException
    {
        TreeMap<String, ClusterManagerID> clusterMembers = serviceMgr
                .getClusterMemberMap();

        TungstenProperties services = new TungstenProperties();

        for (ClusterManagerID member : clusterMembers.values())
        {
            // If the user supplied a member name different
            // than this one skip it.
            if (memberName != null
                    && !memberName.equals(member.getMemberName()))
                continue;

            // Get the services for this member, keyed by their "name"
            // property.
            Map<String, TungstenProperties> servicesForMember = findServices(member
                    .getMemberName());

            for (String service : servicesForMember.keySet())
            {

                // Keys take the form member:service, so one service name running on several
                // members yields separate entries. A null memberName searches all members.
                String qualifiedName = member.getMemberName() + ":" + service;

                services.put(qualifiedName, servicesForMember.get(service));
            }
        }

        return services;
    }

    public List<String> clusterGetDataServiceManagers(String dataServiceName)
            throws ClusterManagerException
    {
        // Get the configured data service managers.
        ClusterConfigurationService configService = ClusterManagementHelper.configService;

        Map<String, List<String>> compositeServiceManagers = ClusterConfigurationService
                .getPhysicalDataServiceManagerList();

        return compositeServiceManagers.get(dataServiceName);
    }

    /**
     * Returns true if a given manager is online
     */
    public boolean managerIsOnline(String managerName)
    {
        TreeMap<String, ClusterManagerID> clusterMembers = serviceMgr
                .getClusterMemberMap();

        // A manager that is not in the member map counts as offline.
        ClusterManagerID manager = clusterMembers.get(managerName);

        if (manager == null)
            return false;

        return manager.isOnline();
    }

    public boolean clusterMemberIsActive(String memberName)
    {
        return serviceMgr.clusterMemberIsActive(memberName);
    }

    public boolean remoteMemberIsActive(String dataServiceName,
            String memberName)
    {
        try
        {
            return dispatchMgr.pingMember(dataServiceName, "REMOTE_LIVENESS",
                    managerPingTimeoutMsecs);
        }
        catch (Exception e)
        {
            // Any failure is logged and reported as not active, so callers never see the
            // exception.
            logger.warn(String
                    .format("Could not determine if member '%s@%s' is active.\n%s\nReturning false.",
                            memberName, dataServiceName, e));
            return false;
        }
    }

    public boolean remoteServiceIsActive(String dataServiceName)
    {
        try
        {
            return dispatchMgr.pingMember(dataServiceName, "REMOTE_LIVENESS",
                    managerPingTimeoutMsecs);
        }
        catch (Exception e)
        {
            // Failures count as not active and are not logged.
            return false;
        }
    }

    /**
     * Returns true if the given member name is a member of the current cluster
     * notification group, otherwise false.
     */
    public boolean monitorIsConnected(String memberName)
    {
        Map<String, NotificationGroupMember> monitoringMembers = serviceMgr
                .getNotificationGroupMembers();

        if (monitoringMembers == null)
            return false;

        for (NotificationGroupMember member : monitoringMembers.values())
        {
            // Matches by the member's host, not by its notification group name.
            if (member.getHost().equals(memberName))
                return true;
        }

        return false;
    }

    /**
     * Returns formatted output of the members of the current cluster
     * notification group.
     */
    public String monitorMembers()
    {
        StringBuilder builder = new StringBuilder();

        Map<String, NotificationGroupMember> monitoringMembers = serviceMgr
                .getNotificationGroupMembers();
        for (NotificationGroupMember member : monitoringMembers.values())
        {
            builder.append(String.format("%s\n", member));
        }

        return builder.toString();
    }

    /*
     * Helper for cluster operations: pinging hosts and members, running extensions and OS commands,
     * and locating primary data sources through the router and directory proxies.
     */

    /**
     * Return session statistics for a cluster
     * 
     * @return TungstenProperties object with stats in key-value merge format as
     *         returned by getStatistics()
     * @throws ClusterManagerException
     */
    public TungstenProperties clusterSessionStatistics()
            throws ClusterManagerException
    {
        return routerManagerProxy.getSessionStatistics(clusterName, "*");
    }

    public String clusterServiceCommand(String component,
            String command) throws ClusterManagerException
    {
        String[] serviceArgs = {"service", component, command};

        return directory.serviceCommand(serviceArgs);
    }

    /**
     * handleEvent passes the event along to the local manager by executing
     * the event extension on the local member.
     */
    public String handleEvent(ClusterMonitoringEvent event) throws ClusterManagerException
    {
        String[] args = event.asArgs();
        String extensionType = "extension";
        String extensionName = "event";
        String command = event.typeToEvent();
        // The event runs on the local member only. "SUCCESS" means the extension call returned
        // without an exception, not that the event handler succeeded.
        executeExtension(clusterGetMemberName(), extensionType, extensionName, command, args);
        return "SUCCESS";
    }
    
    public String executeExtension(String hostName, String extensionType,
            String extensionName, String command, String[] args)
            throws ClusterManagerException
    {
        ArrayList<String> finalArgs = new ArrayList<String>();
        finalArgs.add("execute");
        finalArgs.add(extensionType);

        // The extension is addressed as host/name, e.g. host "db1" and name "event" give
        // "db1/event".
        extensionName = hostName + "/" + extensionName;
        finalArgs.add(extensionName);
        finalArgs.add(command);

        // Null and empty args both add nothing between the command and the trailing "&".
        if (args != null && args.length > 0)
        {
            for (String arg : args)
            {
                finalArgs.add(arg);
            }
        }

        // The trailing "&" is always the final argument, after any caller arguments.
        finalArgs.add("&");

        return directory.executeExtension(finalArgs
                .toArray(new String[finalArgs.size()]));
    }

    /**
     * Returns true if the named manager is a cluster coordinator.
     */
    public boolean isCoordinator()
    {
        return serviceMgr.isCoordinator();
    }

    /**
     * Returns a string that describes session statistics obtained from the
     * router, or a notice if no statistics are available.
     */
    public String getSessionStatistics()
    {
        StringBuilder builder = new StringBuilder();
        TungstenProperties sessionStats = null;
        try
        {
            // Any failure here is treated the same as no statistics, and only the notice below is
            // returned.
            sessionStats = routerManagerProxy.getSessionStatistics(clusterName, "*");
        }
        catch (Exception e)
        {
        }
        if (sessionStats != null)
        {
            builder.append(String.format("%s\n", CLUtils.formatProperties(
                    "\nSESSION STATISTICS:", sessionStats, "")));
            return builder.toString();
        }
        else
            return "\nNO SESSION STATISTICS AVAILABLE\n";
    }

    /**
     * Returns true if this member can reach some other node in the cluster,
     * as determined by pingCluster(true).
     * 
     * @return boolean
     */
    public boolean hasNetworkConnectivity()
    {
        // Verification mode returns true at the first reachable member or witness, and false at
        // once if pinging this host fails.
        return pingCluster(true);
    }
  
    /**
     * return a boolean property from the cluster properties
     * 
     * @return boolean.  if the property does not exist, value passed in as defaultValue
     */
    public boolean clusterGetBooleanProperty(String property, boolean defaultValue)
    {
        try
        {
            // The default is passed to getBoolean as its string form.
            return serviceMgr.getManagerProperties().getBoolean(property, Boolean.valueOf(defaultValue).toString(), false);
        }
        catch (Exception e)
        {
            // Any exception, including a value that is not a boolean, falls back to defaultValue
            // after printing a message.
            CLUtils.println(String.format("Exception getting boolean for property '%s'",property));
            return defaultValue;
        }
    }
 
    public ClusterMembershipDigest clusterGetMembershipDigest(boolean doValidation)
    {
        // Stays null when the data service managers cannot be read. The digest is still built from
        // the perceived members.
        List<String> potentialMembers = null;
        try
        {
            potentialMembers = clusterGetDataServiceManagers(clusterGetName());
        } catch (ClusterManagerException c)
        {
            CLUtils.println("WARNING: Unable to determine all potential members: " + c);
        }
        
        // The notion of "valid" starts here, with the list of perceived members.  
        // Pruning out any invalid cluster members happens in later steps. 
        Set<String> unvalidatedMembers = clusterGetMembers().keySet();
        Vector<String> validMembers = new Vector<String>();
        /* 
         * Get a membership digest without performing any network checks.  
         * Returned lists of valid and invalid nodes will be null. 
         */
        if (! doValidation)
        {
              // Without validation no host is pinged, and the valid and unreachable lists are
              // passed as null with the validated flag false.
              return new ClusterMembershipDigest(potentialMembers, unvalidatedMembers, null, null, false);  
        }
        /*
         * doValidation is true - fill in valid and invalid nodes.
         */
        Vector<String> unreachableMembers = new Vector<String>();
        // The loop variable hides the static memberName field inside this loop.
        for (String memberName : unvalidatedMembers)
        {
            try
            {
                // Each member gets managerPingTimeoutMsecs (2000 ms), so one pass over n
                // unreachable members can wait on up to n timeouts.
                if (! pingMember(memberName, managerPingTimeoutMsecs))
                    unreachableMembers.add(memberName);
                else
                    validMembers.add(memberName);
            }
            catch (ClusterManagerException e)
            {
                // A member whose ping throws is counted as unreachable, so every member ends up in
                // exactly one of the two lists.
                CLUtils.println(String.format("EXCEPTION WHILE CHECKING MEMBER %s. ASSUMING UNREACHABLE.\nEXCEPTION=%s", 
                                    memberName, e.getLocalizedMessage()));
                unreachableMembers.add(memberName);
            }
        }
        
        return new ClusterMembershipDigest(potentialMembers, 
                                             unvalidatedMembers, 
                                             validMembers, 
                                             unreachableMembers, 
                                             true);
    }
    
    public boolean membershipIsValid()
    {
        ClusterMembershipDigest digest = clusterGetMembershipDigest(true);
        // This pings every perceived member, so the call blocks on the network.
        return digest.isValidMembership(true);
    }

    /**
     * This method is a helper method that returns the status of network
     * connectivity to the cluster. If verifyNetworkConnectivity is true, the
     * method returns true as soon as it discovers any node that is reachable.
     * If verifyNetworkConnectivity is false, it pings all members and
     * witnesses.
     * 
     * @return boolean - true would indicate that some non-empty sub-set of
     *         the cluster nodes are 'green' (tested by pinging) and the caller
     *         should consider the possibility of success, false would indicate
     *         that this member is completely isolated and no failover should
     *         be attempted based on this information.
     */
    public boolean pingCluster(boolean verifyNetworkConnectivity)
    {
        boolean status = false;
        List<String> members = serviceMgr.getManagerProperties().getStringList(
                "manager.global.members");
        List<String> witnesses = serviceMgr.getManagerProperties()
                .getStringList("manager.global.witnesses");

        CLUtils.println(String.format("NETWORK CONNECTIVITY: PING TIMEOUT=%d",
                hostAddressService.getTimeout() / 1000));
            
        // Ping myself.
        // Validate that I am still a working manager
        CLUtils.println(String.format(
                "NETWORK CONNECTIVITY: CHECKING MY OWN ('%s') CONNECTIVITY",
                clusterGetMemberName()));
        
        // Trace vector failover/20 simulates a partition in which this host reports itself alive
        // without being pinged, every other member reports not reachable, and the witness check
        // returns true at once.
        if (traceVectorManager.isEnabled(TraceVectorComponent.manager, CATEGORY_FAILOVER, INVALID_WITNESS_IS_REACHABLE))
        {
            CLUtils.println(traceVectorManager.getVectorDescription(this.getClass(), TraceVectorComponent.manager, CATEGORY_FAILOVER, INVALID_WITNESS_IS_REACHABLE));
            CLUtils.println(String.format("HOST %s: ALIVE", this.clusterGetMemberName()));
        }
        else if (!pingHost(clusterGetMemberName(),
                serviceMgr.getManagerProperties().getInt("policy.liveness.hostPingTimeout", "10", false) * 1000))
        {
            CLUtils.println("NETWORK CONNECTIVITY: PING OF SELF FAILED");
            // Only in verification mode does a failed self-ping end the check. Otherwise the other
            // hosts are still pinged and decide the result.
            if (verifyNetworkConnectivity) return false;
        }

        // Validate that we can connect to the other managers
        for (String member : members)
        {
            // Skip my own self.
            if (member.equals(this.clusterGetMemberName()))
                continue;

            CLUtils.println(String.format(
                    "NETWORK CONNECTIVITY: CHECKING CLUSTER MEMBER '%s'",
                    member));

            if (traceVectorManager.isEnabled(TraceVectorComponent.manager, CATEGORY_FAILOVER, INVALID_WITNESS_IS_REACHABLE))
            {
                CLUtils.println(traceVectorManager.getVectorDescription(this.getClass(), TraceVectorComponent.manager, CATEGORY_FAILOVER, INVALID_WITNESS_IS_REACHABLE));
                CLUtils.println(String.format("HOST %s: NOT REACHABLE", member));
                continue;
            }

            // Take first success as sufficient for network connectivity.
            if (pingHost(member,
                    serviceMgr.getManagerProperties().getInt("policy.liveness.hostPingTimeout",
                            "10", false) * 1000))
            {
                status = true;
                // In verification mode the first reachable member is enough. Otherwise every
                // member and witness is pinged, only for its logged result.
                if (verifyNetworkConnectivity)
                    return status;
            }
        }

        // Check the witness hosts.
        if (witnesses.size() > 0)
        {
            if (traceVectorManager.isEnabled(TraceVectorComponent.manager, CATEGORY_FAILOVER, INVALID_WITNESS_IS_REACHABLE))
            {
                CLUtils.println(traceVectorManager.getVectorDescription(this.getClass(), TraceVectorComponent.manager, CATEGORY_FAILOVER, INVALID_WITNESS_IS_REACHABLE));

                String invalidWitness = "invalidWitness";
                CLUtils.println(String.format(
                        "NETWORK CONNECTIVITY: CHECKING WITNESS HOST '%s'", invalidWitness));
                CLUtils.println(String.format("HOST %s: ALIVE", invalidWitness));

                // Under the trace vector the real witnesses are never pinged.
                return true;
            }
            for (String witness : witnesses)
            {
                CLUtils.println(String.format(
                        "NETWORK CONNECTIVITY: CHECKING WITNESS HOST '%s'",
                        witness));

                try
                {
                    // An exception from one witness is logged and that witness counts as
                    // unreachable. The remaining witnesses are still tried.
                    if (pingHost(witness, serviceMgr.getManagerProperties().getInt("policy.liveness.hostPingTimeout",
                            "10", false) * 1000))
                    {
                        status = true;
                        if (verifyNetworkConnectivity)
                            break;
                    }
                }
                catch (Exception e)
                {
                    CLUtils.println(String.format(
                            "WARNING: Exception while pinging host '%s'.  Assuming host is not reachable.",
                            witness));
                }
            }
        }

        // False when no other member or witness answered, including when both lists are empty.
        return status;
    }

    /**
     * Pings a host using the host address service.
     */
    public boolean pingHost(String hostName, int timeoutMsecs)
    {
        // Get the address and ping.
        try
        {
            HostAddress address = HostAddressService.getByName(hostName);
            PingResponse response = hostAddressService.isReachable(address);
            // The timeout passed in is set on the shared host address service only after
            // isReachable() has run, so whatever timeout is set here stays on the service for the
            // next call, including the value printed by pingCluster().
            hostAddressService.setTimeout(timeoutMsecs);

            // Print the result and a modest amount of detail.
            CLUtils.println(String.format("HOST %s/%s: %s",
                    address.getHostName(), address.getHostAddress(),
                    response.isReachable() ? "ALIVE" : "NOT REACHABLE"));

            for (PingNotification notification : response.getNotifications())
            {
                // The duration is divided by 1000 and printed in seconds, e.g. 1500 prints as
                // 1.50s.
                double duration = notification.getDuration() / 1000.0;
                CLUtils.println(String.format(
                        "(%s) result: %s, duration: %.2fs, notes: %s",
                        notification.getMethodName(),
                        notification.isReachable(), duration,
                        notification.getNotes()), CLLogLevel.detailed);

                // Print any warning about an exception.
                if (notification.getException() != null)
                {
                    logger.warn(String.format(
                            "Ping method failed with exception: %s",
                            notification.toString()), notification
                            .getException());
                }
            }
            return response.isReachable();
        }
        catch (UnknownHostException e)
        {
            // An unresolvable name and a failed ping both give false instead of an exception, so
            // callers treat both as unreachable.
            CLUtils.println(String.format("host %s is unknown", hostName));
            return false;
        }
        catch (HostException e)
        {
            String message = String.format(
                    "host %s ping operation failed: %s", hostName,
                    e.getMessage());
            CLUtils.println(message);
            return false;
        }
    }

    /**
     * Pings a designated member by sending an internal message and expecting a
     * response. This enables us to determine that we can talk to the remote
     * manager as well as host.
     */
    public boolean pingMember(String memberName, int timeoutMsecs)
            throws ClusterManagerException
    {
        if (memberName == null)
            throw new ClusterManagerException("MEMBER NAME MUST BE NON-NULL");

        // Pass-through to simulate a live member.
        if (memberName.equals("REMOTE_LIVENESS"))
            return true;

        // Send the ping.
        boolean status = serviceMgrHelper.ping(memberName, timeoutMsecs);
        return status;
    }

    /**
     * Execute an OS command on the designated host(s).
     * 
     * @param memberName Name of hostname for execution or '*' for all hosts
     * @param command Command to execute
     */
    public Map<String, OSCommandResult> executeOSCommand(String memberName,
            String command) throws ClusterManagerException
    {

        // Members that are unavailable and need to have commands sent via SSH.
        Vector<String> inactiveMembers = new Vector<String>();

        // Results from commands we execute.
        Map<String, OSCommandResult> distributedResults = new HashMap<String, OSCommandResult>();

        // If we are executing against all hosts look each one up an execute.
        if (memberName.equals("*"))
        {
            // Scan for inactive members.
            Map<String, TungstenProperties> dataSourceMap = routerManagerProxy.getDataSourceMap(clusterName);
            
            // Members found inactive here are still part of the "*" request sent below, and their
            // entries are filled in by the ssh pass.
            for (String theMemberName : dataSourceMap.keySet())
            {
                if (!this.clusterMemberIsActive(theMemberName))
                    inactiveMembers.add(theMemberName);
            }

            // Execute on all non-skipped hosts
            distributedResults = serviceMgrHelper
                    .execOSCommand(memberName, command);
        }

        // If we are executing against a member ensure it is live.
        else if (!this.clusterMemberIsActive(memberName))
        {
            inactiveMembers.add(memberName);
        }

        // Execute on the active member.
        else
        {
            distributedResults = serviceMgrHelper
                    .execOSCommand(memberName, command);
        }

        // For inactive members skipped above, execute the command using a
        // direct shell connection.
        if (inactiveMembers.size() > 0)
        {
            for (String theMemberName : inactiveMembers)
            {
                // The command text is appended unquoted to the ssh command line, so it is split by
                // the remote shell.
                String directCommand = String.format("ssh %s %s", theMemberName,
                        command);

                distributedResults.put(theMemberName, ServiceManager
                        .executeOSCommand(directCommand,
                                "Alternate direct execution by manager"));
            }
        }

        // Return the results.
        return distributedResults;
    }

    /**
     * Executes a command.
     * 
     * @param command Command string; its space-separated words are passed as
     *            the command arguments.
     * @param timeout Timeout interval
     * @return Object returned by command, if any
     */
    public Object executePhysicalCommand(String command, long timeout)
            throws Exception
    {
        // The split is on runs of spaces, so "ls  -l" yields ["ls", "-l"], but a leading space
        // yields an empty first argument.
        return directory.execute(command.split(" +"), timeout);
    }

    /**
     * Executes a command with the default RMI timeout. This is a convenience
     * method for executePhysicalCommand(String, long).
     * 
     * @param command Command string; its space-separated words are passed as
     *            the command arguments.
     * @return Object returned by command, if any
     */
    public Object executePhysicalCommand(String command) throws Exception
    {
        return executePhysicalCommand(command,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS);
    }

    /**
     * Returns the single FAILED master or relay data source of the data
     * service that matches the given role.
     * 
     * @throws ClusterManagerException if none or more than one is found
     */
    public TungstenProperties getFailedPrimary(String dataServiceName,
            DataSourceRole roleToFind) throws ClusterManagerException
    {
        TungstenProperties thePrimary = null;
        int primaryCount = 0;
        DataSourceRole foundRole;
        ResourceState foundPrimaryState;

        try
        {
            for (TungstenProperties foundPrimary : dataSourceGetMap(
                    dataServiceName).values())
            {
                // A role or state string that is not an enum constant makes valueOf throw, and the
                // catch below turns that into a ClusterManagerException, so one malformed entry
                // fails the whole lookup.
                foundRole = DataSourceRole.valueOf(foundPrimary
                        .getString("role"));
                // The role "any" skips only this filter. The master-or-relay check below still
                // applies.
                if (roleToFind != DataSourceRole.any && foundRole != roleToFind)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE ROLE %s != %s",
                            dataSourceFQN(foundPrimary), foundRole, roleToFind),
                            CLLogLevel.debug);
                    continue;
                }

                if (foundRole != DataSourceRole.master
                        && foundRole != DataSourceRole.relay)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE ROLE %s != relay | master",
                            dataSourceFQN(foundPrimary), foundRole),
                            CLLogLevel.debug);
                    continue;
                }

                foundPrimaryState = ResourceState.valueOf(foundPrimary
                        .getString("state"));
                if (foundPrimaryState != ResourceState.FAILED)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE STATE %s != FAILED",
                            dataSourceFQN(foundPrimary), foundPrimaryState),
                            CLLogLevel.debug);
                    continue;
                }

                // This primary is FAILED.
                thePrimary = foundPrimary;
                CLUtils.println(String.format("IDENTIFIED %s AS A PRIMARY",
                        dataSourceFQN(foundPrimary)), CLLogLevel.debug);

                // The loop runs to the end instead of stopping at the first match so a second
                // FAILED primary is counted. thePrimary holds the last match in map iteration
                // order.
                primaryCount++;
            }
        } catch (Exception e)
        {
            throw new ClusterManagerException(
                    "Exception while getting active primary data source", e);
        }

        // Whatever the role or state searched for, zero matches and more than one match both end
        // in an exception.
        if (thePrimary == null)
            throw new ClusterManagerException(
                    String.format(
                            "1: ONLINE PRIMARY DATA SOURCE WAS NOT FOUND IN DATA SERVICE '%s'",
                            dataServiceName));

        if (thePrimary != null && primaryCount > 1)
            throw new ClusterManagerException(
                    "MORE THAN ONE FAILED PRIMARY DATA SOURCE FOUND");

        return thePrimary;
    }

    /**
     * Returns the single ONLINE master or relay data source of the data
     * service that matches the given role.
     * 
     * @throws ClusterManagerException if none or more than one is found
     */
    public TungstenProperties dataServiceGetActivePrimary(
            String dataServiceName, String roleToFindValue)
            throws ClusterManagerException
    {
        TungstenProperties thePrimary = null;
        int primaryCount = 0;
        // This conversion sits outside the try, so an unknown role name raises
        // IllegalArgumentException directly instead of a ClusterManagerException.
        DataSourceRole roleToFind = DataSourceRole.valueOf(roleToFindValue);
        DataSourceRole foundRole;
        ResourceState foundPrimaryState;

        try
        {
            for (TungstenProperties foundPrimary : routerManagerProxy
                    .getDataSourceMap(dataServiceName).values())
            {
                foundRole = DataSourceRole.valueOf(foundPrimary
                        .getString("role"));
                if (roleToFind != DataSourceRole.any && foundRole != roleToFind)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE ROLE %s != %s",
                            dataSourceFQN(foundPrimary), foundRole, roleToFind),
                            CLLogLevel.detailed);
                    continue;
                }

                if (foundRole != DataSourceRole.master
                        && foundRole != DataSourceRole.relay)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE ROLE %s != relay | master",
                            dataSourceFQN(foundPrimary), foundRole),
                            CLLogLevel.detailed);
                    continue;
                }

                foundPrimaryState = ResourceState.valueOf(foundPrimary
                        .getString("state"));
                if (foundPrimaryState != ResourceState.ONLINE)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE STATE %s != ONLINE",
                            dataSourceFQN(foundPrimary), foundPrimaryState),
                            CLLogLevel.detailed);
                    continue;
                }

                // This primary is ONLINE.
                thePrimary = foundPrimary;
                CLUtils.println(String.format("IDENTIFIED %s AS A PRIMARY",
                        dataSourceFQN(foundPrimary)), CLLogLevel.detailed);

                // As above, the whole map is scanned so duplicates are counted, and the last
                // ONLINE match is the one kept.
                primaryCount++;
            }
        } catch (Exception e)
        {
            throw new ClusterManagerException(
                    "EXCEPTION WHILE GETTING ACTIVE PRIMARY DATA SOURCE", e);
        }

        // The exception message starts with a number that tells which lookup method failed.
        if (thePrimary == null)
            throw new ClusterManagerException(
                    String.format(
                            "2: ONLINE PRIMARY DATA SOURCE WAS NOT FOUND IN DATA SERVICE '%s'",
                            dataServiceName));

        if (thePrimary != null && primaryCount > 1)
            throw new ClusterManagerException(
                    "MORE THAN ONE PRIMARY DATA SOURCE FOUND");

        return thePrimary;
    }

    /**
     * Returns the master or relay data source of the data service, preferring
     * a non-failed one over a failed one.
     * 
     * @throws ClusterManagerException if none or more than one is found
     */
    public TungstenProperties dataServiceGetPrimary(String dataServiceName,
            boolean mustBeAvailable, boolean includeFailed, boolean includeShunned)
            throws ClusterManagerException
    {
        TungstenProperties thePrimary = null;
        int masterCount = 0;

        try
        {
            for (TungstenProperties foundPrimary : this
                    .dataSourceGetMap(dataServiceName).values())
            {
                DataSourceRole role = DataSourceRole.valueOf(foundPrimary
                        .getString("role"));
                if (role != DataSourceRole.master
                        && role != DataSourceRole.relay)
                    continue;

                ResourceState foundPrimaryState = ResourceState
                        .valueOf(foundPrimary.getString("state"));
                if (foundPrimaryState == ResourceState.SHUNNED
                        && !includeShunned)
                {
                    CLUtils.println(String.format(
                            "SKIPPING SHUNNED DATASOURCE %s",
                            dataSourceFQN(foundPrimary)), CLLogLevel.debug);
                    continue;
                }

                // With mustBeAvailable set, only ONLINE sources pass, so FAILED ones are excluded
                // even when includeFailed is true.
                if ((foundPrimaryState == ResourceState.FAILED && !includeFailed)
                        || (mustBeAvailable && foundPrimaryState != ResourceState.ONLINE))
                    continue;

                // Once a candidate is held, a later one replaces it only if the held one is FAILED
                // and the new one is not. For example, a FAILED master seen before an ONLINE relay
                // yields the relay. Any other later candidate is passed over.
                if (thePrimary != null)
                {
                    ResourceState thePrimaryState = ResourceState.valueOf(thePrimary.getString("state"));

                    // The found primary is not failed but the current primary
                    // is failed. Replace "the" primary
                    if (foundPrimaryState != ResourceState.FAILED &&
                            thePrimaryState == ResourceState.FAILED)
                    {
                        CLUtils.println(String.format(
                                "REPLACED %s DATASOURCE %s WITH %s DATASOURCE %s",
                                thePrimaryState, dataSourceFQN(thePrimary),
                                foundPrimaryState,
                                dataSourceFQN(foundPrimary)), CLLogLevel.debug);
                        thePrimary = foundPrimary;
                        // The count is reset rather than incremented because the FAILED source
                        // being replaced no longer counts as a primary.
                        masterCount = 1;
                    }
                    else
                    // Show a message for improper shun precedence
                    if (foundPrimaryState == ResourceState.SHUNNED &&
                            thePrimaryState == ResourceState.FAILED)
                    {
                        CLUtils.println(String.format(
                                "SKIPPING SHUNNED DATASOURCE %s IN PREFERENCE TO FAILED DATASOURCE %s",
                                dataSourceFQN(foundPrimary),
                                dataSourceFQN(thePrimary)),
                                CLLogLevel.debug);
                    }
                    continue;
                }

                thePrimary = foundPrimary;
                CLUtils.println(String.format("IDENTIFIED %s AS A PRIMARY",
                        dataSourceFQN(foundPrimary)), CLLogLevel.debug);

                // Reached only for the first candidate kept, since every later candidate ends at
                // the continue above.
                masterCount++;
            }
        } catch (Exception e)
        {
            throw new ClusterManagerException(
                    "Exception while getting active primary data source", e);
        }

        if (thePrimary == null)
            throw new ClusterManagerException(
                String.format("3: ONLINE PRIMARY DATA SOURCE WAS NOT FOUND IN DATA SERVICE '%s'",
                        dataServiceName));

        if (thePrimary != null && masterCount > 1)
            throw new ClusterManagerException("More than one primary data source found.");

        return thePrimary;
    }

    /**
     * Returns the first ONLINE relay data source of the data service.
     * 
     * @throws ClusterManagerException if no ONLINE relay is found
     */
    public TungstenProperties dataServiceGetOnlineRelay(String dataServiceName)
            throws ClusterManagerException
    {
        try
        {
            for (TungstenProperties ds : routerManagerProxy
                    .getDataSourceMap(dataServiceName).values())
            {
                // Returns the first ONLINE relay in map iteration order. Any further ONLINE relays
                // are ignored.
                if (ds.getString("role").equals(DataSourceRole.relay.toString())
                        && ds.getString("state").equals(
                                ResourceState.ONLINE.toString()))
                {
                    return ds;
                }
            }
        }
        catch (Exception e)
        {
            throw new ClusterManagerException(
                    "Exception while getting active master", e);
        }

        throw new ClusterManagerException("no ONLINE  relay found");
    }

    private String getActiveOnlineMaster(String forCommand)
            throws ClusterManagerException
    {
        // Get the current master.
        TungstenProperties theCurrentMaster = dataServiceGetActivePrimary(
                clusterName, DataSourceRole.master.toString());
        String theCurrentMasterName = theCurrentMaster.getString("name");

        // If the master is acting as a relay.
        if (theCurrentMaster.getString("role").equals(
                DataSourceRole.relay.toString()))
            throw new ClusterManagerException(String.format(
                    "The primary data source '%s' for the '%s' data service\n"
                            + "is a %s and not a master.",
                    theCurrentMasterName, clusterName, DataSourceRole.relay));

        // Ensure the current master's status at the replicator level is
        // 'ONLINE'.
        TungstenProperties replProps = replicatorStatus(clusterName,
                theCurrentMasterName);
        String replState = replProps.getString("state");

        // The replicator state must be exactly "ONLINE". forCommand names the operation in the
        // error message.
        if (!replState.equals("ONLINE"))
            throw new ClusterManagerException(forCommand
                    + " is possible only when the master replicator is "
                    + "ONLINE" + ". Currently it is " + replState);
        else
            return theCurrentMasterName;
    }

 
    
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
                    CATEGORY_SWITCH_MASTER, INACTIVE_SLAVE_MANAGER))
            {
                CLUtils.println(traceVectorManager
                        .getVectorDescription(this.getClass(),
                                TraceVectorComponent.manager,
                                CATEGORY_SWITCH_MASTER, INACTIVE_SLAVE_MANAGER),
                                CLLogLevel.debug);
                continue;
            }

            ResourceState replState = replicatorGetState(clusterName, replName);

            // *** Trace Vector Support ***: simulate a stopped target
            if (target != null && target.equals(dataSourceName) && 
                 traceVectorManager.isEnabled(
                    TraceVectorComponent.manager,
                    CATEGORY_SWITCH_MASTER, SLAVE_REPLICATOR_NOT_ONLINE))
            {
                CLUtils.println(traceVectorManager.getVectorDescription(this.getClass(),
                        TraceVectorComponent.manager,
                        CATEGORY_SWITCH_MASTER, SLAVE_REPLICATOR_NOT_ONLINE),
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
                            CATEGORY_SWITCH_MASTER, IN_RECONFIGURE_CHAIN))
                    {
                        throw new ClusterManagerException(traceVectorManager
                                .getVectorDescription(this.getClass(),
                                        TraceVectorComponent.manager,
                                        CATEGORY_SWITCH_MASTER, IN_RECONFIGURE_CHAIN));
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
                CATEGORY_SWITCH_MASTER, CURRENT_MASTER_OFFLINE))
        {
            throw new ClusterManagerException(
                    this.traceVectorManager.getVectorDescription(this
                            .getClass(), TraceVectorComponent.manager,
                            CATEGORY_FAILOVER, EXCEPTION_RELAY_LIST));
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
                CATEGORY_SWITCH_MASTER, CURRENT_MASTER_OFFLINE))
        {
            // The same "switch" vector used in getRelayList also forces a failure here, with
            // failover description 15.
            throw new ClusterManagerException(
                    this.traceVectorManager.getVectorDescription(this
                            .getClass(), TraceVectorComponent.manager,
                            CATEGORY_FAILOVER, EXCEPTION_INTERMEDIATE_CATCHUP));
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

    /*
     * Applies composite data source commands through every physical data service manager, and mirrors
     * state changes between a composite data source and the physical data service it is named after.
     * Composite data source names match physical data service names, which is why dataSourceName is
     * passed to the clusterXxx calls.
     */

    /**
     * This method sets a composite data source offline and if propagateToPhysicalDs is true, the method 
     * will mark the physical data service of that data source as OFFLINE as well.
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param propagateToPhysicalDs
     * @param dataServiceToIgnore
     * @return
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceOffline(String dataServiceName, String dataSourceName,
            boolean propagateToPhysicalDs, String dataServiceToIgnore)
            throws ClusterManagerException, IOException
    {
        StringBuilder   builder = new StringBuilder();
        boolean         physicalIsReachable = true;
        
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            try {
                dispatchMgr.dataSourceOffline(key, dataServiceName, dataSourceName, false);
            }
            catch (ClusterManagerException e)
            {
                // Only a failure from the manager whose key matches the data source name marks the
                // physical service unreachable and prints a warning. Failures from other managers
                // are swallowed, and the loop still visits every remaining manager.
                if (key.equals(dataSourceName))
                {
                    physicalIsReachable = false;
                    CLUtils.println(String
                            .format("1: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }
        
        // Propagation goes to the physical cluster only if its own manager accepted the composite
        // change. This keeps the two levels from being driven apart while that service cannot be
        // reached.
        if (propagateToPhysicalDs && physicalIsReachable)
        {
            CLUtils.println(String.format(
                            "PROPAGATING OFFLINE OF COMPOSITE DATA SOURCE '%s' TO PHYSICAL SERVICE '%s'",
                            dataSourceFQN(dataServiceName, dataSourceName),
                            dataSourceName), CLLogLevel.debug);
            builder.append(dispatchMgr.clusterOffline(dataSourceName));
        }                
        
        return String.format("composite data source '%s' is now OFFLINE",
                dataSourceFQN(dataServiceName, dataSourceName), CLLogLevel.detailed);
    }
    
    /**
     * This method sets a composite data source ONLINE and if propagateToPhysicalDs is true, the method 
     * will mark the physical data service of that data source as ONLINE as well.
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param propagateToPhysicalDs
     * @return
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceOnline(String dataServiceName, String dataSourceName,
            boolean propagateToPhysicalDs) throws ClusterManagerException,
            IOException
    {
        StringBuilder   builder = new StringBuilder();
        boolean         physicalIsReachable = true;

        // Each manager gets the same request. A failing manager is reported only when it is the
        // physical service behind this data source.
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            CLUtils.println(String.format(
                    "PROPAGATING ONLINE OF '%s' TO PHYSICAL SERVICE '%s'",
                    dataSourceFQN(dataServiceName, dataSourceName), key),
                    CLLogLevel.debug);
            try {
                dispatchMgr.dataSourceOnline(key, dataServiceName, dataSourceName, false);
            }
            catch (ClusterManagerException e)
            {
                if (key.equals(dataSourceName))
                {
                    physicalIsReachable = false;
                    CLUtils.println(String
                            .format("2: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }
        
        // Same rule as the offline path. The physical cluster is brought online only if its
        // manager could be reached above.
        if (propagateToPhysicalDs && physicalIsReachable)
        {
            CLUtils.println(String
                            .format("Propagating transition to %s for '%s' to physical data service '%s'",
                                    ResourceState.ONLINE,
                                    dataSourceFQN(dataServiceName, dataSourceName),
                                    dataSourceName), CLLogLevel.detailed);
            builder.append(dispatchMgr.clusterOnline(dataSourceName));
        }        

        return String.format("composite data source '%s' is now ONLINE",
                    dataSourceFQN(dataServiceName, dataSourceName), CLLogLevel.detailed);
    }

    /**
     * This command sets every composite data source of the data service OFFLINE and also sets
     * the physical cluster of each data source OFFLINE
     * 
     * @param dataServiceName
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeClusterOffline(String dataServiceName)
            throws ClusterManagerException, IOException
    {
        for (TungstenProperties dsProps : dataSourceGetMap(dataServiceName).values())
        {
            // Passes true so that each data source's physical cluster is taken offline as well.
            compositeDataSourceOffline(dataServiceName, dsProps.get("name"), true, null);
        }

        return String.format("cluster '%s' is now OFFLINE", dataServiceName);
    }

    /**
     * This command sets every composite data source of the data service ONLINE and also sets
     * the physical cluster of each data source ONLINE
     * 
     * @param dataServiceName
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeClusterOnline(String dataServiceName)
    throws ClusterManagerException, IOException
    {      
        for (TungstenProperties dsProps : dataSourceGetMap(dataServiceName).values())
        {
            compositeDataSourceOnline(dataServiceName, dsProps.get("name"), true);
        }
        
        return String.format("cluster '%s' is now ONLINE", dataServiceName);
    }

    /**
     * This command sets every composite data source of the data service SHUNNED and also
     * shuns the physical cluster of each data source
     * 
     * @param dataServiceName
     * @param shunReason
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeClusterShun(String dataServiceName, String shunReason) throws ClusterManagerException,
    IOException
    {
        for (TungstenProperties dsProps : dataSourceGetMap(dataServiceName).values())
        {
            // Each data source is shunned with the physical cluster propagation enabled.
            compositeDataSourceShun(dataServiceName, dsProps.get("name"), shunReason, "MANUAL-OPERATION",
                    true);
        }
    
        return String.format("cluster '%s' is now SHUNNED", dataServiceName);
    }

    /**
     * This command welcomes every manually shunned composite data source of the data service
     * 
     * @param dataServiceName
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeClusterWelcome(String dataServiceName)
            throws ClusterManagerException, IOException
    {
        for (TungstenProperties dsProps : dataSourceGetMap(dataServiceName).values())
        {
            // Only data sources whose last shun reason is exactly "MANUALLY-SHUNNED" are welcomed.
            // Sources shunned for any other reason stay as they are.
            if (dsProps.getString("lastShunReason").equals("MANUALLY-SHUNNED"))
                compositeDataSourceWelcome(dataServiceName, dsProps.get("name"), true, true);
        }
    
        return String.format("cluster '%s' was WELCOMED", dataServiceName);
    }
 
    /**
     * This method propagates a change in state of a physical primary data source
     * to the composite data source that represents its data service.
     * 
     * @param compositeDataServiceName
     * @param dataServiceName
     * @param dataSourceName
     * @param role
     * @param state
     * @throws ClusterManagerException
     * @throws IOException
     */
    public void propagateToComposite(String compositeDataServiceName, String dataServiceName,
            String dataSourceName, String role, ResourceState state)
            throws ClusterManagerException, IOException
    {
        // Only master or relay changes affect the composite level. Any other role returns without
        // doing anything.
        if (!role.equals("master") && !role.equals("relay"))
            return;
        
        String          compositeDataService = null;
        DataSource      compositeDs          = null;
        TungstenProperties        currentPrimaryDs     = null;

        try
        {
            // A failure to read the composite primary is only logged. currentPrimaryDs then stays
            // null and the multiple primary check below is skipped.
            currentPrimaryDs = dataServiceGetPrimary(compositeDataServiceName, false, false, false);   
        }
        catch (ClusterManagerException e)
        {
            CLUtils.println(String.format("WARNING: %s",e.getLocalizedMessage()), CLLogLevel.detailed);
        }

        if (currentPrimaryDs != null) 
        {
            // check if there is a change in primary. Do not update automatically in this case
            if (role.equals(DataSourceRole.master.toString())
                    && !currentPrimaryDs.getString("name").equals(dataServiceName)
                    && state == ResourceState.ONLINE)
                throw new ClusterManagerException(
                        String.format("CANNOT PROPAGATE STATE OF '%s' TO COMPOSITE DATA SOURCE '%s'\nMULTIPLE PRIMARY DATA SOURCES COULD RESULT",
                                        state, ClusterManagementHelper.dataSourceFQN(currentPrimaryDs)));
        }
        
        // A null parent means this data service is not a member of any composite service, so there
        // is nothing to propagate.
        compositeDataService = dataSourceGetParentService(dataServiceName, dataSourceName);

        if (compositeDataService == null)
            return;

        CLUtils.println(String
                .format("Propagating transition to %s for '%s' to composite data source '%s'",
                        state, dataSourceFQN(dataServiceName, dataSourceName),
                        dataSourceFQN(compositeDataService, dataServiceName)),
                        CLLogLevel.detailed);

        // The composite data source is looked up by the physical data service name, matching the
        // naming rule above.
        compositeDs = dataSourceGet(compositeDataService, dataServiceName);

        if (state == ResourceState.OFFLINE)
        {
            // A SHUNNED composite source is not taken offline directly. It is welcomed instead,
            // which leaves it OFFLINE. The force mode flag is passed as the propagation flag for
            // offline and as the force flag for welcome.
            if (compositeDs.getState() != ResourceState.SHUNNED)
                CLUtils.println(compositeDataSourceOffline(compositeDataService, dataServiceName,
                        isForceMode(), null), CLLogLevel.detailed);
            else
                CLUtils.println(compositeDataSourceWelcome(compositeDataService, dataServiceName,
                        isForceMode(), false), CLLogLevel.detailed);
        }
        else if (state == ResourceState.ONLINE)
        {
            // A SHUNNED or FAILED composite source has to be welcomed before it can go online.
            // Online is then requested without propagation, so the physical service that raised
            // the event is not driven again.
            if (compositeDs.getState() == ResourceState.SHUNNED
                    || compositeDs.getState() == ResourceState.FAILED)
                CLUtils.println(compositeDataSourceWelcome(compositeDataService, dataServiceName,
                        isForceMode(), false), CLLogLevel.detailed);
                
            CLUtils.println(compositeDataSourceOnline(compositeDataService, dataServiceName, false),
                        CLLogLevel.detailed);
        }
        else if (state == ResourceState.SHUNNED)
        {
            // Propagation is false here because the physical primary is already shunned.
            CLUtils.println(compositeDataSourceShun(compositeDataService,
                    dataServiceName, "PHYSICAL-PRIMARY-SHUNNED", "--", false), CLLogLevel.detailed);
        }
        else if (state == ResourceState.FAILED)
        {
            CLUtils.println(compositeDataSourceFail(compositeDataService,
                    dataServiceName, "PHYSICAL-PRIMARY-FAILED", false), CLLogLevel.detailed);
        }
    }

    /**
     * This command sets a composite data source back to its welcomed state
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param force
     * @param propagateToPhysicalDs 
     * @throws ClusterManagerException
     * @throws IOException 
     */
    public String compositeDataSourceWelcome(String dataServiceName, String dataSourceName, boolean force,
            boolean propagateToPhysicalDs) throws ClusterManagerException,
            IOException
    {
        TungstenProperties        dsProps = dataSourceStatus(dataServiceName, dataSourceName);
        DataSource      ds = new DataSource(dsProps);

        // Unless force is given or force mode is on, only SHUNNED or FAILED sources can be
        // welcomed. Any other state returns a message rather than throwing.
        if (!isForceMode() && !force)
            if (ds.getState() != ResourceState.SHUNNED
                    && ds.getState() != ResourceState.FAILED)
                return String
                        .format("Data Source '%s' is not in state SHUNNED or FAILED and cannot be welcomed",
                                dataSourceFQN(dataServiceName, ds.getName()));

        if (!isForceMode() && !force)
        {
            // A master cannot be welcomed while a different data source is the active master,
            // unless force applies.
            if (ds.getRole().equals(DataSourceRole.master.toString()))
            {
                TungstenProperties currentMaster = dataServiceGetActivePrimary(dataServiceName,
                        DataSourceRole.master.toString());
                if (currentMaster != null && !currentMaster.getString("name").equals(dataSourceName))
                    throw new ClusterManagerException(
                            String.format("Unable to welcome Data Source '%s' in role '%s'\nDataSource '%s' is the current master",
                                    dataSourceFQN(dataServiceName, dataSourceName), ds
                                            .getRole(), dataSourceFQN(dataServiceName, currentMaster.getString("name"))));
            }
        }
        
        // This loop has no catch, so the first manager that fails aborts the command. Managers
        // visited earlier keep the welcome, and the physical service is not welcomed.
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            dispatchMgr.dataSourceWelcome(key, dataServiceName, dataSourceName, force || isForceMode(), false);  
        }

        if (propagateToPhysicalDs)
        {
            CLUtils.println(String
                            .format("Propagating transition to %s for '%s' by WELCOMING physical data service '%s'",
                                    ResourceState.OFFLINE,
                                    dataSourceFQN(dataServiceName, dataSourceName), dataSourceName),
                                    CLLogLevel.detailed);
            // Only the force argument is passed on here; force mode is not applied to this call.
            dispatchMgr.clusterWelcome(dataSourceName, force, false);
        }                

        return String.format("composite data source '%s' is now OFFLINE", dataSourceName);
    }

    /**
     * This command will mark the composite data source failed. If propagateToPhysicalDs
     * is true, it also shuns the physical data service of that data source
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param error
     * @param propagateToPhysicalDs 
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceFail(String dataServiceName, String dataSourceName, String error, boolean propagateToPhysicalDs)
            throws ClusterManagerException, IOException
    {
        boolean physicalIsReachable = true;
        
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            try {
                dispatchMgr.dataSourceFail(key, dataServiceName, dataSourceName, error, false);
            }
            catch (ClusterManagerException e)
            {
                if (key.equals(dataSourceName))
                {
                    physicalIsReachable = false;
                    CLUtils.println(String
                            .format("3: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }

        if (propagateToPhysicalDs && physicalIsReachable)
        {
            CLUtils.println(String
                                .format("Propagating transition to %s for '%s' by SHUNNING physical data service '%s'",
                                        ResourceState.FAILED,
                                        dataSourceFQN(dataServiceName, dataSourceName), dataSourceName),
                                        CLLogLevel.detailed);
            dispatchMgr.clusterShun(dataSourceName, "COMPOSITE-DATASOURCE-FAILED", "--", false);                
        }
        
        return String.format(
                "COMPOSITE DATA SOURCE '%s' IS NOW IN THE FAILED STATE",
                dataSourceName);
    }

    /**
     * This command will mark the composite data source shunned. If propagateToPhysicalDs
     * is true, it also shuns the physical data service of that data source
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param reason
     * @param lastShunError
     * @param propagateToPhysicalDs 
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceShun(String dataServiceName, String dataSourceName,
            String reason, String lastShunError, boolean propagateToPhysicalDs)
            throws ClusterManagerException, IOException
    {
        boolean physicalIsReachable = true;
        
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            try {
                dispatchMgr.dataSourceShun(key, dataServiceName, dataSourceName, reason, lastShunError, false);
            }
            catch (ClusterManagerException e)
            {
                if (key.equals(dataSourceName))
                {
                    physicalIsReachable = false;
                    CLUtils.println(String
                            .format("4: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }
        
        if (propagateToPhysicalDs && physicalIsReachable)
        {
            CLUtils.println(String
                                    .format("Propagating transition to %s for '%s' to physical data service '%s'",
                                            ResourceState.SHUNNED,
                                            dataSourceFQN(dataServiceName, dataSourceName),
                                            dataSourceName), CLLogLevel.detailed);
            dispatchMgr.clusterShun(dataSourceName, reason, lastShunError, false);
        }

        return String.format("composite data source '%s' is now SHUNNED",
                dataSourceName);
    }

    /**
     * This method promotes the composite data source specified to master role
     * through every physical data service manager
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param dataServiceToIgnore 
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceToMaster(String dataServiceName,
            String dataSourceName, String dataServiceToIgnore) throws ClusterManagerException, IOException
    {
        // Promotion failures never stop the loop and never block the result. The unreachable
        // physical service is only warned about.
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            try {  
                dispatchMgr.dataSourceToMaster(key, dataServiceName, dataSourceName);
            }
            catch (ClusterManagerException e)
            {
                if (key.equals(dataSourceName))
                {
                    CLUtils.println(String
                            .format("5: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }

        return String.format("composite data source '%s' role is now MASTER",
                dataSourceFQN(dataServiceName, dataSourceName));
    }

    /**
     * This method demotes the composite data source specified to slave role
     * through every physical data service manager
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceToSlave(String dataServiceName,
            String dataSourceName) throws ClusterManagerException, IOException
    {
        // Unlike the other loops, a failure here propagates at once. Managers already visited keep
        // the slave role.
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
             dispatchMgr.dataSourceToSlave(key, dataServiceName, dataSourceName);
        }

        return String.format("composite data source '%s' role is now SLAVE",
                dataSourceFQN(dataServiceName, dataSourceName));
    }

    /**
     * This method sets or clears the archive mark of a data source
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param setArchive
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceSetAndClearArchive(String dataServiceName, String dataSourceName, boolean setArchive)
            throws ClusterManagerException, IOException
    {
        // The archive call is repeated once per manager key with the same arguments. A failure is
        // reported only for the key that matches the data source.
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            try {  
                if (setArchive)
                    dispatchMgr.dataSourceSetArchive(dataServiceName, dataSourceName);
                else
                    dispatchMgr.dataSourceClearArchive(dataServiceName, dataSourceName);
            }
            catch (ClusterManagerException e)
            {
                if (key.equals(dataSourceName))
                {
                    CLUtils.println(String
                            .format("5: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }

        return String.format(
                "composite data source '%s' role is now an ARCHIVE slave",
                dataSourceFQN(dataServiceName, dataSourceName));
    }
    
    /**
     * Recovery runs with force mode on and the policy manager in maintenance. Both previous
     * settings are restored in finally, even after a failure or an early return.
     */
    public String physicalDataServiceRecover(String dataServiceName,
            String masterToUse, boolean toStandby) throws ClusterManagerException
    {
        String prevPolicyMode = policyManagerGetMode();
        boolean prevForceMode = isForceMode();

        setForceMode(true);

        try
        {
            policyManagerSetMode("maintenance");

            return _physicalDataServiceRecover(dataServiceName, masterToUse, toStandby);
            
        }
        catch (ClusterManagerException e)
        {
            // ClusterManagerException is rethrown unchanged. Any other exception is wrapped so
            // callers see a single exception type.
            throw e;
        }
        catch (Exception e)
        {
            throw new ClusterManagerException(e.getLocalizedMessage(), e);
        }
        finally
        {
            setForceMode(prevForceMode);
            policyManagerSetMode(prevPolicyMode);
        }
    }
    
    private String _physicalDataServiceRecover(String dataServiceName,
            String masterToUse, boolean toStandby) throws ClusterManagerException
    {        
        boolean                 recoveringComposite = false;
        String                  compositeParentService = null;
        String                  compositeDataService = null;
        String                  compositeDataSourceName = null;
        TungstenProperties      dataSourceToRecover = null;
        TungstenProperties                currentActivePrimary  = null;
        DataSource              masterDs = null;

        // The "recover using" path. It is refused if a different data source is the active
        // primary, and allowed if none exists or masterToUse already is the primary.
        if (masterToUse != null)
        {
            try {
                currentActivePrimary  = dataServiceGetActivePrimary(dataServiceName, DataSourceRole.any.toString());
            }
            catch (ClusterManagerException e)
            {
                // nothing to do here - no active data source exists
                CLUtils.println(String.format("DATA SERVICE '%s' DOES NOT HAVE AN ACTIVE PRIMARY. CAN PROCEED WITH 'RECOVER USING'",
                        dataServiceName));
            }
            
            if (currentActivePrimary != null)
            {
                if (!currentActivePrimary.getString("name").equals(masterToUse))
                {
                    throw new ClusterManagerException(
                            String.format(
                                    "\nData source '%s' is the current master. You cannot use the\n'recover using' command if there is an active master. If you still want to proceed\nthen shun the current master with the 'datasource %s shun' command and then\nretry this command. Be forewarned that if you shun an active master, your\napplications will lose current connections to the master and will not be able to\nreconnect until after recovery.\n",
                                    currentActivePrimary.getString("name"),
                                    currentActivePrimary.getString("name")));
                }
                else
                    CLUtils.println(String.format("DATA SOURCE '%s' IS ALREADY THE CURRENT MASTER",
                            masterToUse));                    
                    
            }                        
                    
            masterDs = dataSourceGet(dataServiceName, masterToUse);

            if (masterDs == null)
                throw new ClusterManagerException(
                        String.format(
                                "NO DATA SOURCE '%s' FOUND IN SERVICE '%s'",
                                masterToUse, dataServiceName));
            
            // The replicator status is read before any changes, so the role check below reflects
            // the state before recovery.
            TungstenProperties replProps = replicatorStatus(dataServiceName, masterDs.getName());
                        
            try {
                // A SHUNNED or FAILED source is welcomed, and any other state is taken offline, so
                // it is no longer serving while its role changes. Then the data source role is set
                // to master if needed, and finally it is brought online.
                if (masterDs.getState() == ResourceState.SHUNNED
                    || masterDs.getState() == ResourceState.FAILED)
                    CLUtils.println(dataSourceWelcome(dataServiceName, masterDs.getName(), false, false));
                else
                    CLUtils.println(dataSourceOffline(dataServiceName, masterToUse, false), CLLogLevel.debug);

                if (masterDs.getDataSourceRole() != DataSourceRole.master)
                    CLUtils.println(dataSourceToMaster(dataServiceName, masterToUse), CLLogLevel.debug);

                // The replicator role is switched while the replicator is offline. The order is
                // offline, to master, then online again.
                if (DataSourceRole.valueOf(replProps.getString("role")) != DataSourceRole.master)
                {
                    CLUtils.println(replicatorOffline(dataServiceName, masterDs.getName()), CLLogLevel.debug);
                    CLUtils.println(replicatorToMaster(dataServiceName, masterDs.getName()), CLLogLevel.debug);
                    CLUtils.println(replicatorOnline(dataServiceName, masterDs.getName(), false, false), CLLogLevel.debug);
                }
        
                CLUtils.println(dataSourceOnline(dataServiceName, masterToUse, true), CLLogLevel.debug);
            }
            catch (ClusterManagerException e)
            {
                CLUtils.println(String.format(
                        "Failed to force data source '%s' to become a master.  Aborting recovery.",
                        masterToUse));
                throw e;
            }
            catch (Exception e)
            {
                logger.error("ERROR", e); 
            }
            
            // The chosen master's properties become the primary that the loop below recovers
            // against.
            currentActivePrimary = masterDs.toProperties();
        }
        else
        {        
            // Without masterToUse, there must be an active primary, or recovery stops with an
            // exception.
            try {
                currentActivePrimary  = dataServiceGetActivePrimary(dataServiceName, DataSourceRole.any.toString());
            }
            catch (ClusterManagerException e)
            {
                throw new ClusterManagerException(String.format("DATA SERVICE '%s' DOES NOT HAVE AN ACTIVE PRIMARY",
                        dataServiceName));
            }
        }
       
        try {
            // If the lookup throws, compositeParentService stays null and the service is treated
            // as standalone.
            compositeParentService = dataSourceGetParentService(dataServiceName, null);
        } catch (ClusterManagerException e1) {
            // data service not part of composite
        }

        // Recovery needs either a physical primary or a composite parent to recover from.
        if (currentActivePrimary == null
                && compositeParentService == null)
            return String.format("COULD NOT IDENTIFY A PRIMARY DATA SERVICE TO RECOVER '%s' FROM",
                    dataServiceName);
            
        int recoveredCount = 0;
        
        // Each pass recovers one data source. The loop ends only when the lookup returns null or
        // throws. A throw returns the "could not identify" message even if earlier passes
        // recovered sources.
        while (true)
        {                        
            try {
                dataSourceToRecover  = getDataSourceToPromoteOrRecover(dataServiceName, DataSourceRole.any, true);

                if (dataSourceToRecover != null)
                    CLUtils.println(String.format("FOUND PHYSICAL DATASOURCE TO RECOVER: '%s'", dataSourceFQN(dataSourceToRecover)),
                        CLLogLevel.normal);
           }
            catch (ClusterManagerException e)
            {
                CLUtils.println("Exception while identifying data source to recover:\n" + e, CLLogLevel.debug);
                return String.format("COULD NOT IDENTIFY A DATA SOURCE TO RECOVER IN '%s'", dataServiceName);
            }

            if (dataSourceToRecover != null)
            {
                dataSourceClearFailure(dataSourceToRecover, compositeDataService,
                        compositeDataSourceName, recoveringComposite, toStandby);

                CLUtils.println(String.format("RECOVERY OF DATA SERVICE '%s' SUCCEEDED", 
                        dataServiceName));

                recoveredCount++;
            }
            else
                break;
        }
           
        // Zero means the first lookup found nothing, so no data source needed recovery.
        if (recoveredCount == 0)
        {
            return String.format("NO RECOVERY REQUIRED FOR DATA SERVICE '%s'",
                    dataServiceName);
        }
        else
            return String.format("RECOVERED %d DATA SOURCES IN SERVICE '%s'",
                    recoveredCount, dataServiceName);
    }

    /*
     * Cluster-level management operations, published as an MBean and able to trace and raise
     * notifications. Remote calls go through executePhysicalCommand to the manager that owns a data
     * service.
     */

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
        catch (Exception e)
        {
            // Any failure is only logged at debug level. The null check below turns it into a
            // single error that stops recovery.
            CLUtils.println(String.format("EXCEPTION WHILE GETTING ACTIVE PRIMARY: %s", e), CLLogLevel.debug);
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
                        // Long seqnos are compared as numbers: as strings, "9" is above "10".
                        boolean isLongSeqno = "java.lang.Long".equals(replProps.get("seqnoType"));
                        if (dataSourceToPromoteOrRecover != null)
                        {
                            if ((isLongSeqno ? Long.valueOf(currentLastStoredSeqno).compareTo(
                                    Long.valueOf(highestStoredSeqno)) : currentLastStoredSeqno
                                    .compareTo(highestStoredSeqno)) > 0)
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
        if (traceVectorManager.isEnabled(TraceVectorComponent.manager, CATEGORY_FAILOVER, EXCEPTION_REMOTE_ACTIVE_PRIMARY))
            throw new ClusterManagerException(
                    traceVectorManager.getVectorDescription(getClass(),
                            TraceVectorComponent.manager, CATEGORY_FAILOVER, EXCEPTION_REMOTE_ACTIVE_PRIMARY));

        // Find the manager that owns the data service.
        String managerForService = getManagerForService(dataServiceName);

        // Create a command path
        String statusCommandPath = String.format(
                "/%s/%s/manager/ClusterManagementHelper/dataServiceGetPrimary %s false false false", 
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
        if (traceVectorManager.isEnabled(TraceVectorComponent.manager, CATEGORY_FAILOVER, EXCEPTION_REMOTE_ACTIVE_PRIMARY))
            throw new ClusterManagerException(
                    traceVectorManager.getVectorDescription(getClass(),
                            TraceVectorComponent.manager, CATEGORY_FAILOVER, EXCEPTION_REMOTE_ACTIVE_PRIMARY));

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

	/**
	 * This method retrieves the policy mode of multiple services belonging to a
	 * composite data service, optionally forcing each of them to a default
	 * mode.
	 * 
	 * @param dataServiceName
	 * @param defaultMode
	 * @param forceDefault
	 * @param dataServiceToIgnore
	 * @param ignoreExceptions
	 * @return the last policy mode read or set
	 * @throws ClusterManagerException
	 */
	public String compositeDataServiceGetPolicyMode(String dataServiceName,
			String defaultMode, boolean forceDefault, String dataServiceToIgnore, boolean ignoreExceptions)
			throws ClusterManagerException
	{
		// Services are visited in the map's key order. With an empty map the loop is skipped and
		// null is returned.
		Map<String, TungstenProperties> dsMap = dataSourceGetMap(dataServiceName);
		String policyMode = null;

		// Iterate over the services of a composite
		for (String serviceName : dsMap.keySet())
		{
			try
			{
				
				policyMode = dispatchMgr.policyManagerGetMode(serviceName);
				CLUtils.println(String.format(
						"POLICY MODE OF SERVICE '%s'=%s",
						serviceName, policyMode), CLLogLevel.detailed);

				// defaultMode must be non-null when forceDefault is true. The comparison is
				// case-sensitive, so "automatic" would be forced again.
				if (forceDefault && (!defaultMode.equals(policyMode)))
				{
					CLUtils.println(
							String
									.format(
											"POLICY MODE OF SERVICE '%s'='%s', FORCING TO '%s'",
											serviceName, policyMode, defaultMode), CLLogLevel.detailed);
					policyMode = dispatchMgr
							.policyManagerSetMode(serviceName, defaultMode);
					CLUtils.println(String.format(
							"POLICY MODE OF SERVICE '%s'=%s",
							serviceName, policyMode), CLLogLevel.detailed);
				}
			}
			catch (ClusterManagerException e)
			{
				// A failure is tolerated if it comes from dataServiceToIgnore or if
				// ignoreExceptions is set. The loop then continues and policyMode keeps its
				// earlier value.
				if ((dataServiceToIgnore != null && dataServiceToIgnore
						.equals(serviceName)) || ignoreExceptions)
				{
					CLUtils.println(String
							.format(
									"WARNING: CAN'T GET POLICY MODE FOR SERVICE '%s'. CONTINUING.",
									serviceName));
				}
				else
				{
					// Only the service name is reported. The caught exception is not attached as
					// the cause.
					throw new ClusterManagerException(
							String
									.format("CAN'T GET POLICY MODE FOR SERVICE '%s'",
											serviceName));
				}
			}
		}

		return policyMode;
	}

	/**
	 * This method sets a policy mode along multiple services belonging to
	 * composite data services.
	 * 
	 * @param dataServiceName
	 * @param mode
	 * @param dataServiceToIgnore
	 * @param ignoreExceptions
	 * @return the last policy mode set
	 * @throws ClusterManagerException
	 */
	public String compositeDataServiceSetPolicyMode(String dataServiceName,
			String mode, String dataServiceToIgnore, boolean ignoreExceptions) throws ClusterManagerException
	{
		// Every service is set to the same mode. The return value is the mode reported by the last
		// service in key order, or null if the map is empty.
		Map<String, TungstenProperties> dsMap = dataSourceGetMap(dataServiceName);
		String policyMode = null;

		// Iterate over the services of a composite
		for (String serviceName : dsMap.keySet())
		{

			try
			{
				policyMode = dispatchMgr.policyManagerSetMode(serviceName, mode);
				CLUtils.println(String.format("POLICY MODE OF SERVICE '%s'=%s",
						serviceName, policyMode), CLLogLevel.detailed);
			}
			catch (ClusterManagerException e)
			{
				if ((dataServiceToIgnore != null && dataServiceToIgnore
						.equals(serviceName)) || ignoreExceptions)
				{
					CLUtils.println(String
							.format(
									"WARNING: CAN'T SET POLICY MODE '%s' FOR SERVICE '%s'. CONTINUING.",
									mode, serviceName));
				}
				else
				{
					throw new ClusterManagerException(
							String
									.format("CAN'T SET POLICY MODE '%s' FOR SERVICE '%s'",
											mode, serviceName));
				}
			}
		}

		return policyMode;
	}

	/**
	 * @return the serviceMgr
	 */
	public ServiceManagerMBean getServiceMgr()
	{
		return serviceMgr;
	}

	/**
	 * Returns a message string instead of throwing when a rollback happens. Callers must inspect
	 * the text to tell success from a rolled-back switch. Other ClusterManagerExceptions still
	 * propagate.
	 */
	public String switchCompositeMaster(String compositeDataService,
			String target, boolean isFailover) throws ClusterManagerException
	{
		/*
		 * Save data service state information in case we need to roll back.
		 */
		DataServiceState savedDataServiceState = this
				.dataServiceGetState(compositeDataService);
		try
		{
			return _switchCompositeMaster(compositeDataService, target, isFailover);
		}
		catch (ClusterManagerRollbackException rollback)
		{
			CLUtils.println(String.format(
					"Rollback exception during composite switch:\n%s\n", rollback),CLLogLevel.debug);
			// Roll back.
			compositeRollbackTo(savedDataServiceState, isFailover);

			// Report failure and return.
			return (String.format("ROLLED BACK OPERATION BECAUSE OF EXCEPTION: %s",
					rollback));
		}
	}

	public String _switchCompositeMaster(String compositeDataService,
			String target, boolean isFailover) throws ClusterManagerRollbackException, ClusterManagerException
	{
		String prevMode = null;
		String theCurrentMasterName = null;
		String theNewMasterName = null;
		TungstenProperties theNewMaster = null;
		boolean canRollback = false;

		/*
		 * This method implements a single level switch to new master within a
		 * composite data service. In a composite topology there are two
		 * layers of data services, let's say S1 and S2, with replication of
		 * relay log events between them.
		 * 
		 * The bulk of this procedure is executed over connectors that operate
		 * on the designated IP that identifies an online replicator that
		 * publishes relay logs, that is RELAY role. Then, finally, promote S2.M
		 * to master and S1.m back to slave.
		 */
		String operation = "SWITCH";
		if (isFailover)
			operation = "FAILOVER";
		try
		{
			clusterSendNotifications(false);

			/*
			 * === PRE-CHECKS SECTION === Verify the operation is OK.
			 */
			// Get the current composite master data source name.
			TungstenProperties theCurrentMaster;
			if (!isFailover)
				theCurrentMaster = dataServiceGetActivePrimary(compositeDataService,
						DataSourceRole.any.toString());
			else
			{
				// During failover look for the master regardless of state.
				theCurrentMaster = dataServiceGetPrimary(compositeDataService,
						false, true, true);
			}
			theCurrentMasterName = theCurrentMaster.getString("name");
			// Checks an explicit target early. An auto-selected target is compared again at line
			// 264.
			if (target != null && theCurrentMasterName.equals(target))
			{
				throw new ClusterManagerException(String.format(
						"DataSource '%s' is already the master", target));
			}

			/*
			 * Get data source to promote and verify that it is an ONLINE
			 * slave, which means it should be master-eligible.
			 */

			// Save the current policy mode, forcing every service of the
			// composite to AUTOMATIC.
			prevMode = compositeDataServiceGetPolicyMode(compositeDataService, "AUTOMATIC", true, isFailover? theCurrentMasterName : null, false);

			if (target != null)
			{
				// Let's now get the new remote composite slave node.
				DataSource newMasterDs = this.dataSourceGet(compositeDataService, target);
				// An unknown target ends the switch with a message rather than an exception. The
				// finally block still restores the policy mode.
				if (newMasterDs == null)
					return (String.format(
							"Unable to %s because none of the slaves are\nONLINE or otherwise available to switch to.",
							operation));
				theNewMaster = newMasterDs.toProperties();
			}
			else
			{
				theNewMaster = getDataSourceToPromoteOrRecover(compositeDataService,
						DataSourceRole.slave, false);
			}

			// Covers the case where getDataSourceToPromoteOrRecover finds no candidate.
			if (theNewMaster == null)
			{
				throw new ClusterManagerException(String.format(
						"CANNOT IDENTIFY A SLAVE TO %s TO", operation));
			}

			theNewMasterName = theNewMaster.getString("name");

			// If same, error.
			if (theNewMasterName.equals(theCurrentMasterName))
			{
				throw new ClusterManagerException(String.format(
						"DataSource '%s' is already the master",
						theCurrentMasterName));
			}

			// It should always be a slave.
			if (!theNewMaster.getString("role")
					.equals(DataSourceRole.slave.toString()))
			{
				throw new ClusterManagerException(String.format(
						"DataSource '%s' is not a slave", theNewMasterName));
			}

			// It must be online.
			if (!theNewMaster.getString("state").equals(
					ResourceState.ONLINE.toString()))
			{
				throw new ClusterManagerException(String.format(
						"DataSource '%s' is not an ONLINE slave",
						theNewMasterName));
			}

			// Put the policy in maintenance to avoid automatic actions while
			// switching.
			CLUtils.println("SET POLICY MAINTENANCE", CLLogLevel.detailed);
			// Maintenance mode stops automatic policy actions from interfering while data sources
			// are offline mid-switch. The finally block restores prevMode.
			compositeDataServiceSetPolicyMode(compositeDataService,
					"maintenance", isFailover? theCurrentMasterName : null, false);

			CLUtils.println(String.format("SELECTED SLAVE: '%s'",
					dataSourceFQN(theNewMaster.getString("dataServiceName"),
							theNewMaster.getString("name"))), CLLogLevel.normal);

			/*
			 * === MASTER DEMOTION STAGE === Demote the master, wait for
			 * replication to drain, and offline the slave.
			 */
			TungstenProperties theCurrentPhysicalMaster = null;
			String theCurrentPhysicalMasterDataService = null;
			String theCurrentPhysicalMasterName = null;

			// Rollback becomes possible only from here. Any failure in the pre-checks above
			// surfaces as a non-recoverable ClusterManagerException, so switchCompositeMaster does
			// not roll back for it.
			canRollback = true;

			// In a switch the old master is taken offline cleanly. In a failover it is shunned,
			// since it may not respond.
			if (!isFailover)
			{
				// Fetch the master
				theCurrentPhysicalMaster = this.dispatchMgr
						.dataServiceGetActivePrimary(theCurrentMasterName,
								theCurrentMasterName, DataSourceRole.master);

				theCurrentPhysicalMasterDataService = theCurrentPhysicalMaster
						.getString("dataServiceName");
				theCurrentPhysicalMasterName = theCurrentPhysicalMaster
						.getString("name");
				// Step 1 - put the master offline
				CLUtils.println(String.format(
						"PUTTING THE COMPOSITE MASTER DATA SOURCE '%s' OFFLINE",
						theCurrentMasterName), CLLogLevel.detailed);
				CLUtils.println(compositeDataSourceOffline(compositeDataService,
						theCurrentMasterName, true, null), CLLogLevel.detailed);
				if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
						CATEGORY_SWITCH_COMPOSITE, COMPOSITE_MASTER_OFFLINE))
					throw new ClusterManagerException(
							traceVectorManager.getVectorDescription(this
									.getClass(), TraceVectorComponent.manager,
									CATEGORY_SWITCH_COMPOSITE, COMPOSITE_MASTER_OFFLINE));
			}
			else
			{
				// Shun the master if in failover mode, propagating to relays.
				CLUtils.println(String.format(
						"SHUNNING THE COMPOSITE MASTER DATA SOURCE '%s'",
						theCurrentMasterName), CLLogLevel.detailed);
				CLUtils.println(
						compositeDataSourceShun(compositeDataService,
								theCurrentMasterName, "MANUAL-FAILOVER", "--",
								true), CLLogLevel.detailed);
				if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
						CATEGORY_SWITCH_COMPOSITE, COMPOSITE_MASTER_SHUNNED))
					throw new ClusterManagerException(
							traceVectorManager.getVectorDescription(this
									.getClass(), TraceVectorComponent.manager,
									CATEGORY_SWITCH_COMPOSITE, COMPOSITE_MASTER_SHUNNED));
			}

			// Retrieve the online relay backing the new composite master
			TungstenProperties theNewPhysicalMaster = this.dispatchMgr
					.dataServiceGetOnlineRelay(theNewMasterName);
			String theNewPhysicalMasterName = theNewPhysicalMaster
					.getString("name");
			String theNewPhysicalMasterDataService = theNewPhysicalMaster
					.getString("dataServiceName");

			// Step 2 - put theNewMaster offline
			CLUtils.println(String.format(
					"PUTTING THE COMPOSITE SLAVE DATA SOURCE '%s' OFFLINE",
					theNewMasterName), CLLogLevel.detailed);
			CLUtils.println(compositeDataSourceOffline(compositeDataService,
					theNewMasterName, true, null), CLLogLevel.detailed);
			if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
					CATEGORY_SWITCH_COMPOSITE, COMPOSITE_SLAVE_OFFLINE))
				throw new ClusterManagerException(
						traceVectorManager.getVectorDescription(this.getClass(),
								TraceVectorComponent.manager, CATEGORY_SWITCH_COMPOSITE,
								COMPOSITE_SLAVE_OFFLINE));

			/*
			 * === SLAVE CATCH-UP STAGE === This stage is only performed for
			 * master switches. It is skipped if this is an emergency failover
			 * because by definition we cannot contact the old master.
			 */
			if (!isFailover)
			{
				// Purging defaults to enabled and runs only when vendor is exactly "mysql". A
				// purge failure during a switch is turned into a rollback exception.
				if (clusterGetBooleanProperty(
						"manager.destructive.purge", true)
						&& (theCurrentMaster.getString("vendor")
								.equals("mysql")))
				{
					/*
					 * Purge remaining sessions, but only for MySQL.
					 */
					CLUtils.println(String.format(
							"PURGE REMAINING ACTIVE SESSIONS ON CURRENT PHYSICAL MASTER '%s'",
							dataSourceFQN(
									theCurrentPhysicalMasterDataService,
									theCurrentPhysicalMasterName)),
							CLLogLevel.normal);
					try
					{
						// Trace vector checks inject failures at numbered points for testing. This
						// one uses the key "switch" with number 19, while the rest of this method
						// uses "switchComposite" with 1 to 7.
						if (traceVectorManager.isEnabled(
								TraceVectorComponent.manager, CATEGORY_SWITCH_MASTER, PURGE_FAILED))
							throw new ClusterManagerException(
									traceVectorManager.getVectorDescription(
											this.getClass(),
											TraceVectorComponent.manager,
											CATEGORY_SWITCH_MASTER, PURGE_FAILED));
						int transactionPurgeCount = 0;
						transactionPurgeCount = dispatchMgr.replicatorPurge(
								theCurrentPhysicalMasterDataService,
								theCurrentPhysicalMasterName);
						CLUtils.println(String
								.format(
										"PURGED A TOTAL OF %d ACTIVE SESSIONS ON MASTER '%s'",
										transactionPurgeCount, dataSourceFQN(
												theCurrentPhysicalMasterDataService,
												theCurrentPhysicalMasterName)),
										CLLogLevel.normal);
					}
					catch (Exception e)
					{
						// A failed purge during a switch triggers a rollback.
						if (!isFailover) {
							String message = String
									.format(
											"\nAn attempt to purge outstanding transactions on '%s' failed during a switch operation.\n"
											+ "This may be a sign that the database server is hung but it could equally be a sign that\n"
											+ "the configured timeout interval of %d seconds is not sufficient for your workload.  This could occur, for example\n"
											+ "if there was a very large transaction pending, in terms of rows affected, when the purge was attempted.\n"
											+ "If you believe that this could be the case for your workload, you should consider doubling the configured value\n"
											+ "for the manager.properties/policy.liveness.purgeTimeout property and then retry the switch operation.\n"
											+ "Contact Northwind Technical Support if you have any questions about how to do this.\n",
											dataSourceFQN(theCurrentPhysicalMaster),
											clusterGetIntProperty(
													"policy.liveness.purgeTimeout", DEFAULT_PURGE_TIMEOUT_SECONDS));

							CLUtils.println(message);
							throw new ClusterManagerRollbackException(
									String
											.format("Failed while doing a purge. Rolling back switch operation\n%s",
													e), e);
						} else
							CLUtils.println(
									String
											.format(
													"WARNING: UNABLE TO PURGE DURING FAILOVER.\nTHIS IS EXPECTED BEHAVIOR.\n%s",
													e), CLLogLevel.detailed);
					}
				}
				CLUtils.println(
						String.format(
								"FLUSHING TRANSACTIONS THROUGH '%s'",
								dataSourceFQN(theCurrentMasterName,
										theCurrentPhysicalMasterName)),
						CLLogLevel.normal);
				// The flush must follow the offline and purge of the old master, so the returned
				// seqno marks the final transaction the new master has to reach.
				String flushSeqno = dispatchMgr.replicatorFlush(
						theCurrentPhysicalMasterDataService,
						theCurrentPhysicalMasterName);
				// Long.MAX_VALUE is passed as the timeout, so this blocks until the new relay has
				// applied flushSeqno. No write accepted before the flush is left unapplied when
				// roles swap.
				CLUtils.println(dispatchMgr.replicatorWaitForAppliedSequenceNumber(
						theNewPhysicalMasterDataService,
						theNewPhysicalMasterName, flushSeqno, new Long(
								Long.MAX_VALUE).toString()),
						CLLogLevel.detailed);
				if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
						CATEGORY_SWITCH_COMPOSITE, COMPOSITE_AFTER_FLUSH))
					throw new ClusterManagerException(
							traceVectorManager.getVectorDescription(this
									.getClass(), TraceVectorComponent.manager,
									CATEGORY_SWITCH_COMPOSITE, COMPOSITE_AFTER_FLUSH));
			}
			// Runs in both modes. The new physical master's data source goes offline only after
			// catch-up, so it is never offline while still applying.
			CLUtils.println(this.dispatchMgr.dataSourceOffline(theNewPhysicalMasterDataService,
					theNewPhysicalMasterDataService, theNewPhysicalMasterName, false),
					CLLogLevel.detailed);
			if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
					CATEGORY_SWITCH_COMPOSITE, COMPOSITE_AFTER_NEW_MASTER_OFFLINE))
				throw new ClusterManagerException(
						traceVectorManager.getVectorDescription(this.getClass(),
								TraceVectorComponent.manager, CATEGORY_SWITCH_COMPOSITE,
								COMPOSITE_AFTER_NEW_MASTER_OFFLINE));

			/*
			 * === REPLICATION SWITCHOVER STAGE === Swap the replication roles
			 * between the old and new master.
			 */
			if (!isFailover)
			{
				// Step 1 - take down replication on the old master
				CLUtils.println(this.dispatchMgr.replicatorOffline(
						theCurrentPhysicalMasterDataService, theCurrentPhysicalMasterName),
						CLLogLevel.detailed);
				if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
						CATEGORY_SWITCH_COMPOSITE, COMPOSITE_AFTER_CURRENT_MASTER_REPLICATOR_OFFLINE))
					throw new ClusterManagerException(
							traceVectorManager.getVectorDescription(this
									.getClass(), TraceVectorComponent.manager,
									CATEGORY_SWITCH_COMPOSITE, COMPOSITE_AFTER_CURRENT_MASTER_REPLICATOR_OFFLINE));
			}

			// Step 2 - take down replication on the new master
			CLUtils.println(this.dispatchMgr.replicatorOffline(
					theNewPhysicalMasterDataService, theNewPhysicalMasterName),
					CLLogLevel.detailed);
			if (traceVectorManager.isEnabled(TraceVectorComponent.manager,
					CATEGORY_SWITCH_COMPOSITE, COMPOSITE_AFTER_NEW_MASTER_REPLICATOR_OFFLINE))
				throw new ClusterManagerException(
						traceVectorManager.getVectorDescription(this.getClass(),
								TraceVectorComponent.manager, CATEGORY_SWITCH_COMPOSITE,
								COMPOSITE_AFTER_NEW_MASTER_REPLICATOR_OFFLINE));

			// Step 3 - put the old slave online as the master
			CLUtils.println(dispatchMgr.replicatorToMaster(
					theNewPhysicalMasterDataService, theNewPhysicalMasterName),
					CLLogLevel.detailed);
			
			String newMasterHost = null;
			if (!isFailover)
			{
				// To set the old master as the relay we need the host of the
				// new one
				newMasterHost = theNewPhysicalMaster.getString("host");

				// Step 4 - put the old master online as a relay, connected to
				// the new master
				CLUtils.println(this.dispatchMgr.replicatorToRelay(
						theCurrentPhysicalMasterDataService, theCurrentPhysicalMasterName,
						newMasterHost), CLLogLevel.detailed);
			}

			// Step 5 - put the datasource in role master
			CLUtils.println(dispatchMgr.dataSourceToMaster(
					theNewPhysicalMasterDataService, 
					theNewPhysicalMasterDataService,
					theNewPhysicalMasterName), CLLogLevel.detailed);

			// Step 6 - replicator online
			CLUtils.println(this.dispatchMgr.replicatorOnline(
					theNewPhysicalMasterDataService, theNewPhysicalMasterName, false, false),
					CLLogLevel.detailed);

			// Step 7 - datasource online
			CLUtils.println(this.dispatchMgr.dataSourceOnline(
					theNewPhysicalMasterDataService, 
					theNewPhysicalMasterDataService,
					theNewPhysicalMasterName, false), CLLogLevel.detailed);

			// If we got this far, there is no more need to roll back.
			canRollback = false;

			if (!isFailover)
			{
				// Step 8 - replicator online
				CLUtils.println(this.dispatchMgr.replicatorOnline(
						theCurrentPhysicalMasterDataService, theCurrentPhysicalMasterName,
						false, false), CLLogLevel.detailed);

				// Step 9 - datasource to relay and online
				CLUtils.println(this.dispatchMgr.dataSourceToRelay(
						theCurrentPhysicalMasterDataService, theCurrentMasterName,
						theCurrentPhysicalMasterName), CLLogLevel.detailed);
				CLUtils.println(this.dispatchMgr.dataSourceOnline(
						theCurrentPhysicalMasterDataService, 
						theCurrentPhysicalMasterDataService,
						theCurrentPhysicalMasterName, false), CLLogLevel.detailed);

				// Step 9A - move previous master to slave role
				CLUtils.println(this.compositeDataSourceToSlave(compositeDataService,
						theCurrentMasterName), CLLogLevel.detailed);
			}

			// Step 9B - put the datasource in role master
			CLUtils.println(this.compositeDataSourceToMaster(compositeDataService,
					theNewMasterName, theCurrentMasterName), CLLogLevel.detailed);

			// Step 10 - composite slave online as master
			CLUtils.println(String.format(
					"PUT THE NEW MASTER '%s' ONLINE",
					dataSourceFQN(compositeDataService, theNewMasterName)),
					CLLogLevel.normal);
			CLUtils.println(compositeDataSourceOnline(compositeDataService,
					theNewMasterName, true), CLLogLevel.detailed);

			// Step 11 - composite master online as slave
			if (!isFailover)
			{
				CLUtils.println(String.format(
						"PUT THE PRIOR MASTER '%s' ONLINE AS A SLAVE",
						dataSourceFQN(compositeDataService, theCurrentMasterName)),
						CLLogLevel.normal);
				CLUtils.println(compositeDataSourceOnline(compositeDataService,
						theCurrentMasterName, true), CLLogLevel.detailed);
			}

			// Step 12 - Reconnect all the slaves to the new master
			if (theNewPhysicalMasterName != null)
			{
				/*
				 * Let's skip the former and the new masters because they are
				 * managed separately
				 */
				Vector<String> dataSourcesToSkip = new Vector<String>();
				// Both composite members are handled by the steps above. Only the remaining slaves
				// are repointed to the new physical master.
				dataSourcesToSkip.add(theCurrentMasterName);
				dataSourcesToSkip.add(theNewMasterName);

				this.compositeReconfigureSlaves(compositeDataService,
						theNewPhysicalMasterName, dataSourcesToSkip);
			}
		}
		catch (Exception e)
		{
			// A ClusterManagerRollbackException thrown inside the try, such as the purge failure,
			// is caught here too and wrapped again as a rollback exception while canRollback is
			// true.
			if (canRollback)
				throw new ClusterManagerRollbackException(String.format(
						"Recoverable exception during switch.\n%s", e), e);
			else
			{
				// Prints the current stack to standard error before rethrowing. Only the message
				// of e is carried into the new exception.
				Thread.dumpStack();
				throw new ClusterManagerException(String.format("Non-recoverable exception during switch.\n%s",  e));
			}
		}
		finally
		{
			// Runs on every exit path, including the early return when the target is not found.
			// Notifications are re-enabled, and the saved mode is reapplied only if it was read.
			// prevMode stays null when a pre-check failed before line 237.
			clusterSendNotifications(true);
			if (prevMode != null)
			{
				compositeDataServiceSetPolicyMode(compositeDataService,
						prevMode, isFailover? theCurrentMasterName : null, false);
			}

		}

		return (String.format("%s TO '%s' WAS SUCCESSFUL", operation,
				dataSourceFQN(compositeDataService, theNewMasterName)));
	}

	/**
	 * Rollback a data service to a previous state recorded by an instance of
	 * {@link DataServiceState}.
	 * 
	 * @param compositeDataServiceState Previous state on which data service
	 *        should be restored
	 * @param isFailover true if a failover, meaning the physical master
	 *        service is not restored
	 */
	public void compositeRollbackTo(DataServiceState compositeDataServiceState,
			boolean isFailover) throws ClusterManagerException
	{
		// Only composite state can be rolled back. The relay loop below depends on
		// getPhysicalRelayServices.
		if (!compositeDataServiceState.isComposite())
			throw new ClusterManagerException(String.format(
					"CANNOT ROLLBACK DATA SERVICE '%s' : NOT A COMPOSITE DATA SERVICE",
					compositeDataServiceState.getName()));

		// Shun the data service.
		String shunReason = isFailover ? "FAILOVER-ABORTED" : "SWITCH-ABORTED";
		String rollbackReason = "ROLLING-BACK";
		CLUtils.println(String.format("%s, ROLLING BACK TO PREVIOUS STATE", shunReason));
		// The whole cluster is shunned first so no policy action fires while components are
		// restored. It is welcomed back only at the end. If a relay check below throws, the
		// cluster stays shunned.
		clusterShun(compositeDataServiceState.getName(), rollbackReason,
				shunReason, true);

		// Bring physical master / slaves back online.
		DataSource physicalPrimaryDs = null;
		Vector<DataSource> physicalSlaves = null;
		// In failover the old physical master is assumed unreachable, so only relays are restored.
		if (!isFailover)
		{
			// Simple physical master/slave topology.  Restore state.
			DataServiceState physicalMasterService = compositeDataServiceState
					.getPhysicalMasterService();
			physicalPrimaryDs = physicalMasterService.getOnlineMaster();
			physicalSlaves = physicalMasterService.getSlaves();
			String dataServiceName = physicalPrimaryDs.getDataServiceName();
			physicalRollbackTo(dataServiceName, physicalPrimaryDs, null, physicalSlaves, physicalPrimaryDs, false, rollbackReason);
		}
		
		// Bring relay / slaves back online.
		for (DataServiceState relayState : compositeDataServiceState
				.getPhysicalRelayServices())
		{
			physicalPrimaryDs = relayState.getOnlineRelay();
			Replicator relayReplProps = relayState.getReplicators().get(
					physicalPrimaryDs.getName());
			if (relayReplProps == null)
				throw new ClusterManagerException(String.format(
						"CANNOT GET MASTER HOST FOR RELAY '%s'",
						physicalPrimaryDs.getName()));
			physicalSlaves = relayState.getSlaves();
			String dataServiceName = physicalPrimaryDs.getDataServiceName();
			// Each relay is reconnected to the master named in its saved connect URI. A missing
			// replicator or an unparseable URI aborts the rollback partway.
			String relayMaster = extractMaster(relayReplProps.getMasterConnectUri());
			if (relayMaster == null)
				throw new ClusterManagerException(String.format(
						"CANNOT GET MASTER URI FOR RELAY '%s'",
						physicalPrimaryDs.getName()));
			physicalRollbackTo(dataServiceName, physicalPrimaryDs,
					relayMaster, physicalSlaves, physicalPrimaryDs, false,
					rollbackReason);
		}
		
		// Welcome the data service back.
		clusterWelcome(compositeDataServiceState.getName(), false, false);
	}

    /*
     * Drives cluster operations through the dispatch manager and reconciles composite data services
     * with their physical services.
     */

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

    private void failCompositeDataSource(DataSource failedDataSource)
    {
        String parentDataService = null;
        // Only a master or relay failure is pushed up to the composite service. Failures of other
        // roles stop here.
        if (failedDataSource.getRole().equals(DataSourceRole.master.toString())
                || failedDataSource
                .getRole()
                .equals(DataSourceRole.relay.toString()))
        {
            try
            {
                parentDataService = dataSourceGetParentService(
                        failedDataSource.getDataServiceName(),
                        failedDataSource.getName());
                // A physical service with no composite parent has nothing to fail over, so nothing
                // is done.
                if (parentDataService != null)
                {
                    // Notify manager to failover composite
                    // data source.
                    compositeDataSourceFail(parentDataService,
                            failedDataSource.getDataServiceName(), "FAILSAFE",
                            false);
                }
            }
            catch (Exception e)
            {
                // The exception is swallowed. It is reported only if the parent service was
                // already resolved, so a failure to find the parent produces no output.
                if (parentDataService != null)
                {
                    CLUtils.println(String.format(
                            "EXCEPTION WHILE FAILING "
                                    + "COMPOSITE DATA SOURCE '%s'",
                            dataSourceFQN(parentDataService,
                                    failedDataSource.getDataServiceName())));
                }
            }
        }
    }

    /**
     * Returns primary of underlying data service.
     * <p/>
     * If passed a composite data service, we get the primary of its primary
     * dataservice which is a more significant master primary than of its
     * composite primary.
     * <p/>
     * If passed physical data service, we get its primary master from the
     * composite data service it belongs to, or its own master if it belongs
     * to none.
     *
     * @param dataServiceName
     * @throws ClusterManagerException
     */
    public TungstenProperties getActivePrimaryDataServiceMaster(
            String dataServiceName)
            throws ClusterManagerException
    {
        String compositeDataServiceName = null;

        // If we've been passed a physical data service, life is kind of
        // easy!
        if (!clusterIsCompositeDataService(dataServiceName))
        {
            // The service name is passed both as the service to ask and as the service to look up.
            compositeDataServiceName = dispatchMgr.dataSourceGetParentService(
                    dataServiceName, dataServiceName, memberName);
            if (compositeDataServiceName == null)
            {
                CLUtils.println(String.format("PHYSICAL SERVICE '%s' DOES NOT "
                        + "BELONG TO ANY " + "COMPOSITE DATA SERVICES",
                        dataServiceName), CLLogLevel.debug);
                TungstenProperties masterOfService = dispatchMgr
                        .dataServiceGetActivePrimary(dataServiceName,
                                dataServiceName, DataSourceRole.master);
                return masterOfService;
            }
            // If we are here, we were passed a physical service name
            // which belongs to a composite dataservice so we get the composite
            // primary and find the master for it.
            TungstenProperties compositePrimary = dispatchMgr
                    .dataServiceGetPrimary(dataServiceName,
                            compositeDataServiceName, true, false, false);
            TungstenProperties masterOfService = dispatchMgr
                    .dataServiceGetActivePrimary(
                            compositePrimary.getString("name"),
                            compositePrimary.getString("name"),
                            DataSourceRole.master);
            return masterOfService;
        }
        // If we got here, we know we have a composite data service.
        TungstenProperties masterOfCompositeService = dataServiceGetActivePrimary(
                dataServiceName, DataSourceRole.master.toString());
        TungstenProperties masterOfPrimaryService = dispatchMgr
                .dataServiceGetActivePrimary(
                        masterOfCompositeService.getString("name"),
                        masterOfCompositeService.getString("name"),
                        DataSourceRole.master);
        return masterOfPrimaryService;
    }

    @SuppressWarnings("unchecked")
    public void reconcileRouters(String dataServiceName,
            String routerToReconcile) throws ClusterManagerException
    {
        Map<String, TungstenProperties> managerDataServiceView = null;
        Map<String, TungstenProperties> routerDataServiceView = null;
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = null;
        // Any failure while fetching the router map only logs at debug level and abandons the
        // whole reconcile. No router is configured in that case.
        try
        {
            allRoutersMap = routerManagerProxy.getAllRoutersMap(dataServiceName,
                    "*");
        }
        catch (Exception ignored)
        {
            CLUtils.println(String.format("Exception while getting map of all"
                    + " routers for data service '%s': %s", dataServiceName,
                    ignored), CLLogLevel.debug);
            return;
        }
        if (allRoutersMap == null)
        {
            CLUtils.println(String.format(
                    "NO ROUTERS FOUND FOR DATA " + "SERVICE '%s'",
                    dataServiceName));
            return;
        }
        else
        {
            if (isClient)
                CLUtils.println(String.format(
                        "RECONCILING ROUTERS FOR DATA" + " SERVICE '%s'",
                        dataServiceName));
        }

        // This is the manager's own view of the data sources. Each router's view is compared
        // against it, keyed by data source name.
        managerDataServiceView = dataSourceGetMapLocal(dataServiceName);

        // Check each router in the dataservice
        for (String gatewayManager : allRoutersMap.keySet())
        {
            for (String routerName : allRoutersMap.get(gatewayManager).keySet())
            {
                // A null routerToReconcile means every router under every gateway manager is
                // checked. Otherwise only the router with that exact name is checked.
                if (routerToReconcile != null
                        && !routerToReconcile.equals(routerName))
                    continue;
                if (isClient)
                    CLUtils.println(String.format("CHECKING ROUTER '%s' VIA"
                            + " GATEWAY MANAGER '%s'", routerName,
                            gatewayManager));

                boolean syncNeeded = false;
                try
                {
                    routerDataServiceView = routerManagerProxy
                            .getRouterDataSources(dataServiceName, routerName);
                    // If the router returns no view, or the manager view is empty, the method
                    // returns. This ends reconciliation for every remaining router too, not just
                    // this one.
                    if (routerDataServiceView != null
                            && managerDataServiceView.size() != 0)
                    {
                        for (TungstenProperties managerDsToCheck : managerDataServiceView
                                .values())
                        {
                            String dsName = managerDsToCheck.getString("name");
                            // valueOf throws on a null or unknown state string. The outer catch
                            // logs that, and the loop moves on to the next router.
                            ResourceState dsState = ResourceState
                                    .valueOf(managerDsToCheck
                                            .getString("state"));
                            TungstenProperties routerDsToCheck = routerDataServiceView
                                    .get(dsName);
                            if (routerDsToCheck == null)// missing data source
                            {
                                CLUtils.println(String.format(
                                        "DETECTED MISSING ROUTER DATA"
                                                + " SOURCE '%s'",
                                        dataSourceFQN(managerDsToCheck)));
                                syncNeeded = true;
                                // A single missing data source is enough to reconfigure the
                                // router, so the remaining data sources are not compared.
                                break;
                            }
                            ResourceState routerDsState = ResourceState
                                    .valueOf(routerDsToCheck
                                            .getString("state"));
                            // Only the state is compared. Other properties that differ between the
                            // manager and router views do not trigger a sync.
                            if (routerDsState != dsState) // different
                            // state
                            {
                                CLUtils.println(String.format(
                                        "DATA SOURCE '%s' HAS MANAGER STATE"
                                                + " '%s' AND ROUTER STATE '%s'",
                                        dataSourceFQN(managerDsToCheck),
                                        dsState, routerDsState));
                                syncNeeded = true;
                                break;
                            }
                        }
                    }
                    else
                        return;

                    if (syncNeeded)
                    {
                        String message = String
                                .format("CONFIGURING OUT OF SYNC ROUTER '%s' "
                                        + "FOR DATA SERVICE '%s'", routerName,
                                        dataServiceName);
                        // Client sessions print to the console; inside the manager the same text
                        // goes to the log as a warning.
                        if (isClient)
                            CLUtils.println(message);
                        else
                            logger.warn(message);
                        // Configures this router.
                        try
                        {
                            // A failed configure is logged and not rethrown, so the remaining
                            // routers are still visited.
                            routerManagerProxy.configure(routerName);
                        }
                        catch (ClusterManagerException c)
                        {
                            String exceptionMessage = String
                                    .format("Exception while trying to configure"
                                            + " router '%s': %s", routerName, c);
                            if (isClient)
                                CLUtils.println(exceptionMessage);
                            else
                                logger.warn(exceptionMessage, c);
                        }
                    }
                    else
                        continue;
                }
                catch (Exception e)
                {
                    String exceptionMessage = "Exception while getting "
                            + "router data sources: " + e;
                    if (isClient)
                        CLUtils.println(exceptionMessage, CLLogLevel.debug);
                    else
                        logger.warn(exceptionMessage);
                }

            }

        }

    }

    public Resource jls(String[] pathElements) throws ClusterManagerException
    {
        Resource resourceToConvert = null;
        // pathElements must hold at least one entry, or indexing throws. The layout is [service,
        // data source, nested data source]. For example, ["east","db1"] names data source db1 of
        // service east.
        String dataServiceName = pathElements[0];
        String dataSourceName = pathElements.length > 1 ? pathElements[1]
                : null;
        String nextLevelDataSource = pathElements.length > 2 ? pathElements[2]
                : null;

        // A null or empty service name falls back to this manager's own cluster.
        if (dataServiceName == null || dataServiceName.length() == 0)
            dataServiceName = clusterName;
        String targetDataServiceName = dataServiceName;
        // Composite state is asked for through clusterName as the target, while the composite name
        // stays the subject of the query.
        if (clusterIsCompositeDataService(dataServiceName))
            targetDataServiceName = clusterName;

        DataServiceState dsState = dispatchMgr.dataServiceGetState(
                targetDataServiceName, dataServiceName);

        if (dataSourceName != null)
        {
            // A data source of a data service, or a data source of a
            // specific member service of a composite data service
            if (dsState.isComposite())
            {
                // With three elements, the second names a member service of the composite and the
                // third names a data source inside it.
                if (nextLevelDataSource != null)
                {
                    DataServiceState physicalServiceState = (DataServiceState) dsState
                            .getChildServices().get(
                                    dataSourceName);
                    if (physicalServiceState != null)
                        resourceToConvert = (Resource) physicalServiceState
                                .getDataSources().get(nextLevelDataSource);
                }
                else
                    resourceToConvert = (Resource) dsState.getChildServices().get(
                            dataSourceName);
            }
            else
                resourceToConvert = (Resource) dsState.getDataSources().get(
                        dataSourceName);

            if (resourceToConvert == null)
            {
                String dataSourceToFind = dataSourceName;
                // The message lists the full path. ["east","nyc","db1"] reports 'db1@nyc@east'.
                if (nextLevelDataSource != null)
                    dataSourceToFind = String.format("%s@%s",
                            nextLevelDataSource, dataSourceName);
                throw new ClusterManagerException(String.format(
                        "COULD NOT FIND " + "DATA SOURCE '%s@%s'",
                        dataSourceToFind, dataServiceName));
            }

        }
        else
            resourceToConvert = dsState;

        return resourceToConvert;
    }

    /**
     * This method follows the same path rules as jls. For a physical service, however, it returns
     * a DataSourceState that pairs the data source with its replicator.
     */
    @SuppressWarnings({"unchecked"})
    public Resource getResourceForElement(String[] pathElements)
            throws ClusterManagerException
    {
        Object o = null;
        String dataServiceName = pathElements[0];
        String dataSourceName = pathElements.length > 1 ? pathElements[1]
                : null;
        String nextLevelDataSource = pathElements.length > 2 ? pathElements[2]
                : null;

        // A null or empty service name falls back to this manager's own cluster, as in jls.
        if (dataServiceName == null || dataServiceName.length() == 0)
            dataServiceName = clusterName;

        String targetDataServiceName = clusterIsCompositeDataService(
                dataServiceName) ? clusterName : dataServiceName;

        DataServiceState dsState = dispatchMgr.dataServiceGetState(
                targetDataServiceName, dataServiceName);

        if (dataSourceName != null)
        {
            // A data source of a data service, or a data source of a
            // specific member service of a composite data service
            if (dsState.isComposite())
            {
                if (nextLevelDataSource != null)
                {
                    DataServiceState physicalServiceState = (DataServiceState) dsState
                            .getChildServices().get(
                                    dataSourceName);
                    if (physicalServiceState != null)
                        o = (Resource) physicalServiceState.getDataSources().get(
                                nextLevelDataSource);
                }
                else
                    o = (Resource) dsState.getChildServices().get(dataSourceName);
            }
            else
            {
                Replicator replicatorForDataSource = null;
                DataSource dataSource = (DataSource) dsState.getDataSources().get(
                        dataSourceName);
                Map<String, Replicator> mapReplicators = dsState
                        .getReplicators();
                // If the service has no replicator map, the replicator is left null. The
                // replicator is matched by the same name as the data source.
                if (mapReplicators != null)
                {
                    replicatorForDataSource = mapReplicators.get(dataSourceName);
                }
                if (dataSource != null)
                    o = new DataSourceState(dataSource, replicatorForDataSource);
            }

            if (o == null)
            {
                String dataSourceToFind = dataSourceName;
                if (nextLevelDataSource != null)
                    dataSourceToFind = String.format("%s@%s",
                            nextLevelDataSource, dataSourceName);
                throw new ClusterManagerException(String.format(
                        "COULD NOT FIND " + "DATA SOURCE '%s@%s'",
                        dataSourceToFind, dataServiceName));
            }

        }
        else
            o = dsState;

        return (Resource) o;
    }

    public static String objToJSON(Object objToConvert)
            throws ClusterManagerException
    {

        // A new mapper is built on each call. Output is indented for readability.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
        String jsonString = null;
        try
        {
            ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();
            jsonString = writer.writeValueAsString(objToConvert);
        }
        catch (Exception e)
        {
            String message = "Possible serialization/deserialization issue";
            logger.error(message, e);
            throw new ClusterManagerException(message, e);
        }

        return jsonString;
    }

    public Map<String, TungstenProperties> routerGetConsolidatedMap(
            String clusterName)
    {
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = null;
        try
        {
            // Failure to reach the routers is ignored. The caller then gets an empty map rather
            // than an exception.
            allRoutersMap = routerManagerProxy.getAllRoutersMap(clusterName, "*");
        }
        catch (Exception ignored)
        {
        }
        // The TreeMap keeps the aggregated entries sorted by key.
        Map<String, TungstenProperties> routerDataSourceAggregates = new TreeMap<String, TungstenProperties>();
        // Composite services always yield an empty map here; aggregation is done only for physical
        // services.
        if (allRoutersMap != null
                && !clusterIsCompositeDataService(clusterName))
        {
            routerDataSourceAggregates.putAll(
                    routerAggregateUsage(allRoutersMap));
        }
        return routerDataSourceAggregates;
    }

    public TungstenProperties clusterGetProperties()
    {
        return serviceMgr.getManagerProperties();
    }

    public String routerGatewayStart(String hostName)
            throws ClusterManagerException
    {
        return routerManagerProxy.startGateway(hostName);
    }

    public String routerGatewayStop(String hostName)
            throws ClusterManagerException
    {
        return routerManagerProxy.stopGateway(hostName);
    }

    public boolean routerGatewayIsRunning(String hostName)
    {
        try
        {
            return routerManagerProxy.routerGatewayIsRunning(hostName);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public TraceVectorManager getTraceVectorManager() {
        return traceVectorManager;
    }
}
