package com.soltavex.tungsten.manager.cluster.policy;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ReplicatorNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ClusterPolicyManagerConfiguration;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.config.cluster.RouterConfiguration;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/*
 * This class defines a ClusterPolicyManager that queues replicator
 * notifications and, when enabled, creates datasources for them. It is
 * responsible for launching the configured notifier monitor thread.
 */
public class SimplePolicyManager extends ClusterPolicyManager
{
    /**
     * The singleton is built when the class loads, before init has run, so its configuration
     * fields are still null until init is called.
     */
    private static Logger                               logger                   = Logger.getLogger(SimplePolicyManager.class);
    private static final SimplePolicyManager            singletonInstance        = new SimplePolicyManager();
    private static BlockingQueue<ReplicatorNotification> notifications           = new LinkedBlockingQueue<ReplicatorNotification>();
    private static RouterManagerProxy                   routerManagerProxy                 = null;
    private static RouterConfiguration                  routerConfig             = null;
    private static ClusterPolicyManagerConfiguration    clusterPolicyConfig      = null;
    private static String                               notifierMonClass         = null;
    private static Thread                               notifierMonThread        = null;
    /**
     * Passed as a string because connection options are TungstenProperties values.
     */
    private static final String                         IDLE_CONNECTION_TIMEOUT  = "3600000";
    private static final String                         CREATED_TIME_KEY = "createdTimeMillis";
    /**
     * Static, and it hides the base class's clusterName. Uses of this.clusterName here read this
     * field, which only setDataServiceName sets.
     */
    private static String                               clusterName              = null;
    private ServiceManagerMBean                         serviceMgr               = null;
    private long                                        connectionID             = -1;
    private HashMap<String,String>                      persistentProperties     = new HashMap<String,String>();
    ClusterConfigurationService                         configManager           = null;

    /**
     * Result of changeType. BOTH means at least one persistent key and at least one dynamic key
     * differ.
     */
    private enum PropertyChangeType {
        DYNAMIC,
        PERSISTENT,
        BOTH,
        NONE
    }

    /**
     * Initialize the policy manager.
     */
    @Override
    public void init(ServiceManagerMBean serviceMgr)
            throws ClusterPolicyManagerException 
    {
        // Order matters: the connection, both configurations and the configuration service must
        // all exist before the notifier monitor starts delivering notifications. A configuration
        // failure aborts init before the monitor is started.
        this.serviceMgr = serviceMgr;
        // connect to service manager to use it for manager command execution.
        connectionID    = connectToManager();
        
        try
        {
            // Loads the configuration for the static clusterName, so setDataServiceName must be
            // called before init.
            clusterPolicyConfig = new ClusterPolicyManagerConfiguration(clusterName);
            clusterPolicyConfig.load();
        }
        catch (ConfigurationException c)
        {
            throw new ClusterPolicyManagerException("Failed to configure the policy manager:"+c);
        }
        try
        {
            routerConfig = new RouterConfiguration(null);
            routerConfig.load();
        }
        catch (ConfigurationException c)
        {
            throw new ClusterPolicyManagerException("Failed to get router configuration information:"+c);
        }
        // create shared instance of dataservice config manager.
        try
        {
            configManager = ClusterConfigurationService.getInstance(serviceMgr, true);
        }
        catch (ClusterManagerException c)
        {
            throw new ClusterPolicyManagerException("Could not load the cluster configuration service",c);
        }
        // Must run before changeType classifies any key.
        loadPersistentPropTable();
        
        startNotifierMonitor();
    }

    // fill the table of datasource properties treated as persistent
    private void loadPersistentPropTable()
    {
        // Each key maps to itself; the map serves as a set of datasource properties treated as
        // persistent. Any key not in this list counts as dynamic.
        String props[] = {"name","host","clusterName","isAvailable","role","vendor","url","precedence","driver",CREATED_TIME_KEY};
        for (String p:props)
            persistentProperties.put(p, p);
    }
    
    // return true if this property is a persistent property.
    private boolean isPersistentProp(String key)
    {
         return persistentProperties.get(key) == null ? false : true;
    }
    
    /**
     * Synchronized so concurrent callers build at most one proxy. A failed construction leaves the
     * field null, so the next call tries again.
     */
    private synchronized RouterManagerProxy getRouterHelper() throws Exception
    {
        if (routerManagerProxy != null)
            return routerManagerProxy;
        
        // we create this object only if we actually have a change to be made through the helper 
        // otherwise we avoid unnecessarily connecting to the router
        routerManagerProxy = new RouterManagerProxy(this.serviceMgr, this.connectionID, this.clusterName, serviceMgr.getMemberName(), configManager.getRouterPort());
        return routerManagerProxy;
    }

