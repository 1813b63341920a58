/*
 * Starts a resource monitor: it reads the directory named by the system property monitor.conf,
 * builds a Config from it, sets up a ResourceNotifier, turns every checker.*.properties file in
 * that directory into a Checker, and runs each checker on its own MonitorThread that sends
 * notifications to that notifier. All state is static, so every Monitor instance shares the
 * directory, config, notifier, checker map and thread list. Calls must run in the order init,
 * loadCheckers, startCheckers, because checkers receive the config from init and threads receive
 * the notifier. main is the standalone entry point; startMonitor takes a notifier and returns the
 * instance that stopMonitor later cancels.
 */
package com.soltavex.tungsten.monitor;

import com.soltavex.tungsten.common.commands.DirectoryCommands;
import com.soltavex.tungsten.common.config.PropertyException;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.monitor.checkers.Checker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Monitor
{
    private static final Logger     logger         = Logger.getLogger(Monitor.class);
    /**
     * Read by getCheckerList and loadChecker, so it must be set before either runs: main assigns
     * it directly and startMonitor goes through setConfDir.
     */
    private static String           confDir;
    private static Config           config;
    private static ResourceNotifier notifier;
    /**
     * Keyed by checker name, so a later file whose checker has the same name replaces the earlier
     * one. LinkedHashMap keeps insertion order, so startCheckers starts checkers in file-list
     * order.
     */
    private static Map<String, Checker>    checkerMap  = new LinkedHashMap<String, Checker>();
    /**
     * A Vector, so adds from startCheckers and the clear in cancelCheckers are synchronized per
     * call.
     */
    private static List<MonitorThread> monitorThreads = new Vector<MonitorThread>();

    public static void main(String args[])
    {
        confDir = System.getProperty("monitor.conf");
        if (confDir == null)
        {
            logger.fatal("The system property monitor.conf must be set. Monitor is exiting....");
            System.exit(1);
        }
        if (!DirectoryCommands.isDirectory(confDir))
        {
            logger.fatal(String
                    .format("The path indicated by the property monitor.conf, \'%s\', is not a directory",
                            confDir));
            logger.fatal("Monitor is now exiting....");
            System.exit(1);
        }

        // Initialize the Monitor class
        Monitor monitor = new Monitor();
        logger.info(String.format("%s is initializing...",
                Monitor.class.getSimpleName()));
        // Passes true for initLog4j, whereas the embedded startMonitor path passes false.
        monitor.init(confDir, true);

        // Check if we have checkers to load
        List<String> checkerList = getCheckerList();
        if (checkerList.size() != 0)
        {
            logger.info("Loading and starting checkers...");
            monitor.loadCheckers(checkerList);
        }
        else
        {
            logger.warn(String.format(
                    "No checkers were found in the folder \'%s\'", confDir));
        }

        // We can start the checkers
        try
        {
            // Runs even when no checker files were found; the loop in startCheckers then has
            // nothing to start.
            monitor.startCheckers();
        }
        catch (MonitorException e)
        {
            logger.fatal(String.format(
                    "Exception while starting checkers, reason=%s, exiting....",
                    e.getLocalizedMessage()));
            System.exit(8);
        }

    }
    
    /**
     * Stop the Monitor 
     * 
     * @param monitor
     * @throws MonitorException
     */
    public static void stopMonitor(Monitor monitor) throws MonitorException
    {
        // A null monitor skips cancelling but still logs that the monitor stopped.
        if (monitor != null)
        {
            monitor.cancelCheckers();
        }
        logger.info("Monitor is now STOPPED");
    }
    
    /**
     * Start the Monitor
     * 
     * @param notifier
     *            The notifier used to publish resource notifications.
     * @return Instance to the new Monitor
     */
    public static Monitor startMonitor(ResourceNotifier notifier)
    {
        String confDir = System.getProperty("monitor.conf");
        if (confDir == null)
        {
            logger.fatal("The system property monitor.conf must be set. Monitor is exiting....");
            System.exit(1);
        }
        if (!DirectoryCommands.isDirectory(confDir))
        {
            logger.fatal(String
                    .format("The path indicated by the property monitor.conf, \'%s\', is not a directory",
                            confDir));
            logger.fatal("Monitor is now exiting....");
            System.exit(1);
        }

        Monitor monitor = new Monitor();
        monitor.setConfDir(confDir);
        // Setting the notifier before init makes init skip loading one from the config; passing
        // null here makes init load the configured notifier class instead.
        monitor.setNotifier(notifier);

        logger.info(String.format("%s is initializing...",
                Monitor.class.getSimpleName()));
        monitor.init(confDir, false);

        // Check if we have checkers to load
        List<String> checkerList = getCheckerList();
        if (checkerList.size() != 0)
        {
            logger.info("Loading and starting checkers...");
            monitor.loadCheckers(checkerList);
        }
        else
        {
            logger.warn(String.format(
                    "No checkers were found in the folder \'%s\'", confDir));
        }

        // We can start the checkers
        if (checkerList.size() != 0)
        {
            try
            {
                monitor.startCheckers();
            }
            catch (MonitorException e)
            {
                logger.fatal(String
                        .format("Exception while starting checkers, reason=%s, exiting....",
                                e.getLocalizedMessage()));
                System.exit(8);
            }
        }

        logger.info("Monitor is now STARTED");

        return monitor;
    }

    public void init(String confDir, boolean initLog4j)
    {

        // Replaces the shared static config on every call, so it affects all instances and any
        // checkers loaded afterwards.
        config = new Config(confDir, initLog4j);

        if (notifier == null)
        {
            // Load notifier class
            try
            {
                // The class is named in the config and must have a public no-argument constructor.
                // Any failure to load it ends the process with exit code 8.
                notifier = (ResourceNotifier) Class.forName(
                        config.getNotifierClassName()).newInstance();
            }
            catch (Exception e)
            {
                logger.fatal("Cannot load notifier "
                        + config.getNotifierClassName() + " - Exiting", e);
                System.exit(8);
            }
            // Set properties on Notifier

            try
            {
                TungstenProperties notifierProperties = config
                        .getNotifierConfig();
                logger.trace("Configuring notifier with properties: "
                        + notifierProperties);
                // Configuration errors end the process with exit code 10, and a failed prepare
                // ends it with exit code 1.
                notifierProperties.applyProperties(notifier);
            }
            catch (PropertyException e)
            {
                logger.fatal("Unable to set properties on notifier class: "
                        + config.getNotifierClassName(), e);
                System.exit(10);
            }

            // Prepare the notifier.
            try
            {
                notifier.prepare();
            }
            catch (Exception e)
            {
                logger.fatal("Notifier preparation failed", e);
                System.exit(1);
            }
        }

    }

    public void loadCheckers(List<String> checkerList)
    {
        // An unreadable or missing file makes loadConfig throw MonitorException, which is logged
        // here before moving to the next file. A bad class name or property in loadChecker ends
        // the whole process instead.
        for (String checkerFileName : checkerList)
        {
            try
            {
                Checker newChecker = loadChecker(checkerFileName);
                // Relies on init having set the static config; otherwise each checker receives
                // null.
                newChecker.setMonitorConfig(config);
                checkerMap.put(newChecker.getName(), newChecker);
                logger.info(String.format("Checker \'%s\' was loaded",
                        newChecker.getName()));
            }
            catch (MonitorException e)
            {
                logger.error(String
                        .format("Unable to load checker configuration from file \'%s\', reason=\'%s\'",
                                checkerFileName, e.getLocalizedMessage()));
            }
        }
    }

    private Checker loadChecker(String checkerFileName) throws MonitorException
    {
        Checker checker = null;

        // The path is built from the static confDir plus the bare file name that getCheckerList
        // returned.
        TungstenProperties checkerConfig = loadConfig(confDir
                + File.separator + checkerFileName);

        try
        {
            // The Checker implementation comes from the file's "class" property and is created
            // with its no-argument constructor. A failure here exits with code 7 rather than
            // skipping the file.
            checker = (Checker) Class.forName(checkerConfig.getString("class"))
                    .newInstance();
        }
        catch (Exception e)
        {
            logger.fatal(String
                    .format("Cannot load checker \'%s\', reason=\'%s\'. Monitor is exiting....",
                            checkerConfig.getString("class"), e));
            System.exit(7);
        }

        // Set properties on checker
        try
        {
            checkerConfig.applyProperties(checker, true);
        }
        catch (PropertyException e)
        {
            logger.fatal("Unable to set properties on notifier class: "
                    + config.getCheckerClassName(), e);
            System.exit(9);
        }

        return checker;
    }

    public void startCheckers() throws MonitorException
    {
        for (Checker checker : checkerMap.values())
        {
            // prepare runs before the thread starts. A MonitorException stops the loop, but
            // threads already started keep running and remain in monitorThreads, so cancelCheckers
            // can still stop them.
            checker.prepare();
            
            // Every thread shares the same notifier and the cluster and member names taken from
            // the config.
            MonitorThread mon = new MonitorThread(config.getClusterName(), config.getClusterMemberName(), checker, notifier);
            mon.start();
            monitorThreads.add(mon);
            logger.info(String.format("Checker \'%s\' was started", checker.getName()));
        }

    }

    public void cancelCheckers() throws MonitorException
    {
        logger.info("Cancelling active checkers....");
        // Each cancel blocks until its thread has exited, so the threads are stopped one after
        // another.
        for (MonitorThread mon : monitorThreads)
        {
            mon.cancel();
        }
        // Only the thread list is cleared. checkerMap still holds the checkers, so a later
        // startCheckers would prepare and start them again.
        monitorThreads.clear();
    }

    private static List<String> getCheckerList()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Reading in checker. files from %s",
                    confDir));
        }
        List<String> checkerFileNames = new ArrayList<String>();

        // The glob narrows the listing, and the check below keeps only names of the form
        // checker.<x>.properties. For example, checker.db.properties passes, while
        // checker_db.properties and checker.db.properties.bak do not.
        for (String name : DirectoryCommands.fileList(confDir + File.separator
                + "checker*", false))
        {
            if (name.startsWith("checker.") && name.endsWith(".properties"))
                checkerFileNames.add(name);
        }
        return checkerFileNames;
    }

    public TungstenProperties loadConfig(String configFilePath)
            throws MonitorException
    {
        // This local shadows the static config field and is returned to the caller without being
        // stored.
        TungstenProperties config = new TungstenProperties();

        InputStream is;
        try
        {
            is = new FileInputStream(configFilePath);
        }
        catch (FileNotFoundException f)
        {
            throw new MonitorException(String.format(
                    "Cannot create an input stream for file \'%s\', reason=%s",
                    configFilePath, f));
        }

        try
        {
            config.load(is);
        }
        catch (IOException e)
        {
            throw new MonitorException("Unable to load configuration file:"
                    + configFilePath + ", reason=" + e);
        }
        finally
        {
            try
            {
                // Close always runs after a load attempt, and a failure to close is ignored, so it
                // cannot hide the load result or error.
                is.close();
            }
            catch (IOException e)
            {
            }
        }

        return config;
    }

    /**
     * Returns the confDir value.
     * 
     * @return Returns the confDir.
     */
    public String getConfDir()
    {
        return confDir;
    }

    /**
     * Sets the confDir value.
     * 
     * @param confDir The confDir to set.
     */
    public void setConfDir(String confDir)
    {
        // Writes the static field, so the change is seen by every Monitor instance.
        Monitor.confDir = confDir;
    }

    /**
     * Returns the notifier value.
     * 
     * @return Returns the notifier.
     */
    public ResourceNotifier getNotifier()
    {
        return notifier;
    }

    /**
     * Sets the notifier value.
     * 
     * @param notifier The notifier to set.
     */
    public void setNotifier(ResourceNotifier notifier)
    {
        // Must be called before init for the supplied notifier to be used instead of the
        // configured class.
        Monitor.notifier = notifier;
    }

}
