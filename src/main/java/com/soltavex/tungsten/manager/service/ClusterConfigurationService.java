/*
 * Loads this node's cluster configuration once and holds it in static fields shared by every
 * instance: the policy manager settings, the manager properties with optional dynamic overrides,
 * the data service manager lists, the service and extension maps, the router configuration and the
 * replicator's static properties. The synchronized getInstance creates the single instance and
 * runs init to fill those fields. The instance methods read them, falling back to built-in port
 * and timeout defaults when an object is absent, and write data source changes into the router
 * configuration. removeDs and writeDs then call flush, which sends every registered listener a
 * MODIFIED configuration notification carrying the full data services map. A member that is not
 * the coordinator accepts the coordinator's map through merge, which sets the flag that
 * waitForClusterSynchronization polls.
 */
package com.soltavex.tungsten.manager.service;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterConfigurationNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ClusterConfiguration;
import com.soltavex.tungsten.common.config.cluster.ClusterPolicyManagerConfiguration;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.config.cluster.DataServicesConfiguration;
import com.soltavex.tungsten.common.config.cluster.RouterConfiguration;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.MethodDesc;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManager;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerException;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerMode;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Acts as a ResourceNotifier only so that listeners can register for configuration changes; run
 * does nothing and no notification group members are ever returned.
 */
public class ClusterConfigurationService implements ResourceNotifier
{
    private static Logger                                   logger             = Logger
                                                                                       .getLogger(ClusterConfigurationService.class);
    /**
     * Assigned only inside the synchronized getInstance, and set back to null when init fails and
     * exceptions are not being ignored.
     */
    private static ClusterConfigurationService              singletonInstance  = null;
    /**
     * Null until init constructs it; getRouterPort and getDataSourceMap return defaults while it
     * is null.
     */
    private static RouterConfiguration                      routerConfig       = null;
    /**
     * init assigns an empty properties object before opening the replicator file, so after a
     * failed read this can be non-null and empty, and getReplicatorPort then takes the getInt path
     * with its "10000" default rather than the null branch.
     */
    private static TungstenProperties                       replicatorConfig   = null;
    /**
     * Like replicatorConfig, this is assigned before its file is opened, so a failed read can
     * leave it non-null but holding no entries.
     */
    private static TungstenProperties                       managerConfig      = null;
    /**
     * Loaded first by init, and any failure there aborts init; it is then used to load the service
     * and extension maps.
     */
    private static ClusterPolicyManagerConfiguration        clusterPolicyConfig= null;

    /**
     * Stays null when DataServicesConfiguration.getInstance fails, since init only logs a warning;
     * the static getPhysicalDataServiceManagerList returns an empty map in that case.
     */
    private static DataServicesConfiguration                dataServiceManagers = null;
    /**
     * Outer keys name a service; each inner map is keyed by name to a properties object. It stays
     * null if loading fails, because init only logs the error.
     */
    private static Map<String, Map<String, TungstenProperties>> servicesMap            = null;
    private static Map<String, Map<String, TungstenProperties>> extensionMap           = null;
    
    /**
     * Per-instance handle used by merge, flush and the synchronization wait; flush does nothing
     * while it is null.
     */
    private ServiceManagerMBean                             serviceMgr         = null;

    public ServiceManagerMBean getServiceMgr()
    {
        return serviceMgr;
    }

    // A set of listeners, waiting for configuration change notifications
    protected List<ResourceNotificationListener>            listeners          = new ArrayList<ResourceNotificationListener>();

    protected boolean                                       merging            = false;

    /**
     * Create an instance.
     * 
     * @param serviceMgr
     *            Handle to service manager
     */
    private ClusterConfigurationService(ServiceManagerMBean serviceMgr)
            throws ClusterManagerException
    {
        this.serviceMgr = serviceMgr;
    }

