/*
 * Holds the property key strings under which the manager's settings are named, plus integer codes
 * for process exit and VIP results. Every member is a public static final constant with a literal
 * value, so Java treats each one as a compile-time constant and classes that use it take in the
 * value when they are built; after changing a value, rebuild those classes too. No state or
 * methods are declared here, and nothing reads, defaults or validates a setting; the constants
 * only name entries.
 */
package com.soltavex.tungsten.manager.core;

/**
 * Manager configuration property names.
 */

public class ManagerConf
{

    // Manager paths.
    public static final String MANAGER_HOME             = "manager.home";

    // Database configuration.
    public static final String DATABASE_URL             = "manager.db.url";
    /**
     * The dots belong to the literal key, so a properties source must spell each key exactly, case
     * included, for a lookup by these constants to match.
     */
    public static final String DATABASE_DRIVER          = "manager.db.driver";

    // Group communication.
    public static final String HEDERA_PROPERTIES        = "manager.gc.hedera_properties";
    /**
     * Key spellings mix styles: default_join uses an underscore while retryInterval is camel case,
     * so copy the literal rather than rebuilding it from the constant name.
     */
    public static final String GC_DEFAULT_JOIN          = "manager.gc.default_join";
    public static final String GC_GROUP                 = "manager.gc.group";
    public static final String GC_MEMBER                = "manager.gc.member";
    public static final String GC_RETRY_INTERVAL        = "manager.gc.retryInterval";
    public static final String GC_RETRY_COUNT           = "manager.gc.retryCount";
    /**
     * This key nests one level deeper than its group neighbours, as manager.gc.join.wait, not
     * manager.gc.joinWait.
     */
    public static final String JOIN_WAIT_TIME_SECS      = "manager.gc.join.wait";

    // RMI settings.
    public static final String   RMI_HOST               = "manager.rmi.host";
    public static final String   RMI_PORT               = "manager.rmi.port";
    /**
     * Within one prefix, beanPort is camel case while default_timeout on the next line uses an
     * underscore.
     */
    public static final String   RMI_BEAN_PORT          = "manager.rmi.beanPort";
    public static final String   RMI_DEFAULT_TIMEOUT    = "manager.rmi.default_timeout";      

    // Other ports.
    public static final String FILE_SERVER_PORT         = "manager.file_server.port";

    // Services parameters.    

    /** User defined services directory. */
    public static final String SERVICES_DIR             = "manager.handlers.dir";

    /** User defined services to activate by default. */
    public static final String SERVICES_ACTIVATE        = "manager.handlers.auto_activate";

    // Misc operational parameters.
    public static final String MANAGER_SYNC_TIMEOUT     = "manager.sync.timeout";
    public static final String MANAGER_ERROR_DIAG       = "manager.error.diag";

    // Manager plug-ins.
    /** Class used to create cluster objects. */ 
    public static final String MANAGER_FACTORY          = "manager.factory";

    /** Class used to implement cluster policy. */ 
    public static final String CLUSTER_POLICY_MANAGER   = "manager.cluster.policy";

    // HTTP API parameters.
    public static final String HTTP_API_ENABLED         = "manager.api.http.enabled";
    /**
     * All HTTP API keys sit under manager.api.http, and listenAddress below is camel case.
     */
    public static final String HTTP_API_ROOT            = "manager.api.http.root";
    public static final String HTTP_API_PORT            = "manager.api.http.port";
	public static final String HTTP_API_LISTEN_ADDRESS  = "manager.api.http.listenAddress";

