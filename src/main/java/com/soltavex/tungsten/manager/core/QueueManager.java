/*
 * Tracks client connections, each with its own ResponseQueue, and a ResponseContext for each
 * request still waiting on replies from cluster members. A client opens a connection, gets an
 * EventIdentifier, and registers a context that holds an ActionResponseAggregator. Incoming action
 * events and member responses, plus membership changes, lower the aggregator's waiting count. When
 * the count reaches zero the aggregator is committed onto the connection's queue, where
 * takeFeedback polls for it and then removes the context. State is guarded by three kinds of
 * monitor: this manager, the event-to-context map, and each individual response queue.
 */
package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.exception.ConnectionException;
import com.soltavex.tungsten.manager.gcs.ClusterMembershipListener;
import com.soltavex.tungsten.manager.handler.ClusterManagementHandler;
import com.soltavex.tungsten.manager.handler.event.AbortedRequest;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;
import com.soltavex.tungsten.manager.handler.event.ActionResponseEvent;
import com.soltavex.tungsten.manager.handler.event.EventIdentifier;
import com.soltavex.tungsten.manager.handler.event.ManagerRequestDiag;

import java.io.Serializable;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Registered as a membership listener so that cluster view changes can complete requests whose
 * remaining respondents have left the view.
 */
public class QueueManager implements ClusterMembershipListener
{
	static Logger                                logger                 = Logger
			                                                                    .getLogger(QueueManager.class);
	/**
	 * Seeded from the wall clock in the constructor and incremented before each use in open. A
	 * manager started at time T hands out T+1, then T+2, and so on.
	 */
	private long                                 nextConnectionID;
	long                                         lastCleanup            = System
			                                                                    .currentTimeMillis();
	private long                                 cleanupPeriod;
	/**
	 * 2 * 60 * 1000 = 120000, which is two minutes if read as milliseconds. It is used when
	 * CLEANUP_PERIOD is absent or cannot be parsed.
	 */
	private static final long                    cleanupPeriodDefault   = 2 * 60 * 1000;
	long                                         lastReport             = 0L;
	/**
	 * Passing this value (-1) as the timeout to takeFeedback selects its wait-without-end branch.
	 */
	public static final long                     NO_TIMEOUT             = -1;
	public static final String                   CLEANUP_PERIOD         = "CLEANUP_PERIOD";

	/**
	 * Read and advanced only through the synchronized getNextLocalEventID, so each local index is
	 * issued once per manager. The diagnostic bit sets use these indexes after an int cast.
	 */
	private long                                 nextLocalEventID       = 0;
	/**
	 * Keyed by connection id. open, close and setConnectionProperties reach it under this
	 * manager's monitor.
	 */
	private Map<Long, ResponseQueue>             connectionToResponseQueueMap;
	/**
	 * A TreeMap with no comparator, so EventIdentifier keys must be mutually comparable. Several
	 * paths lock on the map object itself rather than on the manager.
	 */
	private Map<EventIdentifier, ResponseContext> eventIdentifierToResponseContextMap;
	private ServiceManager                       serviceMgr             = null;
	/**
	 * Both counters are static, so they are shared by every QueueManager. They only advance inside
	 * debug-level log calls, because the ++ sits in the format arguments.
	 */
	private static long                          unsolicitedEventCount  = 0;
	private static long                          purgedEventCount       = 0;

	// For diag tracking.
	private BitSet                               requestsOutstanding    = new BitSet();
	/**
	 * Local indexes of committed responses that removeResponseContext pulled off a queue because
	 * the caller had already stopped waiting.
	 */
	private BitSet                               purged                 = new BitSet();
	/**
	 * Local indexes of responses that arrived after their context was gone.
	 */
	private BitSet                               orphaned               = new BitSet();
	/**
	 * Set from the manager.error.diag property. It is separate from the static
	 * ServiceManager.isDiagEnabled() switch that gates the ManagerRequestDiag tracking.
	 */
	private boolean                              diagEnabled            = false;