    /**
     * Load the policy manager, manager, data service, router and replicator
     * configuration.
     */
    private static void init() throws ClusterManagerException
    {
        // attempt to load the policy manager configuration.
        String mgrConfigFilePath;
        // The policy manager configuration must load before anything else, because a failure here
        // throws at once and leaves every later field unloaded.
        try
        {
            clusterPolicyConfig = new ClusterPolicyManagerConfiguration(null);
            clusterPolicyConfig.load();
            mgrConfigFilePath = null;
        }
        catch (ConfigurationException c)
        {
            throw new ClusterManagerException(
                    "Failed to configure the policy manager", c);
        }
        try
        {
            // The path is resolved from the cluster home into the sibling tungsten-manager/conf
            // directory.
            mgrConfigFilePath = String.format(
                    "%s/../tungsten-manager/conf/manager.properties",
                    ClusterConfiguration.getClusterHome());
            managerConfig = new TungstenProperties();
            FileInputStream is = new FileInputStream(mgrConfigFilePath);
            // The stream is closed in the finally block even when load throws, and the exception
            // still reaches the outer catch blocks.
            try
            {
                managerConfig.load(is);
            }
            finally
            {
                is.close();
            }
            // dynamic.properties is optional; its entries are added on top of what
            // manager.properties already supplied.
            String mgrDynamicPropertiesPath = String.format(
                    "%s/../tungsten-manager/conf/dynamic.properties",
                    ClusterConfiguration.getClusterHome());
            try
            {
                is = new FileInputStream(mgrDynamicPropertiesPath);
                try
                {
                    managerConfig.add(is);
                }
                finally
                {
                    is.close();
                }
            }
            catch (Exception e)
            {
                // A missing dynamic file is silent, any other failure is only warned about, and in
                // both cases init carries on.
                if (!(e instanceof FileNotFoundException))
                    logger.warn(String
                            .format("Exception while attempting to load properties from %s, reason=%s",
                                    mgrDynamicPropertiesPath, e));
            }
        }
        catch (ConfigurationException c)
        {
            // Both catch blocks turn a manager properties failure into a ClusterManagerException;
            // by this point clusterPolicyConfig is already set.
            throw new ClusterManagerException(String.format(
                    "Could not read manager properties from %s",
                    mgrConfigFilePath), c);
        }
        catch (IOException i)
        {
            throw new ClusterManagerException(String.format(
                    "Unable to load properties because of an i/o exception reading %s",
                    mgrConfigFilePath), i);
        }
        
        // A failure here is only logged, so init continues with dataServiceManagers still null.
        try {
            dataServiceManagers = DataServicesConfiguration.getInstance();
        }
        catch (ConfigurationException c) {
            logger.warn("Unable to load manager lists for data services: " + c);
        }

        //Set up our basic service extensions configuration
        
        try
        {
            // Failure is logged at error level but not thrown, leaving servicesMap null.
            servicesMap = clusterPolicyConfig.loadClusterConfiguration(ResourceType.SERVICE);
        }
        catch (ConfigurationException c)
        {
            logger.error("Service extensions initialization failed: " + c);
        }
        
        // set up extension map
        
        try
        {
        	// Failure is only warned about, with the exception's localized message, leaving
        	// extensionMap null.
        	extensionMap = clusterPolicyConfig.loadClusterConfiguration(ResourceType.EXTENSION);
        }
        catch (ConfigurationException c)
        {
            logger.warn(String.format("%s extensions initialization failed\nReason=%s", ResourceType.EXTENSION, c.getLocalizedMessage()));
        }


        // attempt to load the Router state object.
        try
        {
            // The router configuration is optional: a failed load is logged with its stack and
            // init continues.
            routerConfig = new RouterConfiguration(null);
            routerConfig.load();
        }
        catch (ConfigurationException c)
        {
            logger.warn(String.format(
                    "Unable to get router configuration information, reason=%s",
                    c), c);
        }
        // attempt to load the replicator's static properties
        String replicatorConfigFilePath = null;
        try
        {
            // The file name carries the manager.gc.group value, so a group value of alpha resolves
            // to tungsten-replicator/conf/static-alpha.properties under the cluster home.
            replicatorConfigFilePath = String.format(
                    "%s/../tungsten-replicator/conf/static-%s.properties",
                    ClusterConfiguration.getClusterHome(),
                    managerConfig.getString("manager.gc.group"));
            replicatorConfig = new TungstenProperties();
            FileInputStream is = new FileInputStream(replicatorConfigFilePath);
            try
            {
                replicatorConfig.load(is);
            }
            finally
            {
                is.close();
            }
        }
        catch (ConfigurationException c)
        {
            // These throws come after every other field has been assigned, so when getInstance
            // ignores exceptions the instance keeps all the earlier configuration.
            throw new ClusterManagerException(
                    String.format(
                            "Could not read replicator properties from %s\nReason=%s\nReplicator may not be configured on this node.",
                            replicatorConfigFilePath, c.toString()), c);
        }
        catch (IOException i)
        {
            throw new ClusterManagerException(
                    String.format(
                            "Could not read replicator properties from %s\nReason=%s\nReplicator may not be configured on this node.",
                            replicatorConfigFilePath, i.toString()), i);
        }
    }
    
