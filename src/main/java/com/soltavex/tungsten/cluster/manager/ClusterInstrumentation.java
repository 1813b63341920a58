/*
 * Collects cluster notifications and data source objects on a queue and, on one background thread,
 * appends them as CSV lines to per-service, per-metric files under the monitoring directory.
 * Producers call queueNotification or queueResource; run takes each item, refreshes the cached
 * stop-file state at most once a minute, and dispatches by type to the write methods, which format
 * a line and pass it to appendToMetric. appendToMetric consults the stop files and then hands the
 * line to a ClusterInstrumentationMetric. That writer rotates to a new timestamped file each
 * minute and repoints a "current" symlink.
 */
package com.soltavex.tungsten.cluster.manager;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.DataServerNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ManagerNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ReplicatorNotification;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

public class ClusterInstrumentation implements Runnable
{
    private static Logger                                logger            = Logger
                                                                                   .getLogger(ClusterInstrumentation.class);
    private static ClusterInstrumentation                singletonInstance = null;
    protected static final String                        MONITORING        = "monitoring";
    /**
     * 60000 ms is one minute; the stop-file cache is refreshed only when a notification arrives
     * more than this long after the previous refresh.
     */
    protected static final Long                          STOP_FILE_INTERVAL   = 60000L;
    /**
     * Names each metric file by the second at which it was opened, in
     * year-month-day.hour-minute-second order.
     */
    protected static final SimpleDateFormat              fileDateFormat       = new SimpleDateFormat(
                                                                                   "yyyyMMdd.HHmmss");
    /**
     * Holds both notifications and Resource objects, hence Object; a LinkedBlockingQueue built
     * without a capacity is bounded only by Integer.MAX_VALUE.
     */
    protected BlockingQueue<Object>                      notifications     = null;
    /**
     * Maps a stop-file path to whether it existed at its last check; checkStopFileExists adds keys
     * on first use, and updateStopFileChecks revisits only keys already present.
     */
    protected HashMap<String, Boolean>                   stopFileCheckExists = null;
    /**
     * Keyed by "<service>_<metric>"; entries are created on first write and never removed, so each
     * writer keeps its file open across calls.
     */
    protected HashMap<String, ClusterInstrumentationMetric> metricFiles       = null;
    protected String soltavexRoot = null;
    protected String managerHostname   = null;
    /**
     * Static, so a second call to start replaces the thread returned by getRunner.
     */
    protected static Thread                              runner      = null;
    protected boolean                                    stopped           = false;
    /**
     * When true, an interrupt ends run; otherwise an interrupt is logged and the loop keeps going.
     */
    protected static boolean                             shutdownInProgress = false;
    protected boolean                                    suspended         = false;

    /**
     * Builds the queue and maps but starts no thread; getInstance calls start after construction.
     */
    public ClusterInstrumentation(String managerHostname, String soltavexRoot)
    {
        this.managerHostname = managerHostname;
        this.soltavexRoot = soltavexRoot;
        notifications = new LinkedBlockingQueue<Object>();
        stopFileCheckExists = new HashMap<String, Boolean>();
        metricFiles = new HashMap<String, ClusterInstrumentationMetric>();
    }

    /**
     * getInstance() returns the singleton.
     * 
     * @return the singleton instance of the instrumentation
     */
    public static synchronized ClusterInstrumentation getInstance()
    {
        // Created on first use from the manager.hostname and soltavex.root system properties,
        // and its thread starts before it is returned.
        if (singletonInstance == null)
        {
            singletonInstance = new ClusterInstrumentation(
                    System.getProperty("manager.hostname"),
                    System.getProperty("soltavex.root"));
            singletonInstance.start();
        }
        return singletonInstance;
    }
    
    /**
     * Start the instrumentation as a new thread.
     */
    public void start()
    {
        runner = new Thread(this, this.getClass().getSimpleName());
        runner.start();
        
        logger.info(String.format("'%s' was successfully started", this.getClass().getSimpleName()));
        
        stopped = false;
    }
    
    /**
     * Retries offer once a second until it is accepted; an interrupt during the wait logs the
     * message and drops the notification.
     */
    public void queueNotification(ClusterResourceNotification n)
    {
        try
        {
            boolean wasPut = false;
            do
            {
                wasPut = notifications.offer(n);
                if (!wasPut)
                {
                    logger.warn("Waiting to insert into notifications queue");
                    Thread.sleep(1000);
                }
            }
            while(!wasPut);
        }
        catch (InterruptedException e)
        {
            logger.error(e.getMessage());
        }
    }
    