	public QueueManager(ServiceManager serviceMgr,
			TungstenProperties managerProperties)
	{
		this.serviceMgr = serviceMgr;
		this.connectionToResponseQueueMap = new TreeMap<Long, ResponseQueue>();
		this.eventIdentifierToResponseContextMap = new TreeMap<EventIdentifier, ResponseContext>();
		// We use milliseconds from the epoch as our base.
		nextConnectionID = System.currentTimeMillis();
		cleanupPeriod = cleanupPeriodDefault;

		// Use properties to turn on diagnostics.
		diagEnabled = managerProperties
				.getBoolean("manager.error.diag");
		
		// CLEANUP_PERIOD is read as a string and parsed by hand, so any malformed value can fall
		// back to the default.
		String stringValue = managerProperties.getString(CLEANUP_PERIOD);

		if (stringValue != null)
		{
			try
			{
				logger.debug("Requested cleanup period " + stringValue);
				// Any Throwable from parsing, for example a NumberFormatException for "2m", is
				// caught below and the default is restored.
				cleanupPeriod = Long.parseLong(stringValue);
			}
			catch (Throwable t)
			{
				logger
						.warn("Invalid value for CLEANUP_PERIOD using default value of "
								+ cleanupPeriodDefault);
				cleanupPeriod = cleanupPeriodDefault;
			}
		}
		else
		{
			logger.debug("Using default cleanup period of " + cleanupPeriod);
			// The full property set is logged only on the default path, where CLEANUP_PERIOD was
			// not supplied.
			logger.debug("TungstenProperties:\n"
					+ managerProperties.toString());
		}
	}

	/**
	 * Throws CONNECTION_NOT_FOUND when the id was never opened or has already been closed.
	 */
	public synchronized void setConnectionProperties(long connectionID,
			TungstenProperties connectionProperties) throws ConnectionException
	{
		this.getResponseQueueU(connectionID).setProperties(connectionProperties);
	}

	public synchronized long open(TungstenProperties connectionProperties)
			throws ConnectionException
	{
		// The increment happens before the id is used, so the clock value captured in the
		// constructor is never handed out itself.
		nextConnectionID++;
		if (logger.isDebugEnabled())
			logger.debug("Attempting to create new connection with id: "
					+ nextConnectionID);
		// Guards against reusing an id whose queue is still registered. The caller must close that
		// connection before an open can succeed with that id.
		if (connectionToResponseQueueMap.containsKey(nextConnectionID))
		{
			throw new ConnectionException(
					ConnectionException.Type.CONNECTION_ALREADY_EXISTS,
					"A connection with the id: " + nextConnectionID
							+ " was found please close this connection");
		}

		ResponseQueue responseQueue = new ResponseQueue(nextConnectionID,
				connectionProperties);
		connectionToResponseQueueMap.put(responseQueue.getConnectionID(),
				responseQueue);
		return nextConnectionID;
	}

	/**
	 * Closing an unknown or already closed id throws instead of being ignored.
	 */
	public synchronized void close(long connectionID) throws ConnectionException
	{
		if (!connectionToResponseQueueMap.containsKey(connectionID))
		{
			throw new ConnectionException(
					ConnectionException.Type.CONNECTION_NOT_FOUND, String
							.format("Connection not found with connectionID=%d",
									connectionID));
		}
		serviceMgr.decrementStatistics("CONNECTIONS CLOSED");
		// Removes the queue and every context belonging to the connection, so responses arriving
		// later for its requests become orphans.
		removeResponseQueueU(connectionID);
	}

	/**
	 * Not synchronized itself; uniqueness of the local index comes from the synchronized
	 * getNextLocalEventID.
	 */
	public EventIdentifier getNextEventIdentifier(long connectionID,
			long clientRequestID)
	{
		EventIdentifier nextEventIdentifier = new EventIdentifier(connectionID,
				clientRequestID, getNextLocalEventID(), serviceMgr
						.getClusterManagerID());
		return nextEventIdentifier;
	}

	/**
	 * Must run before the request's events come back. Otherwise onMyActionEvent and
	 * onActionResponse find no context and drop the event.
	 */
	public void createResponseContext(long connectionID,
			ActionEvent originalRequest, List<ClusterManagerID> memberList)
	{
		ResponseContext responseContext = new ResponseContext(connectionID,
				serviceMgr.getMemberName(), originalRequest, memberList);

		if (ServiceManager.isDiagEnabled())
		{
			ManagerRequestDiag.trackAllocateAggregator(responseContext.actionResponseAggregator);
		}
		
		// Only the map's own monitor is taken here, so registration does not wait on this
		// manager's monitor.
		synchronized (eventIdentifierToResponseContextMap)
		{
			eventIdentifierToResponseContextMap.put(originalRequest
					.getEventID(), responseContext);
		}

		if (logger.isDebugEnabled())
			logger.debug(String
					.format("Response context created for connection %d, eventLocalIndex=%d, handlerAddress=%s, actionString=%s",
							connectionID, originalRequest.getEventID()
									.getLocalIndex(), originalRequest
									.getDestinationAddress(), originalRequest
									.getActionString()));
	}

