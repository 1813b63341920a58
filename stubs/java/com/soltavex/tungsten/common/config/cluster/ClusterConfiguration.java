// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.config.cluster;

import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Locates the cluster home and its configuration folders. The layout under
 * the directory named by the system property cluster.home is:
 * 
 * <pre>
 * conf/router.properties                      router settings (RouterConfiguration)
 * conf/policy.properties                      policy manager settings (ClusterPolicyManagerConfiguration)
 * conf/dataservices.properties                physical data service = manager list (DataServicesConfiguration)
 * cluster/&lt;service&gt;/datasource/&lt;ds&gt;.properties    one data source of a data service
 * cluster/&lt;service&gt;/service/&lt;name&gt;.properties     a service definition (executable by the directory)
 * cluster/&lt;service&gt;/extension/&lt;name&gt;.properties   an extension definition (executable by the directory)
 * </pre>
 */
public class ClusterConfiguration
{
    private static Logger logger            = Logger
                                                    .getLogger(ClusterConfiguration.class);

    static final String   CLUSTER_HOME      = "cluster.home";
    static final String   CONF_DIR          = "conf";
    static final String   CLUSTER_DIR       = "cluster";
    static final String   DATASOURCE_DIR    = "datasource";
    static final String   PROPERTIES_SUFFIX = ".properties";

    /**
     * Creates a configuration handle; fails if the cluster home is not set.
     * The methods take the data service name, so the name given here may be
     * null.
     */
    public ClusterConfiguration(String clusterName)
            throws ConfigurationException
    {
        getClusterHome();
    }

    /**
     * Returns the cluster home directory, the value of the cluster.home system
     * property.
     */
    public static String getClusterHome() throws ConfigurationException
    {
        String home = System.getProperty(CLUSTER_HOME);
        if (home == null)
            throw new ConfigurationException(String.format(
                    "The system property %s is not set", CLUSTER_HOME));
        if (!new File(home).isDirectory())
            throw new ConfigurationException(String.format(
                    "The cluster home '%s' named by %s is not a directory",
                    home, CLUSTER_HOME));
        return home;
    }

    /** Returns <home>/conf. */
    static File getConfDir() throws ConfigurationException
    {
        return new File(getClusterHome(), CONF_DIR);
    }

    /** Returns <home>/cluster/<service>. */
    static File getServiceDir(String dataServiceName)
            throws ConfigurationException
    {
        return new File(new File(getClusterHome(), CLUSTER_DIR),
                dataServiceName);
    }

    /**
     * Creates the folder of a data service, <home>/cluster/<service>.
     */
    public void createDefaultConfiguration(String dataServiceName)
            throws ConfigurationException
    {
        mkdirs(getServiceDir(dataServiceName));
    }

    /**
     * Creates the datasource, service and extension folders of a data
     * service.
     */
    public void createConfigDirs(String dataServiceName)
            throws ConfigurationException
    {
        File serviceDir = getServiceDir(dataServiceName);
        mkdirs(new File(serviceDir, DATASOURCE_DIR));
        mkdirs(new File(serviceDir, "service"));
        mkdirs(new File(serviceDir, "extension"));
    }

    static void mkdirs(File dir) throws ConfigurationException
    {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new ConfigurationException(String.format(
                    "Unable to create the directory %s", dir));
    }

    /**
     * Reads every <name>.properties file of a folder into a map keyed by
     * name; a missing folder gives an empty map.
     */
    static Map<String, TungstenProperties> readFolder(File dir)
            throws ConfigurationException
    {
        Map<String, TungstenProperties> map = new TreeMap<String, TungstenProperties>();
        File[] files = dir.listFiles();
        if (files == null)
            return map;
        for (File file : files)
        {
            String fileName = file.getName();
            if (file.isFile() && fileName.endsWith(PROPERTIES_SUFFIX))
                map.put(fileName.substring(0, fileName.length()
                        - PROPERTIES_SUFFIX.length()), read(file));
        }
        return map;
    }

    /**
     * Reads the given sub-folder of every data service folder (or of the named
     * one only) into a map service -> name -> properties. Services without
     * that sub-folder are left out.
     */
    static Map<String, Map<String, TungstenProperties>> readServiceFolders(
            String dataServiceName, String subFolder)
            throws ConfigurationException
    {
        Map<String, Map<String, TungstenProperties>> map = new TreeMap<String, Map<String, TungstenProperties>>();
        File[] serviceDirs = new File(getClusterHome(), CLUSTER_DIR)
                .listFiles();
        if (serviceDirs == null)
            return map;
        for (File serviceDir : serviceDirs)
        {
            if (dataServiceName != null
                    && !dataServiceName.equals(serviceDir.getName()))
                continue;
            File dir = new File(serviceDir, subFolder);
            if (dir.isDirectory())
                map.put(serviceDir.getName(), readFolder(dir));
        }
        return map;
    }

    /** Reads one properties file. */
    static TungstenProperties read(File file) throws ConfigurationException
    {
        TungstenProperties props = new TungstenProperties();
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            props.load(in);
            return props;
        }
        catch (IOException e)
        {
            throw new ConfigurationException(String.format(
                    "Unable to read %s, reason=%s", file, e), e);
        }
        finally
        {
            close(in);
        }
    }

    /** Writes one properties file, replacing its content. */
    static void write(File file, TungstenProperties props)
            throws ConfigurationException
    {
        mkdirs(file.getParentFile());
        OutputStream out = null;
        try
        {
            out = new FileOutputStream(file);
            props.store(out);
        }
        catch (Exception e)
        {
            throw new ConfigurationException(String.format(
                    "Unable to write %s, reason=%s", file, e), e);
        }
        finally
        {
            close(out);
        }
        logger.debug("Wrote " + file);
    }

    /** Deletes one file, failing if it cannot be removed. */
    static void delete(File file) throws ConfigurationException
    {
        if (!file.delete() && file.exists())
            throw new ConfigurationException(String.format(
                    "Unable to delete %s", file));
    }

    private static void close(java.io.Closeable c)
    {
        if (c == null)
            return;
        try
        {
            c.close();
        }
        catch (IOException ignored)
        {
        }
    }
}