    public static Map<String, Map<String, TungstenProperties>> getServicesMap()
    {
        return servicesMap;
    }

    /**
     * getRouterPort returns the configured router port for this Cluster member
     * from the router configuration.
     * 
     */

    public int getRouterPort()
    {
        // With no router configuration this falls back to 10999.
        if (routerConfig != null)
        {
            return routerConfig.getPort();
        }
        else
            return 10999;
    }

    public String getReplicatorProperty(String key)
    {
        // Returns null when no replicator properties were loaded, and otherwise whatever getString
        // gives for the key.
        if (replicatorConfig != null)
        {
            return replicatorConfig.getString(key);
        }
        else
            return null;
    }

    /**
     * getReplicatorPort returns the configured replicator RMI port for this
     * Cluster member from the replicator properties.
     * 
     */
    public int getReplicatorPort()
    {
        if (replicatorConfig != null)
        {
            // The "10000" string is the default passed to getInt, matching the value returned in
            // the null branch.
            return replicatorConfig.getInt("replicator.rmi_port", "10000",
                    false);
        }
        else
            return 10000;
    }

    /**
     * getManagerPort returns the configured manager RMI port for this Cluster
     * member from the manager properties.
     * 
     */
    public int getManagerPort()
    {
        if (managerConfig != null)
        {
            // Falls back to 9997 both through the getInt default and when the manager properties
            // are absent.
            return managerConfig.getInt("manager.rmi.port", "9997", false);
        }
        else
            return 9997;
    }

    /**
     * getIdleRouterTimeout returns the configured idle router timeout from the
     * manager properties.
     * 
     */
    public int getIdleRouterTimeout()
    {
        if (managerConfig != null)
        {
            // Returns 60 by the same rule when the key is missing or the properties are absent.
            return managerConfig
                    .getInt("manager.idle.router.timeout", "60", false);
        }
        else
            return 60;
    }

    public String getManagerProperty(String key)
    {
        return managerConfig.get(key);
    }

    /**
     * A utility method for obtaining the singleton instance of the local
     * Cluster. If the instance has not yet been created it will also create it.
     * 
     * @return the singleton configuration service
     */
    public static ClusterConfigurationService getInstance(
            ServiceManagerMBean serviceMgr) throws ClusterManagerException
    {
        // Passes false, so an init failure is thrown to the caller and the singleton is cleared
        // for a later retry.
        return getInstance(serviceMgr, false);
    }

    /**
     * A utility method for obtaining the singleton instance of the local
     * Cluster. If the instance has not yet been created it will also create it.
     * 
     * @return the singleton configuration service
     */
    public static synchronized ClusterConfigurationService getInstance(
            ServiceManagerMBean serviceMgr, boolean ignoreExceptions)
            throws ClusterManagerException
    {
        // The instance is assigned before init() runs, so any later call returns it without
        // running init() again, unless init() failed and that failure was thrown.
        if (singletonInstance == null)
        {
            singletonInstance = new ClusterConfigurationService(serviceMgr);
            try
            {
                init();
            }
            catch (Exception c)
            {
                // With ignoreExceptions true the partly initialized instance is kept and returned,
                // and every static field loaded before the failing step stays set.
                if (!ignoreExceptions)
                {
                    singletonInstance = null;
                    throw new ClusterManagerException(
                            "Exception while initializing the Cluster configuration service",
                            c);
                }
            }
        }
        return singletonInstance;
    }

    /**
     * Get the Router's data source map
     * 
     * @return the datasource map for the name data service
     * @param dataServiceName
     * @throws ClusterPolicyManagerException
     */

    public synchronized Map<String, TungstenProperties> getDataSourceMap(
            String dataServiceName) throws ClusterPolicyManagerException
    {
        // Returns a new empty map when there is no router configuration, so changes to it never
        // reach any configuration.
        if (routerConfig == null)
            return new HashMap<String, TungstenProperties>();
        return routerConfig.getDataSourceMap(dataServiceName);
    }

    public synchronized TungstenProperties getDs(String dataServiceName,
            String dsName) throws ClusterPolicyManagerException
    {
        TungstenProperties foundDs = null;
        try
        {
            // A ConfigurationException is rethrown with only its text in the message; the original
            // exception is not attached as a cause.
            foundDs = routerConfig.getDataSource(dataServiceName, dsName);
        }
        catch (ConfigurationException c)
        {
            throw new ClusterPolicyManagerException(String.format(
                    "unable to get datasource %s.%s, reason=%s",
                    dataServiceName, dsName, c));
        }
        return foundDs;
    }