	// Return a label for a thread processing a request that is easy to display
	// in thread dumps.
	private String getThreadLabel(EventIdentifier requestIdentifier)
	{
		// For a member named m1, connection 7 and client request 3, this yields wait_for_m1_7_3.
		return String.format("wait_for_%s_%d_%d", requestIdentifier
				.getClusterManagerID().getMemberName(), requestIdentifier
				.getConnectionID(), requestIdentifier.getClientRequestID());
	}

	/**
	 * Blocks until the aggregator for requestIdentifier is committed to the connection's queue, or
	 * until the deadline passes. It then always removes the request's context. It returns the
	 * aggregator, or null on timeout. A closed connection raises ConnectionException.
	 */
	public ActionResponseAggregator takeFeedback(long connectionID,
			long clientRequestID, EventIdentifier requestIdentifier, long timeout) throws ConnectionException
	{
		// Mark this thread so we can easily tell which requests are in
		// progress in thread dumps.
		Thread.currentThread().setName(getThreadLabel(requestIdentifier));
		
		// Wait for response.
		ActionResponseAggregator response = null;
		// Looked up once up front; if the connection is already closed, this throws before any
		// waiting starts.
		ResponseQueue responseQueue = getResponseQueueU(connectionID);
		if (logger.isDebugEnabled())
			logger.debug(String.format(
					"Taking feedback for connection=%d, timeout=%d, request=%s",
					connectionID, timeout, requestIdentifier));

		long endTime;

		// A positive timeout becomes an absolute deadline, so 5000 gives now+5000. Long.MAX_VALUE
		// and -1 wait without end. Zero and other negatives give a deadline of now.
		if (timeout > 0 && timeout != Long.MAX_VALUE)
		{
			endTime = System.currentTimeMillis() + timeout;
			// If now+timeout wraps past Long.MAX_VALUE it turns negative, and waiting without end
			// is used instead.
			if (endTime <= 0)
				endTime = Long.MAX_VALUE; // Watch for overflow.
		}
		else if (timeout == Long.MAX_VALUE)
		{
			// "infinite" value, wait forever ;)
			endTime = Long.MAX_VALUE;
		}
		else if (timeout == -1)
		{
			// never time out
			endTime = Long.MAX_VALUE;
		}
		else
		{
			// no time out
			endTime = System.currentTimeMillis();
		}

		// Each wait lasts at most one second, so the queue is re-polled at least once a second
		// even if no notification arrives.
		long waitTime = 1000;
		long timesPolled = 0;
		// A do-while makes at least one poll happen even when the deadline is already past. A
		// timeout of -5 therefore polls, waits up to one second, then leaves.
		do
		{
			synchronized (responseQueue)
			{
				// pollFeedback takes the matching aggregator off the queue, so a found response is
				// delivered only once.
				response = pollFeedback(connectionID, requestIdentifier);
				timesPolled++;
				// With diagnostics on, a warning is printed and state dumped on every tenth empty
				// poll, roughly every ten seconds at the one-second wait.
				if (ServiceManager.isDiagEnabled() && timesPolled % 10 == 0)
				{
					String message = String
							.format(
									"WARNING: NO RESPONSE FOR %d SECONDS FOR REQUEST %d %d",
									timesPolled, connectionID,
									requestIdentifier.getClientRequestID());
					System.out.println(message);
					serviceMgr.dumpStateForDiag(requestIdentifier.getConnectionID(), requestIdentifier.getClientRequestID());
				}
				
				// Leaving while still holding the queue monitor is fine: the synchronized block
				// releases it on exit.
				if (response != null)
					break;

				// A zero timeout gives one non-blocking poll. Leaving the loop here lets the
				// cleanup after it remove the context outside the queue monitor.
				if (timeout == 0)
				{
					// clean up resources after the loop
					break;
				}
				
				// Wait at most 1000 ms. This prevents us from getting "stuck"
				// in lengthy waits if we miss a notify.
				try
				{
					// wait releases the queue monitor, so a committer can add the response while
					// this thread sleeps.
					responseQueue.wait(waitTime);
				}
				catch (InterruptedException i)
				{
					// Interruption ends the wait with a ConnectionException. The context is then
					// not removed by this call.
					throw new ConnectionException(
							"Interrupted while waiting for response");
				}
				finally
				{
					// Notify any other threads waiting on this queue.
					responseQueue.notifyAll();
				}

			}
		}
		while (System.currentTimeMillis() < endTime);
		// Zero timeouts are expected to miss often, so only a real timeout is reported and
		// recorded as an aborted request.
		if (response == null && timeout != 0)
		{
			if (logger.isDebugEnabled() || ServiceManager.isDiagEnabled())
			{
				String message = String
						.format(
								"DID NOT GET A RESPONSE WITHIN %d MS, REMOVING CONTEXT FOR REQUEST %d %d",
								timeout, connectionID, requestIdentifier
										.getClientRequestID());
				System.out.println(message);
				ManagerRequestDiag.trackAbortedRequest(new AbortedRequest(
						connectionID, clientRequestID, new Exception(message)));
			}
		}
		// clean up the DS if we awoke after the event has been committed or the
		// caller times out and the event is still waiting to be committed
		removeResponseContext(requestIdentifier);
		// Null here means the deadline passed without a committed response; the context has
		// already been dropped.
		return response;
	}

