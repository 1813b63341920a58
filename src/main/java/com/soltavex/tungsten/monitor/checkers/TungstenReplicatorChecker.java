package com.soltavex.tungsten.monitor.checkers;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ReplicatorNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.monitor.MonitorException;

import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.List;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Checks a replicator over JMX. Each check returns exactly one ReplicatorNotification: the state
 * read from the ReplicatorManager MBean, or STOPPED when that cannot be read.
 */
public class TungstenReplicatorChecker extends JMXChecker
{
    /** Replicator JMX implementation class is ReplicatorMonitor */
    private static String     jmxResourceMonitorName           = "ReplicatorMonitor";
    /** Replicator JMX implementation class is ReplicatorManager */
    private static String     jmxResourceManagerName           = "ReplicatorManager";
    private static final String JMX_ATTRIBUTE_APPLIED_LATENCY  = "AppliedLatency";
    private static final String JMX_ATTRIBUTE_STATUS           = "Status";
    
    /** Property key to retrieve time in replicator status */
    private static final String PROPERTY_KEY_APPLIED_LATENCY   = "appliedLatency";

     /** ReplicatorMonitor JMX Object name */
    private static ObjectName jmxObjectNameMonitor             = null;
    /** ReplicatorManager JMX Object name */
    private static ObjectName jmxObjectNameManager             = null;
    
    /** ReplicatorManager JMX domain */
    private static String     managerJmxDomain                 = null;

    private String            sourceId                         = null;

    static
    {
        // The logger is assigned once, when the class loads, so its output is labelled with this
        // class.
        logger = Logger.getLogger(TungstenReplicatorChecker.class);
    }
    
    @Override
    public void prepare() throws MonitorException{
        super.prepare();
        // sourceId is null here unless setSourceId was called; the first successful check fills it
        // in.
        logger.info(String.format("%s has been started for cluster=%s, sourceId=%s", 
                this.getClass().getSimpleName(), this.getMonitorConfig().getClusterName(), sourceId));
    }

    @Override
    public List<ClusterResourceNotification> check() throws MonitorException
    {
        ClusterResourceNotification notification = null;
        List<ClusterResourceNotification> retVal = new ArrayList<ClusterResourceNotification>();

        // If we can't get an JMX connection, report status as OFFLINE
        if (!renewConnectionIfNeeded())
        {
            if (logger.isDebugEnabled())
                logger.info("Check aborted because we could not connect to the replicator");
        }
        else
        // Otherwise, replicator is OK - fill-up notification
        {
            notification = getConnectedReplicatorStatus();
        }

        // If no status could be obtained, report the replicator as offline
        if (notification == null)
        {
            // A failed connection and a failed status read both end here, so check() always
            // returns one notification.
            notification = createReplicatorIsOfflineNotification();
        }
        
        if (notification != null)
            retVal.add(notification);

        return retVal;
    }

    /**
     * Get a status object representing the status of replicator and of its manager (CommitSeqno for
     * instance)
     * 
     * @return
     */
    private ClusterResourceNotification getConnectedReplicatorStatus()
    {
        try
        {
            // Get a properties description of current replicator status
            TungstenProperties status = (TungstenProperties) jmxConnection.getAttribute(
                    getManagerJmxObjectName(), JMX_ATTRIBUTE_STATUS);
            
            // sourceId is kept in the field so later offline notifications carry the last id seen.
            sourceId        = status.getString("sourceId");
            String state    = status.getString("state");
            // Get applied latency from monitor if the status lacks it
            if (status.getString(PROPERTY_KEY_APPLIED_LATENCY) == null)
            {
                // When the manager status has no applied latency, it is read from the
                // ReplicatorMonitor MBean and stored under the same key.
                Double appliedLatency = (Double) jmxConnection.getAttribute(
                        getMonitorJmxObjectName(), JMX_ATTRIBUTE_APPLIED_LATENCY);
                status.setDouble(PROPERTY_KEY_APPLIED_LATENCY, appliedLatency);
            }

            // Save notification source
            status.setString("notificationSource", this.getClass().getSimpleName()
                    + ":connected");
            
            // Notification source
            String source = this.getClass().getSimpleName()
                    + ":connected";

            // Return a notification depending on the replicator reported status
            return new ReplicatorNotification(getMonitorConfig().getClusterName(),
                    getMonitorConfig().getClusterMemberName(), source, sourceId,
                    ReplicatorNotification.replicatorStateToResourceState(state), status);

        }
        // Catch JMX exceptions
        catch (ConnectException ce)
        {
            logger.warn("Controller check aborted due to JMX connection error");
            // Returning null after closing makes check() send the offline notification.
            closeConnections();
        }
        catch (Throwable t)
        {
            logger.error("Exception caught: ", t);
            closeConnections();
        }

        return null;
    }
    