    public synchronized String removeDs(String dataServiceName, String dsName)
            throws ClusterPolicyManagerException
    {
        try
        {
            // The datasource is deleted first so that the map sent by flush no longer contains it.
            routerConfig.deleteResourceConfig(dataServiceName,
                    ResourceType.DATASOURCE, dsName);
            this.flush();
        }
        catch (ConfigurationException c)
        {
            throw new ClusterPolicyManagerException(String.format(
                    "unable to get remove datasource %s.%s, reason=%s",
                    dataServiceName, dsName, c));
        }
        return String.format("configuration for datasource %s.%s was removed",
                dataServiceName, dsName);
    }

    public synchronized String writeDs(String dataServiceName,
            TungstenProperties dsToWrite)
            throws ClusterPolicyManagerException
    {

        try
        {
            // Ensures the default configuration and its directories exist for the named service
            // before anything is stored.
            this.createConfiguration(dataServiceName);
            // The service it is stored under comes from the dataServiceName property of dsToWrite,
            // while the dataServiceName parameter is used only for createConfiguration and the
            // messages.
            routerConfig.storeDataSourceConfig(
                    dsToWrite.getString("dataServiceName"), dsToWrite);
            this.flush();
            logger.info(String.format(
                    "\nWriting datasource '%s', role='%s', state='%s'\n",
                    dsToWrite.getString("name"), dsToWrite.getString("role"),
                    dsToWrite.getString("state")));
        }
        catch (Exception e)
        {
            // Any failure, including one thrown by flush after the store, is wrapped here, so a
            // caller cannot tell whether the datasource was already saved.
            throw new ClusterPolicyManagerException(String.format(
                    "Error while writing datasource %s.%s, reason=%s",
                    dataServiceName, dsToWrite.getString("name"), e));
        }
        logger.info(String.format("configuration for datasource %s.%s was saved",
                dataServiceName, dsToWrite.getString("name"))); 
        return String.format("configuration for datasource %s.%s was saved",
                dataServiceName, dsToWrite.getString("name"));
    }

    /**
     * Get the Dataservices map
     * 
     * @return the dataservices map
     * @throws ConfigurationException
     */

    public static synchronized Map<String, Map<String, TungstenProperties>> getDataServicesMap()
            throws ConfigurationException
    {
        // Being static synchronized, this locks on the class object rather than on an instance.
        return routerConfig.getDataServicesMap();
    }
    public void createConfiguration(String serviceName) throws Exception {
    	// The default configuration is created before its directories, in that order, for the
    	// given service name.
    	ClusterConfiguration clusterConfig = new ClusterConfiguration(null);
        clusterConfig.createDefaultConfiguration(serviceName);
        clusterConfig.createConfigDirs(serviceName);
    }

    /**
     * Store the configuration received from a remote coordinator, when this
     * member is not the coordinator.
     * 
     * @param sourceMemberName
     *            Name of the member sending the updates
     * @param dataServiceMap
     *            Data services map from source member
     * @param replace
     *            Not used
     * @return The stored map, or an empty map if nothing was stored
     */
    public synchronized Map<String, Map<String, TungstenProperties>> merge(
            String sourceMemberName,
            Map<String, Map<String, TungstenProperties>> dataServiceMap,
            boolean replace) throws Exception
    {
        // Stores only when the sender is the coordinator and this member is not; in every other
        // case nothing is stored, the synchronized flag is left unchanged and an empty map is
        // returned.
        boolean sourceIsCoordinator = serviceMgr.isCoordinator(sourceMemberName);
        if (sourceIsCoordinator && !serviceMgr.isCoordinator())
        {
            logger.info(String.format("SYNCHRONIZING CONFIGURATION WITH THAT RECEIVED FROM COORDINATOR='%s'", sourceMemberName));
            for (String dataServiceName:dataServiceMap.keySet()) {
                // Each top-level key is stored as its own data service, so only services present
                // in the received map are passed to storeDataSourceConfig.
                routerConfig.storeDataSourceConfig(dataServiceName, dataServiceMap.get(dataServiceName));
            }
            // The flag is set only after every service has been stored, so
            // waitForClusterSynchronization ends after the stores are complete.
            serviceMgr.setSynchronizedWithCoordinator(true);
            return dataServiceMap;
        }
        else
            return new HashMap<String, Map<String, TungstenProperties>>();
    }

