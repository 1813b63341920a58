package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.exception.ConnectionException;
import com.soltavex.tungsten.manager.handler.event.Event;
import com.soltavex.tungsten.manager.handler.event.EventIdentifier;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Per-connection state: the event types the client registered for, the queued feedback, and the
 * idle timer. Equality and comparison look only at connectionID.
 */
public class ResponseQueue implements Serializable, Comparable<Object>
{
    static final long                                  serialVersionUID = 1L;
    private long                                       connectionID;

    Queue<String>                                      registeredEventTypes;

    Queue<EventIdentifier>                             requestEventIdentifiersQueue;
    Queue<Event>                                       registeredEventsQueue;
    Map<EventIdentifier, Event>                        responseEventMap;

    static Logger                                      logger           = Logger
                                                                                .getLogger(ResponseQueue.class);
    private long                                       lastClientConnection;
    private long                                       idleConnectionTimeout;
    private TungstenProperties                         connectionProperties;

    private LinkedBlockingQueue<ActionResponseAggregator> feedbackQueue;


    /**
     * This flag is set true whenever feedback is added and false whenever feedback is taken.
     * isInactive reports expiry only while it is true.
     */
    private boolean									   committed = false;
    
    public ResponseQueue(long connectionID,
            TungstenProperties connectionProperties)
            throws ConnectionException
    {
        this.connectionID = connectionID;
        registeredEventsQueue = new ConcurrentLinkedQueue<Event>();
        requestEventIdentifiersQueue = new ConcurrentLinkedQueue<EventIdentifier>();
        responseEventMap = new ConcurrentHashMap<EventIdentifier, Event>();
        registeredEventTypes = new ConcurrentLinkedQueue<String>();
        feedbackQueue = new LinkedBlockingQueue<ActionResponseAggregator>();

        // The idle clock starts when the queue is built, so the timeout counts from creation until
        // the first take or poll.
        updateClientConnection();
        setProperties(connectionProperties);

        if (logger.isDebugEnabled())
        {
            logger.debug("Creating new ResponseQueue connectionID: "
                    + connectionID);
            logger.debug("Connection timeout: " + idleConnectionTimeout + " ms");
        }
    }

    private void updateClientConnection()
    {
        lastClientConnection = System.currentTimeMillis();
    }

    /**
     * Returns the connectionID of this ResponseQueue object
     * 
     * @return connection ID of the object
     */
    public long getConnectionID()
    {
        return connectionID;
    }

    /**
     * Sets the properties for this object. RECEIVE_EVENTS sets the event types
     * that the client is listening for, and IDLE_CONNECTION_TIMEOUT sets the
     * amount of time, in milliseconds, that the server will keep the connection
     * open after the last request is completed if there is no additional
     * request.
     * 
     * @param connectionProperties
     * @throws ConnectionException
     */
    public void setProperties(TungstenProperties connectionProperties)
            throws ConnectionException
    {
        long localIdleConnectionTimeout = connectionProperties
                .getLong("IDLE_CONNECTION_TIMEOUT");
        String eventTypes = connectionProperties.getProperty("RECEIVE_EVENTS");
        Queue<String> localregisteredEventTypes = new ConcurrentLinkedQueue<String>();
        if (eventTypes == null)
        {
            if (logger.isDebugEnabled())
                logger
                        .debug("No events set for RECEIVE_EVENTS, only response events can be seen");
        }
        else
        {
            // The list is comma-separated and each token is trimmed, so "A, B" gives "A" and "B".
            // Consecutive commas produce no entry.
            StringTokenizer st = new StringTokenizer(eventTypes, ",");
            while (st.hasMoreTokens())
            {
                String eventString = st.nextToken();
                eventString = eventString.trim();
                localregisteredEventTypes.add(eventString);
            }
        }

        // The existing queue is changed in place instead of being replaced. New types are added
        // first, then stale ones are removed. Removing during iteration is allowed on a
        // ConcurrentLinkedQueue.
        for (String eventString : localregisteredEventTypes)
        {
            if (!registeredEventTypes.contains(eventString))
            {
                registeredEventTypes.add(eventString);
            }
        }

        for (String eventString : registeredEventTypes)
        {
            if (!localregisteredEventTypes.contains(eventString))
            {
                registeredEventTypes.remove(eventString);
            }
        }

        // The timeout and stored properties change only after the event types have been merged.
        idleConnectionTimeout = localIdleConnectionTimeout;
        this.connectionProperties = connectionProperties;

    }

    public TungstenProperties getProperties()
    {
        return connectionProperties;
    }