    /**
     * Build an OFFLINE state ReplicatorNotification notification
     * 
     * @return an OFFLINE state ReplicatorNotification notification
     */
    private ClusterResourceNotification createReplicatorIsOfflineNotification()
    {
        // Offline is reported as STOPPED with role UNDEFINED. sourceId is the last value seen or
        // the one set, and may be null.
        ResourceState state = ResourceState.STOPPED;
        TungstenProperties status = new TungstenProperties();
        status.setString("role", "UNDEFINED");

        String source = this.getClass().getSimpleName()
                + ":isOffline";

        // Return an OFFLINE notification
        return new ReplicatorNotification(getMonitorConfig().getClusterName(),
                getMonitorConfig().getClusterMemberName(), source, sourceId, state, status);
    }

    /**
     * Gets the JMX ObjectName for the ReplicatorMonitor
     * 
     * @return
     */
    public ObjectName getMonitorJmxObjectName()
    {
        try
        {
            // The ObjectName is cached in a static field shared by all instances. It is built from
            // the domain and name in effect at the first call; later setter calls do not change
            // it.
            if (jmxObjectNameMonitor == null)
            {
                jmxObjectNameMonitor = new ObjectName(
                        new StringBuilder()
                                .append(getJmxDomain())
                                .append(":")
                                .append("type")
                                .append("=")
                                .append(getJmxResourceMonitorName())
                                .toString());
            }
        }
        catch (MalformedObjectNameException e)
        {
            logger.error("Unexpected exception in getMonitorJmxObjectName(), check whether jmxDomain"
                    + " and jmxResourceMonitorName are correct: " + e);
            // Left null so the next call tries to build the name again.
            jmxObjectNameMonitor = null;
        }
        return jmxObjectNameMonitor;
    }

    /**
     * Gets the JMX ObjectName for the ReplicatorManager See #managerJmxDomain
     * and #jmxResourceManagerName
     * 
     * @return
     */
    public ObjectName getManagerJmxObjectName()
    {
        try
        {
            if (jmxObjectNameManager == null)
            {
                // With domain "repl" and the default name this gives
                // "repl:type=ReplicatorManager". Like the monitor name, it is built once and
                // shared by all instances.
                jmxObjectNameManager = new ObjectName(new StringBuilder()
                        .append(getManagerJmxDomain()).append(":")
                        .append("type").append("=")
                        .append(getJmxResourceManagerName()).toString());
            }
        }
        catch (MalformedObjectNameException e)
        {
            logger.error("Unexpected exception in getManagerJmxObjectName(), check whether managerJmxDomain"
                    + " and jmxResourceMonitorName are correct: " + e);
            jmxObjectNameManager = null;
        }
        return jmxObjectNameManager;
    }

    /** JMX domain managed for the service */
    public static String getManagerJmxDomain()
    {
        return managerJmxDomain;
    }

    /** JMX domain managed for the service */
    public static void setManagerJmxDomain(String managerJmxDomain)
    {
        // Static, so it applies to every instance. It must be set before the first
        // getManagerJmxObjectName call because that name is cached.
        TungstenReplicatorChecker.managerJmxDomain = managerJmxDomain;
    }

    /** Returns the source ID relating to current replicator */
    public String getSourceId()
    {
        return sourceId;
    }
    
    /**
     * Accessor to {@link #sourceId}, correspond to the replicator ID
     * 
     * @param sourceId
     */
    public void setSourceId(String sourceId)
    {
        this.sourceId = sourceId;
    }

    /**
     * Accessor to the JMX implementation for monitorChecker
     * 
     * @return
     */
    public static String getJmxResourceMonitorName()
    {
        return jmxResourceMonitorName;
    }

    /**
     * Setter on the JMX replicator monitor space
     * 
     * @param jmxResourceMonitorName
     */
    public static void setJmxResourceMonitorName(String jmxResourceMonitorName)
    {
        TungstenReplicatorChecker.jmxResourceMonitorName = jmxResourceMonitorName;
    }
    
    /**
     * Accesssor to JMX implementation name for manager. classes in it (mbean
     * type name)
     * 
     * @return
     */
    public static String getJmxResourceManagerName()
    {
        return jmxResourceManagerName;
    }

    /**
     * Accesssor to JMX implementation name for manager. To set the manager name
     * found in configuration object
     * 
     */
    public static void setJmxResourceManagerName(String jmxResourceManagerName)
    {
        TungstenReplicatorChecker.jmxResourceManagerName = jmxResourceManagerName;
    }

}
