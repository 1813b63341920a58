/*
 * Keeps a registry of connected router handlers, runs commands against them on background threads,
 * and collects their replies later. register and unregister maintain clients, keyed first by
 * router host and then by the handler's hash code. Each send method starts one
 * SendCommandInBackground per chosen handler and stores it in commandRunners under the handler's
 * router id (host#hash). getResultOf then removes those workers and waits on each one's latch.
 * Results can only be collected after a send, and a later send to the same handler replaces its
 * earlier worker, so only the latest result can be collected.
 */
package com.soltavex.tungsten.manager.router.gateway;

import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Class RouterGatewayProxy provides a static interface to send commands to
 * Router Gateway Servers pool. It is a proxy to the pool that
 * hides most of the necessary work to dispatch commands. 
 *
 */
public class RouterGatewayProxy
{
    private static final Logger                                 logger         = Logger.getLogger(RouterGatewayProxy.class);
    /**
     * Outer key is the host the router declared at handshake; inner key is
     * String.valueOf(handler.hashCode()), the same key unregister uses to remove it.
     */
    static Map<String, Map<String, RouterGatewayServerThread>> clients        = new ConcurrentHashMap<String, Map<String, RouterGatewayServerThread>>();
    static Map<String, SendCommandInBackground>                 commandRunners = new ConcurrentHashMap<String, SendCommandInBackground>();
    /**
     * Incremented only to give each worker thread a distinct name.
     */
    static long                                                 runnerID       = 0;

    /**
     * Runs one command on its own thread and publishes the outcome through a one-shot latch, so a
     * caller can pick up the result later with a bounded wait.
     */
    private static class SendCommandInBackground implements
            Runnable
    {
        private RouterGatewayServerThread  routerGatewayServerThread = null;
        private char                       command                   = 0;
        private int                        timeoutMsecs              = 0;
        private TungstenProperties         arguments                 = null;

        private TungstenProperties         result                    = null;
        private java.util.concurrent.CountDownLatch resultAvailable           = new CountDownLatch(
                                                                                   1);

        public SendCommandInBackground(RouterGatewayServerThread ct,
                char cmd, int timeoutMsecs, TungstenProperties args)
        {
            routerGatewayServerThread = ct;
            command = cmd;
            this.timeoutMsecs = timeoutMsecs;
            arguments = args;
        }

        public void run()
        {
            try
            {
            	if (logger.isTraceEnabled()) {
            		logger.trace("THREAD #" + Thread.currentThread().getId() + " OBJECT " + hashCode()
                            + " sending command " + command + " with args " + arguments);
            	}
                result = routerGatewayServerThread.sendCommand(command,
                        timeoutMsecs, arguments);
            }
            catch (IOException ioe)
            {
                // An IOException means the connection is unusable, so the handler is shut down and
                // the caller gets a properties object whose "error" key holds the exception
                // message instead of null.
                logger.warn(String
                        .format("Router '%s' went away while we were executing a command.",
                                routerGatewayServerThread.getRouterId()));
                if (logger.isDebugEnabled())
                    logger.debug("...command=" + command + " args=" + arguments
                            + ", exception=\n" + ioe + "\n");
                routerGatewayServerThread.shutdown();
                result = new TungstenProperties();
                result.setString("error", ioe.getLocalizedMessage());
            }
            finally
            {
                // Counting down in finally releases any waiter even if sendCommand throws
                // something other than IOException; in that case result stays null.
                resultAvailable.countDown();
            }
        }

        public TungstenProperties getResult(int timeout)
        {
            String error = null;

            try
            {
                // This timeout is in seconds, while the command itself uses timeoutMsecs; with
                // timeout 0 the wait returns at once if the worker has not finished.
                resultAvailable.await(timeout, TimeUnit.SECONDS);
            }
            catch (InterruptedException ie)
            {
                error = "Thread interrupted while waiting for router "
                        + getAssociatedServerSideHandler().getRouterId()
                        + " result.";
                logger.warn(error, ie);
                result = new TungstenProperties();
                result.setString("error", error);
            }

            // With timeout 0 and no reply yet, result is returned as null and the handler is left
            // running; with a positive timeout, a missing reply is turned into an "error" entry
            // and the handler is shut down.
            if (timeout != 0 && result == null)
            {
                error = "Router " + getAssociatedServerSideHandler().getRouterId()
                        + " didn't answer for more than " + timeout
                        + "s. Discarding it";
                logger.warn(error);
                result = new TungstenProperties();
                result.setString("error", error);

                routerGatewayServerThread.shutdown();
            }

            return result;
        }

        public RouterGatewayServerThread getAssociatedServerSideHandler()
        {
            return routerGatewayServerThread;
        }
    }

    /**
     * Synchronized so that two handlers from the same host cannot each create an inner map and
     * have one overwrite the other.
     */
    public static synchronized void register(RouterGatewayServerThread handler)
    {
        Map<String, RouterGatewayServerThread> existingThreads = clients
                .get(handler.getRouterHost());

        if (existingThreads == null)
        {
            existingThreads = new ConcurrentHashMap<String, RouterGatewayServerThread>();
            clients.put(handler.getRouterHost(), existingThreads);
        }

        existingThreads.put(String.valueOf(handler.hashCode()), handler);
    }

