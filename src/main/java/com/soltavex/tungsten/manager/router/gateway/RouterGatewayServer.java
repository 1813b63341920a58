package com.soltavex.tungsten.manager.router.gateway;

import com.soltavex.tungsten.manager.core.ServiceManagerMBean;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Class RouterGatewayServer opens a ServerSocket and waits for connections from
 * clients. Each new connection results in creation of a new RouterGatewayServerThread which
 * takes care of exchanging messages between server and client.
 */
public class RouterGatewayServer
{
	private static final Logger logger = Logger.getLogger(RouterGatewayServer.class);
	private static final int SO_TIMEOUT_DEFAULT = 0; // No timeout
	
	private static ServerSocket serverSocket = null;
	private static Thread server = null;
	private static AtomicBoolean stopped = new AtomicBoolean(true);
	private static boolean doStop = false;
	
	private static ServiceManagerMBean serviceManager = null;
	private static Vector<RouterGatewayServerThread> pool = new Vector<RouterGatewayServerThread>();


	/**
	 * Instantiate an RouterGatewayServer on the given port. It then waits for incoming client
	 * connections and starts a new handler for each client it has.
	 * 
	 * @param args The optional first argument is the port on which this instance
	 *            should listen.
	 */
	public static void main(String[] args)
	{
		int port = 11999;
		
		if (args.length > 0)
		{
			if (args.length > 1)
			{
				logger.fatal("Usage: RouterGatewayServer [<port>]");
				System.exit(1);
			}
			
			try
			{
				port = Integer.parseInt(args[0]);
			}
			catch (NumberFormatException e)
			{
				logger.fatal("Unable to parse argument " + args[0], e);
			}
		}
		
		if (logger.isInfoEnabled())
			logger.info(String.format("%s STARTED ON PORT %d",
					RouterGatewayServer.class.getSimpleName(),
					port));
		
		RouterGatewayServerThread handler;
    	int remainingRetryAttempts = 10;
    	boolean doExit = false;
    	stopped.set(false);
    	doStop = false;
    	
    	// The following loop binds the listen port. If the port is already in use,
    	// it will try again, max remainingRetryAttempts times, unless stop() is called.
    	while (remainingRetryAttempts > 0 && ! doStop)
    	{
			try
			{
				serverSocket = new ServerSocket(port);
				while (!stopped.get())
				{
					try
					{
						// Create the next handler.
						handler = new RouterGatewayServerThread(serverSocket.accept(), SO_TIMEOUT_DEFAULT);
						new Thread(handler).start();
						pool.add(handler);
					}
					catch (Exception e)
					{
						if (! stopped.get() && ! doStop)
							// No fatal exception, we can continue waiting for clients.
							logger.error("Error while wait for router gateway client connection", e);
						else // The socket thread has been stopped.
							logger.info("Router gateway server thread terminated...");
					}
				}
			} 
			catch (java.net.BindException be)
			{
				doExit = true;
				if ("Address already in use".equals(be.getMessage()))
				{
					if (remainingRetryAttempts-- > 0)
					{
						logger.error(String.format("Cannot create Router Gateway Server socket yet: %s\nport=%d\nWill retry in 30s", be, port));
						doExit = false;
						try
						{
							Thread.sleep(30000);
						}
						catch (InterruptedException ignored) {}
					}
					else
						logger.error("Giving up trying to create Router Gateway Server socket. Port " +port + " is already in use");
				}
				else
					logger.error("Unable to create a new Router Gateway Server socket because: ", be);
			}
			catch (IOException e)
			{
				doExit = true;
				logger.error("Unable to create a new Router Gateway Server socket because: ", e);
			}
			
	    	if (doExit)
	    	{
	    		if (serviceManager != null)
	    			serviceManager.nonGraceFullShutdown();
	    		else
	    			break;
	    	}
    	}
    	stopped.set(true);

    	if (logger.isInfoEnabled())
			logger.info(String.format("%s STOPPED",
					RouterGatewayServer.class.getSimpleName()));
    }
	
	
    /**
     * Close server socket. This will cause the ServerSocket.accept() call to throw an IOException 
     * and the whole Thread to terminate nicely. It will however shut down all RouterGatewayServerThread
     * handlers it has started. 
     */
    public static void stop()
    {
    	if (stopped.get())
    	{
			if (logger.isInfoEnabled())
				logger.info(String.format("%s IS NOT CURRENTLY RUNNING",
						RouterGatewayServer.class.getSimpleName()));
    		return;
    	}
    	
    	if (logger.isInfoEnabled())
			logger.info(String.format("STOPPING %s",
				RouterGatewayServer.class.getSimpleName()));

    	doStop = true; // Prevent automatic restart loop.
    	
		if (pool != null && pool.size() > 0)
		{
			synchronized (pool)
			{
				for (RouterGatewayServerThread handler : pool)
					handler.shutdown();
				
				pool.clear();
			}
		}
    	
		if (serverSocket != null)
		{
			try
			{
				serverSocket.close();
			} catch (Exception e)
			{
				logger.warn("Exception while closing server socket: " + e);
			}
			finally
			{
				serverSocket = null;
				server = null;
			}
		}
		stopped.set(true);
    }

    public static ServiceManagerMBean getServiceManager()
    {
        return serviceManager;
    }

    public static synchronized Thread runServerOnPort(
            ServiceManagerMBean svcMgr, final int port)
    {
    	if (! stopped.get())
    	{ 
    		logger.warn(String.format("%s IS ALREADY RUNNING",
    				RouterGatewayServer.class.getSimpleName()));
    		return server;
    	}
        if (serviceManager == null)
        		serviceManager = svcMgr;
        
        server = new Thread(new Runnable() {
            public void run()
            {
                if (port == -1)
                    RouterGatewayServer.main(new String[0]);
                else
                    RouterGatewayServer.main(new String[] {String.valueOf(port)});
            }
        });
        server.setName("RouterGatewayServer");
        server.start();
        
        return server;
    }	
	
    public static AtomicBoolean getStopped()
    {
    	return stopped;
    }
}
