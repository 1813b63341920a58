/*
 * Runs a cluster manager's rules-driven policy loop. notify() stamps each incoming cluster
 * notification and places it on a static blocking queue, and run() drains that queue, forwarding
 * data-server notifications to routers and inserting facts into a Drools-backed rules engine.
 * init() must come before run(), because it opens the manager connection, reads the cluster helper
 * and builds the engine whose remaining globals run() binds. A watchdog thread samples a progress
 * sequence that run() advances per dequeued notification, and interrupts the loop after a stall; a
 * static shutdown hook interrupts and joins the same thread. Router notification timeouts rise
 * after repeated delivery failures and fall after long success streaks, and a per-timeout back-off
 * history stops them oscillating.
 */
package com.soltavex.tungsten.cluster.manager.policy;

import com.soltavex.tungsten.cluster.manager.ClusterDispatchManager;
import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.cluster.manager.rules.configuration.EnterpriseRulesConfiguration;
import com.soltavex.tungsten.cluster.manager.rules.engine.RulesEngine;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterSynchronizationNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.DataServerNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ManagerHeartbeat;
import com.soltavex.tungsten.common.cluster.resource.notification.ManagerNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.NotificationStreamID;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ClusterPolicyManagerConfiguration;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.patterns.order.Sequence;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManager;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerException;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerMode;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.service.ClusterHTTPService;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.drools.runtime.StatefulKnowledgeSession;
import org.drools.runtime.rule.ConsequenceException;
import org.drools.runtime.rule.QueryResults;
import org.drools.runtime.rule.QueryResultsRow;

/**
 * EnterprisePolicyManager implements a rule-based policy management engine for
 * database clusters.
 * 
 */
