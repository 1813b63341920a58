package com.soltavex.tungsten.monitor;

import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * The monitor's own configuration, read from the file monitor.properties in
 * the monitor configuration directory (the monitor.conf system property).
 * Keys:
 * <ul>
 * <li>cluster.name: name of the cluster (data service) being monitored
 * (required)</li>
 * <li>cluster.member: name of the member the monitor runs on (required)</li>
 * <li>notifier: class name of the ResourceNotifier that publishes the
 * notifications (required unless the caller supplies the notifier)</li>
 * <li>notifier.&lt;property&gt;: bean properties set on the notifier, without
 * the "notifier." prefix</li>
 * <li>checker: default checker class, shown in error messages (optional; each
 * checker file names its own class)</li>
 * </ul>
 * When asked, log4j is configured from log4j.properties in the same
 * directory.
 */
public class Config
{
    private static final Logger logger           = Logger.getLogger(Config.class);

    public static final String  CONFIG_FILE      = "monitor.properties";
    public static final String  LOG4J_FILE       = "log4j.properties";

    public static final String  CLUSTER_NAME     = "cluster.name";
    public static final String  CLUSTER_MEMBER   = "cluster.member";
    public static final String  NOTIFIER         = "notifier";
    public static final String  NOTIFIER_PREFIX  = "notifier.";
    public static final String  CHECKER          = "checker";

    private String              clusterName;
    private String              clusterMemberName;
    private String              notifierClassName;
    private String              checkerClassName;
    private TungstenProperties  notifierConfig;

    /**
     * Loads the configuration.
     * 
     * @param confDir the monitor configuration directory
     * @param initLog4j if true, configure log4j from log4j.properties in
     *            confDir (or a console default if there is none)
     * @throws IllegalArgumentException if the file cannot be read
     * @throws com.soltavex.tungsten.common.config.PropertyException if a
     *             required key is missing
     */
    public Config(String confDir, boolean initLog4j)
    {
        if (initLog4j)
        {
            File log4jFile = new File(confDir, LOG4J_FILE);
            if (log4jFile.isFile())
                PropertyConfigurator.configure(log4jFile.getPath());
            else
                BasicConfigurator.configure();
        }

        File configFile = new File(confDir, CONFIG_FILE);
        TungstenProperties props = new TungstenProperties();
        InputStream is = null;
        try
        {
            is = new FileInputStream(configFile);
            props.load(is);
        }
        catch (IOException e)
        {
            String message = String.format(
                    "Unable to read the monitor configuration file '%s', reason=%s",
                    configFile.getPath(), e);
            logger.fatal(message);
            throw new IllegalArgumentException(message, e);
        }
        finally
        {
            try
            {
                if (is != null)
                    is.close();
            }
            catch (IOException ignored)
            {
            }
        }

        clusterName = props.getString(CLUSTER_NAME, null, true);
        clusterMemberName = props.getString(CLUSTER_MEMBER, null, true);
        notifierClassName = props.getString(NOTIFIER);
        checkerClassName = props.getString(CHECKER);
        notifierConfig = props.subset(NOTIFIER_PREFIX, true);

        logger.info(String.format(
                "Monitor configuration: cluster=%s, member=%s, notifier=%s",
                clusterName, clusterMemberName, notifierClassName));
    }

    public String getClusterName()
    {
        return clusterName;
    }

    public String getClusterMemberName()
    {
        return clusterMemberName;
    }

    public String getNotifierClassName()
    {
        return notifierClassName;
    }

    public TungstenProperties getNotifierConfig()
    {
        return notifierConfig;
    }

    public String getCheckerClassName()
    {
        return checkerClassName;
    }
}