    /**
     * Returns a DynamicMBeanHelper to facilitate dynamic JMX calls.
     * 
     * @return helper
     */
    @MethodDesc(description = "Returns a DynamicMBeanHelper to facilitate dynamic JMX calls", usage = "createHelper")
    public DynamicMBeanHelper createHelper() throws Exception
    {
        // The helper is built from the runtime class, so a subclass exposes its own methods.
        return JmxManager.createHelper(this.getClass());
    }

    /*
     * Resource notification interface methods.
     */

    /** Add a new listener to the set notified of configuration changes. */
    public void addListener(ResourceNotificationListener listener)
    {
        listeners.add(listener);
    }

    /** Notifies all registered listeners about state changes */
    public void notifyListeners(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        // An exception from one listener ends the loop, and the listeners after it are not
        // notified.
        for (ResourceNotificationListener listener : listeners)
        {
            listener.notify(notification);
        }
    }

    private void _flush()
            throws ClusterPolicyManagerException, ConfigurationException
    {
        // These entries travel in the notification under the "params" key of the resource
        // properties.
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("sourceMemberName", serviceMgr.getMemberName());
        // The complete data services map from the router configuration is sent, not only the data
        // service that changed.
        args.put("source", this.getDataServicesMap());
        // MANUAL is reported when no policy manager exists; otherwise the static mode of
        // ClusterPolicyManager is sent.
        if (serviceMgr.getPolicyManager() != null)
            args.put("policyManagerMode", ClusterPolicyManager.getMode());
        else
            args.put("policyManagerMode", ClusterPolicyManagerMode.MANUAL);
        TungstenProperties resourceProps = new TungstenProperties();
        resourceProps.put("params", args);
        // The notification carries the service manager's group and member names, this class's
        // simple name and the MODIFIED state.
        ClusterConfigurationNotification configNotification = new ClusterConfigurationNotification(
                serviceMgr.getGroupName(), serviceMgr.getMemberName(), this
                        .getClass().getSimpleName(), this.getClass()
                        .getSimpleName(), ResourceState.MODIFIED,
                resourceProps);
        try
        {
            notifyListeners(configNotification);
        }
        catch (ResourceNotificationException r)
        {
            // Only the localized message of the notification failure is kept; the exception itself
            // is not passed on as a cause.
            throw new ClusterPolicyManagerException(
                    String.format(
                            "Could not send sync configuration request, reason=%s",
                            r.getLocalizedMessage()));
        }

    }

    public void flush() throws ClusterPolicyManagerException
    {
        // With no service manager there is no member or group name to send, so nothing is sent.
        if (serviceMgr == null)
            return;
        try
        {
            _flush();
        }
        catch (ConfigurationException c)
        {
            // A ConfigurationException here comes from reading the data services map and is
            // reported as a critical error.
            throw new ClusterPolicyManagerException(
                    String.format(
                            "Critical cluster configuration error %s\nThe manager cannot continue operations.",
                            c), c);
        }
    }