    /**
     * Same retry loop as queueNotification; run writes a Resource only when it is a DataSource, so
     * any other Resource is taken and ignored.
     */
    public void queueResource(Resource r)
    {
        try
        {
            boolean wasPut = false;
            do
            {
                wasPut = notifications.offer(r);
                if (!wasPut)
                {
                    logger.warn("Waiting to insert into notifications queue");
                    Thread.sleep(1000);
                }
            }
            while(!wasPut);
        }
        catch (InterruptedException e)
        {
            logger.error(e.getMessage());
        }
    }
    
    public void run()
    {
        // Starting at zero makes the first item taken trigger a stop-file refresh. Because the
        // refresh happens only after take returns, no rechecking occurs while the queue is idle.
        long lastStopFileCheck = 0L;
        for (;;)
        {
            try
            {
                // Wait for the next notification.
                Object obj = notifications.take();
                
                // Check if we need to check the stop files
                if(getMillis() - lastStopFileCheck > STOP_FILE_INTERVAL)
                {
                	updateStopFileChecks();
                	lastStopFileCheck = getMillis();
                }

                if(obj instanceof ClusterResourceNotification)
                {
                }

                // A replicator notification yields two lines, one in the "replicator" metric and
                // one in the generic "resource" metric; the other notification types yield only
                // the latter.
                if (obj instanceof ReplicatorNotification)
                {
                    writeReplicatorStatus((ReplicatorNotification) obj);
                    writeClusterResourceStatus((ClusterResourceNotification) obj);
                } 
                else if(obj instanceof DataServerNotification)
                {
                    writeClusterResourceStatus((ClusterResourceNotification) obj);
                }
                else if(obj instanceof ManagerNotification)
                {
                    writeClusterResourceStatus((ClusterResourceNotification) obj);
                }
                else if(obj instanceof DataSource)
                {
                    writeDataSourceStatus((DataSource) obj);
                }
            }
            catch (Throwable e)
            {
                if (e instanceof InterruptedException)
                {
                    if (shutdownInProgress)
                        return;
                    else
                        logger.info(String.format(
                                "%s was interrupted.  Continuing operation.",
                                this.getClass().getSimpleName()));
                } 
                else
                    logger.info(
                            "Exception while handling a notification, reason="
                                    + e, e);
            }
        }
    }
    
    /**
     * Reports transitions only: a file that appears has its contents logged, so any note left in
     * the stop file reaches the log, and a file that disappears is logged as removed.
     */
    protected void updateStopFileChecks()
    {
    	File checkFile = null;
    	
        try
        {
            for(String key : stopFileCheckExists.keySet())
            {
            	checkFile = new File(key); 
        		if(checkFile.exists())
        		{
        			if(!stopFileCheckExists.get(key))
        			{
        				logger.info("File " + key + " created");
        				logFileContents(key);
        			}
        				
        			stopFileCheckExists.put(key, true);
        		}
        		else
        		{
        			if(stopFileCheckExists.get(key))
        				logger.info("File " + key + " removed");
        			
        			stopFileCheckExists.put(key, false);
        		}
            }
        }
        catch(Exception e)
        {
        	logger.error(e.getMessage());
        }
    }
    
    /**
     * Columns are millis, member, role, state, appliedLatency, appliedLastSeqno,
     * timeInStateSeconds and uptimeSeconds; an absent property prints as "null" because %s formats
     * null that way.
     */
    protected void writeReplicatorStatus(ReplicatorNotification notification) 
            throws Exception
    {
        Calendar currentTime = Calendar.getInstance();
        
        appendToMetric(currentTime,
                notification.getClusterName(),
                "replicator",
                String.format("%d,%s,%s,%s,%s,%s,%s,%s\n",
                        getMillis(),
                        notification.getMemberName(),
                        notification.getResourceProps().get("role"),
                        notification.getResourceState(),
                        notification.getResourceProps().get("appliedLatency"),
                        notification.getResourceProps().get("appliedLastSeqno"),
                        notification.getResourceProps().get("timeInStateSeconds"),
                        notification.getResourceProps().get("uptimeSeconds")));
    }
    
    protected void writeClusterResourceStatus(ClusterResourceNotification notification) 
            throws Exception
    {
        // The Calendar decides which minute's file receives the line, while the first column comes
        // from a separate getMillis call.
        Calendar currentTime = Calendar.getInstance();
        appendToMetric(currentTime,
                notification.getClusterName(),
                "resource",
                String.format("%d,%s,%s,%s\n",
                        getMillis(),
                        notification.getMemberName(),
                        notification.getResourceType(),
                        notification.getResourceState().toString()));
    }
    