    /**
     * Tests if the connection has been inactive too long. Always returns false
     * if configured idleConnectionTimeout is less than zero.
     */
    public boolean isInactive()
    {

        // A negative timeout disables expiry. Zero expires the connection once any time has passed
        // since the last touch.
        if (idleConnectionTimeout < 0)
            return false;

        long currentTime = System.currentTimeMillis();
        // Both conditions must hold: the idle time has passed and a response is still waiting to
        // be taken. For example, with a last touch at 1000 ms and a timeout of 500, the connection
        // is inactive from 1501 ms if committed. A queue that has never had feedback added is
        // never reported inactive.
        if (lastClientConnection + idleConnectionTimeout < currentTime
                && isCommitted())
        {
            // This only logs a warning. Queued feedback stays where it is.
            if (!feedbackQueue.isEmpty())
            {
                logger.warn(String.format(
                        "Purging non-empty request response:\nconnectionID=%d\n",
                        connectionID));
            }
            return true;
        }
        else
            return false;
    }

    /**
     * Method equivalent to compareTo method: zero if connectionID is the same
     * as the one in compareTo parameter
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof ResponseQueue)
        {
            ResponseQueue queue2 = (ResponseQueue) obj;
            int returnCode = compareTo(queue2);
            if (returnCode == 0)
                return true;
        }
        return false;
    }

    /**
     * Compare method working on the connectionID: zero if connectionID is the
     * same as the one in compareTo parameter
     */
    public int compareTo(Object obj)
    {
        // Any argument that is not a ResponseQueue throws ClassCastException. Different ids always
        // return 1, never a negative value, so this tests equality and cannot be used for sorting.
        ResponseQueue queue2 = (ResponseQueue) obj;
        if (queue2.getConnectionID() == getConnectionID())
            return 0;
        return 1;
    }

    /**
     * Adds an ActionResponseAggregator to the response queue and wakes up any
     * threads waiting for a response.
     * 
     * @param actionResponseAggregator
     */
    public void addActionResponse(ActionResponseAggregator actionResponseAggregator)
    {
        synchronized (this)
        {
            // The flag is set before the item is queued.
            committed = true;
            feedbackQueue.add(actionResponseAggregator);
            // This wakes threads waiting on this object's monitor. takeFeedback blocks in the
            // queue's own poll instead.
            notifyAll();
        }
    }

    /**
     * Waits for an ActionResponseAggregator until the timeout expires.
     * 
     * @param timeout in milliseconds
     * @return next ActionResponseAggregator or null if none available in time.
     */
    public ActionResponseAggregator takeFeedback(long timeout)
    {
        // Update this queue's timer to prevent premature shutdown while waiting.
        updateClientConnection();
        ActionResponseAggregator fb = null;
        try
        {
            // poll returns null on timeout. The committed flag is cleared only when an item was
            // actually taken.
            fb = feedbackQueue.poll(timeout, TimeUnit.MILLISECONDS);
            if (fb != null)
                committed = false;
        }
        catch (InterruptedException i)
        {
            Thread.currentThread().interrupt();
            // Fall through to return value.
        }
        return fb;
    }

    /**
     * Polls for a ActionResponseAggregator and returns immediately.
     * 
     * @return an ActionResponseAggregator, or null if none is available
     */
    public ActionResponseAggregator pollFeedback()
    {
        // Update this queue's timer to prevent premature shutdown.
        updateClientConnection();
        ActionResponseAggregator fb = feedbackQueue.poll();
        if (fb != null)
            committed = false;
        return fb;
    }

    /**
     * Iterator over the feedback queue returning items in the order in which
     * they were added. This allows snapshot access to front to back without
     * disturbing the contents.
     */
    public Iterator<ActionResponseAggregator> iterator()
    {
        // The queue's iterator is weakly consistent and removes nothing. Feedback added or taken
        // while iterating may or may not be seen.
        return feedbackQueue.iterator();
    }
    
    /**
     * Generate a string representation useful for debugging. 
     */
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Response queue contents:\n");
        Iterator<ActionResponseAggregator> feedbackIterator = feedbackQueue.iterator();
        while (feedbackIterator.hasNext())
        {
            ActionResponseAggregator feedback = feedbackIterator.next();
            builder.append(String.format("%s\n", feedback));
        }
        return builder.toString();
    }

	public boolean isCommitted() {
		return committed;
	}

	/**
	 * Setting this directly changes whether isInactive can report the connection as expired.
	 */
	public void setCommitted(boolean committed) {
		this.committed = committed;
	}
	
	/**
	 * Returns the number of entries in the feedback queue. 
	 */
	public int getFeedbackSize()
	{
	    return feedbackQueue.size();
	}
	
}
