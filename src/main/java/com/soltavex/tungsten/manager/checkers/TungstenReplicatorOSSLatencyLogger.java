/*
 * Monitor checker that, on each run, overwrites a configured file with the current local time as
 * "yyyy-MM-dd HH:mm:ss" and reports no notifications. setFilePath must be called before prepare,
 * which refuses to start without a path. Each check opens a fresh FileWriter, writes, flushes and
 * closes it, so the writer is normally null between runs, and release closes any writer left open.
 */
package com.soltavex.tungsten.manager.checkers;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.monitor.MonitorException;
import com.soltavex.tungsten.monitor.checkers.Checker;

import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Writes the current timestamp to a file each time the checker runs.
 */
public class TungstenReplicatorOSSLatencyLogger extends Checker
{
    private static Logger logger = Logger
                                         .getLogger(TungstenReplicatorOSSLatencyLogger.class);

    private static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH:mm:ss";

    /**
     * Set through setFilePath; prepare rejects null but accepts any other string, including an
     * empty one.
     */
    private String              filePath        = null;

    /**
     * Open only during a check; the finally block resets it to null once the close succeeds.
     */
    private FileWriter   writer           = null;

    public TungstenReplicatorOSSLatencyLogger()
    {
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void prepare() throws MonitorException
    {
        logger.info(String.format("%s has been started for cluster=%s",
                this.getClass().getSimpleName(), getMonitorConfig()
                        .getClusterName()));

        // Failing here stops the checker from starting rather than failing on its first check.
        if (this.filePath == null)
        {
            throw new MonitorException(
                    "Unable to prepare the "
                            + this.getName()
                            + " checker without a file path");
        }
    }

    public void release() throws MonitorException
    {
        try
        {
            // Normally already null, since check closes its writer each time; this catches one
            // left behind by a failed close.
            if (writer != null)
                writer.close();
        }
        catch (IOException ignore)
        {
        }
    }

    @Override
    public List<ClusterResourceNotification> check() throws MonitorException
    {
        ArrayList<ClusterResourceNotification> retVal = new ArrayList<ClusterResourceNotification>();
        try
        {
            // Closes a writer left over from an earlier run whose close in finally failed.
            if (writer != null)
            {
                writer.close();
                writer = null;
            }

            // This FileWriter constructor truncates the file, so it always holds only the latest
            // timestamp.
            writer = new FileWriter(filePath);
            writer.write(now());
            writer.flush();
        }
        catch (IOException e)
        {
            // The IOException detail is logged, then a generic MonitorException is thrown; the
            // finally block still closes the writer.
            logger.error(e.getMessage());
            throw new MonitorException(
                    "Unable to save replicator latency information");
        }
        finally
        {
            try
            {
                if (writer != null)
                {
                    writer.close();
                    writer = null;
                }
            }
            catch (IOException ignore)
            {
            }
        }

        // Always empty; this checker raises no cluster notifications.
        return retVal;
    }

    public static String now()
    {
        Calendar cal = Calendar.getInstance();
        // A new formatter is built on each call, so no formatter state is shared between callers;
        // it uses the JVM's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
        return sdf.format(cal.getTime());
    }
}
