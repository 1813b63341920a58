package com.soltavex.tungsten.monitor.checkers;

import com.soltavex.tungsten.common.cluster.resource.DataServer;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.cluster.resource.notification.DataServerNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;
import com.soltavex.tungsten.common.mysql.MySQLIOs;
import com.soltavex.tungsten.monitor.MonitorException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs a query read from a file in the monitor configuration directory through MySQLIOs with a
 * timeout, then maps the returned status to a resource state.
 */
public class JDBCMySQLDatabaseServerChecker extends JDBCDatabaseServerChecker
{
    protected static Logger logger = Logger
            .getLogger(JDBCMySQLDatabaseServerChecker.class);

    /**
     * System property used to pass the position of the monitor configuration
     * directory.
     */
    public static final String MONITOR_CONF_PROPERTY = "monitor.conf";

    /**
     * Name of the vendor column.
     */
    public static final String VENDOR_COLUMN_NAME = "vendor";
    
    /** Name of the SQL text file used to obtain slave status. */
    public static final String MYSQL_CHECKER_QUERY_FILENAME = "mysql_checker_query.sql";

    /** Default query for getting MySQL status info. */
    public static final String MYSQL_CHECKER_QUERY_DEFAULT = "select * from tungsten.trep_commit_seqno";

    /**
     * Database name passed when MySQLIOs opens its connection.
     */
    public static final String DEFAULT_DB = "mysql";

    /** The name and path to the file used to get the SQL query text. */
    public String               mysqlCheckerQueryFilenameAndPath = null;

    /** Name of the query file used to get MySQL status info. */
    public String               queryFileName                 = MYSQL_CHECKER_QUERY_FILENAME;
    
    /**
     * Resolved on the first reload; the path is fixed for this instance after that.
     */
    private File                mysqlCheckerQueryFile         = null;
    /**
     * Held per instance, as each instance keeps its own query. -1 matches no lastModified()
     * result, so the first reload always reads the file.
     */
    private long                mysqlCheckerQueryFileLastModif     = -1;
    
    /**
     * Static, so the mapping is loaded once per JVM. It is marked loaded even when loading fails
     * and the default mapping is used.
     */
    private static boolean      mappingLoaded  = false;

    /**
     * This method performs the required checks against the database server and
     * the database vendor where applicable. This method assumes the server is a
     * MySQL server.
     */
    @Override
        public List<ClusterResourceNotification> check()
                throws MonitorException
        {
            
        // If not already done, load the state mapping configuration
        if(!mappingLoaded) 
        {
            try
            {
                MySQLIOs.loadStateMappingConfiguration();
                logger.info("MONITOR WILL USE DYNAMIC STATE MAPPING:");
            }
            catch (ConfigurationException c)
            {
                logger.warn(String.format("Unable to load state mapping from file: %s", c.getLocalizedMessage()));
                logger.info("MONITOR WILL USE DEFAULT STATE MAPPING:");
            }
            logger.info("\n"+MySQLIOs.showStateMapping()+"\n");
            mappingLoaded = true;
        }
            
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
            // execCheckerQuery reports its own failures as SQLException. The generic catch below
            // handles faults in reading the result, such as a failed cast.
            TungstenProperties queryResults = execCheckerQuery(); 
            
            // extract the MySQL status from the queryResults
            Object statusObj = queryResults.getObject("Status");
            // A status of any other type throws ClassCastException here and leaves the state
            // UNKNOWN.
            MySQLIOs.ExecuteQueryStatus status = (MySQLIOs.ExecuteQueryStatus) statusObj;
            serverState = MySQLIOs.getStateFromQueryStatus(status); // get the mapped state
            
            dsNotification.setResourceState(serverState);
            
            // if it's ONLINE then store the result set
            if (serverState == ResourceState.ONLINE)
            {
                // Only ONLINE carries the query row. Other states leave the notification's
                // properties unset.
                dsNotification.setResourceProps((TungstenProperties)queryResults.getObject("Result"));
            }
        }

        catch (java.sql.SQLException e)
        {
            setStateFromException(dsNotification, e);
        }
        
        // any other failure leaves the state unknown
        catch(Exception e)
        {
            dsNotification.setResourceState(ResourceState.UNKNOWN);
            dsNotification.setLastException(e);
        }
        
        dataServer.setMaxResponseTime(maxResponseTime);
        dataServer.setMinResponseTime(minResponseTime);
        dataServer.setLastResponseTime(lastResponseTime);
        