	// Respond to notice that action request was received.
	public synchronized void onMyActionEvent(ActionEvent actionEvent,
			Collection<ClusterManagerID> clusterManagerIDs)
	{
		// Start by finding response context for the event.
		EventIdentifier requestIdentifier = actionEvent.getEventID();

		// For diag.
		if (diagEnabled)
			requestsOutstanding
					.set((int) actionEvent.getEventID().getLocalIndex());

		// Connect this to the response aggregator.
		ResponseContext responseContext = this.eventIdentifierToResponseContextMap
				.get(requestIdentifier);

		// No context means the request was never registered here or was already removed by
		// takeFeedback or close, so the event is ignored.
		if (responseContext == null)
		{
			if (logger.isDebugEnabled())
			{
				String msg = "Could not find response context for the request:"
						+ requestIdentifier + "\nHash: "
						+ requestIdentifier.hashCode();
				logger.debug(msg);
			}
			return;
		}

		// Check for zero responses to wait for.
		long expectedResponses = responseContext.actionResponseAggregator
				.getWaiting();
		// The debug output lists the respondents the aggregator still expects.
		if (logger.isDebugEnabled())
			logger
					.debug(String
							.format(
									"Expecting %d responses for connectionID=%s, handlerAddress=%s, actionString=%s\nfrom members=%s\n",
									responseContext.actionResponseAggregator
											.getWaiting(), actionEvent
											.getSourceConnectionID(),
									actionEvent.getDestinationAddress(),
									actionEvent.getActionString(),
									responseContext.actionResponseAggregator
											.getRespondents()));

		// With no member responses to wait for, the request is complete on arrival and is
		// committed at once. Otherwise onActionResponse or onNewMembership drive the commit.
		if (expectedResponses == 0)
		{
			// Place this in our response queue.
			commitActionResponse(requestIdentifier);
			return;
		}
	}

