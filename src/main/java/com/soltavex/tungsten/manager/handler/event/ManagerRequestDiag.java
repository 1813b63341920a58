package com.soltavex.tungsten.manager.handler.event;

import com.soltavex.tungsten.manager.core.ActionResponseAggregator;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.handler.ManagerRequestRingBuffer;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Provides diagnostics on the manager request/response communication stages.
 * This supports understanding the flow of requests/responses through the
 * manager layer.
 */

public class ManagerRequestDiag
{
    private static Logger                                      logger                       = Logger.getLogger(ManagerRequestDiag.class);

    /**
     * Each tracker field stays null until init or getInstance runs the constructor, so every track
     * method needs one of those calls first.
     */
    private static ManagerRequestRingBuffer<EventMap>          gcReceivedEventTracker       = null;
    private static ManagerRequestRingBuffer<EventMap>          dispatchedEventTracker       = null;
    private static ManagerRequestRingBuffer<Event>             receivedEventExceptionTracker = null;
    private static ManagerRequestRingBuffer<Event>             executedRequestTracker       = null;
    private static ManagerRequestRingBuffer<AbortedRequest>    abortedRequestTracker        = null;
    private static ManagerRequestRingBuffer<AbortedRequest>    failedRequestTracker         = null;
    private static ManagerRequestRingBuffer<Event>             asyncReturnTracker           = null;
    private static ManagerRequestRingBuffer<RequestStatus>     timedOutRequestTracker       = null;
    private static ManagerRequestRingBuffer<ActionEventTracker> handledEventTracker           = null;
    private static ManagerRequestRingBuffer<ActionResponseEvent> sentResponseTracker          = null;
    private static ManagerRequestRingBuffer<EventMap>          receivedResponseTracker      = null;
    private static ManagerRequestRingBuffer<ActionResponseAggregator> allocateAggregatorTracker    = null;
    private static ManagerRequestRingBuffer<EventMap>          aggregatedResponseTracker    = null;
    private static ManagerRequestRingBuffer<ActionResponseAggregator> purgedResponseTracker        = null;
    private static ManagerRequestRingBuffer<ActionResponseEvent> orphanedResponseTracker       = null;
    private static ManagerRequestRingBuffer<ActionResponseAggregator> committedResponseTracker     = null;
    private static ManagerRequestRingBuffer<RequestStatus>     completedRequestTracker      = null;

    private static ManagerRequestDiag                          _instance                    = null;
    private static int                                         DEFAULT_CAPACITY             = 1000;

    /**
     * Only buffers registered through addTracker are seen by trackRequest, dumpRequests,
     * dumpAllRequests and listTrackerStages. The TreeMap keyed by stage ID makes those reports
     * list stages in stage ID order.
     */
    private static Map<Integer, ManagerRequestRingBuffer<?>> trackers;

    static
    {
        trackers = new TreeMap<Integer, ManagerRequestRingBuffer<?>>();
    }

    /**
     * Private, so trackers are only built through init. Every tracker gets the same capacity, and
     * each call reassigns all of the static tracker fields.
     */
    private ManagerRequestDiag(int trackerCapacity)
    {
        gcReceivedEventTracker = new ManagerRequestRingBuffer<EventMap>(
                ManagerRequestStage.gc_receive_event, trackerCapacity);
        dispatchedEventTracker = new ManagerRequestRingBuffer<EventMap>(
                ManagerRequestStage.dispatched_event, trackerCapacity);
        receivedEventExceptionTracker = new ManagerRequestRingBuffer<Event>(
                ManagerRequestStage.received_event_exception, trackerCapacity);
        executedRequestTracker = new ManagerRequestRingBuffer<Event>(
                ManagerRequestStage.send_event, trackerCapacity);
        abortedRequestTracker = new ManagerRequestRingBuffer<AbortedRequest>(
                ManagerRequestStage.aborted, trackerCapacity);
        failedRequestTracker = new ManagerRequestRingBuffer<AbortedRequest>(
                ManagerRequestStage.failed, trackerCapacity);
        asyncReturnTracker = new ManagerRequestRingBuffer<Event>(
                ManagerRequestStage.async_return, trackerCapacity);
        timedOutRequestTracker = new ManagerRequestRingBuffer<RequestStatus>(
                ManagerRequestStage.timeout, trackerCapacity);
        handledEventTracker = new ManagerRequestRingBuffer<ActionEventTracker>(
                ManagerRequestStage.handled, trackerCapacity);
        sentResponseTracker = new ManagerRequestRingBuffer<ActionResponseEvent>(
                ManagerRequestStage.responded, trackerCapacity);
        receivedResponseTracker = new ManagerRequestRingBuffer<EventMap>(
                ManagerRequestStage.received_response, trackerCapacity);
        allocateAggregatorTracker = new ManagerRequestRingBuffer<ActionResponseAggregator>(
                ManagerRequestStage.allocate_aggregator, trackerCapacity);
        aggregatedResponseTracker = new ManagerRequestRingBuffer<EventMap>(
                ManagerRequestStage.aggregated_response, trackerCapacity);
        purgedResponseTracker = new ManagerRequestRingBuffer<ActionResponseAggregator>(
                ManagerRequestStage.purged, trackerCapacity);
        orphanedResponseTracker = new ManagerRequestRingBuffer<ActionResponseEvent>(
                ManagerRequestStage.orphan, trackerCapacity);
        committedResponseTracker = new ManagerRequestRingBuffer<ActionResponseAggregator>(
                ManagerRequestStage.committed, trackerCapacity);
        completedRequestTracker = new ManagerRequestRingBuffer<RequestStatus>(
                ManagerRequestStage.completed, trackerCapacity);
    }