    public static void unregister(RouterGatewayServerThread handler)
    {
        if (handler == null)
        {
            logger.error("Attempt to unregister a null handler");
            return;
        }

        Map<String, RouterGatewayServerThread> threads = clients
                .get(handler.getRouterHost());

        if (logger.isTraceEnabled())
            logger.trace("Unregistering " + handler + " from " + threads);

        // When the host is known but this was its last handler, the empty inner map stays in
        // clients.
        if (threads == null)
        {
            logger.error("Unregister failure: Host " + handler.getRouterHost()
                    + " not found in client host list.");
            if (logger.isDebugEnabled())
                logger.debug("Current list is " + clients);
        }
        else
        {
            RouterGatewayServerThread h = threads.remove(String.valueOf(handler
                    .hashCode()));
            if (logger.isInfoEnabled() && h != null)
                logger.info("Successfully unregistered handler id " + handler);
        }
    }

    public static void sendCommandToAll(char command, int timeoutMsecs,
            TungstenProperties args) throws IOException
    {
        for (Map<String, RouterGatewayServerThread> threads : clients.values())
        {
            for (RouterGatewayServerThread t : threads.values())
            {
                sendCommandTo(command, timeoutMsecs, t, args);
            }
        }
    }

    public static void sendCommandToAllMatching(String id, char command,
            int timeoutMsecs, TungstenProperties args) throws IOException
    {
        // The id becomes a regular expression in which "#*" means zero or more '#'; for example
        // "r1" becomes "r1#*", which matches the host "r1" but not "r10", and any regex characters
        // in id keep their meaning.
        id = id + "#*";

        for (Map<String, RouterGatewayServerThread> threads : clients.values())
        {
            for (RouterGatewayServerThread t : threads.values())
            {
                if (t.getRouterHost() != null && t.getRouterHost().matches(id))
                {
                    sendCommandTo(command, timeoutMsecs, t, args);
                }
            }
        }
    }

    public static void sendCommandToOne(String id, char command,
            int timeoutMsecs, TungstenProperties args) throws IOException
    {
        for (Map<String, RouterGatewayServerThread> threads : clients.values())
        {
            for (RouterGatewayServerThread t : threads.values())
            {
                // Prefix match, so "r1" also selects "r10"; only the first match found in the
                // maps' iteration order gets the command.
                if (t.getRouterHost() != null && t.getRouterHost().startsWith(id))
                {
                    sendCommandTo(command, timeoutMsecs, t, args);
                    return;
                }
            }
        }
    }

    private static void sendCommandTo(char command, int timeoutMsecs,
            RouterGatewayServerThread t, TungstenProperties args)
    {
        if (t != null)
        {
            SendCommandInBackground worker = new SendCommandInBackground(t,
                    command, timeoutMsecs, args);
            // The thread name carries the command and counter, for example
            // RouterGatewayCommandWorker_s_3.
            new Thread(worker, String.format(
                    "RouterGatewayCommandWorker_%c_%d", command,
                    (runnerID += 1))).start();
            // Keyed by getRouterId (host#hash), so getResultOf can select workers by host prefix
            // or pattern.
            commandRunners.put(t.getRouterId(), worker);
        }
    }

    /**
     * For example "r1#12345" gives "r1"; an id without '#' is returned unchanged.
     */
    public static String removeUIDfrom(String id)
    {
        int poundIdx = id.indexOf('#');
        if (poundIdx >= 0)
            return id.substring(0, poundIdx);
        else
            return id;
    }

    private static String extractIdOnHost(String id)
    {
        // For example "r1#12345" gives "12345"; without '#' indexOf returns -1, so the whole
        // string is returned.
        return id.substring(id.indexOf('#') + 1);
    }

    public static TungstenProperties getResultOf(String id, int timeout)
    {
        TungstenProperties result = new TungstenProperties();

        Vector<String> runnersToRemove = new Vector<String>();
        // "*" selects every pending worker; any other id containing '*' is matched as a regex
        // against the whole router id; otherwise it is a prefix match on the router id.
        if ("*".equals(id))
        {
            for (String routerId : commandRunners.keySet())
            {
                runnersToRemove.add(routerId);
            }
        }
        else if (id != null && id.contains("*"))
        {
            for (String routerId : commandRunners.keySet())
            {
                if (routerId.matches(id))
                {
                    runnersToRemove.add(routerId);
                }
            }
        }
        else
        {
            for (String routerId : commandRunners.keySet())
            {
                if (routerId.startsWith(id))
                {
                    runnersToRemove.add(routerId);
                }
            }
        }

        for (String runnerToRemove : runnersToRemove)
        {
            // Removing before waiting means each worker's result is handed out at most once.
            SendCommandInBackground exec = commandRunners
                    .remove(runnerToRemove);

            if (exec != null)
            {
                // Waits happen one after another, so collecting from three slow routers with
                // timeout 5 can block for about 15 seconds; each result is stored under the router
                // id it came from.
                result.put(runnerToRemove, exec.getResult(timeout));
            }
        }

        return result;
    }
}