public class EnterprisePolicyManager extends ClusterPolicyManager implements
        ProgressMonitor
{
    private static Logger                                 logger                        = Logger.getLogger(EnterprisePolicyManager.class);
    /**
     * Created when the class loads. getInstance() and the static shutdown hook both use this
     * object, not any other instance built with the public constructor.
     */
    private static final EnterprisePolicyManager          singletonInstance             = new EnterprisePolicyManager();
    /**
     * Static, so every instance shares it. notify() offers into it, run() takes from it, and a
     * sync notification drains it. The no-argument LinkedBlockingQueue is bounded only at
     * Integer.MAX_VALUE, so an offer fails only when that many notifications are waiting.
     */
    private static BlockingQueue<ClusterResourceNotification> notifications                 = new LinkedBlockingQueue<ClusterResourceNotification>();
    /**
     * Holds the daemon thread running the cluster communication notifier started in
     * startNotifierMonitor; as a daemon it does not keep the JVM alive.
     */
    private static Thread                                 notifierMonThread             = null;

    private ServiceManagerMBean                                  serviceMgr;
    private ClusterManagementHelper                                cluster                       = null;
    /**
     * Static and shared across instances; set in run() and also bound to the engine as the
     * consequences global.
     */
    private static EnterpriseRulesConsequenceDispatcher   consequences                  = null;
    /**
     * Created in loadRulesEngine during init(); run(), getStatefulKnowledgeSession and the query
     * methods all assume it exists.
     */
    private RulesEngine                                   rulesEngine                   = null;
    private ClusterPolicyManagerConfiguration             clusterPolicyConfig;
    /**
     * Null until run() starts the notifier monitor; getNotificationGroupMembers treats null as an
     * empty group.
     */
    private ResourceNotifier                              notificationMonitor;

    /**
     * Connection identifier returned by serviceMgr.open in init().
     */
    private long                                          connectionID                  = 0;

    public static final String                            ENTERPRISE_CONFIG             = "enterprisepolicymanager.properties";

    // *******************************************************************************
    // Rule Objects and attributes that are exposed to Rules
    // *******************************************************************************
    public static final String                            CLUSTER                       = "cluster";
    /**
     * Keys under which objects are bound as rule globals in loadRulesEngine and run(); the rules
     * see each object under exactly this string.
     */
    public static final String                            POLICYMGR                     = "policyMgr";
    public static final String                            LOGGER                        = "logger";
    public static final String                            MODE                          = "mode";
    public static final String                            RESULTS                       = "results";
    public static final String                            RESOURCESTATES                = "resourceStates";
    public static final String                            ALARMS                        = "alarms";
    public static final String                            STATISTICS                    = "statistics";
    public static final String                            CONSEQUENCES                  = "consequences";
    public static final String                            SEND_NOTIFICATIONS            = "sendNotifications";

    private LinkedList<Object> results = new LinkedList<Object>();

    // The operational mode of the PolicyManager
    private ClusterPolicyManagerMode mode = null;

    /**
     * Measured in seconds, since run() divides the millisecond age by 1000. A non-manager
     * notification aged 30 s or more is counted as stale, and it is neither routed nor inserted.
     */
    private static final long                             MAX_LATENCY                   = 30;

    // Interval between statistics.
    private static final long                             STATISTICS_LOGGING_INTERVAL   = 1800000;  // 30
                                                                                                    // minutes

    private static final String                           STALE_INSERT                  = "NOTIFICATION SKIPPED";
    /**
     * These three strings serve both as the statistics keys registered in init() and as their
     * display names. RECEIVED counts notifications that notify() accepts, QUEUED counts those
     * placed on the queue, and STALE_INSERT counts those run() skips for latency.
     */
    private static final String                           QUEUED                        = "NOTIFICATION QUEUED";
    private static final String                           RECEIVED                      = "NOTIFICATION RECEIVED";

    /**
     * Created and started just before run() enters its loop; its thread is interrupted when the
     * loop exits.
     */
    private PolicyManagerWatchdog                         watchdog                      = null;
    /**
     * Advanced once per dequeued notification by makeProgress. The watchdog reads it through
     * getProgress and clones it on every sample so it can compare then and now.
     */
    private Sequence                                      progress                      = new Sequence(
                                                                                                Integer.MAX_VALUE);
    /**
     * Static and set only by the shutdown hook. It ends run()'s loop, and it tells both run() and
     * the watchdog that an interrupt means shutdown rather than a stall.
     */
    private static boolean                                shutdownInProgress            = false;

    private boolean                                       routerNotificationAdjustAuto  = false;
    /**
     * Consecutive counted delivery failures since the last raise.
     * checkAndAdjustRouterNotificationTimeout compares it with the adjust threshold, and a raise
     * or a back-off resets it.
     */
    private static int                                    routerNotificationTimeoutCount = 0;
    /**
     * Timeout in milliseconds passed to routerNotify. run() sets it from configuration rounded
     * down to a multiple of 100, and the adjust methods move it in steps of
     * routerNotificationAdjustIncrement.
     */
    private static int                                    routerNotificationTimeoutMilliSecs   = 0;
    private static int                                    routerNotificationTimeoutAdjustCount   = 0;
    /**
     * Zero until the first raise or back-off. While it is zero the success path in run() never
     * backs off, so the timeout is lowered only after it has been moved at least once.
     */
    private static long                                   routerNotificationLastAdjustTime   = 0;
    /**
     * Minimum milliseconds between the last adjustment and a back-off; run() overwrites this
     * initial value from policy.notification.adjust.backoff.
     */
    private static long                                   routerNotificationAdjustBackoff  = 60 * 60 * 1000;
    private static int                                    routerNotificationAdjustIncrement  = 0;
    /**
     * Successful deliveries counted in run() while auto adjustment is on and the mode is not
     * maintenance. Each failure that reaches checkAndAdjustRouterNotificationTimeout resets it.
     */
    private static int                                    routerSuccessfulNotifications      = 0;
    /**
     * Maps a timeout value to the number of back-off attempts made at it; the TreeMap keeps keys
     * in ascending order. It is cleared when a stopped-manager notification is dequeued.
     */
    private static Map<Integer, Integer>                  backoffHistory                     = new TreeMap<Integer, Integer>();
    /**
     * Upper bound a raise may reach; read from policy.notification.max.timeout.
     */
    private static int                                    routerNotificationMaxTimeout       = 0;
    private static int                                    routerNotificationAdjustThreshold  = 0;
    private static int                                    routerNotificationSuccessfulAdjustThreshold  = 0;
    /**
     * Number of back-off attempts at one timeout value after which that value is held instead of
     * lowered.
     */
    private static int                                    routerNotificationBackoffTryThreshold = 0;

    // Count of notifications
    private static int                                    lastNotificationCount = 0;

    // Count of delivery problems
    private static long                                   deliveryWarningCount = 0;

    // Count of received notifications
    private static int                                    notificationsReceived = 0;

    // Variables to manage router synchronization
    private long                                          lastRouterSyncTime   = System.currentTimeMillis();
    /**
     * Minimum spacing, in whole seconds, between reconciliations in checkRouterSync.
     */
    private static int                                    ROUTER_SYNC_INTERVAL_SECONDS = 10;

    /**
     * Stays null unless manager.api.http.enabled is true and the service is constructed in init()
     * without error.
     */
    private ClusterHTTPService httpService = null;

    // Handling of rules updates.
    private static long lastRulesUpdate = System.currentTimeMillis();
    /**
     * Starts true and is not reassigned in this class, so the insert gate in run() passes for
     * every non-stale notification.
     */
    private static boolean insertAll = true;
    /**
     * Milliseconds since lastRulesUpdate after which run() would insert a non-heartbeat
     * notification while insertAll is false.
     */
    final static int RULES_UPDATE_INTERVAL = 2000;
    
    private TraceVectorManager traceVectorManager = new TraceVectorManager();
    
    /**
     * Creates a new <code>EnterprisePolicyManager</code> object
     */
    public EnterprisePolicyManager()
    {
    }

    /**
     * Initializes the engine. This method is invoked once as early as possible
     * in the thread's lifecycle. The serviceMgr instance is exposed so policy
     * implementation classes may implement their functions based on this
     * instance.
     * 
     * @param serviceMgr The serviceMgr to set
     * @throws ClusterPolicyManagerException Thrown if an exception occurs
     *             initializing the policy engine
     */
    public void init(ServiceManagerMBean serviceMgr)
            throws ClusterPolicyManagerException
    {
        // Order matters here. serviceMgr must be set before connectToManager and loadRulesEngine
        // read it, and cluster must be assigned before loadRulesEngine binds it as the cluster
        // global, or the rules would see null.
        this.serviceMgr = serviceMgr;
        // Throws ClusterPolicyManagerException if the connection cannot be opened, which aborts
        // init.
        this.connectionID = connectToManager();
        cluster = serviceMgr.getCluster();
        // Create the rules engine.
        loadRulesEngine();
        // A configuration load failure is rethrown as ClusterPolicyManagerException, which aborts
        // init after the engine already exists.
        configure(serviceMgr.getGroupName());

        // Define notification statistics.
        getStatistics().addLongStatistic(RECEIVED);
        // The counters are registered here, before notify() or run() can increment them.
        getStatistics().addLongStatistic(STALE_INSERT);
        getStatistics().addLongStatistic(QUEUED);
        
        // If registering the trace vector fails, the error is only logged, so init still
        // completes.
        try
        {
            traceVectorManager.add(TraceVectorComponent.manager, EnterprisePolicyManager.class.getSimpleName(), 1, "cause a sleep in a rule action");
        }
        catch (Exception e)
        {
            logger.warn(e);
        }
        
        // The HTTP API is off unless the property is set. When it is on, the root and port are
        // read without defaults, while the listen address may be absent and then passed as null.
        if (serviceMgr.getManagerProperties().getBoolean("manager.api.http.enabled", "false", false))
        {
            try
            {
                String documentRoot = serviceMgr.getManagerProperties().getString("manager.api.http.root");
                String httpServerUriToListenOn = serviceMgr.getManagerProperties().getString("manager.api.http.listenAddress", null, false);

                int httpServicePort = serviceMgr.getManagerProperties().getInt("manager.api.http.port");

                // Instantiate HTTP service for this cluster.
                httpService = new ClusterHTTPService(cluster,
                        documentRoot, httpServerUriToListenOn, httpServicePort);
                logger.info(String.format("HTTP SERVICE STARTED FOR CONTEXT '%s' ON PORT %d",
                        documentRoot, httpServicePort));
            }
            catch (Exception e)
            {
                // Any failure leaves httpService null but does not fail init.
                logger.error("Unable to start HTTP service for cluster", e);
            }
        }

    }

    /**
     * Builds a fresh engine with MONITORING and CONTROL streams and binds the globals known at
     * init time. CONSEQUENCES and MODE are bound later, in run(). resourceStates and alarms are
     * fields inherited from ClusterPolicyManager.
     */
    private void loadRulesEngine() throws ClusterPolicyManagerException
    {
        // Create rules engine and load rule files.
        rulesEngine = new RulesEngine(getStatistics());
        rulesEngine.addStream(NotificationStreamID.MONITORING);
        rulesEngine.addStream(NotificationStreamID.CONTROL);
        rulesEngine.setGlobal(CLUSTER, cluster);
        rulesEngine.setGlobal(LOGGER, logger);
        rulesEngine.setGlobal(POLICYMGR, this);
        rulesEngine.setGlobal(RESOURCESTATES, resourceStates);
        rulesEngine.setGlobal(ALARMS, alarms);
        // The value is bound once, here. run() instead rereads manager.notifications.send for each
        // data-server notification, so changing the property later affects routing but not this
        // global.
        rulesEngine.setGlobal(SEND_NOTIFICATIONS, new Boolean(serviceMgr
                .getManagerProperties().getBoolean(
                        "manager.notifications.send")));
    }

    /**
     * Returns the singleton instance.
     * 
     */
    public ClusterPolicyManager getInstance()
    {
        // Returns the static instance built at class load, which need not be the object this
        // method is called on.
        return singletonInstance;
    }

    /**
     * Returns the engine's StatefulKnowledgeSession.
     */
    public StatefulKnowledgeSession getStatefulKnowledgeSession()
    {
        // Valid only after init() has created rulesEngine; an earlier call fails with a
        // NullPointerException.
        return rulesEngine.getStatefulKnowledgeSession();
    }

    /**
     * This method configures this POJO by loading the policy manager
     * configuration.
     * 
     * @param clusterName
     * @throws ClusterPolicyManagerException if unable to load the configuration
     */
    private void configure(String clusterName)
            throws ClusterPolicyManagerException
    {
        // Configure the policy manager.
        try
        {
            // Each call builds and loads a new configuration object. A ConfigurationException
            // becomes ClusterPolicyManagerException, carrying only the cause's text in its
            // message.
            clusterPolicyConfig = new ClusterPolicyManagerConfiguration();
            clusterPolicyConfig.load();
        }
        catch (ConfigurationException c)
        {
            throw new ClusterPolicyManagerException(
                    "Failed to configure the policy manager:" + c);
        }
    }

    /**
     * Registers this object as a listener on the manager's cluster communication notifier, which
     * then delivers to notify(), and runs that notifier on its own daemon thread named after its
     * class. Failures are only logged, so run() continues with no inbound notifications.
     */
    private void startNotifierMonitor() throws ClusterPolicyManagerException
    {
        // Load the Notification Monitor class.
        try
        {
            notificationMonitor = serviceMgr.getClusterComm();
            notificationMonitor.addListener(this);
            notifierMonThread = new Thread(notificationMonitor, notificationMonitor
                    .getClass().getSimpleName());
            notifierMonThread.setDaemon(true);
            notifierMonThread.start();
            logger.debug("Notifier Monitor thread started successfully.");
        }
        catch (Exception e)
        {
            logger.error("Unable to instantiate new notifier monitor, reason=" + e, e);
        }
    }

    /**
     * This method is the actual method that runs inside the thread started by
     * the ClusterPolicyManager.
     * 
     * 
     * @see com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManager#run()
     */
    public void run()
    {
        // Any ClusterPolicyManagerException thrown during these startup steps ends the whole
        // process with exit code 1.
        try
        {
            // Prepare this policy manager.
            cluster.prepare();
            
            // Install the consequence handler.
            consequences = new EnterpriseRulesConsequenceDispatcher(this);
            // Binds the global that loadRulesEngine left unset, now that a dispatcher exists for
            // this running instance.
            rulesEngine.setGlobal(CONSEQUENCES, consequences);

            // Now infer operational mode.
            mode = ClusterPolicyManagerMode
                    .valueOf(cluster.policyManagerGetMode());
            rulesEngine.setGlobal(MODE, mode);

            // Start notifier monitor.
            startNotifierMonitor();

            // Create the dispatch manager.
            new ClusterDispatchManager(cluster);

            // If we are not the coordinator, fetch the data source
            // configurations.
            if (!cluster.isCoordinator())
            {
                // A non-coordinator pulls data source configurations from the coordinator before
                // the loop starts.
                logger.info(String.format("REQUESTING CONFIGURATION SYNC FROM COORDINATOR %s",cluster.clusterGetCoordinator()));
                cluster.syncConfigurations();
            }

            // Insert config into rules for use during runtime
            rulesEngine.insertFact(NotificationStreamID.MONITORING,
                    new EnterpriseRulesConfiguration(), true);

            // We are up and running.
            logger.info(String.format("%s is now running...", getClass().getSimpleName()));

        }
        catch (ClusterPolicyManagerException c)
        {
            logger.fatal(String.format("Failed to prepare %s, reason=%s", cluster
                    .getClass().getName(), c), c);
            logger.fatal(String.format("%s cannot start. Exiting...", getClass()
                    .getSimpleName()));
            // Exiting the JVM also runs the static shutdown hook registered below.
            System.exit(1);
        }

        //Use "Well-Known" values as defaults
        int samplePeriodSecs = serviceMgr.getManagerProperties()
                .getInt("policy.liveness.samplePeriodSecs", "1",false);
        // Both watchdog settings fall back to 1 s and 30 periods, so by default about 30 s without
        // progress triggers an interrupt.
        int thresholdPeriods = serviceMgr.getManagerProperties()
                .getInt("policy.liveness.thresholdPeriods", "30",false);

        routerNotificationAdjustAuto = serviceMgr.getManagerProperties()
                .getBoolean("policy.notification.adjust.auto","true",false);
        
        logger.info(String.format("Automatic adjustment of router notification timeouts is %s",(routerNotificationAdjustAuto ? "ENABLED" : "DISABLED")));        
        
        // The default is 20000 ms. For example, 20050 is rounded down to 20000, and the increment
        // then becomes 2000.
        routerNotificationTimeoutMilliSecs = serviceMgr.getManagerProperties()
                .getInt("manager.notifications.timeout","20000",false);
        
        // Round the timeout down to the nearest 100 milliseconds.
        routerNotificationTimeoutMilliSecs = routerNotificationTimeoutMilliSecs - (routerNotificationTimeoutMilliSecs % 100);
        logger.info(String.format("Router notification timeout normalized to %d milliseconds",routerNotificationTimeoutMilliSecs));
        
        // Adjustment is fixed at base timeout / 10.
        routerNotificationAdjustIncrement = routerNotificationTimeoutMilliSecs / 10;              
        
        // Default 1 hour.
        routerNotificationAdjustBackoff   = serviceMgr.getManagerProperties()
                .getInt("policy.notification.adjust.backoff","3600000",false); 
        
        // A raise is applied only when the current timeout plus one increment stays at or below
        // this ceiling.
        routerNotificationMaxTimeout      = serviceMgr.getManagerProperties()
                .getInt("policy.notification.max.timeout","5000",false);
     
        // The count is compared before it is incremented, so with a threshold of 5 the sixth
        // consecutive counted failure is the first to attempt a raise.
        routerNotificationAdjustThreshold = serviceMgr.getManagerProperties()
                .getInt("policy.notification.adjust.threshold","5",false);  
        
        // With a threshold of 10, the counter must already exceed 10 when checked, so the twelfth
        // counted success is the first that can trigger a back-off.
        routerNotificationSuccessfulAdjustThreshold = serviceMgr.getManagerProperties()
                .getInt("policy.notification.adjust.success.threshold","10",false);
        
        // With the default of 3, a timeout value is held after three earlier back-off visits.
        routerNotificationBackoffTryThreshold = serviceMgr.getManagerProperties()
                .getInt("policy.notification.adjust.backoff.try","3",false);  
        
        // Nullify count
        routerNotificationTimeoutCount = 0;
        
        // Now try setting up and starting the Watchdog
        this.watchdog = new PolicyManagerWatchdog(serviceMgr
                .getPolicyManager(), this, this.getRunner(), samplePeriodSecs,
                thresholdPeriods);
        // Started before the loop, so its first sample takes the progress value from before any
        // notification is handled.
        this.watchdog.start();

        // Runs until the parent's stopped flag or the shutdown flag is set. Both are checked only
        // between notifications, so a thread blocked in take() needs an interrupt to notice them.
        while (!stopped && !shutdownInProgress)
        {
            try
            {
                // Pull fact to insert.
                ClusterResourceNotification notification = notifications.take();
                // Progress advances only after take() returns, so an empty queue also looks like a
                // stall to the watchdog. Its interrupt lands in take(), and the handler below
                // simply continues the loop.
                makeProgress(); // monitored by watchdog
                // Age in whole seconds since notify() stamped the notification. Integer division
                // means an age of 29.9 s counts as 29, so that notification is still processed.
                long latency = (System.currentTimeMillis() - notification
                        .getTimeReceived()) / 1000;

                // Clear the back-off history when a manager stops.
                if (notification instanceof ManagerNotification)
                {
                    // A stopped manager clears all back-off history, so every timeout value starts
                    // again with no recorded attempts.
                    if (((ManagerNotification) notification).getResourceState() == ResourceState.STOPPED)
                    {
                        backoffHistory.clear();
                    }
                }

                // Throw out state changes from more than MAX_LATENCY seconds
                // ago.
                if (latency >= MAX_LATENCY  && ! (notification instanceof ManagerNotification))
                {
                    // Manager notifications are exempt from this latency cut and are always
                    // processed.
                    if (logger.isDebugEnabled() || isVerbose())
                        logger.debug(String.format(
                                "Latency=%d, skipping insert of fact %s", latency, notification));
                    getStatistics().increment(STALE_INSERT);
                }
                else
                {
                    // Only data-server notifications go to routers, and only while
                    // manager.notifications.send, reread for each one, is true; it defaults to
                    // true.
                    if (notification instanceof DataServerNotification)
                    {
                        // Push notification into router gateway.
                        if (serviceMgr.getManagerProperties().getBoolean(
                                "manager.notifications.send", "true", false))
                        {
                            try
                            {
                                // Any exception from delivery, including a timeout, is handled as
                                // a failed delivery in the catch below.
                                cluster.routerNotify(serviceMgr.getMemberName(),
                                        notification,
                                        routerNotificationTimeoutMilliSecs);

                                // This is a positive signal.  
                                if (routerNotificationAdjustAuto
                                    && getMode() != ClusterPolicyManagerMode.MAINTENANCE                         
                                    && routerSuccessfulNotifications++ > routerNotificationSuccessfulAdjustThreshold
                                    && routerNotificationLastAdjustTime > 0
                                    && (System.currentTimeMillis() - routerNotificationLastAdjustTime) 
                                            > routerNotificationAdjustBackoff)
                                {    
                                    // Reached only when auto adjustment is on, the mode is not
                                    // maintenance, the success counter exceeded its threshold, an
                                    // earlier adjustment exists, and more than the back-off period
                                    // has passed since it. The counter increments only once the
                                    // first two tests pass and is not reset here, so after a
                                    // back-off only the elapsed-time test holds the next one back.
                                    backOffRouterNotificationTimeout();
                                }
                            }
                            catch (Exception e)
                            {
                                // Every delivery failure is logged with a running total, whatever
                                // the mode.
                                reportDeliveryWarnings();
                                // Timeouts are not raised in maintenance mode or while auto
                                // adjustment is off.
                                if (routerNotificationAdjustAuto
                                    && getMode() != ClusterPolicyManagerMode.MAINTENANCE)
                                {
                                    // Possible timeout.  Check count and adjust if needed.
                                    checkAndAdjustRouterNotificationTimeout();
                                }
                            }
                        }
                    }

                    // Insert fact into rules engine.
                    if (isVerbose())
                    {
                        System.out
                                .println("\n+++++++++++++++++++++++++++++++++++++++++++++++++++++");
                        logger.info(String.format(
                                "INSERTING FACT: %s, received=%d, latency=%d",
                                notification, notification.getTimeReceived(),
                                latency));
                    }
                    
                    // Update the rules engine if appropriate.
                    if (insertAll 
                            || notification instanceof ManagerHeartbeat
                            || (System.currentTimeMillis() - lastRulesUpdate) >= RULES_UPDATE_INTERVAL) {
                        // Inserted into the MONITORING stream. A ConsequenceException raised in
                        // this step is caught below and logged without stopping the loop.
                        rulesEngine.insertFact(NotificationStreamID.MONITORING, notification, true);
                    }
                    if (isVerbose())
                        System.out
                                .println("+++++++++++++++++++++++++++++++++++++++++++++++++++++");

                }
            }
            catch (Throwable e)
            {
                // Every Throwable is caught, so one bad notification or rule does not end the
                // loop; only an interrupt during shutdown breaks out of it.
                if (e instanceof ConsequenceException)
                {
                    // Rule firing itself has failed. Log it but continue
                    // working.
                    ConsequenceException cexception = (ConsequenceException) e;
                    // Only the rule name and message are logged; the loop moves on to the next
                    // notification.
                    logger.error(String.format(
                            "Exception occured as a consequence of a rule, rule=%s, reason=%s",
                            cexception.getRule().getName(), cexception
                                    .getLocalizedMessage()));
                }
                else
                {
                    if (e instanceof InterruptedException)
                    {
                        // The shutdown hook sets this flag before it interrupts, so seeing the
                        // flag here means the interrupt came from the hook.
                        if (shutdownInProgress)
                        {
                            // no need to log in this case.
                            break;
                        }
                        logger
                                .info(String
                                        .format(
                                                "%s was interrupted.  Continuing operation.",
                                                this.getRunner().getClass()
                                                        .getSimpleName()));
                        // Other interrupts, such as the watchdog's, are logged and the loop
                        // resumes with the next take().
                        continue;
                    }
                    // Any other failure is logged with its stack trace, and processing continues.
                    logger.info("Exception while inserting a fact, reason="
                            + e, e);
                }
            }
        }
        // Reached on stop or shutdown. It halts the engine and interrupts the watchdog's sleep,
        // which ends that thread, because the watchdog's catch leaves run() in either case.
        rulesEngine.halt();
        watchdog.watchDogThread.interrupt();
        logger.info("Policy manager was intentionally stopped...");
    }

    /**
     * {@inheritDoc}
     */
    public void notify(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        // Perform some prep for inserting a new fact.
        notification.setTimeReceived(System.currentTimeMillis());

        // When stopped or suspended in verbose mode, log and drop the
        // notification.
        if ((stopped || suspended) && isVerbose())
        {
            // When the engine is stopped or suspended and verbose output is on, the notification
            // is logged and discarded without being counted.
            logger.info(String
                    .format("DROPPED NOTIFICATION: %s, Policy engine is %s",
                            notification, (stopped ? "STOPPED" : "SUSPENDED")));
            return;
        }

        // Counted before the sync check, so sync notifications are included in RECEIVED but never
        // in QUEUED.
        getStatistics().increment(RECEIVED);

        // If we get a sync message, we purge all other messages and ignore it.
        if (notification instanceof ClusterSynchronizationNotification)
        {
            // A sync notification empties the queue, and the sync notification itself is not
            // queued.
            logger.info("CLUSTER SYNC: PURGING PREVIOUS NOTIFICATIONS");
            ClusterResourceNotification purgedNotification = null;
            int notificationsPurged = 0;
            do
            {
                // peek decides whether to continue, and poll with a zero wait then removes the
                // head. A null from poll means run() took that element in between, which ends the
                // purge.
                purgedNotification = notifications.peek();
                if (purgedNotification != null)
                {
                    try
                    {
                        purgedNotification = notifications.poll(0, TimeUnit.MILLISECONDS);
                        if (purgedNotification == null)
                            break;
                        notificationsPurged = notificationsPurged + 1;
                        logger.info("PURGED: " + purgedNotification);
                    }
                    catch (InterruptedException i)
                    {
                        // purgedNotification still holds the peeked element, so the loop repeats
                        // and retries the removal.
                        logger.warn("INTERRUPTED DURING PURGE: RETRYING...");
                    }
                }
            }
            while (purgedNotification != null);
            logger.info(String.format("CLUSTER SYNC: PURGED %d NOTIFICATIONS",
                    notificationsPurged));
            return;
        }

        // Queue the notification and return immediately.
        boolean wasPut = false;
        // offer fails only when the queue is full. In that case this thread retries in one-second
        // sleeps until space appears, so a normal notification is not dropped here.
        do
        {
            wasPut = notifications.offer(notification);
            if (!wasPut)
            {
                logger.warn("Waiting to insert into notifications queue");
                sleep(1000);
            }
        }
        while (!wasPut);

        if (isVerbose())
            logger.info(String.format(
                    "QUEUED NOTIFICATION: %s, received=%d", notification,
                    notification.getTimeReceived()));
        getStatistics().increment(QUEUED);
    }

    /**
     * Returns the serviceMgr value.
     * 
     * @return Returns the serviceMgr.
     */
    public ServiceManagerMBean getServiceMgr()
    {
        return serviceMgr;
    }

    /**
     * Sets the serviceMgr value.
     * 
     * @param serviceMgr The serviceMgr to set.
     */
    public void setServiceMgr(ServiceManager serviceMgr)
    {
        this.serviceMgr = serviceMgr;
    }

    /**
     * Returns members of the notification group or an empty map if the
     * notification group has not yet been set up.
     * 
     * @return Members keyed by member name
     */
    public Map<String, NotificationGroupMember> getNotificationGroupMembers()
    {
        // If we have not yet initialized the notification monitor return
        // an empty map. This is a valid state.
        if (notificationMonitor == null)
            return new LinkedHashMap<String, NotificationGroupMember>();
        else
            return notificationMonitor.getNotificationGroupMembers();
    }

    /**
     * Opens a service manager connection with IDLE_CONNECTION_TIMEOUT set to -1 and the listed
     * event types subscribed, and returns the connection ID. Any failure is rethrown as
     * ClusterPolicyManagerException carrying only the message text.
     */
    private long connectToManager()
            throws ClusterPolicyManagerException
    {
        try
        {
            TungstenProperties cprops = new TungstenProperties();
            cprops.setProperty("IDLE_CONNECTION_TIMEOUT", "-1");
            cprops
                    .setProperty(
                            "RECEIVE_EVENTS",
                            "ActionResponseEvent, ManagementExceptionEvent, ActionResponseEvent, ExceptionEvent");

            return serviceMgr.open(cprops);
        }
        catch (Exception e)
        {
            throw new ClusterPolicyManagerException(String.format(
                    "Unable to connect to service manager\n%s", e));
        }

    }

    /**
     * Sleeps without propagating interrupts. An interrupt cuts the sleep short and is swallowed,
     * so the queue-full retry in notify() simply tries again sooner.
     */
    private void sleep(long milliseconds)
    {
        try
        {
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException ignored)
        {
        }
    }

    /**
     * Internal class that manages a watchdog thread that monitors the progress
     * of the policy manager.
     */
    private class PolicyManagerWatchdog implements Runnable
    {
        private Logger                                logger           = Logger
                                                               .getLogger(PolicyManagerWatchdog.class);
        private ClusterPolicyManager               policyMgr        = null;
        private Thread                                watchDogThread   = null;
        /**
         * The thread interrupted on a stall; run() supplies it as getRunner().
         */
        private Thread                                threadToWatch    = null;
        private ProgressMonitor                       progressMonitor;
        /**
         * Seconds between samples, and the number of consecutive stalled samples allowed; both
         * come from the liveness properties read in run().
         */
        private int                                   samplePeriodSecs = 0;
        private int                                   thresholdPeriods = 0;

        public PolicyManagerWatchdog(ClusterPolicyManager policyMgr,
                ProgressMonitor progressMonitor, Thread threadToWatch,
                int samplePeriodSecs, int thresholdPeriods)
        {
            this.policyMgr = policyMgr;
            this.progressMonitor = progressMonitor;
            this.threadToWatch = threadToWatch;
            this.samplePeriodSecs = samplePeriodSecs;
            this.thresholdPeriods = thresholdPeriods;
        }

        /**
         * Starts a thread to watch the policy manager and interrupt the policy
         * manager if forward progress is not made.
         */
        public void start()
        {
            // Runs this watchdog on a new thread named after the watchdog class.
            watchDogThread = new Thread(this, this.getClass().getSimpleName());
            watchDogThread.start();
            logger.info(String.format("%s has been started", getClass()
                    .getSimpleName()));
        }

        /**
         * This override of the run() method is responsible for monitoring the
         * ClusterPolicyManager thread. This method monitors and interrupts the
         * ClusterPolicyManager thread when it makes no progress.
         */
        public void run()
        {
            // The baseline is taken when the thread starts, so the first sample compares against
            // the progress value at that moment.
            Sequence lastProgress = progressMonitor.getProgress().clone();
            Sequence currentProgress = null;
            int noProgressPeriods = 0;

            try
            {
                // Infinite loop, the only way to break out is if an interrupt
                // is thrown or an error occurs while the thread is sleeping.
                for (;;)
                {
                    // Sleep for the sample period.
                    Thread.sleep((samplePeriodSecs * 1000));

                    // Clone the current progress so we can compare then and
                    // now.
                    currentProgress = progressMonitor.getProgress().clone();

                    // Check to see if the currentProgress sequence is after the
                    // lastProgress sequence. If not increase the unresponsive
                    // threshold count
                    if (!currentProgress.isAfter(lastProgress)
                            && (ClusterPolicyManager.getMode() != ClusterPolicyManagerMode.MAINTENANCE))
                    {
                        // If the threshold has been reached, perform
                        // recoveries.
                        if (++noProgressPeriods >= this.thresholdPeriods)
                        {
                            // For example, with the defaults, 30 consecutive one-second samples
                            // without progress outside maintenance mode lead to one interrupt. A
                            // stalled sample taken in maintenance mode goes to the else branch and
                            // resets the count.
                            logger
                                    .info(String
                                            .format(
                                                    "%s detected %s liveness issue.\nInterrupting %s\n",
                                                    this.getClass().getSimpleName(),
                                                    EnterprisePolicyManager.this
                                                            .getRunner()
                                                            .getName(),
                                                    EnterprisePolicyManager.this
                                                            .getRunner()
                                                            .getName()));
                            // Interrupt the thread the watchdog is watching.
                            this.threadToWatch.interrupt();
                            // After an interrupt, another full threshold of stalled samples must
                            // pass before the next one.
                            noProgressPeriods = 0;
                        }
                    }
                    else
                    {
                        // we have  forward progress
                        noProgressPeriods = 0;
                    }

                    // reset lastProgress to the current progress.
                    lastProgress = currentProgress;
                }
            }
            catch (Exception e)
            {
                // Any exception ends the watchdog thread; a log line is written only when the
                // interrupt arrives during shutdown.
                if (e instanceof InterruptedException
                        && shutdownInProgress)
                {
                    logger.info(String.format(
                            "%s internal shutdown in progress",
                            EnterprisePolicyManager.class.getSimpleName()));
                    return;
                }
            }
        }

    }

    /**
     * Called once per dequeued notification in run().
     */
    private void makeProgress()
    {
        progress.next();
    }

    /**
     * Returns the progress value.
     * 
     */
    public Sequence getProgress()
    {
        // Returns the live sequence, which run() keeps advancing; the watchdog clones it before
        // comparing.
        return this.progress;
    }

    //
    // Registers a shutdown hook thread.
    //
    static
    {
        // Registered once at class load, so the hook runs at JVM exit, including after the
        // System.exit in run(), whether or not an instance was ever started.
        Runtime
                .getRuntime()
                .addShutdownHook(
                        new Thread(String.format("%s_Shutdown_Hook",
                                EnterprisePolicyManager.class.getSimpleName()))
                        {
                            public void run()
                            {
                                EnterprisePolicyManager.shutdown();
                            }
                        });
    }

    /**
     * Runs on the JVM shutdown-hook thread. Outside maintenance mode it sets shutdownInProgress
     * before interrupting the policy thread, so run() and the watchdog treat the interrupt as
     * shutdown. It then waits at most 10 s for that thread before handling the virtual IP and
     * failsafe. In maintenance mode it only logs.
     */
    private static void shutdown()
    {
        if (ClusterPolicyManager.getMode() != ClusterPolicyManagerMode.MAINTENANCE)
        {
            logger
                    .info(String
                            .format(
                                    "%s SHUTDOWN HOOK INVOKED, MANAGER SHUTTING DOWN AND CLEANING UP RESOURCES",
                                    EnterprisePolicyManager.class
                                            .getSimpleName()));
            
            // Stop the running policy manager.
            if (singletonInstance != null)
            {
                shutdownInProgress = true;
                logger.info("Shutting down policy mananager thread....");
                Thread runner = singletonInstance.getRunner();
                if (runner != null)
                {
                    runner.interrupt();
                }
                try
                {
                    logger.info("Waiting for up to 10 seconds for the policy manager to exit...");
                    // join(10000) returns after 10 s even if the thread is still running. Any
                    // exception here is logged and shutdown proceeds.
                    singletonInstance.getRunner().join(10000);
                }
                catch (Exception e)
                {
                    logger.info(e);
                }
                logger.info("Continuing with shutdown...");
            }    
            // The VIP is released only when failsafe VIP handling is on and vip.isEnabled is true.
            if (ServiceManager.vipIsFailsafe
                    && ServiceManager.managerProperties
                            .getBoolean("vip.isEnabled"))
                ServiceManager.releaseVIP();

            if (ServiceManager.isDoFailSafe())
                ServiceManager.failsafe();
            else
                logger.info("FAILSAFE PROCESSING IS NOT ENABLED");
        }
        else
            logger.info("POLICY MANAGER IN MAINTENANCE MODE. SHUTDOWN PROCESSING IGNORED");
    }
    
    /**
     * Called after each counted delivery failure. For example, with timeout 2000, increment 200
     * and maximum 5000, the attempt raises the timeout to 2200, records the time as the last
     * adjustment, and restarts the failure count.
     */
    private void checkAndAdjustRouterNotificationTimeout()
    {
        if (routerNotificationTimeoutCount++ >= routerNotificationAdjustThreshold)
        {
            // If a raise would exceed the maximum, the timeout is left unchanged and the failure
            // count keeps growing.
            if (routerNotificationAdjustIncrement+routerNotificationTimeoutMilliSecs <= routerNotificationMaxTimeout)
            {
                routerNotificationTimeoutMilliSecs += routerNotificationAdjustIncrement;
                routerNotificationLastAdjustTime = System.currentTimeMillis();
               
                if (logger.isDebugEnabled())
                    logger.debug(String.format("Adjusting router notification timeout from %d to %d milliseconds",
                            routerNotificationTimeoutMilliSecs - routerNotificationAdjustIncrement,
                            routerNotificationTimeoutMilliSecs));
                routerNotificationTimeoutCount = 0;
            }
            else
            {
                // Warn only on every 100th timeout once the maximum is reached.
                if (routerNotificationTimeoutCount % 100 == 0)
                {
                    // The count has already been incremented, so this warning appears each time
                    // the count reaches a multiple of 100.
                    logger.warn(String.format("\nThe current router notification timeout of %d milliseconds" +
                                              "\ndoes not appear to be sufficient for your Tungsten installation." +
                                              "\nPlease call Soltavex technical support to report this issue.\n",routerNotificationTimeoutMilliSecs)); 
                }
            }
        }
        // Every counted failure restarts the success streak, whether or not the timeout changed.
        routerSuccessfulNotifications = 0;
    }
    
    /**
     * Lowers the timeout by one increment, but only while it is at least two increments and above
     * the configured manager.notifications.timeout, reread here without rounding. Example:
     * configured 20000, increment 2000, current 22000. The first back-off finds no history, stores
     * 0 for 22000 and lowers to 20000. That value then fails the above-configured test, so no
     * further back-off happens.
     */
    private void backOffRouterNotificationTimeout()
    {
        // If we're over the minimum and over the minimum specified in the config. file, dial it back
        if (routerNotificationTimeoutMilliSecs >= (routerNotificationAdjustIncrement * 2)
            && routerNotificationTimeoutMilliSecs > serviceMgr.getManagerProperties().getInt("manager.notifications.timeout"))
        {
            // Lookup the history of this value
            Integer backoffTryCount = backoffHistory.get(routerNotificationTimeoutMilliSecs);
            // A first visit to this value records zero attempts and still lowers the timeout.
            if (backoffTryCount == null)
            {
                backoffTryCount = 0;
                backoffHistory.put(routerNotificationTimeoutMilliSecs,backoffTryCount);
            }
            else 
            {
                // Increment the try count and update the history
                backoffTryCount = backoffTryCount + 1;
                // Repeat visits raise the attempt count and relax the counts of higher values via
                // updateBackoffHistory.
                updateBackoffHistory(routerNotificationTimeoutMilliSecs,backoffTryCount);
            }

            // See  if we've been through enough backoffs to do anything
            if (backoffTryCount >= routerNotificationBackoffTryThreshold)
            {
                // Print a message when we level off, which should be regular intervals.
                if (backoffTryCount == routerNotificationBackoffTryThreshold && logger.isDebugEnabled())
                    logger.debug(String.format("Leveling timeout to %d milliseconds",
                        routerNotificationTimeoutMilliSecs));
                // With a threshold of 3, the fourth back-off at this value has count 3 and returns
                // here, holding the timeout. The debug line appears only on the visit whose count
                // equals the threshold exactly.
                return;
            }

            // Lowering resets the failure count, so the next raise needs a fresh run of failures.
            routerNotificationTimeoutMilliSecs -= routerNotificationAdjustIncrement;
            // We have to reset and decrement the threshold count to start the adjustment process over.
            routerNotificationTimeoutCount = 0;
            routerNotificationTimeoutAdjustCount--;

            // Restarts the back-off period, so the next back-off waits another full interval.
            routerNotificationLastAdjustTime = System.currentTimeMillis();
          
            if (logger.isDebugEnabled())
                logger.debug(String.format("Backing off router notification timeout from %d to %d milliseconds",
                        routerNotificationTimeoutMilliSecs + routerNotificationAdjustIncrement,
                        routerNotificationTimeoutMilliSecs));
        }
    }  
    
    /**
     * Stores the new attempt count, then lowers by one every positive count kept for larger
     * timeouts. The parameter shadows the static field of the same name. Example: history
     * {22000:1, 24000:2}, updating 20000 to 1, gives {20000:1, 22000:0, 24000:1}. Only existing
     * keys are rewritten, so the map's structure does not change during iteration.
     */
    private void updateBackoffHistory(int routerNotificationTimeoutMilliSecs, int backoffTryCount)
    {
        // Update history.  This should only be called when the current try-count for this timeout has incremented
        backoffHistory.put(routerNotificationTimeoutMilliSecs, backoffTryCount);
        
        // Decrement the try counts for higher timeouts, which gives them a chance to start working their way
        // back up
        for (Integer key : backoffHistory.keySet()){
            if (key > routerNotificationTimeoutMilliSecs)
            {
                Integer tryCount = backoffHistory.get(key);
                if (tryCount > 0)
                {
                    if (logger.isDebugEnabled())
                        logger.warn(String.format("Adjusting history for %d from %d to %d",key,tryCount,tryCount-1));   
                    tryCount--;
                    backoffHistory.put(key, tryCount);
                }
            }
        }
    }
    
    /** Counts the notifications held by the rules session and logs changes. */
    public void countNotifications() throws Exception
    {
        int count = 0;
        StatefulKnowledgeSession ksession = getStatefulKnowledgeSession();
        // Counts the rows of the ALL NOTIFICATIONS query on the live rules session.
        QueryResults notifications = ksession.getQueryResults( "ALL NOTIFICATIONS" );
        for ( QueryResultsRow row : notifications )
        {
            count++;
        }
        
        // Example: with a baseline of 10, a count of 20 warns and stores 20; a count of 15 logs a
        // decrease and stores 15; a following count of 18 changes nothing. Growth is therefore
        // measured from the stored baseline, not from the previous call. While the baseline is 0,
        // it simply takes the new count.
        if (count >= (lastNotificationCount * 2) && lastNotificationCount != 0)
        {
            logger.warn(String.format("STALE NOTIFICATIONS INCREASING: %d to %d",lastNotificationCount,count));
            lastNotificationCount = count;
        }
        else if (count < lastNotificationCount)
        {
            logger.info(String.format("STALE NOTIFICATIONS DECREASED: %d to %d",lastNotificationCount,count));
            lastNotificationCount = count;            
        }
        else if (lastNotificationCount == 0)
        {
            lastNotificationCount = count;
        }
    }
    
    /**
     * Prints each row's dataSource from the ALL DATASOURCES query to standard output. It returns
     * true whenever the query succeeds; query errors propagate to the caller.
     */
    public boolean showDataSources() throws Exception
    {
        StatefulKnowledgeSession ksession = getStatefulKnowledgeSession();
        QueryResults notifications = ksession.getQueryResults( "ALL DATASOURCES" );
        for ( QueryResultsRow row : notifications )
        {
            System.out.println(row.get( "dataSource" ));
        }
        return true;
    }
    
    private void reportDeliveryWarnings()
    {
        // The static failure total is pre-incremented, so the first warning reports 1.
        logger.warn(String.format("ROUTER NOTIFICATION DELIVERY FAILED, TOTAL FAILURES=%d",++deliveryWarningCount));
    }

    /** Return cluster. */
    public ClusterManagementHelper getCluster()
    {
        return cluster;
    }
    
    /**
     * Limits reconciliation to once per ROUTER_SYNC_INTERVAL_SECONDS, measured in whole seconds:
     * 9.9 s since the last call truncates to 9 and returns. The timestamp is set at construction
     * and updated before the role check, so early calls and calls on a non-coordinator also
     * consume an interval.
     */
    public void checkRouterSync()
    {
        if (((System.currentTimeMillis() - lastRouterSyncTime) / 1000) < ROUTER_SYNC_INTERVAL_SECONDS)
            return;
        
        lastRouterSyncTime = System.currentTimeMillis();
        
        if (ClusterPolicyManager.getMode() != ClusterPolicyManagerMode.MAINTENANCE
             && cluster.isCoordinator())
        {
            // Only the coordinator reconciles the router configuration.
            try{
                // Only the coordinator, outside maintenance mode, reconciles. A
                // ClusterManagerException is logged, and the next attempt waits for the following
                // interval.
                cluster.reconcileRouters(cluster.clusterGetName(),null);
            }
            catch(ClusterManagerException c)
            {
                logger.warn("Exception while attempting to reconcile router configuration.",c);
            }
        }
    }

    /**
     * Null when the HTTP API is disabled or failed to start in init().
     */
    public ClusterHTTPService getHttpService()
    {
        return httpService;            
    }

}
