package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceAlertStatus;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.mysql.MySQLIOs;
import com.soltavex.tungsten.common.network.HostAddressService;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.TraceVectorArgDesc;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerException;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.jmx.DynamicMBeanExec;
import com.soltavex.tungsten.manager.resource.proxy.ClusterConfigurationManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.DirectoryProxy;
import com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerFactory;
import com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This is a helper class for cluster management operations selected from the
 * cctrl command line and return results as TungstenProperties objects or as
 * depictions of those properties.
 */
public class ClusterManagementHelper
        implements ResourceNotifier, Traceable, ClusterManagementHelperMBean
{
    /** Logger for this class. */
    private static Logger          logger                                  = Logger
                                                                                   .getLogger(ClusterManagementHelper.class);

    /** Router I/O proxy. */
    private RouterManagerProxy     routerManagerProxy                      = null;

    /** Replicators I/O proxy. */
    private ReplicatorManagerProxy replicatorManagerProxy                  = null;

    /** Connection helper for service manager. */
    private ServiceManagerHelperProxy serviceMgrHelper = null;
    
	public DirectoryProxy getDirectory() {
		return directory;
	}

	private DirectoryProxy         directory = null;

    /** Service manager interface. */
    private ServiceManagerMBean    serviceMgr                              = null;

    /** Cluster Dispatch Manager interface. **/
    private ClusterDispatchManager dispatchMgr                             = null;

    /** Connection helper for cluster configuration manager. */
    private ClusterConfigurationManagerProxy configHelper                  = null;

    private TungstenProperties     managerProperties                       = null;

    /**
     * Static, so each init() overwrites the value seen by every instance in the JVM.
     */
    private static String          memberName                              = null;

    private long                   connectionID                            = -1;

    private String                 clusterName;

    private HashMap<String, String> persistentProperties                               = new HashMap<String, String>();

    /**
     * Static and shared by all instances, like memberName. The latest init() wins.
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

    public boolean                 isClient                                = false;

    public boolean                 forceMode                               = false;

    private Boolean                 nextCommandForceMode                    = null;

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

    private int                    managerPingTimeoutMsecs                 = 2000;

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

}
