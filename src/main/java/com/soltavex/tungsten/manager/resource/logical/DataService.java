package com.soltavex.tungsten.manager.resource.logical;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A data service seen as the set of its data sources, built from a data
 * source property map (data source name to its properties).
 */
public class DataService
{
    private String                  name;
    private Map<String, DataSource> dataSources = new LinkedHashMap<String, DataSource>();

    public DataService(String dataServiceName,
            Map<String, TungstenProperties> dsMap)
            throws ClusterManagerException
    {
        if (dsMap == null)
            throw new ClusterManagerException(String.format(
                    "No data sources found for data service '%s'",
                    dataServiceName));

        this.name = dataServiceName;
        for (String dsName : dsMap.keySet())
        {
            dataSources.put(dsName, new DataSource(dsMap.get(dsName)));
        }
    }

    /**
     * Returns the data source that has the master role. If several have it,
     * an ONLINE one is preferred.
     * 
     * @throws ClusterManagerException if no data source has the master role
     */
    public DataSource getCurrentMaster() throws ClusterManagerException
    {
        DataSource master = null;
        for (DataSource ds : dataSources.values())
        {
            if (!DataSourceRole.master.toString().equals(ds.getRole()))
                continue;
            if (ds.getState() == ResourceState.ONLINE)
                return ds;
            if (master == null)
                master = ds;
        }

        if (master == null)
            throw new ClusterManagerException(String.format(
                    "There is no master data source in data service '%s'",
                    name));
        return master;
    }
}