    /**
     * Initialize the diagnostics tracking mechanism with the specified capacity.
     * 
     * @param trackerCapacity the capacity of each tracker
     */
    public static void init(int trackerCapacity)
    {
        // Only the first call takes effect. A later call with another capacity is ignored and does
        // not resize the existing trackers.
        if (_instance != null)
            // Diag object already initialized.
            return;

        logger.info(String.format(
                "INITIALIZING %s WITH A CAPACITY OF %d EVENTS",
                ManagerRequestDiag.class.getSimpleName(), trackerCapacity));
        _instance = new ManagerRequestDiag(trackerCapacity);
    }

    /**
     * Lazily creates the instance with DEFAULT_CAPACITY (1000 events per tracker) when init has
     * not been called yet.
     */
    public static ManagerRequestDiag getInstance()
    {
        if (_instance == null)
        {
            logger.info(String.format(
                    "INITIALIZING %s WITH A CAPACITY OF %d EVENTS",
                    ManagerRequestDiag.class.getSimpleName(), DEFAULT_CAPACITY));
            init(DEFAULT_CAPACITY);
        }

        return _instance;
    }

    /**
     * Track the specified event as it is being received by the GCS subsystem.
     * 
     * @param event the event being received by the GCS subsystem
     */
    public static void trackGcReceivedEvent(Event event)
    {
        // Events are grouped by the (connectionID, requestID) pair. The first event for a pair
        // opens a new EventMap in the ring buffer, and later ones are appended to that same map
        // instead of taking another slot.
        EventMap eventMap = gcReceivedEventTracker.getRequest(
                event.getConnectionID(), event.getRequestID());

        if (eventMap == null)
        {
            eventMap = new EventMap(event);
            gcReceivedEventTracker.add(eventMap);
        }
        else
            eventMap.add(event);
    }

    /**
     * Track the specified event as it is being dispatched by the request
     * queues.
     * 
     * @param event the event being dispatched by the request queues
     */
    public static void trackDispatchedEvent(Event event)
    {
        // Same grouping as the received stage: one EventMap per (connectionID, requestID), with
        // repeats appended to it.
        EventMap eventMap = dispatchedEventTracker.getRequest(
                event.getConnectionID(), event.getRequestID());

        if (eventMap == null)
        {
            eventMap = new EventMap(event);
            dispatchedEventTracker.add(eventMap);
        }
        else
            eventMap.add(event);
    }

    /**
     * Track the specified event if there was an exception while receiving the
     * event.
     * 
     * @param event the event being received
     */
    public static void trackDispatchedEventException(Event event)
    {
        // Unlike the dispatched stage, each failing event takes its own slot here rather than
        // being grouped by request.
        receivedEventExceptionTracker.add(event);
    }

    /**
     * Track the specified action event being sent.
     * 
     * @param event the event being tracked
     */
    public static void trackSendActionEvent(Event event)
    {
        executedRequestTracker.add(event);
    }

    /**
     * Track the specified aborted request.
     * 
     * @param abortedRequest the request is aborted
     */
    public static void trackAbortedRequest(AbortedRequest abortedRequest)
    {
        abortedRequestTracker.add(abortedRequest);
    }

    /**
     * Track the specified failed request.
     * 
     * @param abortedRequest the request that failed
     */
    public static void trackFailedRequest(AbortedRequest abortedRequest)
    {
        failedRequestTracker.add(abortedRequest);
    }

    /**
     * Track the specified async return event.
     * 
     * @param returnEvent an event returning from an async call
     */
    public static void trackAsyncReturn(Event returnEvent)
    {
        asyncReturnTracker.add(returnEvent);
    }

    /**
     * Track the specified request containing the timed out request.
     * 
     * @param timedOutRequest the timed out request
     */
    public static void trackTimedOutRequest(RequestStatus timedOutRequest)
    {
        timedOutRequestTracker.add(timedOutRequest);
    }

    /**
     * Track the specified event containing an action that is being handled.
     * 
     * @param handledEvent the handled event containing an action
     */
    public static void trackHandledEvent(ActionEventTracker handledEvent)
    {
        handledEventTracker.add(handledEvent);
    }

    /**
     * Track the response for the specified request.
     * 
     * @param responseEvent the response to the request
     */
    public static void trackSentResponse(ActionResponseEvent responseEvent)
    {
        sentResponseTracker.add(responseEvent);
    }

