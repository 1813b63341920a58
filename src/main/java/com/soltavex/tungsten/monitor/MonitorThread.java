/*
 * Polls one Checker on a daemon thread named after that checker. Each time the checker's frequency
 * elapses, it calls check, logs state transitions and passes every returned notification to the
 * shared ResourceNotifier. cancel sets a volatile flag, releases the checker and joins the thread,
 * so the loop stops after its current sleep and check. Repeated non-MonitorException failures end
 * the thread once a fixed limit is passed.
 */
package com.soltavex.tungsten.monitor;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.monitor.checkers.Checker;

import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

public class MonitorThread implements Runnable
{
    private static Logger logger = Logger.getLogger(MonitorThread.class);
    private Checker checker = null;
    private ResourceNotifier notifier = null;
    /**
     * With a limit of 10, the thread ends on the 11th counted failure. The count never resets
     * after a successful check, so the failures do not need to be consecutive.
     */
    private static final int MAX_EXCEPTION_COUNT = 10;

    /**
     * One value per thread, not per resource. It starts as UNKNOWN, so a first notification that
     * is also UNKNOWN logs no transition, and a checker that reports resources in different states
     * logs a transition each time the reported state alternates.
     */
    ResourceState lastState = ResourceState.UNKNOWN;

    private String clusterName;
    private String clusterMemberName;
    /**
     * Maps a resource name to the state recorded at its last logged transition.
     */
    private Properties resourceStates = new Properties();
    private Thread runner = null;
    /**
     * Volatile so that a flag set by cancel on another thread is seen by the polling loop.
     */
    private volatile boolean cancelled = false;

    public MonitorThread(String clusterName, String clusterMemberName, Checker checker, ResourceNotifier notifier)
    {
        this.clusterName = clusterName;
        this.clusterMemberName = clusterMemberName;
        this.checker = checker;
        this.notifier = notifier;
    }

    public void start()
    {
        runner = new Thread(this, checker.getName());
        // As a daemon thread, it does not by itself keep the JVM running.
        runner.setDaemon(true);
        runner.start();
    }
    
    @Override
    public void run()
    {
        int exceptionCount = 0;

        if (checker == null)
        {
            logger.error("No checker configured in monitor thread - will not monitor anything!");
            return;
        }

        try
        {
            while (!cancelled)
            {
                // The sleep comes before the check, so the first check happens one frequency after
                // start. An interrupt during the sleep goes to the outer catch and ends the
                // thread.
                Thread.sleep(checker.getFrequency());

                logger.debug(String.format(
                        "Launching new resource check for checker %s",
                        checker.getName()));
                // A MonitorException from one check is logged and polling continues. Any other
                // exception is counted, and the thread ends once the count exceeds the limit.
                try
                {
                    List<ClusterResourceNotification> notificationList = checker
                            .check();

                    // Send the notifications
                    for (ClusterResourceNotification notification : notificationList)
                    {
                        logNotification(notification);
                        
                        // Send notification to listeners
                        notifier.notifyListeners(notification);
                        
                    }
                }
                catch (MonitorException me)
                {
                    // The MonitorException itself is not logged, and it does not count toward
                    // MAX_EXCEPTION_COUNT.
                    logger.error("RouterResource check and notification failed");
                }
                catch (Exception e)
                {
                    logger.warn(String
                            .format("Encountered exception while executing checker %s, reason=%s",
                                    checker.getName(), e));

                    // For example, after ten earlier failures this increment makes the count 11,
                    // which is greater than 10, so the thread returns.
                    exceptionCount++;
                    if (exceptionCount > MAX_EXCEPTION_COUNT)
                    {
                        logger.error(String
                                .format("Aborting checker %s because we got more than %d exceptions",
                                        checker.getName(), MAX_EXCEPTION_COUNT));
                        return;
                    }
                }
                logger.trace("RouterResource check ended");
            }
        }
        catch (Exception e)
        {
            // Check failures are counted inside the loop; what gets here, such as the sleep's
            // interrupt, ends the thread.
            logger.warn(String
                    .format("Encountered exception while executing checker %s, reason=%s",
                            checker.getName(), e));
        }
    }

    /**
     * Logs only when the state differs from lastState. For example, if lastState is A and a
     * notification reports B, it logs "A => B" and stores B; a following notification that also
     * reports B logs nothing.
     */
    private void logNotification(ClusterResourceNotification notification)
    {
        // If this is the first time notification has been received or if there
        // has been a
        // state transition, we record the new state and log a transition
        // message.
        if (lastState == null
                || lastState != notification.getResourceState())
        {
            logger.info(String
                    .format("[%s][%s] %s \'%s\' STATE TRANSITION %s => %s",
                            new Date(notification.getTimeSent())
                                    .toString(),
                            new Date(notification.getTimeReceived())
                                    .toString(),
                            notification.getResourceType(),
                            notification.getResourceName(),
                            lastState == null ? "UNKNOWN" : lastState,
                            notification.getResourceState()));

            resourceStates.put(notification.getResourceName(),
                    notification.getResourceState());
            
            lastState = notification.getResourceState();
        }
        
    }

    
    public String getClusterName()
    {
        return clusterName;
    }

    public void setClusterName(String clusterName)
    {
        this.clusterName = clusterName;
    }

    public String getClusterMemberName()
    {
        return clusterMemberName;
    }

    public void setClusterMemberName(String clusterMemberName)
    {
        this.clusterMemberName = clusterMemberName;
    }

    public void cancel()
    {
        // The flag is set first so that the loop exits after its current iteration. The checker is
        // released while the thread may still be sleeping or inside check, because the join comes
        // afterwards.
        cancelled = true;
        
        // runner is null when start was never called; then only the flag is set and the checker is
        // not released.
        if (runner != null)
        {
            if (checker != null)
            {
                logger.info(String.format("Releasing resources for checker %s",checker.getClass().getSimpleName()));
                try
                {
                    checker.release();                    
                }
                catch (MonitorException m)
                {
                    logger.error(String.format("Exception encountered while releasing checker %s",checker.getClass().getSimpleName()), m);
                }
            }
                
            logger.info(String.format("Waiting for checker %s to exit after cancel...",checker.getClass().getSimpleName()));
            // The join is retried after each interrupt, so cancel returns only once the thread has
            // ended. That can take up to one sleep interval plus a check.
            while (true)
            {
                try
                {
                    runner.join();
                    logger.info(String.format("Checker %s was cancelled...",checker.getClass().getSimpleName()));
                    break;
                }
                catch (InterruptedException i)
                {
                    logger.info("Thread was interrupted, continue waiting...");
                }
            }
        }
    }

}