	public synchronized void onActionResponse(ActionResponseEvent actionResponse)
	{
		// Find the original request.
		EventIdentifier eventId = actionResponse.getRequestEventId();
		
		// DIAG provide extensive diag if requested, typically in response
		// to failures that we can't reproduce
		if (ServiceManager.isDiagEnabled())
			ManagerRequestDiag.trackReceivedResponse(actionResponse);

		// Only checked when assertions are enabled; otherwise a null id would surface later in the
		// map lookup.
		assert eventId != null : "Should never have a null eventID";

		// DIAG Update diagnostics tracking what requests we are waiting for.
		if (diagEnabled)
			requestsOutstanding.clear((int) eventId.getLocalIndex());

		if (logger.isDebugEnabled())
			logger
					.debug("#### PROCESSING RESPONSE, EVENTID="
							+ actionResponse.getRequestEventId()
									.getLocalIndex());
		// Runs under this manager's monitor, so it cannot interleave with onMyActionEvent or
		// removeResponseContext.
		ResponseContext responseContext = this.eventIdentifierToResponseContextMap
				.get(eventId);

		// The context was removed or never created, so nobody is waiting. The response is counted
		// and dropped.
		if (responseContext == null)
		{
			// If we cannot come up with a response context it means this
			// response came in too late and we no longer have anyone to
			// send it to. (It's an orphan in this case.)
			if (ServiceManager.isDiagEnabled())
				ManagerRequestDiag.trackOrphanedResponse(actionResponse);

			// DIAG track orphaned responses.
			if (diagEnabled)
				orphaned
						.set((int) actionResponse.getRequestEventId()
								.getLocalIndex());

			// Only advances the shared orphan counter when debug logging is on.
			reportUnsolicitedResponseCount(eventId.getConnectionID(),
					eventId.getLocalIndex());
			if (logger.isDebugEnabled())
				logger
						.debug(String
								.format(
										"No response context found for eventID=%s, actionResponseAggregator=%s",
										eventId, actionResponse));
			return;
		}

		// The connection is taken from the original request held by the aggregator, not from the
		// response.
		long connectionID = responseContext.actionResponseAggregator
				.getActionEvent().getSourceConnectionID();

		assert connectionID > 0 : "Response received for "
				+ "an event which is not associated with a connectionID"
				+ "\nResponse=" + actionResponse.toString();

		// Fetched for the assertion below; commitActionResponse performs its own lookup.
		ResponseQueue responseQueue = this.connectionToResponseQueueMap
				.get(connectionID);

		assert responseQueue != null : String
				.format(
						"Response received for an event which is not associated with a response queue\nResponse=%s\n",
						actionResponse);

		// Check whether we are done and put response on queue if so.
		if (responseContext.actionResponseAggregator
				.processResponseEvent(actionResponse) == 0)
		{
			if (logger.isDebugEnabled())
				logger
						.debug(String
								.format(
										"COMMIT: Received FLUSH responses for handlerAddress=%s, actionString=%s\n",
										responseContext.actionResponseAggregator
												.getActionEvent()
												.getDestinationAddress(),
										responseContext.actionResponseAggregator
												.getActionEvent()
												.getActionString()));
			// processResponseEvent returns how many responses are still awaited. With three
			// members, the third response brings it to 0 and triggers the commit; responses before
			// that only update the aggregator.
			commitActionResponse(eventId);
		}
	}

	/**
	 * New membership indicates that some component of our cluster has changed
	 * state. Go through waiting events and check if they are completed by
	 * downing the relevant responses.
	 */
	public void onNewMembership(Collection<ClusterManagerID> members)
	{
		/*
		 * This logic goes through waiting event responses and checks if they are
		 * affected by membership change. We do need to track which events need
		 * to be committed so that you do a commit once outside the
		 * synchronized clause.
		 */
		Vector<EventIdentifier> completedActionEventIDs = new Vector<EventIdentifier>();
		// Contexts are scanned under the map lock, but the completed ids are committed after the
		// lock is released.
		synchronized (eventIdentifierToResponseContextMap)
		{
			for (EventIdentifier eventID : eventIdentifierToResponseContextMap
					.keySet())
			{
				ResponseContext responseContext = eventIdentifierToResponseContextMap
						.get(eventID);
				// Each aggregator recomputes its waiting count against the new member set; members
				// no longer present stop being waited on.
				long waiting = responseContext.actionResponseAggregator
						.processNewMembership(members);
				if (waiting == 0)
				{
					completedActionEventIDs.add(eventID);
				}
			}
		}
		// Commit anything that has completed naturally.
		for (EventIdentifier completedActionEventID : completedActionEventIDs)
			commitActionResponse(completedActionEventID);
	}

	/**
	 * Cluster managers joining are not synchronized points.
	 */
	public void onNewMember(ClusterManagerID newMember)
	{
		// NOP.
	}

	// Display outstanding requests.
	public String describeWaitingResponses()
	{
		// Produces one line per open connection, using each queue's own toString.
		StringBuffer responses = new StringBuffer();
		// Locks the connection map object itself, not the manager's monitor that open and close
		// use.
		synchronized (this.connectionToResponseQueueMap)
		{
			Iterator<Long> responseQueueMapIterator = this.connectionToResponseQueueMap
					.keySet().iterator();
			while (responseQueueMapIterator.hasNext())
			{
				long connectionID = responseQueueMapIterator.next();
				ResponseQueue responseQueue = this.connectionToResponseQueueMap
						.get(connectionID);
				responses.append(responseQueue.toString() + "\n");
			}
		}
		return responses.toString();
	}

	/*
	 * Dump current state of all pending requests and responses.
	 */
	public String dumpAllState(boolean detailed)
	{
		// The detailed flag is passed through as given.
		return checkConsistency(detailed);
	}

