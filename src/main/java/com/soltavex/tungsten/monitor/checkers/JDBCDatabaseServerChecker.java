/*
 * Probes a database over plain JDBC. check() runs a query on a cached connection, times it, and
 * turns the outcome into one DataServerNotification. prepare() loads the driver class so
 * DriverManager can find it, and release() closes the connection. checkResponseTime() first calls
 * reconnectIfNeeded(), which opens a connection when none is usable or the current one has passed
 * reconnectAfter milliseconds, and then brackets the query with startTimer() and stopTimer(). The
 * timing fields persist across calls, so min, max and last response times build up over the
 * checker's life.
 */
package com.soltavex.tungsten.monitor.checkers;

import com.soltavex.tungsten.common.cluster.resource.DataServer;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.DataServerNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.monitor.MonitorException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class JDBCDatabaseServerChecker extends Checker
{
    protected static Logger     logger                        = Logger
                                                                      .getLogger(JDBCDatabaseServerChecker.class);

    protected String            name;
    protected String            serverName;
    protected String            host;
    protected String            vendor;
    protected String            driver;
    protected String            url;
    protected String            username;
    protected String            password;
    protected int               port                          = -1;
    /**
     * Sent unchanged to executeQuery on every check. Its rows are never read; only success or
     * failure and the elapsed time count.
     */
    protected String            query                         = "select 1";
    protected int               queryTimeoutSeconds           = 1;
    protected long              lastResponseTime              = 0;
    protected long              maxResponseTime               = 0;
    protected long              minResponseTime               = 0;
    protected long              checkElapsedTime              = 0;
    protected long              startTime;
    protected long              stopTime;
    /**
     * Maximum connection age in milliseconds. With the default, a connection opened at t=0 is
     * reused until t=30000 and replaced on the first call after that.
     */
    protected long              reconnectAfter                = 30000;
    /**
     * Time of the last successful connect. Its starting value of 0 makes the first computed age
     * equal to the current epoch time, so the first call always connects.
     */
    protected long              lastReconnectTime             = 0;
    protected Connection        connection;

    public static final String  JDBC_CHECKER_QUERY            = "query";
    public static final String  JDBC_CHECKER_QUERY_TIMEOUT    = "queryTimeout";

    /**
     * This method performs the required checks against the database server and
     * the database vendor where applicable.
     */
    @Override
        public List<ClusterResourceNotification> check()
                throws MonitorException
        {
            // The notification starts as UNKNOWN. Its source is the runtime class's simple name,
            // so each subclass reports under its own name.
            List<ClusterResourceNotification> retVal = new ArrayList<ClusterResourceNotification>();
            DataServer dataServer = new DataServer(serverName, host, vendor,
                    getMonitorConfig().getClusterName());
            DataServerNotification dsNotification = new DataServerNotification(
                    getMonitorConfig().getClusterName(),
                    getMonitorConfig().getClusterMemberName(), serverName,
                    ResourceState.UNKNOWN, this.getClass().getSimpleName(),
                    dataServer, null);

        ResourceState serverState = ResourceState.UNKNOWN;

        try
        {
            // Any SQLException skips the ONLINE branch, whether it comes from connecting, creating
            // the statement or running the query. Exceptions of other types are not caught and
            // leave check().
            checkResponseTime();
            serverState = ResourceState.ONLINE;

            dsNotification.setResourceState(serverState);
            dsNotification.setResourceProps(new TungstenProperties());
            dsNotification.setLastException(null);
        }
        catch (java.sql.SQLException e)
        {
            setStateFromException(dsNotification, e);
        }
        
        // These run after the try, so failed checks report the figures too. When the query fails,
        // they still hold the values from the last successful query.
        dataServer.setMaxResponseTime(maxResponseTime);
        dataServer.setMinResponseTime(minResponseTime);
        dataServer.setLastResponseTime(lastResponseTime);
        
        retVal.add(dsNotification);
        return retVal;
    }

    /**
     * Chooses the state only by the exception's simple class name, so a class with a matching name
     * in any package also matches. Every other SQLException is reported as ONLINE.
     */
    protected void setStateFromException(DataServerNotification dsNotification,
            SQLException exception)
    {
        if (exception.getClass().getSimpleName()
                .equals("CommunicationsException"))
        {
            logger
                    .warn("Setting dataserver resource state to STOPPED due to exception:"
                            + exception);

            dsNotification.setResourceState(ResourceState.STOPPED);
        }
        else if (exception.getClass().getSimpleName()
                .equals("MySQLTimeoutException"))
        {
            dsNotification.setResourceState(ResourceState.TIMEOUT);
        }
        else
        {
            // Other SQL errors leave the server reported as online.
            dsNotification.setResourceState(ResourceState.ONLINE);
        }
        logger.warn(String.format(
                "SQL Exception encountered, class=%s, message=%s", exception
                        .getClass().getName(), exception
                        .getLocalizedMessage()));
    }

    public String getDriver()
    {
        return driver;
    }

    public void setDriver(String driver)
    {
        this.driver = driver;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * @see com.soltavex.tungsten.monitor.MonitorPlugin#prepare()
     */
    public void prepare() throws MonitorException
    {
        try
        {
            logger.debug("Loading database driver: " + driver);
            // Loading the class lets it register with DriverManager before reconnectIfNeeded()
            // requests a connection.
            Class.forName(driver);
        }
        catch (Exception e)
        {
            // Any failure, including a null or unknown class name, is wrapped with its cause.
            throw new MonitorException("Unable to load driver: " + driver, e);
        }
    }

    /**
     * @see com.soltavex.tungsten.monitor.MonitorPlugin#release()
     */
    public void release() throws MonitorException
    {
        disconnect();
    }

    public synchronized void reconnectIfNeeded() throws SQLException
    {
        boolean reconnectNeeded = false;

        try
        {
            // The null test comes first, so isClosed() is never called on null. If isClosed()
            // throws, the connection is treated as unusable.
            if (connection == null || connection.isClosed()
                    || getConnectionAge() > getReconnectAfter())
                reconnectNeeded = true;
        }
        catch (SQLException ignored)
        {
            reconnectNeeded = true;
        }

        if (reconnectNeeded)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("(Re-)connecting to " + url);
            }
            // The old connection is cleared before the new one is opened. If getConnection()
            // throws, connection stays null, lastReconnectTime is unchanged, and the next call
            // retries.
            disconnect();
            connection = DriverManager.getConnection(url, username, password);
            lastReconnectTime = System.currentTimeMillis();
        }
    }

    /**
     * For example, a connection made at 1000 and checked at 31500 has an age of 30500, which
     * exceeds the default limit of 30000.
     */
    private long getConnectionAge()
    {
        return System.currentTimeMillis() - lastReconnectTime;
    }

    public void checkResponseTime() throws SQLException
    {
        reconnectIfNeeded();

        Statement statement = connection.createStatement();
        try
        {
            // Only the query is timed, not the connect. If executeQuery throws, stopTimer() is
            // skipped and the stored times stay as they were.
            startTimer();
            // Runs the text held in the query field.
            statement.executeQuery(query);
            stopTimer();
        }
        finally
        {
            statement.close();
        }
    }

    protected void startTimer()
    {
        startTime = System.currentTimeMillis();
    }

    protected void stopTimer()
    {
        // Only the first timing has no earlier stop time.
        boolean firstTiming = (stopTime == 0);
        stopTime = System.currentTimeMillis();
        // For example, queries taking 12, 5 and 20 ms give min and max of 12 after the first, then
        // min=5, then max=20 with min still 5.
        lastResponseTime = (stopTime - startTime);

        if (lastResponseTime > maxResponseTime)
            maxResponseTime = lastResponseTime;

        // Without the first-run test, min would stay at its initial 0, since no elapsed time is
        // below 0.
        if (firstTiming || lastResponseTime < minResponseTime)
            minResponseTime = lastResponseTime;
    }

    public synchronized void disconnect()
    {
        if (connection != null)
        {
            try
            {
                connection.close();
            }
            catch (SQLException e)
            {
                logger.warn("Unable to close connection", e);
            }
            // A failed close is only logged. The field is cleared either way, so the next
            // reconnectIfNeeded() opens a fresh connection.
            connection = null;
        }
    }

    public long getLastResponseTime()
    {
        return lastResponseTime;
    }

    public void setLastResponseTime(long lastResponseTime)
    {
        this.lastResponseTime = lastResponseTime;
    }

    public long getMaxResponseTime()
    {
        return maxResponseTime;
    }

    public void setMaxResponseTime(long maxResponseTime)
    {
        this.maxResponseTime = maxResponseTime;
    }

    public long getMinResponseTime()
    {
        return minResponseTime;
    }

    public void setMinResponseTime(long minResponseTime)
    {
        this.minResponseTime = minResponseTime;
    }

    public long getCheckElapsedTime()
    {
        return checkElapsedTime;
    }

    public void setCheckElapsedTime(long checkElapsedTime)
    {
        this.checkElapsedTime = checkElapsedTime;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    /**
     * Uses this class's own name field and leaves the name stored in Checker untouched.
     */
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getVendor()
    {
        return vendor;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName)
    {
        this.serverName = serverName;
    }

    public void setReconnectAfter(long reconnectAfter)
    {
        this.reconnectAfter = reconnectAfter;
    }

    public long getReconnectAfter()
    {
        return reconnectAfter;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    /**
     * Returns the queryTimeout value.
     * 
     * @return Returns the queryTimeout.
     */
    public int getQueryTimeoutSeconds()
    {
        return queryTimeoutSeconds;
    }

    /**
     * Sets the queryTimeout value.
     * 
     * @param queryTimeout The queryTimeout to set.
     */
    public void setQueryTimeout(int queryTimeout)
    {
        this.queryTimeoutSeconds = queryTimeout;
    }

    /**
     * Returns the port value.
     * 
     * @return Returns the port.
     */
    public int getPort()
    {
        return port;
    }

    /**
     * Sets the port value.
     * 
     * @param port The port to set.
     */
    public void setPort(int port)
    {
        this.port = port;
    }
}
