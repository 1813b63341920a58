// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.config.cluster;

import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Router settings from <cluster.home>/conf/router.properties and the data
 * source definitions of every data service, one file per data source in
 * <cluster.home>/cluster/<service>/datasource/<ds>.properties. Data sources
 * are read from disk on every call, so all instances see the same state.
 */
public class RouterConfiguration
{
    static final String        ROUTER_FILE         = "router.properties";
    static final String        PORT                = "router.port";
    static final String        GATEWAY_PORT        = "router.gateway.port";
    static final String        USE_NEW_PROTOCOL    = "router.useNewProtocol";

    private static final Object lock               = new Object();

    private TungstenProperties  props              = new TungstenProperties();

    /**
     * Creates the router configuration (all data services are read whatever
     * the name passed); fails if the cluster home is not set.
     * Until load() succeeds the getters return their defaults.
     */
    public RouterConfiguration(String clusterName)
            throws ConfigurationException
    {
        ClusterConfiguration.getClusterHome();
    }

    /** Reads conf/router.properties. */
    public void load() throws ConfigurationException
    {
        File file = new File(ClusterConfiguration.getConfDir(), ROUTER_FILE);
        if (!file.isFile())
            throw new ConfigurationException(String.format(
                    "Router configuration file %s was not found", file));
        props = ClusterConfiguration.read(file);
    }

    /** Port of the router's own management service; 10999 by default. */
    public int getPort()
    {
        return props.getInt(PORT, "10999", false);
    }

    /** Port the router gateway server listens on; 11999 by default. */
    public int getRouterGatewayPort()
    {
        return props.getInt(GATEWAY_PORT, "11999", false);
    }

    /**
     * True to talk to routers through the gateway protocol, false for the
     * older direct calls; true by default.
     */
    public boolean getUseNewProtocol()
    {
        return props.getBoolean(USE_NEW_PROTOCOL, "true", false);
    }

    /** Returns service -> data source name -> data source properties. */
    public Map<String, Map<String, TungstenProperties>> getDataServicesMap()
            throws ConfigurationException
    {
        synchronized (lock)
        {
            return ClusterConfiguration.readServiceFolders(null,
                    ClusterConfiguration.DATASOURCE_DIR);
        }
    }

    /**
     * Returns the data sources of one service; empty if the service has none
     * or cannot be read.
     */
    public Map<String, TungstenProperties> getDataSourceMap(
            String dataServiceName)
    {
        synchronized (lock)
        {
            try
            {
                return ClusterConfiguration.readFolder(dataSourceDir(
                        dataServiceName));
            }
            catch (ConfigurationException c)
            {
                return new TreeMap<String, TungstenProperties>();
            }
        }
    }

    /** Returns one data source; fails if it is not configured. */
    public TungstenProperties getDataSource(String dataServiceName,
            String dsName) throws ConfigurationException
    {
        synchronized (lock)
        {
            File file = dataSourceFile(dataServiceName, dsName);
            if (!file.isFile())
                throw new ConfigurationException(String.format(
                        "Data source %s.%s is not configured", dataServiceName,
                        dsName));
            return ClusterConfiguration.read(file);
        }
    }

    /** Writes one data source, named by its "name" property. */
    public void storeDataSourceConfig(String dataServiceName,
            TungstenProperties dsProps) throws ConfigurationException
    {
        String dsName = dsProps.getString("name");
        if (dsName == null)
            throw new ConfigurationException(String.format(
                    "Data source for service %s has no name", dataServiceName));
        synchronized (lock)
        {
            ClusterConfiguration.write(
                    dataSourceFile(dataServiceName, dsName), dsProps);
        }
    }

    /**
     * Replaces the data sources of a service with the given map: each entry is
     * written and data sources absent from the map are deleted.
     */
    public void storeDataSourceConfig(String dataServiceName,
            Map<String, TungstenProperties> dsMap)
            throws ConfigurationException
    {
        synchronized (lock)
        {
            File dir = dataSourceDir(dataServiceName);
            ClusterConfiguration.mkdirs(dir);
            for (String dsName : ClusterConfiguration.readFolder(dir).keySet())
            {
                if (!dsMap.containsKey(dsName))
                    ClusterConfiguration.delete(dataSourceFile(
                            dataServiceName, dsName));
            }
            for (Map.Entry<String, TungstenProperties> entry : dsMap
                    .entrySet())
                ClusterConfiguration.write(
                        dataSourceFile(dataServiceName, entry.getKey()),
                        entry.getValue());
        }
    }

    /**
     * Deletes the definition of a resource of the given type (datasource,
     * service or extension) of a data service.
     */
    public void deleteResourceConfig(String dataServiceName,
            ResourceType type, String name) throws ConfigurationException
    {
        synchronized (lock)
        {
            File file = new File(new File(
                    ClusterConfiguration.getServiceDir(dataServiceName), type
                            .toString().toLowerCase()), name
                    + ClusterConfiguration.PROPERTIES_SUFFIX);
            if (!file.isFile())
                throw new ConfigurationException(String.format(
                        "No %s named %s.%s is configured", type
                                .toString().toLowerCase(), dataServiceName,
                        name));
            ClusterConfiguration.delete(file);
        }
    }

    private File dataSourceDir(String dataServiceName)
            throws ConfigurationException
    {
        return new File(ClusterConfiguration.getServiceDir(dataServiceName),
                ClusterConfiguration.DATASOURCE_DIR);
    }

    private File dataSourceFile(String dataServiceName, String dsName)
            throws ConfigurationException
    {
        return new File(dataSourceDir(dataServiceName), dsName
                + ClusterConfiguration.PROPERTIES_SUFFIX);
    }
}