	/**
	 * Dump state to help debug an event.
	 * 
	 * @param eventID Event identifier for event of interest
	 */
	public String dumpState(EventIdentifier eventID)
	{
		// Returns a message instead of throwing when the connection or context is missing, so it
		// can be called on any identifier while debugging.
		ResponseQueue queue = serviceMgr.getQueueManager().getResponseQueue(
				eventID.getConnectionID());
		if (queue == null)
		{
			return String.format(
					"dumpState():No response queue found for connectionID %d\n",
					eventID.getConnectionID());
		}

		ResponseContext ctx = getResponseContext(eventID);
		if (ctx == null)
		{
			return String.format("No response context found for eventID:\n%s\n",
					eventID);
		}

		StringBuilder builder = new StringBuilder();
		// Event data that is Iterable is formatted element by element; anything else falls back to
		// its own toString.
		Serializable eventData = ctx.actionResponseAggregator.getActionEvent()
				.getEventData();

		String eventDataMessage = null;
		if (eventData instanceof Iterable<?>)
		{
			eventDataMessage = CLUtils.iterableToString((Iterable<?>) eventData);
		}
		else
		{
			eventDataMessage = eventData.toString();
		}

		builder.append(String.format(
				"\nDUMP OF STATE FOR EVENT WITH LOCAL INDEX %d\n", eventID
						.getLocalIndex()));
		builder.append(String.format(
				"connectionID: %d\nCommand:\n  addr=%s\n  action=%s\ndata=%s\n",
				eventID.getConnectionID(), ctx.actionResponseAggregator
						.getActionEvent().getDestinationAddress(),
				ctx.actionResponseAggregator.getActionEvent()
						.getActionString(), eventDataMessage));
		// ClusterManagementHandler.unpackAction decodes the action carried by the original event
		// for display.
		builder.append(String.format("Action details:\n%s\n",
				ClusterManagementHandler.unpackAction(ctx.actionResponseAggregator
						.getActionEvent())));

		builder.append(String.format("  waiting=%d\n",
				ctx.actionResponseAggregator.getWaiting())).append("\n");
		builder.append(String.format("Status of responses for eventID:\n%s{\n",
				eventID));

		// One block per member response, showing its status and progress, the latter cast to int.
		for (ClusterManagerResponse response : ctx.actionResponseAggregator
				.getMemberResponses().values())
		{
			builder
					.append("++++++++++++++++++++++++++++++++++++++++++++++\n");
			builder.append(String.format("Status for %s=%s\nprogress=%d\n",
					response.getManagerID(), response.getStatus(),
					(int) response.getProgress()));
			builder
					.append("++++++++++++++++++++++++++++++++++++++++++++++\n");
		}
		builder.append("}\n");

		return builder.toString();
	}

	/**
	 * Dump state to help debug the requests of a connection.
	 * 
	 * @param connectionID for requests
	 */
	public String dumpStateForConnection(long connectionID)
	{
		// Only aggregators still sitting on the queue, committed but not yet taken, are listed.
		ResponseQueue queue = serviceMgr.getQueueManager().getResponseQueue(
				connectionID);
		if (queue == null)
		{
			return String
					.format(
							"dumpStateForConnection():No response queue found for connectionID %d\n",
							connectionID);
		}

		Iterator<ActionResponseAggregator> actionIter = queue.iterator();

		StringBuilder builder = new StringBuilder();
		builder.append(String.format("STATE FOR CONNECTION %d\n", connectionID));
		builder.append("=========================================\n");

		while (actionIter.hasNext())
		{
			ActionResponseAggregator response = actionIter.next();
			// Each committed aggregator is dumped through dumpState. If its context was already
			// removed, that entry reads as no context found.
			builder.append(dumpState(response.getActionEvent().getEventID()))
					.append("\n");
		}

		return builder.toString();
	}

	/**
	 * A plain lookup under the map lock; the context stays in the map.
	 */
	private ResponseContext getResponseContext(EventIdentifier eventId)
	{
		if (logger.isDebugEnabled())
			logger.debug(String.format(
					"Response context removed by eventID, localIndex=%d",
					eventId.getLocalIndex()));
		synchronized (this.eventIdentifierToResponseContextMap)
		{
			ResponseContext context = this.eventIdentifierToResponseContextMap
					.get(eventId);
			return context;
		}
	}

