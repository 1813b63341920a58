/*
 * Gathers string constants for events: event type names, directory and configuration operation
 * names, keys naming event parameters, and names for policy-manager, internal-monitor,
 * manager-property and status requests. Nothing here holds state or logic; a value matters only in
 * that the code sending it and the code reading it must use the same string.
 */
package com.soltavex.tungsten.manager.handler;

/**
 * This class defines a HandlerData
 */
public class HandlerData
{

    /* Communicator Constants */
    public static final String EVENT_EXECUTE               = "execute";
    /**
     * Values within this group are distinct, but some repeat values from other groups
     * (EVENT_SYNC_CONFIG and CONFIG_SYNC are both "sync"), so a raw string alone cannot tell which
     * constant produced it.
     */
    public static final String EVENT_MERGE_DIRECTORY       = "merge";
    public static final String EVENT_SYNC_CONFIG           = "sync";
    public static final String EVENT_JOIN                  = "join";
    public static final String EVENT_SYNC_FLUSH            = "flush";
    public static final String EVENT_DIRECTORY             = "directory";
    public static final String EVENT_CONFIGURATION         = "configuration";
    public static final String EVENT_OS_COMMAND            = "oscommand";
    public static final String EVENT_MEMBERSHIP_CHANGE     = "membership";
    public static final String EVENT_SLEEP                 = "sleep";
    public static final String EVENT_CANCEL                = "cancel";
    public static final String EVENT_DISCONNECT            = "disconnect";
    public static final String EVENT_PING                  = "ping";
    public static final String EVENT_SYSTEM_SUMMARY        = "summary";
    public static final String EVENT_SYSTEM_DETAILS        = "details";
    public static final String EVENT_SYSTEM_DUMP           = "dump";
    public static final String EVENT_GC                    = "gc";
    public static final String EVENT_EXECUTE_ROUTER_GATEWAY = "gateway";
    
    /* Directory Constants */
    public static final String DIR_LIST                    = "ls";
    /**
     * Most directory operation names are shell command words; DIR_CREATE and DIR_CHKEXEC are the
     * exceptions.
     */
    public static final String DIR_CD                      = "cd";
    public static final String DIR_CP                      = "cp";
    public static final String DIR_RM                      = "rm";
    public static final String DIR_CREATE                  = "create";
    public static final String DIR_PWD                     = "pwd";
    public static final String DIR_CHKEXEC                 = "chkexec";

    /* Configuration Constants */
    public static final String CONFIG_WRITE                = "write";
    /**
     * CONFIG_SYNC repeats EVENT_SYNC_CONFIG's value, and CONFIG_RM is "remove" while DIR_RM is
     * "rm", so a configuration remove and a directory remove carry different strings.
     */
    public static final String CONFIG_SERVICES             = "services";
    public static final String CONFIG_SERVICES_UNIFIED     = "unified";
    public static final String CONFIG_SYNC                 = "sync";
    public static final String CONFIG_GET_DS               = "get";
    public static final String CONFIG_RM                   = "remove";
    public static final String CONFIG_GET_ALL              = "all";
    public static final String CONFIG_CREATE               = "new";
    /**
     * CONFIG_ADD_MANAGER is the only value in this group with capital letters, so any exact-match
     * comparison depends on keeping that casing.
     */
    public static final String CONFIG_ADD_MANAGER          = "addManager";

    /* Event Parameters */
    public static final String KEY_OPERATION               = "operation";
    /**
     * These name the parameters an event carries rather than operations, so changing a value
     * changes the key that both ends must agree on.
     */
    public static final String KEY_COMMAND                 = "command";
    public static final String KEY_DS_NAME                 = "dsName";
    public static final String KEY_DS_PROPS                = "dsProps";
    public static final String KEY_ARGS                    = "args";
    public static final String KEY_NAMED_PARAMS            = "namedParams";
    public static final String KEY_HOST                    = "host";
    public static final String KEY_PORT                    = "port";
    public static final String KEY_SERVICE                 = "service";
    public static final String KEY_COMPONENT               = "component";

    /**
     * A second set of parameter keys: a session ID, a directory path, a file-name pattern, and
     * site and cluster names.
     */
    public static final String KEY_SESSIONID               = "sessionID";
    public static final String KEY_DIRECTORY_PATH          = "directoryPath";
    public static final String KEY_FILENAME_PATTERN        = "filenamePattern";
    public static final String KEY_SITE_NAME               = "siteName";
    public static final String KEY_CLUSTER_NAME            = "clusterName";

    /**
     * GET_POLICYMANAGERMODE has a different value from POLICYMANAGERMODE, so the two can be used
     * as separate keys side by side.
     */
    public static final String POLICYMANAGERMODE           = "policyManagerMode";
    public static final String SEND_NOTIFICATIONS          = "sendNotifications";
    public static final String GET_POLICYMANAGERMODE       = "thePolicyManagerMode";
    public static final String DIAG                        = "diag";
    public static final String STOP_INTERNAL_MONITOR       = "stopInternalMonitor";
    /**
     * Internal-monitor and policy-manager names come in start, stop, restart and status sets, with
     * POLICY_MANAGER_SUSPEND added for the policy manager only.
     */
    public static final String START_INTERNAL_MONITOR      = "startInternalMonitor";
    public static final String RESTART_INTERNAL_MONITOR    = "restartInternalMonitor";
    public static final String INTERNAL_MONITOR_STATUS     = "internalMonitorStatus";
    public static final String TRACK_REQUEST               = "trackRequest";
    public static final String POLICY_MANAGER_START        = "policyManagerStart";
    public static final String POLICY_MANAGER_STOP         = "policyManagerStop";
    public static final String POLICY_MANAGER_RESTART      = "policyManagerRestart";
    public static final String POLICY_MANAGER_STATUS       = "policyManagerStatus";
    public static final String VERBOSE                     = "verbose";
    public static final String POLICY_MANAGER_SUSPEND      = "policyManagerSuspend";

    public static final String MANAGER_GET_PROPERTY        = "managerGetProperty";
    public static final String MANAGER_SET_PROPERTY        = "managerSetProperty";
    
    public static final String STATUS_MEMORY               = "memory";
    public static final String STATUS_THREADS              = "threads";
    public static final String STATUS_JOBS                 = "jobs";       

}