    /*
     * Returns the singleton instance of this policy manager.
     */
    @Override
    public ClusterPolicyManager getInstance()
    {
        return singletonInstance;
    }


    /**
     * Start the monitor thread for notifications targeted at this manager.
     */
    private void startNotifierMonitor()
    {
        // A null class name is allowed. The manager then runs without a monitor, and nothing is
        // queued unless notify is called some other way.
        if((notifierMonClass=clusterPolicyConfig.getNotifierMonitorClass()) == null)
        {
            logger.warn("No resource notifier monitor will be loaded");
            return;
        }
        try
        {
            // Any failure here, including a bad class name or a class that is not a
            // ResourceNotifier, is only logged. init still completes.
            ResourceNotifier resNotifier = (ResourceNotifier) Class.forName(notifierMonClass).newInstance();
            resNotifier.addListener(this);
            notifierMonThread = new Thread(resNotifier, resNotifier.getClass().getSimpleName());
            // A daemon thread, so the monitor does not keep the JVM running on its own.
            notifierMonThread.setDaemon(true);
            notifierMonThread.start();
            logger.debug("Notifier Monitor thread started successfully.");
        }
        catch (Exception e)
        {
            logger.error("Unable to instantiate new notifier monitor for class=" + notifierMonClass + ", reason="+e, e);
        }
    }

    /**
     * Get the properties of a datasource of a data service.
     * 
     * @param serviceName name of the data service
     * @param dsName name of the datasource
     * @return the datasource properties, or null if there is none
     * @throws ClusterPolicyManagerException if the lookup fails
     */
    TungstenProperties getDs(String serviceName, String dsName) throws ClusterPolicyManagerException
    {
        try
        {
            // Returns null when the service has no datasource with that name. Any exception,
            // including an unknown service, is wrapped.
            return (TungstenProperties) configManager.getDataSourceMap(serviceName).get(dsName);
        }
        catch (Exception e)
        {
            throw new ClusterPolicyManagerException(String.format("Cannot get datasource '%s', reason='%s'",dsName,e.getLocalizedMessage()));
        }
    }

  

    /**
     * Go through the list of props in notification and compare with the
     * property of an existing ds, copying the notification values into it.
     * Return the change type discovered.
     * 
     * @param existing
     * @param notification
     * @return the kind of change found
     */
    private PropertyChangeType changeType(TungstenProperties existing, TungstenProperties notification)
    {
        String existingValue;
        String notificationValue;
        boolean hasPersistentChange = false;
        boolean hasDynamicChange = false;

        // go through every key in the list
        for (String key : notification.hashMap().keySet())
        {
            existingValue = null;
            notificationValue = notification.getString(key);

            // get the value of the key from the existing datasource properties
            // if it doesn't exist we are going to treat as if it doesn't have a
            // value
            if ((existingValue = existing.getString(key)) != null)
            {
                // null notifications are ignored
                if (notificationValue == null)
                {
                    continue;
                }
                if (!notificationValue.equals(existingValue))
                {
                    if (isPersistentProp(key))
                    {
                        logger.debug(String.format("PERSISTENT Change found for ds=%s, key=%s, old=%s, new=%s", notification.getString("name"), key, existingValue, notificationValue));
                        hasPersistentChange = true;
                    }
                    else
                    {
                        logger.debug(String.format("DYNAMIC Change found for ds=%s, key=%s, old=%s, new=%s", notification.getString("name"), key, existingValue, notificationValue));
                        hasDynamicChange = true;
                    }
                }
            }
            existing.setString(key, notification.getString(key));
        }

        if (!hasDynamicChange && !hasPersistentChange)
            return PropertyChangeType.NONE;
        if (hasDynamicChange && hasPersistentChange)
            return PropertyChangeType.BOTH;
        if (hasDynamicChange)
            return PropertyChangeType.DYNAMIC;
        
        return PropertyChangeType.PERSISTENT;
    }
    
