package com.soltavex.tungsten.manager.cluster.policy;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ManagerNotification;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.utils.StatisticsMap;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/*
 * Base class that defines the skeleton methods that must be provided 
 * by a concrete implementation of a cluster policy manager.
 */
public class ClusterPolicyManager implements ResourceNotificationListener,
		Runnable
{
	/**
	 * Instance field, set only through setClusterName. SimplePolicyManager declares its own static
	 * clusterName that hides this one.
	 */
	private String clusterName;
	/**
	 * Static, so every policy manager instance shares one state table and one alarm table.
	 */
	protected static Map<String, String> resourceStates=new TreeMap<String, String>();
	protected static Map<String, String> alarms=new TreeMap<String, String>();
	
	/**
	 * Returns the live shared map, not a copy, so callers see and make changes to the common
	 * table.
	 */
	public Map<String, String> getAlarms()
	{
		return alarms;
	}
	
	protected boolean verbose = false; 
	
	/**
	 * Static and shared by all instances. The policy starts in MANUAL until setMode changes it.
	 */
	public static ClusterPolicyManagerMode mode =  ClusterPolicyManagerMode.MANUAL;

	private Logger logger = Logger.getLogger(ClusterPolicyManager.class);
	
	// Policy manager statistics
	private StatisticsMap statistics	= new StatisticsMap("POLICY MANAGER STATISTICS");
	
	// Monitor thread for input notifications 
	protected static Thread runner = null;
	protected boolean stopped = false;
	protected static boolean shutdownInProgress = false;
	protected boolean suspended = false;

	public void start (){
		// The thread is named after the concrete class. The static runner is replaced on every
		// start, so stop and getRunner act on the most recently started thread.
		runner = new Thread(this, getClass().getSimpleName());
		runner.start();
		logger.info(String.format("'%s' was successfully started", this.getClass().getSimpleName()));
		stopped = false;
    }

	/**
	 * Returns singleton instance of the manager.
	 */
	public ClusterPolicyManager getInstance()
	{
		// Base default. Subclasses override this to return their own instance.
		return null;
	};

	/**
	 * Initializes the policy manager; must be provided by a subclass.
	 */
	public void init(ServiceManagerMBean serviceMgr)
	        throws ClusterPolicyManagerException
	{
		// The base implementation ends the JVM with status 99, so every concrete policy manager
		// must override init, run, notify and ping.
		logger.fatal("Plugin does not implement init(ServiceManager serviceMgr. Exiting....");
		System.exit(99);
	}

	/**
	 * Processes appropriate notifications from the resource queue.
	 */
	public void run()
	{
		logger.fatal("Plugin does not implement run()."
		        + " Exiting....");
		System.exit(99);
	}

	/**
	 * Set cluster name.
	 */
	public void setClusterName(String clusterName)
	{
		this.clusterName = clusterName;
	}

	/**
	 * Receives a notification from a publisher.
	 */
	public void notify(ClusterResourceNotification notification)
	        throws ResourceNotificationException
	{
		logger.fatal("Plugin does not implement notify(ClusterResourceNotification notification)."
		        + " Exiting....");
		System.exit(99);
	};

	/**
	 * @return the clusterName.
	 */
	public String getClusterName()
	{
		return clusterName;
	}



	/**
	 * @return the mode
	 */
	public static ClusterPolicyManagerMode getMode()
	{
		return mode;
	}

	/**
	 * @param mode the mode to set
	 */
	public void setMode(String mode)
	{
		ClusterPolicyManagerMode prevMode = getMode();
		// Matching is case-insensitive and ignores surrounding spaces, so " automatic " selects
		// AUTOMATIC. valueOf throws IllegalArgumentException for any other name, and the current
		// mode then stays unchanged.
		mode = mode.toUpperCase().trim();
		ClusterPolicyManager.mode = ClusterPolicyManagerMode.valueOf(mode);
		// The dynamic property is written only on an actual change. It is stored in lower case,
		// for example "automatic".
		if (ClusterPolicyManager.mode != prevMode)
		{
			logger.info(String.format("Changed mode from %s to %s",prevMode,mode));
			// update the ServiceManager property.
			ServiceManager.updateDynamicProperty("manager.policy.mode", mode.toLowerCase());
		}
	}
	
	/**
	 * Default implementation to returns an empty map of notification group
	 * members.
	 */
	public Map<String, NotificationGroupMember> getNotificationGroupMembers()
	{
		// Returns a new empty map on each call.
		return new HashMap<String, NotificationGroupMember>();
	}
	
	/**
	 * Returns the resource state table.
	 */
	public Map<String, String> getResourceStates()
	{
		return resourceStates;
	}
	
	/**
	 * Creates a new entry in the statics table.
	 * 
	 * @param statistic
	 *            name of the statistic
	 */
	public void createStatistics(String statistic)
	{
		statistics.addLongStatistic(statistic);
	}

	/**
	 * Adjusts a statistic by incrementing its value by 1.
	 * 
	 * @param statistic
	 *            name of the statistic
	 */
	public long incrementStatistics(String statistic)
	{
		return (Long) statistics.increment(statistic);
	}
	
	/**
	 * Adjusts a statistic by decrement its value by 1.
	 * 
	 * @param statistic
	 *            name of the statistic
	 */
	public long decrementStatistics(String statistic)
	{
		return (Long) statistics.decrement(statistic);
	}

	/**
	 * Clears a statistic.
	 * 
	 * @param statistic
	 *            name of the statistic
	 */
	public void clearStatistics(String statistic)
	{
		statistics.clear(statistic);
	}

	/**
	 * Dumps the contents of the statistics map.
	 */
	public Map<String, ?> dumpStatistics()
	{
		return statistics.getMap();
	}
	
	/**
	 * @return the statistics
	 */
	public StatisticsMap getStatistics()
	{
		return statistics;
	}

	/**
	 * @return the suspended
	 */
	public boolean isSuspended()
	{
		return suspended;
	}

	/**
	 * @param suspended the suspended to set
	 */
	public void suspend(boolean
	 suspended)
	{
		this.suspended = suspended;
	}

	/**
	 * Returns true if debugging level traces should be enabled.
	 */
	public boolean isVerbose()
	{
		return verbose;
	}

	/**
	 * Enables or disables debug-level traces and other verbose logging
	 */
	public void setVerbose(boolean verbose)
	{
		this.verbose = verbose;
	}

	/**
	 * Returns cluster policy manager thread.
	 */
	public Thread getRunner()
	{
		return runner;
	}



	/**
	 * Stops the rules monitor service.
	 */
	public void stop()
	{
		logger.info("Stopping the policy manager rules service...");
		stopped = true;

		// Stop the thread and wait for its termination.
		if (runner!=null)
		{
			logger.info("Waiting for the rules service to exit....");
			// Interrupt first, so a thread blocked on a queue wakes up. The join has no timeout,
			// so stop waits until the thread has ended.
			runner.interrupt();
			try
            {
	            runner.join();
            }
            catch (InterruptedException i)
            {
            }
			logger.info("Rules service has exited....");
		}

		logger.info("Policy manager rules service has been successfully stopped.");
	}

	/*
	 * Handles a ping notification; must be provided by a subclass.
	 */
	public void ping(ManagerNotification notification) {
		logger.fatal("Plugin does not implement ping()."
		        + " Exiting....");
		System.exit(99);
    }
}
