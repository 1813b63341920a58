/*
 * Base for checkers that talk to a JMX server. prepare() requires a host name and a port other
 * than -1, then opens an RMI connector and, from it, the MBeanServerConnection that subclasses
 * use. Connect failures are logged at debug level and never thrown, so prepare() can return with
 * jmxConnection still null. Subclasses call renewConnectionIfNeeded(), which retries only when
 * jmxConnection is null and reports whether a connection now exists. release() and failed connects
 * go through closeConnections().
 */
package com.soltavex.tungsten.monitor.checkers;

import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.ServerRuntimeException;
import com.soltavex.tungsten.monitor.MonitorException;

import java.io.IOException;
import java.util.Hashtable;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

import org.apache.log4j.Logger;

/**
 * This class defines a JMXChecker which is a base class for checks that want to
 * use JMX. 
 */
public abstract class JMXChecker extends Checker
{
    protected static Logger      logger         = Logger
            .getLogger(JMXChecker.class);

    protected static final String JMX_TYPE_KEY  = "type";
    protected static final String JMX_NAME_KEY  = "name";
    private String               jmxHostName   = null;
    private int                  jmxHostPort   = -1;
    private String               jmxService    = null;
    private String               jmxUrlBase    = null;
    private String               jmxDomain     = null;
    private JMXConnector         jmxConnector  = null;
    protected MBeanServerConnection jmxConnection = null;
    protected Hashtable<String, String> mbeanNameProps = new Hashtable<String, String>();

    /**
     * {@inheritDoc}
     * @throws MonitorException 
     * @see com.soltavex.tungsten.monitor.MonitorPlugin#prepare()
     */
    public void prepare() throws MonitorException 
    {
        // Ensure we are configured properly
        if ((getJmxHostName() == null) || (getJmxHostPort() == -1))
        {
            // The -1 test matches the port's initial value. A null host on its own is also enough
            // to fail.
            throw new MonitorException(
                    "Checker not properly configured before prepare(): JMX host/port has not been set!");
        }

        // Create a connection
        connectToJmxServer();
    }
    
    /**
     * {@inheritDoc}
     * @throws MonitorException 
     * @see com.soltavex.tungsten.monitor.MonitorPlugin#release()
     */
    public void release() throws MonitorException 
    {
        // Leave the JMX connection
        closeConnections();
    }

    protected void connectToJmxServer()
    {
        String host = getJmxHostName();
        int port = getJmxHostPort();
        String service = getJmxService();
        try
        {
            jmxConnector = JmxManager.getRMIConnector(host, port, service);
            logger.trace("JMX connection established to host " + host + " on port " + port + " service " + service);
        }
        catch (ServerRuntimeException sre)
        {
            if (logger.isDebugEnabled())
                logger.debug("Error while getting a JMX connection to: " + host
                        + ":" + port + service, sre);

            // Clearing jmxConnector here makes the null test below skip the second step, which
            // leaves jmxConnection null.
            closeConnections();
        }

        if (jmxConnector != null)
        {
            try
            {
                // The connector stays open while the connection is in use. Within this class, only
                // closeConnections() closes it.
                jmxConnection = jmxConnector.getMBeanServerConnection();
            }
            catch (IOException ioe)
            {
                if (logger.isDebugEnabled())
                    logger.debug("Error while getting MBean server connection",
                            ioe);

                // A connector that cannot supply a connection is closed, so the next attempt
                // starts from scratch.
                closeConnections();
                jmxConnection = null;
            }
        }
    }

    /**
     * Only a null jmxConnection triggers a new connect. A non-null one is reported as usable
     * without being probed.
     */
    protected boolean renewConnectionIfNeeded()
    {
        // Make a JMX connection, if required
        if (jmxConnection == null)
        {
            connectToJmxServer();
        }

        // Report failure if the connection still could not be made
        if (jmxConnection == null)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("replicator JMX connection renewal failure");
            }
            return false;
        }

        return true;
    }

    protected void closeConnections()
    {
        if (jmxConnector != null)
        {
            try
            {
                jmxConnector.close();
            }
            catch (IOException e)
            {
                // A close failure is only logged, and the finally block still drops the connector.
                logger.error("Error while closing JMX connection", e);
            }
            finally
            {
                jmxConnector = null;
            }
        }

        // This is cleared even when no connector was held, so renewConnectionIfNeeded() reconnects
        // after any close.
        jmxConnection = null;
    }

    public String getJmxUrlBase()
    {
        return jmxUrlBase;
    }

    public void setJmxUrlBase(String jmxUrlBase)
    {
        this.jmxUrlBase = jmxUrlBase;
    }

    public String getJmxHostName()
    {
        return jmxHostName;
    }

    public void setJmxHostName(String name)
    {
        this.jmxHostName = name;
    }

    public int getJmxHostPort()
    {
        return jmxHostPort;
    }

    public void setJmxHostPort(int port)
    {
        this.jmxHostPort = port;
    }

    public String getJmxService()
    {
        return jmxService;
    }

    public void setJmxService(String jmxService)
    {
        this.jmxService = jmxService;
    }

    public void setJmxDomain(String domain)
    {
        this.jmxDomain = domain;
    }

    public String getJmxDomain()
    {
        return jmxDomain;
    }

}
