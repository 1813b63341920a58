// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.config.cluster;

import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * The physical data services and their managers, kept in
 * <cluster.home>/conf/dataservices.properties as one line per service:
 * <service>=<manager1>,<manager2>,... One list per JVM.
 */
public class DataServicesConfiguration
{
    private static Logger                    logger        = Logger
                                                                   .getLogger(DataServicesConfiguration.class);
    static final String                      SERVICES_FILE = "dataservices.properties";

    private static DataServicesConfiguration instance      = null;
    private static Map<String, List<String>> dataServices  = new TreeMap<String, List<String>>();
    private static boolean                   loaded        = false;

    private DataServicesConfiguration()
    {
    }

    /** Returns the shared instance, reading the file on first use. */
    public static synchronized DataServicesConfiguration getInstance()
            throws ConfigurationException
    {
        if (instance == null)
        {
            load();
            instance = new DataServicesConfiguration();
        }
        return instance;
    }

    /** Returns physical service -> managers (the shared map). */
    public static synchronized Map<String, List<String>> getPhyicalDataServiceManagersList()
    {
        loadQuietly();
        return dataServices;
    }

    /** True if the name is a configured physical data service. */
    public static synchronized boolean isPhysicalDataService(
            String dataServiceName)
    {
        loadQuietly();
        return dataServices.containsKey(dataServiceName);
    }

    /** Removes a data service and writes the file. */
    public static synchronized void delete(String dataServiceName)
            throws ConfigurationException
    {
        loadQuietly();
        if (dataServices.remove(dataServiceName) == null)
            throw new ConfigurationException(String.format(
                    "Data service %s is not configured", dataServiceName));
        write();
    }

    /** Adds or replaces a data service with its managers; store() saves it. */
    public void addDataService(String dataServiceName, List<String> managers)
    {
        synchronized (DataServicesConfiguration.class)
        {
            dataServices.put(dataServiceName, new ArrayList<String>(managers));
        }
    }

    /** Writes the list to the file. */
    public void store() throws ConfigurationException
    {
        synchronized (DataServicesConfiguration.class)
        {
            write();
        }
    }

    private static File file() throws ConfigurationException
    {
        return new File(ClusterConfiguration.getConfDir(), SERVICES_FILE);
    }

    private static void load() throws ConfigurationException
    {
        File file = file();
        if (!file.isFile())
            throw new ConfigurationException(String.format(
                    "Data services file %s was not found", file));
        TungstenProperties props = ClusterConfiguration.read(file);
        Map<String, List<String>> map = new TreeMap<String, List<String>>();
        for (String name : props.keyNames())
        {
            List<String> managers = new ArrayList<String>();
            for (String manager : props.getString(name).split(","))
            {
                if (manager.trim().length() > 0)
                    managers.add(manager.trim());
            }
            map.put(name, managers);
        }
        dataServices = map;
        loaded = true;
    }

    private static void loadQuietly()
    {
        if (loaded)
            return;
        try
        {
            load();
        }
        catch (ConfigurationException c)
        {
            // Keep the empty list and try again on the next call.
            logger.debug("No data services list: " + c.getMessage());
        }
    }

    private static void write() throws ConfigurationException
    {
        TungstenProperties props = new TungstenProperties();
        for (Map.Entry<String, List<String>> entry : dataServices.entrySet())
        {
            StringBuilder managers = new StringBuilder();
            for (String manager : entry.getValue())
            {
                if (managers.length() > 0)
                    managers.append(",");
                managers.append(manager);
            }
            props.setString(entry.getKey(), managers.toString());
        }
        ClusterConfiguration.write(file(), props);
        loaded = true;
    }
}
