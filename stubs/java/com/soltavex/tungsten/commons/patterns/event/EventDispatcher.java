/*
 * Stand-in that replaces part of the maker's commons library: event dispatching.
 */
package com.soltavex.tungsten.commons.patterns.event;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import com.soltavex.tungsten.commons.patterns.fsm.Event;

/**
 * Delivers events to its listeners, one at a time and in arrival order, from
 * a single thread of its own. putEvent queues an event for that thread;
 * handleEvent delivers one at once in the calling thread. An exception thrown
 * by a listener is logged and delivery goes on with the next event.
 */
public class EventDispatcher
{
    private static Logger             logger    = Logger.getLogger(EventDispatcher.class);
    private static int                instances = 0;

    private final BlockingQueue<Event> queue     = new LinkedBlockingQueue<Event>();
    private final List<EventListener>  listeners = new CopyOnWriteArrayList<EventListener>();
    private final CountDownLatch       running   = new CountDownLatch(1);
    private Thread                     thread    = null;

    public EventDispatcher()
    {
    }

    public void addListener(EventListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Starts the dispatching thread. Calls after the first do nothing.
     */
    public synchronized void start()
    {
        if (thread != null)
            return;
        synchronized (EventDispatcher.class)
        {
            instances++;
        }
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                dispatch();
            }
        }, "EventDispatcher-" + instances);
        thread.start();
    }

    /**
     * Waits until the dispatching thread is running.
     */
    public void await() throws InterruptedException
    {
        running.await();
    }

    /**
     * Queues an event for the dispatching thread.
     */
    public void putEvent(Event event) throws InterruptedException
    {
        if (event == null)
            throw new IllegalArgumentException("Event may not be null");
        queue.put(event);
    }

    /**
     * Delivers an event to the listeners in the calling thread. The first
     * exception thrown by a listener reaches the caller.
     */
    public void handleEvent(Event event) throws Exception
    {
        for (EventListener listener : listeners)
            listener.onEvent(event);
    }

    private void dispatch()
    {
        running.countDown();
        while (true)
        {
            Event event;
            try
            {
                event = queue.take();
            }
            catch (InterruptedException e)
            {
                logger.info("Event dispatcher interrupted, exiting");
                return;
            }
            for (EventListener listener : listeners)
            {
                try
                {
                    listener.onEvent(event);
                }
                catch (Exception e)
                {
                    logger.warn(String.format(
                            "Listener failed on event %s: %s", event
                                    .getClass().getSimpleName(), e
                                    .getMessage()), e);
                }
            }
        }
    }
}