    /**
     * Track the received response event.
     * 
     * @param responseEvent the received response event
     */
    public static void trackReceivedResponse(ActionResponseEvent responseEvent)
    {
        // Several responses to one request end up in a single EventMap keyed by the request's
        // connection and request IDs.
        EventMap s = receivedResponseTracker.getRequest(
                responseEvent.getConnectionID(), responseEvent.getRequestID());

        if (s == null)
        {
            s = new EventMap(responseEvent);
            receivedResponseTracker.add(s);
        }
        else
            s.add(responseEvent);
    }

    /**
     * Track the allocated aggregator.
     * 
     * @param agg the response aggregator
     */
    public static void trackAllocateAggregator(ActionResponseAggregator agg)
    {
        allocateAggregatorTracker.add(agg);
    }

    /**
     * Track the aggregated response.
     * 
     * @param aggResponse the aggregated response
     */
    public static void trackAggregatedResponse(Event aggResponse)
    {
        // Grouped per (connectionID, requestID) like received responses, so repeated aggregated
        // responses for a request share one entry.
        EventMap s = aggregatedResponseTracker.getRequest(
                aggResponse.getConnectionID(), aggResponse.getRequestID());

        if (s == null)
        {
            s = new EventMap(aggResponse);
            aggregatedResponseTracker.add(s);
        }
        else
            s.add(aggResponse);
    }

    /**
     * Track the purged response.
     * 
     * @param purgedResponse the purged response
     */
    public static void trackPurgedResponse(ActionResponseAggregator purgedResponse)
    {
        purgedResponseTracker.add(purgedResponse);
    }

    /**
     * Track the orphaned response.
     * 
     * @param orphanedResponse the orphaned response
     */
    public static void trackOrphanedResponse(ActionResponseEvent orphanedResponse)
    {
        orphanedResponseTracker.add(orphanedResponse);
    }

    /**
     * Track the commit response.
     * 
     * @param committedResponse the commit response
     */
    public static void trackCommittedResponse(ActionResponseAggregator committedResponse)
    {
        committedResponseTracker.add(committedResponse);
    }

    /**
     * Track the completed request status.
     * 
     * @param completedRequestStatus the completed request status
     */
    public static void trackCompletedRequest(
            RequestStatus completedRequestStatus)
    {
        completedRequestTracker.add(completedRequestStatus);
    }

    public static void addTracker(ManagerRequestRingBuffer<?> tracker)
    {
        // Keyed by stage ID, so registering a second buffer for the same stage replaces the first
        // one in every report.
        trackers.put(tracker.getStage().getStageID(), tracker);
    }

    /**
     * Returns general request tracking information for the particular request
     * within the cluster.
     * 
     * @param memberName the name of the cluster member name
     * @param connectionID the connection ID info
     * @param requestID the request ID info
     */
    public static String trackRequest(String memberName, long connectionID,
            long requestID)
    {
        StringBuilder info = new StringBuilder();

        info.append(String
                .format("\nMEMBER %s: TRACKING FOR REQUEST(%d, %d)\n",
                        memberName, connectionID, requestID));
        info.append("=================================================================\n");

        // Only stages holding an entry for this (connectionID, requestID) appear in the output. A
        // request found nowhere yields just the header and the rule lines.
        for (ManagerRequestRingBuffer<?> tracker : trackers.values())
        {
            Object request = tracker.getRequest(connectionID, requestID);

            if (request != null)
            {
                info.append(String.format("\n%s\n{\n", tracker.getStage()
                        .toString()));
                info.append(request == null ? "\n" : String.format("\n%s\n",
                        request.toString()));
                info.append(String.format("} %s;\n", tracker.getStage()
                        .toString()));
            }
        }

        info.append("\n=================================================================\n");

        return info.toString();
    }

    /**
     * Dumps the contents of the given stage. Valid stage names are the names
     * of the {@link ManagerRequestStage} constants.
     * 
     * @param stageID the stage whose contents will be reported
     */
    public static String dumpRequests(String stageID)
    {
        // The name must match a ManagerRequestStage constant exactly, or valueOf throws
        // IllegalArgumentException. The stage must also have been registered through addTracker,
        // since get returns null otherwise.
        ManagerRequestStage stage = ManagerRequestStage.valueOf(stageID);

        return trackers.get(stage.getStageID()).toString();
    }

    /**
     * Dumps the contents of the diagnostics ring buffers.
     */
    public static void dumpAllRequests()
    {
        // generate the command-line output
        for (ManagerRequestRingBuffer<?> tracker : trackers.values())
            System.out.println(tracker.toString());
    }

    /**
     * Returns the string representation of all the stages currently being
     * tracked.
     */
    public static String listTrackerStages()
    {
        // One stage name per line, in stage ID order, listing only stages registered through
        // addTracker.
        StringBuilder buf = new StringBuilder();

        for (ManagerRequestRingBuffer<?> tracker : trackers.values())
            buf.append(String.format("%s\n", tracker.getStage().toString()));

        return buf.toString();
    }
}