    /** Run the notifier. This method is required by the interface. */
    public void run()
    {
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.common.patterns.notification.ResourceNotifier#getNotificationGroupMembers()
     * 
     * @return A Map of delegated NotificationGroupMembers managed by the Cluster
     */
    @Override
    public Map<String, NotificationGroupMember> getNotificationGroupMembers()
    {
        // A new empty map is returned on every call.
        return new HashMap<String, NotificationGroupMember>();
    }

    /**
     * Returns the extensionMap value.
     * 
     * @return The extensionMap.
     */
    public static Map<String, Map<String, TungstenProperties>> getExtensionMap()
    {
        return extensionMap;
    }


    public RouterConfiguration getRouterConfig()
    {
        return routerConfig;
    }
    
    public static Set<String> getUnifiedDataServicesList() {
            // The TreeSet keeps the names sorted and unique; router services b and a plus physical
            // services a and c give a, b, c.
            Set<String> dataServices = new TreeSet<String>();
            try {
                // Get the router's data services first
                dataServices.addAll(getDataServicesMap().keySet());
                Set<String> otherServices = getPhysicalDataServiceManagerList().keySet();
                for (String service:otherServices){
                    if (!dataServices.contains(service)) {
                        dataServices.add(service);
                    }
                }
            }
            catch (Exception e) {
                // The exception is printed and the set gathered so far is returned, which is empty
                // if the router map could not be read.
                CLUtils.println("Exception while fetching services list:"+e);
            }

            return dataServices;
    }
    
    public static Map<String, List<String>> getPhysicalDataServiceManagerList() {
        // Whether a usable instance was loaded is decided by the field, but the list itself comes
        // from a static method of DataServicesConfiguration.
        if (dataServiceManagers != null)
            return DataServicesConfiguration.getPhyicalDataServiceManagersList();
        else
            return new HashMap<String, List<String>>();
    }

    public List<String> getPhysicalDataServiceManagerList(String dataServiceName) {
        // Map.get gives null for a data service name that has no entry.
        return DataServicesConfiguration.getPhyicalDataServiceManagersList().get(dataServiceName) ;
    }
    
    public static boolean isCompositeDataService(String dataServiceName) {
        // Any name that DataServicesConfiguration does not report as physical counts as composite.
        return ! DataServicesConfiguration.isPhysicalDataService(dataServiceName);
    }
    
    public void addDataService(String dataServiceName, List<String> managerList) throws ConfigurationException {
        // The manager list is added and then stored straight away so that it persists.
        dataServiceManagers.addDataService(dataServiceName, managerList);
        dataServiceManagers.store();
    }
    
    public void deleteDataService(String dataServiceName) throws ConfigurationException {
        // Deletion goes through the static DataServicesConfiguration method, and no store call
        // follows it here.
        DataServicesConfiguration.delete(dataServiceName);
    }
    
    public void writeDataServices() throws ConfigurationException {
        // Writes out the current data service manager lists, including any additions that have not
        // been stored yet.
        dataServiceManagers.store();
    }

    
    public void prepare() throws Exception {
    }

	public DataServicesConfiguration getDataServicesConfiguration() {
		return dataServiceManagers;
	}

	public Map<String, Map<String, TungstenProperties>> getCompositeServicesMap()
			throws ConfigurationException 
	{
		Map<String, Map<String, TungstenProperties>> compositeServices = new HashMap<String, Map<String, TungstenProperties>>();
		// Reads the router's data services map and keeps only entries whose names are composite,
		// for example dropping a physical service while keeping a composite one.
		Map<String, Map<String, TungstenProperties>> allServices = getDataServicesMap();
		for (String serviceName:allServices.keySet()) {
			if (isCompositeDataService(serviceName))
				compositeServices.put(serviceName, allServices.get(serviceName));
		}
		return compositeServices;
	}

	public void addDataService(String dataServiceName,
			Map<String, TungstenProperties> dataSourceMap) throws ConfigurationException {
		// This stores the map in the router configuration without calling flush, so listeners are
		// not told of the change.
		routerConfig.storeDataSourceConfig(dataServiceName, dataSourceMap);
		
	}
    
	public void waitForClusterSynchronization() 
	{
		// A coordinator has nothing to wait for and only logs that it is synchronized.
		if (!this.getServiceMgr().isCoordinator())
		{
			int elapsedTime = 0;
            // The loop polls once per second with no upper limit, ending when this member becomes
            // coordinator or merge sets the synchronized flag.
            while (!this.getServiceMgr().isCoordinator()
                    && !this.getServiceMgr()
                            .isSynchronizedWithCoordinator())
            {
                // The waiting message is logged only on the first pass, when elapsedTime is still
                // 0.
                if (elapsedTime == 0)
                    logger.info("WAITING FOR CLUSTER STATE SYNCHRONIZATION");
                try
                {
                    Thread.sleep(1000);
                    elapsedTime++;
                    // A warning follows every ten seconds of waiting, at 10, 20, 30 and so on.
                    if (elapsedTime % 10 == 0)
                        logger.warn(String
                                .format("STILL WAITING FOR CLUSTER SYNC AFTER %d SECONDS..",
                                        elapsedTime));
                }
                catch (Exception e)
                {
                }
            }
            // The loop can end for either reason, so the coordinator check decides which message
            // to log.
            if (this.getServiceMgr().isCoordinator())
            {
                logger.info("MANAGER BECAME THE COORDINATOR DURING SYNC PHASE");
            }
            else
            {
                // The unit is singular only when the wait took exactly one second, so 0 and 5 both
                // read SECONDS.
                logger.info(String
                        .format("CLUSTER SYNCHRONIZATION COMPLETE WITHIN %d %s",
                                elapsedTime, elapsedTime == 1 ? "SECOND"
                                        : "SECONDS"));
            }            
            
		}
		else
		{
			logger.info(String.format("MANAGER IS THE COORDINATOR: SYNCHRONIZED WITH LOCAL CLUSTER STATE"));
		}
	}
}