    // Cluster policy parameters.
    public static final String POLICY_LIVENESS_SAMPLE_PERIOD_SECS        = "policy.liveness.samplePeriodSecs";
    public static final String POLICY_LIVENESS_THRESHOLD_PERIODS         = "policy.liveness.thresholdPeriods";
    public static final String POLICY_LIVENESS_DS_PING_TIMEOUT           = "policy.liveness.dsPingTimeout";
    /**
     * The constant name says REPLICATOR_PURGE_TIMEOUT, but the key is only
     * policy.liveness.purgeTimeout, so a search of configuration for the constant name will not
     * find it.
     */
    public static final String POLICY_LIVENESS_REPLICATOR_PURGE_TIMEOUT  = "policy.liveness.purgeTimeout";    
    public static final String POLICY_LIVENESS_DB_PING_FAIL_THRESHOLD    = "policy.liveness.dbping.fail.threshold";
    public static final String POLICY_LIVENESS_HEARTBEAT_INTERVAL_MSECS  = "policy.liveness.heartbeat.intervalMsecs";
    public static final String POLICY_LIVENESS_HEARTBEAT_FAIL_THRESHOLD  = "policy.liveness.heartbeat.fail.threshold";
    public static final String POLICY_LIVENESS_HOST_PING_TIMEOUT         = "policy.liveness.hostPingTimeout";
    public static final String POLICY_LIVENESS_HOST_PING_METHODS         = "policy.liveness.hostPingMethods";    
    /**
     * The constant omits LIVENESS, yet its key lives under policy.liveness like its neighbours.
     */
    public static final String POLICY_HOST_PING_FAIL_THRESHOLD           = "policy.liveness.hostPing.fail.threshold";  
    /**
     * This key uses dotted lower-case segments, whereas dsPingTimeout and hostPingTimeout above
     * are camel case.
     */
    public static final String POLICY_LIVENESS_MANAGER_PING_TIMEOUT = "policy.liveness.manager.ping.timeout";

    // Cluster policy fencing parameters. //
    public static final String POLICY_INVALID_MEMBERSHIP_RETRY_THRESHOLD = "policy.invalid.membership.retry.threshold";
    public static final String POLICY_FENCE_SLAVE_REPLICATOR     = "policy.fence.slaveReplicator";
    public static final String POLICY_FENCE_MASTER_REPLICATOR    = "policy.fence.masterReplicator";

    // Cluster policy failover notification parameters. //
    public static final String POLICY_NOTIFICATION_ADJUST_AUTO   = "policy.notification.adjust.auto";
    /**
     * The notification keys start with policy. rather than manager., so they form a separate
     * namespace, as the vip. keys further down do.
     */
    public static final String POLICY_NOTIFICATION_ADJUST_BACKOFF = "policy.notification.adjust.backoff";
    public static final String POLICY_NOTIFICATION_MAX_TIMEOUT = "policy.notification.max.timeout";
    public static final String POLICY_NOTIFICATION_ADJUST_THRESHOLD = "policy.notification.adjust.threshold";
    public static final String POLICY_SUCCESSFUL_NOTIFICATION_ADJUST_THRESHOLD = "policy.notification.adjust.success.threshold";
    /**
     * The constant name ends in BACKOFF_TRY_THRESHOLD, but its key is
     * policy.notification.adjust.backoff.try, with no threshold segment.
     */
    public static final String POLICY_NOTIFICATION_BACKOFF_TRY_THRESHOLD = "policy.notification.adjust.backoff.try";
    public static final String POLICY_SLAVE_PROMOTION_LATENCY_THRESHOLD = "policy.slave.promotion.latency.threshold";
    public static final String POLICY_REMOTE_SERVICE_TIMEOUT_THRESHOLD = "policy.remote.service.timeout.threshold";
    public static final String POLICY_REMOTE_SERVICE_HEARTBEAT_INTERVAL = "policy.remote.service.heartbeat.interval";
    public static final String POLICY_RECOVER_OFFLINE_DATASOURCES = "policy.recover.offline.datasources";
    
    //Whether to check with other members as to the state of the member we're missing
    public static final String POLICY_CHECK_MISSING = "policy.check.missing";
    
    // List of members in the Global Tungsten Co-ordinator
    public static final String MANAGER_GLOBAL_MEMBERS   = "manager.global.members";
    // List of members in the Witness Tungsten Co-ordinator
    public static final String MANAGER_GLOBAL_WITNESSES = "manager.global.witnesses";    
    
    /**
     * Exit codes 99, 10 and 0 are distinct, so the status alone tells a fatal stop, a restart
     * request and a normal exit apart.
     */
    public static final int MANAGER_FATAL_EXIT = 99;
    public static final int MANAGER_RESTART_EXIT = 10;
    public static final int MANAGER_NORMAL_EXIT = 0;    
    