    /**
     * Takes queued notifications and creates datasources for unknown ones.
     */
    @Override
    public void run()
    {
        ReplicatorNotification notification = null;
        // The loop has no exit condition. An interrupt during take is caught and the loop
        // continues.
        while (true)
        {
            TungstenProperties foundDs = null;
            logger.debug("CLUSTER POLICY MANAGER: PROCESSING NOTIFICATION=" + notification);

            try
            {
                // wait for notification records.
                notification = notifications.take();
                // Ignore notifications in maintenance and manual mode
                if (getMode() == ClusterPolicyManagerMode.MAINTENANCE)
                    continue;
                // Only AUTOMATIC and UNDEFINED get past these two checks.
                if (getMode() == ClusterPolicyManagerMode.MANUAL)
                    continue;
                
                // we don't support creating routes for entries that have stopped or originated from OFFLINE
                if (notification.getState().equals("STOPPED") || notification.getSource().equals("OFFLINE"))
                	  continue;
                
                // get datasource
                foundDs = getDs(notification.getClusterName(), notification.getResourceName());
            }
            catch (ClusterPolicyManagerException c)
            {
                // lookup error was ok, at least we are here
            }
            catch (InterruptedException i)
            {
                // odd... have you been messing with the threads...
            }
            // we found a data source that matched the name
            // of the entry in the notification map.
            if (foundDs != null)
                continue;

          // should we create a new datasource from the notification?
          if (!clusterPolicyConfig.getAutoCreateDataSources())
                continue;

          // Built only from the replicator status properties. The target data service is read from
          // the new datasource's "dataServiceName" property.
          TungstenProperties newDs=DataSource.createFromReplicatorStatus(notification.getResourceProps());
          
          // otherwise we are going to create a new datasource from the contents of the notifcation properties
          try
          {

              logger.info(String.format("Creating a new datasource '%s' from properties.\nProperties=%s",newDs.getString("name"),TungstenProperties.formatProperties(newDs.getString("name"), newDs, "")));
            // update the datasource 
              getRouterHelper().updateDs(newDs.getString("dataServiceName"), newDs, true);
          }
          catch (Exception e)
          {
             // Creation failures are logged, and the loop moves on to the next notification.
             logger.warn("Unexpected exception="+e);
          }
        }
    }

    /**
     * This overload is separate from ping(ManagerNotification), which this class does not
     * override.
     */
    public String ping()
    {
        return "POLICY MANAGER";
    }

    /**
     * Just add the notification to the internal queue.
     */
    @Override
    public void notify(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        // we are only interested in replicators.
        if (notification.getResourceType() != ResourceType.REPLICATOR)
        {
            if (logger.isDebugEnabled())
                logger.debug(String.format("Ignoring notification for invalid resource type '%s'\nvalues=%s", notification.getResourceType(), notification.getResourceProps()));
            return;
        }
        try
        {
            // The queue is unbounded, so notify does not wait for run to drain it.
            notifications.put((ReplicatorNotification) notification);
        }
        catch (InterruptedException i)
        {
        }

    }

    public void createDs(String dataServiceName, TungstenProperties ds)
    {
    }

    public void removeDs(String dataServiceName, TungstenProperties dsToRemove)
    {
        boolean routerWasUpdated = false;
        try
        {
        	// If getting the helper or removing the datasource fails, routerWasUpdated stays
        	// false, and the deferred-change message is logged.
        	routerWasUpdated = getRouterHelper().removeDs(dataServiceName, dsToRemove);
        }
        catch (Exception e)
        {
            // unchecked exception because we might want to continue, but it
            // should be caught / logged.
        	logger.error("error while removing datasource " + dsToRemove);
        }
		logger.debug("dataSource " + dsToRemove.getString("name")
				+ " successfully removed");

		if (routerWasUpdated)
			logger.debug("the changes will take place immediately");
		else
			logger
					.debug("the changes will occur the next time the router is started or reconfigured");
    }


    public void updateDs(String dataServiceName, TungstenProperties ds)
    {
    }

    /**
     * Connect to the ServiceManager.
     * @return the connection id
     * @throws ClusterPolicyManagerException
     */
    private long connectToManager() throws ClusterPolicyManagerException
    {
        try
        {
            TungstenProperties cprops = new TungstenProperties();
            cprops.setProperty("IDLE_CONNECTION_TIMEOUT",SimplePolicyManager.IDLE_CONNECTION_TIMEOUT);
            // Names the event types this connection should receive. The connection id is cached
            // and passed to the router proxy.
            cprops.setProperty("RECEIVE_EVENTS","ActionResponseEvent, ManagementExceptionEvent, ActionResponseEvent, ExceptionEvent");
            return serviceMgr.open(cprops);
        }
        catch (Exception e)
        {
            // Any failure, including one from the service manager, becomes a
            // ClusterPolicyManagerException, which makes init fail.
            throw new ClusterPolicyManagerException(String.format("Unable to connect to service manager, reason=%s",e));
        }
    }
    
    /**
     * Set the name of the cluster for which policies are active
     * @param name
     */
    public static void setDataServiceName(String name)
    {
        // Sets the static field used by init and the router proxy, so it affects the singleton and
        // every instance.
        SimplePolicyManager.clusterName = name;
    }

}
