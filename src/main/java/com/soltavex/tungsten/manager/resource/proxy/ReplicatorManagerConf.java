/*
 * Holds the property key names used to configure a replicator, together with default values for
 * some of them. The keys cover transaction history log storage and URIs, backups, JDBC resource
 * settings and the virtual IP. Constants ending in _DEFAULT are values, not keys.
 * BACKUP_HOT_ENABLED_TEMPLATE is a format string that still needs a backup agent name.
 */
package com.soltavex.tungsten.manager.resource.proxy;

public class ReplicatorManagerConf
{
    public final static String THL_DB_URL             = "replicator.store.thl.url";
    public final static String THL_DB_USER            = "replicator.store.thl.user";
    public final static String THL_DB_PASSWORD        = "replicator.store.thl.password";
    public final static String THL_URI                = "replicator.thl.uri";
    public final static String THL_URI_DEFAULT        = "thl://0.0.0.0/";
    public final static String THL_REMOTE_URI_DEFAULT = "thl://localhost/";
    public final static String THL_LOG_DIR            = "replicator.store.thl.log_dir";
    public final static String THL_STORAGE            = "replicator.thl.storage";
    public final static String BACKUP_DEFAULT         = "replicator.backup.default";
    /**
     * String.format with agent name "agent1" gives
     * replicator.backup.agent.agent1.hotBackupEnabled.
     */
    public final static String BACKUP_HOT_ENABLED_TEMPLATE = "replicator.backup.agent.%s.hotBackupEnabled";

    public final static String RESOURCE_JDBC_URL      = "replicator.resourceJdbcUrl";
    public final static String RESOURCE_JDBC_DRIVER   = "replicator.resourceJdbcDriver";
    public final static String RESOURCE_PRECEDENCE    = "replicator.resourcePrecedence";
    public final static String RESOURCE_PRECEDENCE_DEFAULT = "99";
    public final static String RESOURCE_VENDOR         = "replicator.resourceVendor";
    /**
     * The JDBC user and password keys use the replicator.global.db prefix, unlike the other
     * RESOURCE_ keys.
     */
    public final static String RESOURCE_JDBC_USER      = "replicator.global.db.user";
    public final static String RESOURCE_JDBC_PASSWORD  = "replicator.global.db.password";

    public final static String RESOURCE_VIP_INTERFACE        = "replicator.vipInterface";
    public final static String RESOURCE_VIP_INTERFACE_DEFAULT = "eth0:0";
    public final static String RESOURCE_VIP_ADDRESS        = "replicator.vipAddress";
    public final static String RESOURCE_VIP_ADDRESS_DEFAULT = "192.168.0.1";

}