	/**
	 * Takes this manager's monitor and then the map's monitor. toString takes the connection map
	 * before the event map.
	 */
	private synchronized void removeResponseContext(EventIdentifier eventID)
	{
		if (logger.isDebugEnabled())
			logger.debug(String.format(
					"Removing response context for eventID=%s", eventID));
		synchronized (this.eventIdentifierToResponseContextMap)
		{
			// First try to remove the response context.
			ResponseContext foundContext = this.eventIdentifierToResponseContextMap
					.remove(eventID);

			// The context may already be gone, for example after close removed all contexts for
			// the connection.
			if (foundContext == null)
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("################# FAIL #################");
					Thread.dumpStack();
					logger
							.debug("#### Could not find response context for event with local index="
									+ eventID.getLocalIndex());
					logger.debug("################# FAIL #################");
				}

			}
			else
			{
				try
				{
					// If successful, also take and discard any feedback on its
					// way.
					// here, either the user does not want to take the response
					// or User
					// called takeFeedback to awake and cleanup at the same time
					// as it
					// is being committed.
					ActionResponseAggregator responseToPurge = null;
					// A response committed after takeFeedback's last poll would otherwise sit on
					// the queue with no reader. Pulling it here keeps the queue from holding it.
					responseToPurge = pollFeedback(eventID.getConnectionID(),
							eventID);
					if (responseToPurge != null)
					{
						if (ServiceManager.isDiagEnabled())
							ManagerRequestDiag
									.trackPurgedResponse(responseToPurge);

						if (diagEnabled)
						{
							// If there is an unCleanedResponse clear it form
							// outstanding
							this.requestsOutstanding.clear((int) responseToPurge
									.getActionEvent().getEventID()
									.getLocalIndex());
							this.purged.set((int) responseToPurge
									.getActionEvent().getEventID()
									.getLocalIndex());
						}
						if (logger.isDebugEnabled())
							logger
									.debug(String
											.format(
													"RESPONSE PURGED FOR CONNECTION ID=%d, EVENTID=%d, TOTAL PURGED=%d",
													eventID.getConnectionID(),
													eventID.getLocalIndex(),
													++purgedEventCount));
					}
				}
				catch (ConnectionException ignored)
				{
					// it is possible to get an exception here because the queue
					// will not be found if the
					// client closed the connection.
				}
			}
		}
	}

	/**
	 * Unlike getResponseQueue, this throws CONNECTION_NOT_FOUND instead of returning null;
	 * takeFeedback, pollFeedback and setConnectionProperties rely on that.
	 */
	private ResponseQueue getResponseQueueU(long connectionID)
			throws ConnectionException
	{
		ResponseQueue responseQueue = this.connectionToResponseQueueMap
				.get(connectionID);
		if (responseQueue == null)
		{
			if (logger.isDebugEnabled())
				logger.debug(String.format("connectionID %d not found",
						connectionID));
			throw new ConnectionException(
					ConnectionException.Type.CONNECTION_NOT_FOUND,
					"getResponseQueue():No response queue found for id: "
							+ connectionID);
		}
		return responseQueue;
	}

	/**
	 * A missing queue is only logged; the context sweep below still runs for that id.
	 */
	private void removeResponseQueueU(long connectionID)
	{
		// Remove the response queue.
		ResponseQueue responseQueue = this.connectionToResponseQueueMap
				.remove(connectionID);
		if (responseQueue == null)
			if (logger.isDebugEnabled())
				logger
						.debug("removeResponseQueue():No response queue found for connection id: "
								+ connectionID);

		// Now remove any related response contexts.
		Vector<EventIdentifier> responsesToRemove = new Vector<EventIdentifier>();
		// Matching ids are collected first and removed in a second loop, because removing from a
		// TreeMap while iterating its keySet throws ConcurrentModificationException.
		synchronized (this.eventIdentifierToResponseContextMap)
		{
			for (EventIdentifier eventId : this.eventIdentifierToResponseContextMap
					.keySet())
			{
				ResponseContext responseContext = this.eventIdentifierToResponseContextMap
						.get(eventId);
				if (responseContext.connectionID == connectionID)
					responsesToRemove.add(eventId);
			}
			for (EventIdentifier eventId : responsesToRemove)
			{
				this.eventIdentifierToResponseContextMap.remove(eventId);
			}
		}
	}

	private void removeResponseContextU(long connectionID)
	{
		ResponseQueue responseQueue = this.connectionToResponseQueueMap
				.get(connectionID);
		if (responseQueue == null)
			if (logger.isDebugEnabled())
				logger
						.debug("removeResponseContext():no response queue found for connection id: "
								+ connectionID);

		Vector<EventIdentifier> responsesToRemove = new Vector<EventIdentifier>();
		synchronized (this.eventIdentifierToResponseContextMap)
		{
			for (EventIdentifier eventId : this.eventIdentifierToResponseContextMap
					.keySet())
			{
				ResponseContext responseContext = this.eventIdentifierToResponseContextMap
						.get(eventId);
				if (responseContext.connectionID == connectionID)
					responsesToRemove.add(eventId);
			}
			for (EventIdentifier eventId : responsesToRemove)
			{
				this.eventIdentifierToResponseContextMap.remove(eventId);
			}
		}
	}

	/*
	 * polling allows non-blocking responses
	 */
	private ActionResponseAggregator pollFeedback(long connectionID,
			EventIdentifier requestIdentifier) throws ConnectionException
	{
		ResponseQueue responseQueue = getResponseQueueU(connectionID);

		synchronized (responseQueue)
		{
			for (Iterator<ActionResponseAggregator> iter = responseQueue
					.iterator(); iter.hasNext();)
			{
				ActionResponseAggregator ar = iter.next();

				if (ar.getActionEvent().getEventID().equals(requestIdentifier) == true)
				{
					iter.remove();
					return ar;
				}
			}
			return null;
		}
	}

	private void commitActionResponse(EventIdentifier requestIdentifier)
	{
		// The context is read, not removed. It stays until takeFeedback or close removes it, so a
		// late duplicate commit finds it again.
		ResponseContext responseContext = this.eventIdentifierToResponseContextMap
				.get(requestIdentifier);
		if (responseContext == null)
			return;
		ResponseQueue responseQueue = this.connectionToResponseQueueMap
				.get(responseContext.connectionID);
		// The connection was closed after the context was looked up, so there is nowhere to
		// deliver the result and it is dropped.
		if (responseQueue == null)
		{
			// TODO: differentiate between clean up due to shutdown vs. other
			// errors.
			if (ServiceManager.isDiagEnabled())
			{
				String msg = "No response queue for connection: "
						+ responseContext.connectionID + ", response: "
						+ responseContext.actionResponseAggregator.toString();
				logger.error(msg);
				serviceMgr.dumpStateOnError(requestIdentifier.getConnectionID(),
						requestIdentifier.getClientRequestID());
			}
			return;
		}

		// DIAG track committed response.
		if (ServiceManager.isDiagEnabled())
			ManagerRequestDiag.trackCommittedResponse(responseContext.actionResponseAggregator);
		
		// Places the aggregator where takeFeedback's polling loop can find it.
		responseQueue.addActionResponse(responseContext.actionResponseAggregator);
	}

	/**
	 * Returns the value before incrementing, so the first id is 0 and the next is 1.
	 */
	private synchronized long getNextLocalEventID()
	{
		long currentLocalEventID = nextLocalEventID;
		nextLocalEventID++;
		return currentLocalEventID;
	}

	/**
	 * The non-throwing lookup used by the dump methods, which turn a null result into a message.
	 */
	private ResponseQueue getResponseQueue(long connectionID)
	{
		return this.connectionToResponseQueueMap.get(connectionID);
	}

	@Override
	public String toString()
	{
		// Lists connections, then contexts, with the event map locked inside the connection map
		// lock.
		StringBuilder builder = new StringBuilder();
		builder.append("By connectionID:\n");
		synchronized (connectionToResponseQueueMap)
		{
			for (Long connectionID : connectionToResponseQueueMap.keySet())
				builder.append(String.format("%s\n", connectionToResponseQueueMap.get(connectionID)));

			builder.append("By eventID:\n");
			synchronized (eventIdentifierToResponseContextMap)
			{
				for (EventIdentifier eventID : eventIdentifierToResponseContextMap
						.keySet())
					builder
							.append(String
									.format(
											"%s\n",
											eventIdentifierToResponseContextMap
													.get(eventID)));
			}
		}

		return builder.toString();
	}

	/**
	 * The ++ inside the log arguments means the orphan total only counts while debug logging is
	 * enabled.
	 */
	private void reportUnsolicitedResponseCount(long connectionID,
			long localIndex)
	{
		if (logger.isDebugEnabled())
			logger.debug(String.format(
					"ORPHAN RESPONSE FOR CONNECTION ID %d, EVENT %d, TOTAL ORPHANS=%d",
					connectionID, localIndex, ++unsolicitedEventCount));
	}

	/**
	 * BitSet.toString prints the set indexes, as in {1, 4}. The sets are only filled when
	 * manager.error.diag is on; otherwise all three print as {}.
	 */
	public synchronized String checkConsistency(boolean detailed)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(String.format("REQUESTS OUTSTANDING=%s\n",
				requestsOutstanding));
		builder.append(String.format("PURGED=%s\n", purged));
		builder.append(String.format("ORPHANED=%s\n", orphaned));

		return builder.toString();
	}
}
