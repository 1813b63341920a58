// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.config.cluster;

import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.File;
import java.util.Map;

/**
 * Policy manager settings from <cluster.home>/conf/policy.properties:
 * policy.notifier.monitor.class (class name of the notifier monitor, none if
 * unset) and policy.auto.create.datasources (false if unset). Also loads the
 * service and extension definitions of the data services.
 */
public class ClusterPolicyManagerConfiguration
{
    static final String       POLICY_FILE        = "policy.properties";
    static final String       NOTIFIER_MONITOR   = "policy.notifier.monitor.class";
    static final String       AUTO_CREATE        = "policy.auto.create.datasources";

    private String             clusterName        = null;
    private TungstenProperties props              = new TungstenProperties();

    public ClusterPolicyManagerConfiguration() throws ConfigurationException
    {
        this(null);
    }

    /**
     * Creates the configuration for one data service, or for all of them when
     * the name is null; fails if the cluster home is not set.
     */
    public ClusterPolicyManagerConfiguration(String clusterName)
            throws ConfigurationException
    {
        this.clusterName = clusterName;
        ClusterConfiguration.getClusterHome();
    }

    /** Reads conf/policy.properties. */
    public void load() throws ConfigurationException
    {
        File file = new File(ClusterConfiguration.getConfDir(), POLICY_FILE);
        if (!file.isFile())
            throw new ConfigurationException(String.format(
                    "Policy manager configuration file %s was not found",
                    file));
        props = ClusterConfiguration.read(file);
    }

    public String getNotifierMonitorClass()
    {
        String className = props.getString(NOTIFIER_MONITOR);
        if (className == null || className.trim().length() == 0)
            return null;
        return className.trim();
    }

    public boolean getAutoCreateDataSources()
    {
        return props.getBoolean(AUTO_CREATE, "false", false);
    }

    /**
     * Loads the definitions of the given type (SERVICE or EXTENSION) from
     * <cluster.home>/cluster/<service>/<type>/<name>.properties, as service ->
     * name -> properties. Services without such a folder are left out.
     */
    public Map<String, Map<String, TungstenProperties>> loadClusterConfiguration(
            ResourceType type) throws ConfigurationException
    {
        return ClusterConfiguration.readServiceFolders(clusterName, type
                .toString().toLowerCase());
    }
}
