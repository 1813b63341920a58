/*
 * Keeps the cluster managers in step by turning local resource notifications, member departures
 * and flush calls into sync requests on a shared queue. A single background thread drains that
 * queue and sends each request, through the ServiceManager, to the ClusterManagementHandler of
 * every manager in the group. getInstance builds the one instance, whose constructor opens the
 * internal ServiceManager connection and reads the sync timeout; start must then be called to
 * launch the worker thread that runs run. Producers only enqueue through synchronize, while the
 * worker picks a handler by request type. completeRequest flags a request's outcome and moves
 * requests that want an acknowledgement to a separate ack queue.
 */
package com.soltavex.tungsten.manager.service;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.ManagerHeartbeat;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.directory.Directory;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.commons.patterns.fsm.Entity;
import com.soltavex.tungsten.commons.patterns.fsm.State;
import com.soltavex.tungsten.commons.patterns.fsm.StateChangeListener;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.common.EventAddress;
import com.soltavex.tungsten.manager.core.ActionResponseAggregator;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.core.SuccessCriterion;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.exception.ManagerException;
import com.soltavex.tungsten.manager.gcs.ClusterMembershipListener;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * This class defines a ClusterSynchronizationService
 */
public class ClusterSynchronizationService
        implements
            ResourceNotificationListener,
            ClusterMembershipListener,
            StateChangeListener,
            Runnable
{
    /** LOGGER */
    private static Logger                       logger               = Logger.getLogger(ClusterSynchronizationService.class);

    /**
     * FIFO shared by every producer thread and the worker. The no-argument LinkedBlockingQueue has
     * capacity Integer.MAX_VALUE, so put blocks only when that many requests are waiting. Being
     * static, it is shared by any instance and any thread started by start.
     */
    private static BlockingQueue<SyncRequest>   requestQueue         = new LinkedBlockingQueue<SyncRequest>();

    /**
     * Receives requests that asked for an acknowledgement, after a handler has marked them
     * completed or failed; nothing in this class takes from it.
     */
    private static BlockingQueue<SyncRequest>   ackQueue             = new LinkedBlockingQueue<SyncRequest>();

    /**
     * Set once by getInstance and never cleared.
     */
    private static ClusterSynchronizationService singletonInstance       = null;
    /**
     * Holds the thread from the latest start call; each call replaces it.
     */
    private static Thread                       serviceThread        = null;

    private ServiceManagerMBean                 serviceMgr           = null;
    /**
     * Id returned by serviceMgr.open in the constructor; every execute and takeFeedback call in
     * the handlers passes it.
     */
    private long                                connectionID         = 0;

    /**
     * Static start value of 1000, overwritten in the constructor by manager.sync.timeout, or by
     * 5000 when that property is unset. It is the execute timeout for configuration, flush and
     * member syncs.
     */
    private static long                         synchronizationTimeout = 1000;

    private static final String                 DEFAULT_TIMEOUT      = "5000";

    /**
     * Feeds only the debug line in synchronize, yet it is incremented on every successful put,
     * because format arguments are evaluated before logger.debug decides whether to log.
     */
    private int                                 putRequestCount           = 0;

    /**
     * Instantiates a new cluster synchronization service
     * 
     * @param serviceMgr
     * @throws ManagerException
     */
    private ClusterSynchronizationService(ServiceManagerMBean serviceMgr)
            throws ManagerException
    {
        this.serviceMgr = serviceMgr;

        TungstenProperties cprops = new TungstenProperties();
        // These two settings configure the internal connection opened below: an idle timeout of -1
        // and the list of event types it receives.
        cprops.setLong("IDLE_CONNECTION_TIMEOUT", -1);
        cprops.setProperty("RECEIVE_EVENTS",
                "ActionResponseEvent, ManagementExceptionEvent, ExceptionEvent");
        try
        {
            connectionID = serviceMgr.open(cprops);
            // Writes the static timeout, so the value read here applies to every later
            // configuration, flush and member sync.
            synchronizationTimeout = serviceMgr.getManagerProperties().getInt(
                    "manager.sync.timeout", DEFAULT_TIMEOUT, false);

            logger.info(String
                    .format("%s has started and is using connectionID=%d, sync timeout=%d",
                            getClass().getSimpleName(), connectionID,
                            synchronizationTimeout));
        }
        catch (Exception c)
        {
            // Any failure from open or from reading the property becomes an INITIALIZATION_ERROR.
            // getInstance then throws and leaves singletonInstance null, so a later call tries
            // construction again.
            throw new ManagerException(ManagerException.Type.INITIALIZATION_ERROR,
                    "Unable to open an internal connection to the ServiceManager, reason="
                            + c.getLocalizedMessage());
        }
    }

    /**
     * Returns the singleton instance
     * 
     * @param serviceMgr
     * @return
     * @throws ManagerException
     */
    public static synchronized ClusterSynchronizationService getInstance(
            ServiceManagerMBean serviceMgr) throws ManagerException
    {
        // The method is synchronized so concurrent first callers share one instance. Once that
        // instance exists, the serviceMgr argument of later calls is ignored.
        if (singletonInstance == null)
        {
            singletonInstance = new ClusterSynchronizationService(serviceMgr);
        }

        return singletonInstance;
    }

    /**
     * Queues a synchronization request of the given type
     * 
     * @param type
     * @param payload
     * @param withAck
     * @return the queued request
     * @throws ClusterManagerException
     */
    private SyncRequest synchronize(SyncRequest.SyncType type,
            Serializable payload, boolean withAck)
            throws ClusterManagerException
    {
        SyncRequest request = new SyncRequest(type, payload, withAck);

        try
        {
            // The worker thread takes this request later; the request is returned before any
            // handler has run on it.
            requestQueue.put(request);
            logger.debug(String.format(
                    "PUT: sync request %d of type=%s on queue",
                    ++putRequestCount, type));
        }
        catch (InterruptedException i)
        {
            // An interrupted put marks the request failed, queues its ack if it wants one, keeps
            // the interrupt and throws.
            if (request != null)
            {
                completeRequest(request, false);
            }
            Thread.currentThread().interrupt();
            throw new ClusterManagerException(String.format(
                    "Interrupted while queueing sync request of type=%s", type), i);
        }

        return request;
    }

    /**
     * Processes synchronization requests
     * 
     * @throws ClusterManagerException
     */
    private void processSynchronizationRequests()
            throws ClusterManagerException
    {
        // Each pass blocks on take, so the loop waits rather than spins. The loop's only exit is
        // the break that follows an interrupt.
        SyncRequest request = null;

        do
        {
            try
            {
                request = requestQueue.take();

                // Dispatch goes by request type. CONFIGURATION, FLUSH and MANAGER log a marker at
                // warn level when diagnostics are enabled, and DIRECTORY passes only the payload
                // to its handler.
                if (request.getType() == SyncRequest.SyncType.CONFIGURATION)
                {
                    if (ServiceManager.isDiagEnabled())
                        logger.warn("SYNC CONFIG");
                    syncConfigurations(request);
                }
                else if (request.getType() == SyncRequest.SyncType.DIRECTORY)
                {
                    mergeDirectories(request.getPayload());
                }
                else if (request.getType() == SyncRequest.SyncType.FLUSH)
                {
                    if (ServiceManager.isDiagEnabled())
                        logger.warn("SYNC FLUSH");
                    synchronizeAll(request);
                }
                else if (request.getType() == SyncRequest.SyncType.MANAGER)
                {
                    if (ServiceManager.isDiagEnabled())
                        logger.warn("SYNC MEMBER");
                    syncMember(request);
                }
                else
                {
                    // Any other SyncType constant lands here and is logged and dropped.
                    logger.warn(String.format(
                            "No synchronization available for resource type %s",
                            request.getType()));
                }
            }
            catch (InterruptedException i)
            {
                logger.info("Processing was interrupted...");
                break;
            }
            catch (Exception e)
            {
                // A handler failure, including a ClassCastException from a payload of the wrong
                // type, is logged with the request's type and payload. The loop then takes the
                // next request, so one bad request does not stop the worker.
                logger.warn(
                        String.format(
                                "Exception while processing synchronization request of type %s\npayload=%s\n",
                                request.getType(), request.getPayload()), e);
            }
        }
        while (request != null);
    }

    /**
     * Start resource
     */
    public void start()
    {
        // Each call starts another worker, named after the class, on the same static queues.
        serviceThread = new Thread(this, this.getClass().getSimpleName());
        serviceThread.start();
    }

    /**
     * Processes synchronization requests asynchronously
     */
    @Override
    public void run()
    {
        if (logger.isDebugEnabled())
            logger.debug("Starting " + this.getClass().getSimpleName());

        try
        {
            // Returns only after an interrupt. Throwable is caught so that even an Error ends the
            // thread with a log entry instead of propagating.
            processSynchronizationRequests();
        }
        catch (Throwable t)
        {
            logger.warn("Unexpected synchronization manager error", t);
        }

        if (logger.isDebugEnabled())
            logger.debug("Ending synchronization manager thread");
    }

    /**
     * Performs a configuration synchronization between all the members in the
     * group
     * 
     * @param request
     * @throws ClusterManagerException
     */
    protected void syncConfigurations(SyncRequest request)
            throws ClusterManagerException
    {
        Serializable payload = request.getPayload();
        // The wildcard member segment addresses ClusterManagementHandler on every manager in the
        // group; the other handlers build the same address.
        EventAddress addr = new EventAddress(serviceMgr, connectionID,
                String.format("resource://%s/*/ClusterManagementHandler",
                        serviceMgr.getGroupName()));
        RequestStatus status = null;

        // The do-while with retries++ < 5 allows up to six execute attempts. With the default
        // timeout of 5000, six failed statuses use 5000, 7000, 9000, 11000, 13000 and 15000,
        // sleeping 5000 before each raise. An exception is logged without sleeping or raising the
        // timeout. An interrupt during the sleep is caught as an Exception, so it costs one
        // attempt rather than ending the loop.
        int retries = 0;
        long timeoutToUse = synchronizationTimeout;

        do
        {
            try
            {
                status = serviceMgr.execute(connectionID, addr, "sync",
                        payload, SuccessCriterion.ANY_MEMBER, timeoutToUse,
                        false);

                if ((status != null)
                        && status.getStatus() == RequestStatus.Status.SUCCESS)
                {
                    // On success the request is acknowledged, if it asked for that, and the
                    // retries stop at once.
                    completeRequest(request, true);
                    return;
                }
                else
                {
                    logger.warn("SYNC REQUEST FAILED. SLEEPING 5 SECONDS BEFORE RETRY");
                    Thread.sleep(5000);
                    timeoutToUse += 2000;
                }
            }
            catch (Exception e)
            {
                logger.error(e, e);
            }
        }
        while (retries++ < 5);

        // After the attempts run out the request is marked failed. status still holds the last
        // value execute returned, so the message reports that status, or the NULL text when no
        // call returned one.
        if (status != null)
        {
            completeRequest(request, false);
            throw new ClusterManagerException(
                    String.format("sync configurations failed, reason:\n%s",
                            status.toString()));
        }
        else
        {
            completeRequest(request, false);
            throw new ClusterManagerException(
                    "sync configurations returned NULL status.");
        }
    }

    /**
     * Performs a synchronization between all the members in the group
     * 
     * @param request
     * @throws ClusterManagerException
     */
    protected void synchronizeAll(SyncRequest request)
            throws ClusterManagerException
    {
        EventAddress addr = new EventAddress(serviceMgr, connectionID,
                String.format("resource://%s/*/ClusterManagementHandler",
                        serviceMgr.getGroupName()));

        // Perform the member synchronization
        Map<String, Object> payload = new HashMap<String, Object>();
        try
        {
            RequestStatus status = serviceMgr.execute(connectionID, addr,
                    "flush", (Serializable) payload,
                    SuccessCriterion.ANY_MEMBER, synchronizationTimeout, false);

            // A null status raises a NullPointerException here, which the catch below wraps like
            // any other failure.
            if (status.getStatus() != RequestStatus.Status.SUCCESS)
                throw new ClusterManagerException(String
                        .format("synchronize all failed, reason:\n%s",
                                status.toString()));
        }
        catch (Exception e)
        {
            // The catch also receives the non-success exception thrown just above, so callers
            // always get a message carrying the address and the inner error.
            throw new ClusterManagerException(
                    String.format("synchronize all '%s' failed, reason=%s",
                            addr.getAddress(), e));
        }
    }

    /**
     * Performs a member synchronization between all the members in the group
     * 
     * @param request
     * @throws ClusterManagerException
     */
    protected void syncMember(SyncRequest request)
            throws ClusterManagerException
    {
        // Prepare the data
        TungstenProperties memberProperties = (TungstenProperties) request
                .getPayload();
        // The payload must be TungstenProperties holding resourceName and resourceState, as built
        // by leave. Any other type throws ClassCastException before anything is sent.
        Map<String, Object> eventData = new HashMap<String, Object>();

        // Set the source of the event
        eventData.put("sourceMemberName", serviceMgr.getMemberName());
        eventData.put("memberName",
                memberProperties.getString("resourceName"));
        eventData.put("state", memberProperties.getString("resourceState"));

        // The Address - We send this message to ALL managers
        EventAddress addr = new EventAddress(serviceMgr, connectionID,
                String.format("resource://%s/*/ClusterManagementHandler",
                        serviceMgr.getGroupName()));
        RequestStatus status = null;

        // Perform the member synchronization
        try
        {
            status = serviceMgr.execute(connectionID, addr, "membership",
                    (Serializable) eventData, SuccessCriterion.ANY_MEMBER,
                    synchronizationTimeout, false);

            // SUCCESS returns and FAIL throws. Any other status falls through, and the method
            // returns normally without an error.
            if (status.getStatus() == RequestStatus.Status.SUCCESS)
                return;
            else if (status.getStatus() == RequestStatus.Status.FAIL)
                throw new ClusterManagerException(String.format(
                        "sync member failed, reason:\n%s", status.toString()));
        }
        catch (Exception e)
        {
            // The catch also receives the FAIL exception thrown above. In that case, when the
            // status has an event ID, the request state is dumped to the log before the wrapped
            // exception is thrown.
            if ((status != null) && (status.getEventID() != null))
                logger.info(serviceMgr.dumpRequestState(status.getEventID()));

            throw new ClusterManagerException(String.format(
                    "sync member '%s' failed",
                    memberProperties.getString("resourceName")), e);
        }
    }

    /**
     * Sends the local directory to all members of the group to be merged
     * 
     * @param payload
     * @throws ClusterManagerException
     */
    protected void mergeDirectories(Object payload)
            throws ClusterManagerException
    {
        // The payload must be TungstenProperties holding a Directory under the directory key.
        TungstenProperties resourceProps = (TungstenProperties) payload;

        // Prepare the data
        Map<String, Object> eventData = new HashMap<String, Object>();
        Directory directory = (Directory) resourceProps.getObject("directory");

        eventData.put("sourceMemberName", serviceMgr.getMemberName());
        eventData.put("source", directory);

        // Prepare the channel destination
        EventAddress addr = new EventAddress(serviceMgr, connectionID,
                String.format("resource://%s/*/ClusterManagementHandler",
                        serviceMgr.getGroupName()));

        try
        {
            RequestStatus status = null;
            // Holding the directory's monitor during execute blocks any other code that
            // synchronizes on the same Directory until the send call returns.
            synchronized (directory)
            {
                // Unlike the other handlers, this call uses ALL_MEMBERS, a timeout of -1 and true
                // as its last flag.
                status = serviceMgr.execute(connectionID, addr, "merge",
                        (Serializable) eventData, SuccessCriterion.ALL_MEMBERS,
                        -1, true);
            }

            if (status.getStatus() == RequestStatus.Status.FAIL)
            {
                throw new ClusterManagerException(String.format(
                        "directory merge failed, reason:\n%s",
                        status.toString()));
            }

            // The feedback is fetched with the request ID and event ID carried by the returned
            // status; a null aggregator counts as a failed merge.
            ActionResponseAggregator fb = serviceMgr.takeFeedback(connectionID,
                    status.getEvent().getRequestID(), status.getEventID(), -1);

            if (fb == null)
            {
                throw new ClusterManagerException(String.format(
                        "directory merge at '%s' failed", addr.getAddress()));
            }
        }
        catch (Exception e)
        {
            // Every failure, including the two exceptions thrown above, is rewrapped with the
            // address and kept as the cause.
            throw new ClusterManagerException(String.format(
                    "directory merge at '%s' failed", addr.getAddress()), e);
        }
    }

    /**
     * Invoked to notify all listeners about a change in topology at a resource
     * {@inheritDoc}
     */
    @Override
    public void notify(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        // Heartbeats are dropped before the resource type is looked at.
        if (notification instanceof ManagerHeartbeat)
            return;

        ResourceType resourceType = notification.getResourceType();

        // The listed types never produce a sync request.
        switch (resourceType)
        {
            // No synchronization for these resource types
            case DATASERVER :
            case REPLICATOR :
            case MEMBER :
            case CLUSTER :
                break;
            default :
                try
                {
                    // Any other type maps to a SyncType by enum name. A type with no constant of
                    // the same name makes valueOf throw IllegalArgumentException, which is logged
                    // at info and dropped. A request that maps is queued without an
                    // acknowledgement.
                    SyncRequest.SyncType type = SyncRequest.SyncType
                            .valueOf(notification.getResourceType().toString());
                    Serializable payload = notification.getResourceProps();

                    synchronize(type, payload, false);
                }
                catch (Exception e)
                {
                    if (logger.isInfoEnabled())
                        logger.info(String.format(
                                String.format(
                                        "Ignoring synchronization request for type '%s', reason=%s",
                                        notification.getResourceType(), e)));
                }
        }
    }

    public void init(String type)
    {
    }

    /**
     * Queues a manager synchronization for the member that left
     * 
     * @param member
     */
    public void leave(String member)
    {
        try
        {
            // syncMember reads the member's name and state from properties; a member that left
            // is STOPPED.
            TungstenProperties memberProperties = new TungstenProperties();
            memberProperties.setString("resourceName", member);
            memberProperties.setString("resourceState", ResourceState.STOPPED.toString());
            // Queued without an acknowledgement; the worker later sends it as a MANAGER request
            // through syncMember.
            synchronize(SyncRequest.SyncType.MANAGER, memberProperties, false);
        }
        catch (ClusterManagerException c)
        {
            logger.error("Unable to initiate leave member, reason="
                    + c.getLocalizedMessage(), c);
        }
    }

    /**
     * Invoked to flush the state of this manager to the group
     * 
     * @return the queued request, or null if it could not be queued
     */
    public SyncRequest flushConfiguration()
    {
        try
        {
            // A FLUSH request has no payload, and the worker handles it with synchronizeAll. Null
            // is returned only when queueing was interrupted.
            return synchronize(SyncRequest.SyncType.FLUSH, null, false);
        }
        catch (ClusterManagerException c)
        {
            logger.error(
                    "Unable to initiate flush manager state, reason="
                            + c.getLocalizedMessage());

            return null;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.manager.gcs.ClusterMembershipListener#onNewMembership(java.util.Collection)
     */
    public void onNewMembership(Collection<ClusterManagerID> members)
    {
        // Only logs at debug level; no request is queued here.
        if (logger.isDebugEnabled())
            logger.debug(String.format(
                    "New membership %s, calling flush()", members));
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.manager.gcs.ClusterMembershipListener#onNewMember(com.soltavex.tungsten.manager.common.ClusterManagerID)
     */
    public void onNewMember(ClusterManagerID newMember)
    {
        // Only logs; newMember is dereferenced only when debug logging is on.
        if (logger.isDebugEnabled())
            logger.debug(String.format("New member %s, calling flush()",
                    newMember.getMemberName()));
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.commons.patterns.fsm.StateChangeListener#stateChanged(com.soltavex.tungsten.commons.patterns.fsm.Entity,
     *      com.soltavex.tungsten.commons.patterns.fsm.State,
     *      com.soltavex.tungsten.commons.patterns.fsm.State)
     */
    public void stateChanged(Entity entity, State oldState, State newState)
    {
        // Only logs; newState is dereferenced only when debug logging is on.
        if (logger.isDebugEnabled())
            logger.debug(String
                    .format("Add to state machine: Flushing state of this manager because we went to state '%s'",
                            newState.toString()));
    }

    /**
     * Marks the request as completed or failed and puts it on the
     * acknowledgement queue if it needs an acknowledgement
     * 
     * @param request
     * @param isCompleted
     */
    private void completeRequest(SyncRequest request, boolean isCompleted)
    {
        // Requests that did not ask for an acknowledgement are left untouched, and their completed
        // flag is never set.
        if (request.isNeedsAck())
        {
            request.setCompleted(isCompleted);

            // Loops until the put succeeds. An interrupt during put or during the one-second sleep
            // is swallowed and the put is retried, so the method never returns without queueing a
            // request that wants an acknowledgement.
            while (true)
            {
                try
                {
                    ackQueue.put(request);
                    return;
                }
                catch (InterruptedException i)
                {
                    logger.warn("Interrupted while queueing ack, Retrying in 1 second");
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }
            }
        }
    }
}