    /**
     * VIP_COMMAND_SUCCESS and VIP_RELEASE_SUCCESS are both 0, so comparing a result cannot tell
     * which success it was; the error codes are 1, 3, 4, 5 and 255, and 2 is unassigned.
     */
    public static final int VIP_COMMAND_SUCCESS = 0;  
    public static final int VIP_RELEASE_SUCCESS = 0;
    /**
     * If this is compared with a process exit status, note that 255 is the largest such status,
     * and a script exiting with -1 is also reported as 255.
     */
    public static final int VIP_ERR_VIP_WAS_NOT_BOUND = 255;
    public static final int VIP_ERR_VIP_NOT_ENABLED = 1;
    public static final int VIP_ERR_VIP_BOUND_RELEASE_ERROR = 3;
    public static final int VIP_ERR_VIP_BOUND_RELEASE_FAILED = 4;    
    public static final int VIP_ERR_OTHER = 5;  

    /**
     * This key uses the wrapper. prefix instead of manager.
     */
    public static final String MANAGER_WRAPPER_JVMID = "wrapper.jvmid";
    /**
     * The constant name mentions WRAPPER and FAILED, but the key is just manager.max_invocations.
     */
    public static final String MANAGER_WRAPPER_MAX_FAILED_INVOCATIONS = "manager.max_invocations";
    public static final String MANAGER_SUCCESSFUL_INVOCATIONS = "manager.successful.invocations";
    
    public static final String MANAGER_VIP_RELEASE_INVOCATION = "manager.vip.release.invocation";
    /**
     * Invocation and script keys come in pairs here and again below; each pair has its own
     * literal, so renaming one does not rename the other.
     */
    public static final String MANAGER_VIP_RELEASE_SCRIPT = "manager.vip.release.script";
    
    public static final String MANAGER_FAILSAFE_INVOCATION = "manager.failsafe.invocation";
    /**
     * This VIP key sits under manager.vip, apart from the vip. block below.
     */
    public static final String MANAGER_VIP_IS_FAILSAFE = "manager.vip.isFailSafe";
    public static final String MANAGER_FAILSAFE_SCRIPT = "manager.failsafe.script";
    
    /** Prefix for sudo scripts */
    public static final String MANAGER_SUDO_PREFIX = "manager.sudoCommandPrefix";
    
    public static final String MANAGER_DESTRUCTIVE_PURGE = "manager.destructive.purge";
    
    public static final String MANAGER_POLICY_MODE = "manager.policy.mode";
    
    /** VIP parameters */
    public static final String VIP_IS_ENABLED = "vip.isEnabled";
    /**
     * The vip. block has no manager. prefix; ifconfig_path and arp_path use underscores while
     * isEnabled is camel case.
     */
    public static final String VIP_ADDRESS = "vip.address";
    public static final String VIP_IFCONFIG_PATH = "vip.ifconfig_path";
    public static final String VIP_ARP_PATH = "vip.arp_path";
        
    public static final String VIP_MANAGEMENT_HELPER = "vip.vip_management_helper";
    
    public static final String MANAGER_READONLY_SLAVES = "manager.readOnlySlaves";
    
    /** Whether or not to send notifications on state changes of the cluster */
    public static final String MANAGER_NOTIFICATIONS_SEND = "manager.notifications.send";
    
    public static final String MANAGER_NOTIFICATIONS_TIMEOUT = "manager.notifications.timeout";
    
    public static final String MANAGER_FAIL_THRESHOLD = "manager.fail.threshold";
    
    public static final String MANAGER_FAIL_DISPATCH_PERIOD = "manager.fail.dispatchPeriod";
    
    public static final String MANAGER_ROUTER_TIMEOUT = "manager.router.timeout";

  	/**
  	 * This key adds an idle segment between manager and router, so it does not share the
  	 * manager.router prefix with the key above.
  	 */
  	public static final String MANAGER_IDLE_ROUTER_TIMEOUT = "manager.idle.router.timeout";

  	public static final String MANAGER_DIAG_SIZE = "manager.diag.size";
    // Parameter used for testing failure
  	public static final String MANAGER_FAILURE_SIMULATION = "manager.failure.simulation";
  	
  	/**
  	 * Unlike every other String constant in this class, this value is an upper-case name with no
  	 * dots rather than a dotted key.
  	 */
  	public static final String MANAGER_REMOTE_LIVENESS_CHECK_NAME = "REMOTE_LIVENESS";
}