        retVal.add(dsNotification);
        return retVal;
    }

    /**
     * Checks to see if the query used to check the mysql instance has been
     * updated or changed, then it reloads the SQL into the query string, it
     * checks the query file lastModified date. If the query file is not found,
     * it reverts to the default query.
     */
    private void reloadMysqlCheckerQueryFileIfNeeded()
    {
        if (mysqlCheckerQueryFile == null)
        {
            mysqlCheckerQueryFilenameAndPath = getMonitorConfPath()
                    + File.separator + queryFileName;
            mysqlCheckerQueryFile = new File(mysqlCheckerQueryFilenameAndPath);
        }
        // lastModified() is 0 for a missing file. That differs from -1 and triggers one read,
        // which fails and falls back to the default query. The stamp then becomes 0, so no retry
        // happens until the file appears or changes.
        if (mysqlCheckerQueryFile.lastModified() != mysqlCheckerQueryFileLastModif)
        {
            if (logger.isInfoEnabled())
            {
                logger.info("Detected change in "
                        + mysqlCheckerQueryFilenameAndPath + ", reloading it.");
            }

            BufferedReader bufferedReader = null;
            try
            {
                bufferedReader = new BufferedReader(new FileReader(
                        mysqlCheckerQueryFile));
                StringBuilder sb = new StringBuilder();
                String line = bufferedReader.readLine();
                // Lines are joined with "\n" and no trailing newline: a file holding "a", "b"
                // gives "a\nb". An empty file gives "".
                while (line != null)
                {
                    sb.append(line);
                    line = bufferedReader.readLine();
                    if (line != null)
                    {
                        sb.append("\n");
                    }
                }
                query = sb.toString();
            }
            catch (IOException ioe)
            {
                logger.warn("Unable to read "
                        + mysqlCheckerQueryFilenameAndPath
                        + ". Using default query for show slave status");
                query = MYSQL_CHECKER_QUERY_DEFAULT;
            }
            finally
            {
                if (bufferedReader != null)
                {
                    try
                    {
                        bufferedReader.close();
                    }
                    catch (IOException e)
                    {
                        // Ignore.
                    }
                }
                // Stamped in finally, so a failed read is not retried on every check.
                mysqlCheckerQueryFileLastModif = mysqlCheckerQueryFile
                        .lastModified();
            }
        }
    }

    /**
     * The results are assumed to be a single row result and are converted to a
     * TungstenProperties object.
     * 
     * @param results {@link ResultSet}
     * @return {@link TungstenProperties}
     * @throws SQLException
     */
    private TungstenProperties singleRowResultToProperties(ResultSet results)
            throws SQLException
    {
        TungstenProperties queryResultProps = new TungstenProperties();
        // Written before the columns, so a column named vendor overwrites it.
        queryResultProps.setString(VENDOR_COLUMN_NAME, vendor);
        ResultSetMetaData rsMetaData = results.getMetaData();

        // Zero rows yield properties holding only the vendor.
        if (results.next())
        {
            for (int i = 1; i <= rsMetaData.getColumnCount(); i++)
            {
                int type = rsMetaData.getColumnType(i);
                String key = rsMetaData.getColumnName(i);

                switch (type)
                {
                    // DATE and TIMESTAMP columns are stored as dates. Every other type is stored
                    // as its string value.
                    case Types.DATE :
                        queryResultProps.setDate(key, results.getDate(i));
                        break;
                    case Types.TIMESTAMP :
                        queryResultProps.setDate(key, timeStampToDate(results
                                .getTimestamp(i)));
                        break;
                    default :
                        queryResultProps.setString(key, results.getString(i));
                        break;
                }
            }
        }
        // Advances only to detect extra rows; anything past the first row is ignored.
        if (results.next())
        {
            logger.warn(String.format(
                    "The result set for the query '%s' returned more than one row.", query));
        }
        return queryResultProps;
    }

    private String getMonitorConfPath()
    {
        return System.getProperty(MONITOR_CONF_PROPERTY);
    }

    /**
     * Converts a {@link Timestamp} to a {@link Date} by preserving the
     * milliseconds.
     * 
     * @param ts {@link Timestamp}
     * @return {@link Date}
     */
    private Date timeStampToDate(Timestamp ts)
    {
        long milliseconds = ts.getTime();
        return new Date(milliseconds);
    }
    
    /**
     * Executes the checker query with timeouts on the specified MySQL server.
     * 
     * @return the query results, including the execution status
     */
    public TungstenProperties execCheckerQuery() throws SQLException
    {
        // Reload the query if it's been changed.
        reloadMysqlCheckerQueryFileIfNeeded();
        
        // The timer is stopped in finally, so failed and timed-out calls also update the response
        // times.
        try 
        {
            try
            {
                startTimer();

                TungstenProperties tp = 
                    MySQLIOs.executeQueryWithTimeouts(
                            getHost(),
                            getPort(),
                            getUsername(),
                            getPassword(),
                            DEFAULT_DB,
                            query,
                            getQueryTimeoutSeconds() * 1000);

                if (logger.isDebugEnabled()) 
                {
                    logger.debug("Received the following ExecuteQueryStatus: " + tp);
                }
                
                // A null result or a null status must not reach check(), which reads "Status"
                // unguarded.
                if (tp == null) 
                {
                    logger.error("Got a null result while executing executeQueryWithTimeouts!, returning false");
                    throw new SQLException("Got a null result while executing executeQueryWithTimeouts!");
                }

                Object statusObj = tp.getObject("Status");
                if (statusObj == null) {
                    throw new SQLException("Got a null status while executing executeQueryWithTimeouts!");
                }
                
                return tp;
            } 
            catch (SQLException e)
            {
                // Passed on as it is, so the caller can map the driver's exception class to a
                // state.
                throw e;
            }
            catch (Exception err) 
            {
                // Any other exception is wrapped, so the caller sees an SQLException with the
                // original as its cause.
                throw new SQLException("Got unexpected exception while executing executeQueryWithTimeouts!", err);
            }
        } 
        finally 
        {
            stopTimer();
        }
    }

}