    protected void writeDataSourceStatus(DataSource res) 
            throws Exception
    {
        Calendar currentTime = Calendar.getInstance();
        // One millis value is shared by both lines so the "resource" and "datasource" entries for
        // the same event carry identical timestamps.
        long millis = getMillis();
        
        appendToMetric(currentTime,
                res.getDataServiceName(),
                "resource",
                String.format("%d,%s,%s,%s\n",
                        millis,
                        res.getHost(),
                        res.getType().toString(),
                        res.getState().toString()));
        
        appendToMetric(currentTime,
                res.getDataServiceName(),
                "datasource",
                String.format("%d,%s,%s,%s\n",
                        millis,
                        res.getHost(),
                        res.getRole(),
                        res.getState().toString()));
    }

    
    /**
     * Returns without writing when any applicable stop file exists. Otherwise it routes output to
     * the one writer for this service and metric pair.
     */
    protected void appendToMetric(Calendar currentTime, String dataServiceName, String metric, String output) throws Exception
    {
    	// Monitoring is not in use or is not enabled - no going further
        if(!enableMonitoring(metric, dataServiceName))
        	return;
        
        // Create the metric writer for this service and metric if there is none yet
        String metricHashKey = dataServiceName + "_" + metric;
        if(!metricFiles.containsKey(metricHashKey))
        	metricFiles.put(metricHashKey, new ClusterInstrumentationMetric(dataServiceName, metric));
        
        metricFiles.get(metricHashKey).write(currentTime, output);
    }
    
    /**
     * Checks four stop files from broadest to narrowest. For root /r, service east and metric
     * resource, these are /r/monitoring/.stop, /r/monitoring/.stop.tungsten,
     * /r/monitoring/.stop.tungsten.east and /r/monitoring/.stop.tungsten.east.resource. If any of
     * them exists, the line is not written.
     */
    protected boolean enableMonitoring(String metric, String dataServiceName)
    {
        // First of all, if the .stop file exists then don't write
        if(checkStopFileExists(String.format("%s/%s/.stop",soltavexRoot,MONITORING)))
        	return false;
        
        // if the .stop.tungsten file exists then don't write
        if(checkStopFileExists(String.format("%s/%s/.stop.tungsten",soltavexRoot,MONITORING)))
        	return false;
        
        // if the service specific stop file exists, then don't write
        if(checkStopFileExists(String.format("%s/%s/.stop.tungsten.%s",soltavexRoot,MONITORING,dataServiceName)))
        	return false;
        
        // Finally, if the metric specific stop file exists then don't write        
        if(checkStopFileExists(String.format("%s/%s/.stop.tungsten.%s.%s",soltavexRoot,MONITORING,dataServiceName,metric)))
        	return false;
        
        return true;
    }
    
    /**
     * Only the first lookup of a path touches the filesystem; later calls return the cached value
     * until updateStopFileChecks refreshes it. As a result, creating or deleting a stop file can
     * take up to a minute of traffic to take effect.
     */
    protected boolean checkStopFileExists(String stopFile)
    {
    	if(!stopFileCheckExists.containsKey(stopFile))
    	{
    		File checkFile = new File(stopFile); 
    		if(checkFile.exists())
    		{
    			logger.info("File " + stopFile + " created");
    			logFileContents(stopFile);
    			stopFileCheckExists.put(stopFile, true);
    		}
    		else
    			stopFileCheckExists.put(stopFile, false);
        }
    	
    	return stopFileCheckExists.get(stopFile);
    }
    
    /**
     * Logs each line at info level; if the file cannot be read, an error is logged and the caller
     * continues.
     */
    protected void logFileContents(String file)
    {
        try
        {
        	BufferedReader reader = new BufferedReader(new FileReader(file));
        	String line = null;
        	
            while((line = reader.readLine()) != null)
            	logger.info(line);
            
            reader.close();
        }
        catch(IOException e)
        {
        	logger.error("Unable to read contents of " + file);
        }
    }
    
    public Thread getRunner()
    {
        return runner;
    }
    
    /**
     * Returns the current time in milliseconds.
     * 
     * @return the current system time in milliseconds
     */
    protected long getMillis()
    {
    	return System.currentTimeMillis();
    }
    
	/**
	 * Non-static inner class because getStorageFile reads the outer soltavexRoot and
	 * managerHostname. One instance per service and metric owns the open FileWriter for the
	 * current minute's file.
	 */
	protected class ClusterInstrumentationMetric
	{
	    protected String dataServiceName = null;
	    protected String metric          = null;
	    protected File                        storageFile = null;
	    protected FileWriter                  fw          = null;
	    protected Calendar					  lastWriteTime = null;
	    
	    public ClusterInstrumentationMetric(String dataServiceName, String metric)
	    {
	        this.dataServiceName = dataServiceName;
	        this.metric = metric;
	    }
	    
	    /**
	     * The first write, when lastWriteTime is null, and any write in a new minute open a fresh
	     * file. For example, a last write at 10:15:59 followed by one at 10:16:00 rotates the
	     * file. The flush after each append makes every line visible immediately.
	     */
	    public void write(Calendar currentTime, String output) throws Exception
	    {
	    	// If the last write was not in the same minute, we have
	    	// exceeded the available data bucket time and need to 
	    	// rotate
	    	if(!matchesLastWriteDate(currentTime))
	    	{
	    		// Closes the previous minute's writer before opening the next, so at most one
	    		// handle per metric stays open.
	    		this.close();
	    		// If this throws, lastWriteTime is left unchanged, so the next write attempts the
	    		// rotation again.
	    		this.storageFile = getStorageFile(currentTime);
		        // Opens in append mode, so if a file with the same second-resolution name already
		        // exists it is extended rather than truncated.
		        fw = new FileWriter(storageFile, true);
		        
		        // Update (or create) the symbolic link to the most recent file
		        this.updateCurrent();
	    	}

	        fw.append(output);
	        fw.flush();
	        
	        // Update our timestamp
	        lastWriteTime = currentTime;
	    }
	    
	    /**
	     * Seconds are ignored: 10:15:02 and 10:15:58 match, but the same minute on different days
	     * does not, because year, month and date are compared too.
	     */
	    protected boolean matchesLastWriteDate(Calendar currentTime)
	    {
	    	if(lastWriteTime == null)
	    		return false;
	    	
	    	// Files are rotated once a minute, so match only required
	    	// down to the minute
	    	if(lastWriteTime.get(Calendar.YEAR) == currentTime.get(Calendar.YEAR) &&
	    	   lastWriteTime.get(Calendar.MONTH) == currentTime.get(Calendar.MONTH) &&
	    	   lastWriteTime.get(Calendar.DATE) == currentTime.get(Calendar.DATE) &&
	    	   lastWriteTime.get(Calendar.HOUR_OF_DAY) == currentTime.get(Calendar.HOUR_OF_DAY) &&
	    	   lastWriteTime.get(Calendar.MINUTE) == currentTime.get(Calendar.MINUTE))
	    		return true;
	    		
	    	return false;
	    }
	    
	    /**
	     * The path is <root>/monitoring/<manager
	     * host>/tungsten/<service>/<metric>/<timestamp>.csv. The directory is created when
	     * missing, and an exception is thrown only when it is absent and mkdirs fails.
	     */
	    protected File getStorageFile(Calendar currentTime) throws Exception
	    {
	    	File dir = new File(String.format("%s/%s/%s/tungsten/%s/%s", soltavexRoot, MONITORING, managerHostname, dataServiceName, metric));
	    	File sf = new File(String.format("%s/%s.csv", dir.getAbsolutePath(), fileDateFormat.format(currentTime.getTime())));
	    	if((!dir.exists()) && !dir.mkdirs())
	    		throw new Exception("Unable to create directories for " + sf.getAbsolutePath());
	    	
	    	return sf;
	    }
	    
	    /**
	     * Runs the external "ln -sf" command and waits for it, so "current" points at the new file
	     * before the first line is appended. An IOException is logged and does not stop the write.
	     */
	    protected void updateCurrent() throws InterruptedException
	    {
	    	try
	    	{
		    	File currentSymlinkFile = new File(this.storageFile.getParent() + "/current");
		    	Process process = Runtime.getRuntime().exec(new String[]{"ln", "-sf", this.storageFile.getAbsolutePath(), currentSymlinkFile.getAbsolutePath()});
		    	process.waitFor();
		    	process.destroy();
	    	}
	    	catch(IOException e)
	    	{
	    		logger.error("Unable to update the current symlink to " + storageFile.getAbsolutePath());
	    	}
	    }
	    
	    /**
	     * fw is cleared only after a successful close; if close throws, the old writer stays
	     * referenced and the error is logged.
	     */
	    public void close()
	    {
	        if (fw != null)
	        {
	            try
	            {
	                fw.close();
	                fw = null;
	            }
	            catch (IOException e)
	            {
	                logger.error("Unable to close the file for " + dataServiceName + ":" + metric);
	            }
	        }
	    }
	}
}
