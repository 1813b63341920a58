// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.mysql;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Types;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.config.cluster.ConfigurationException;

/**
 * Probes and queries a MySQL or MariaDB server with timeouts through the
 * MariaDB JDBC driver. Each call reports an ExecuteQueryStatus, which a
 * configurable mapping turns into a ResourceState.
 * <p>
 * The mapping file is STATE_MAPPING_FILENAME in the directory named by the
 * system property "monitor.conf". Each line is
 * &lt;ExecuteQueryStatus&gt;=&lt;ResourceState&gt;; statuses not listed keep
 * their default state.
 */
public class MySQLIOs
{
    private static Logger logger = Logger.getLogger(MySQLIOs.class);

    /** Outcome of a query attempt. */
    public enum ExecuteQueryStatus
    {
        /** Connected and the query ran. */
        OK,
        /** The server refused the login (bad user, password or database). */
        LOGIN_FAILED,
        /** The server refused the connection: too many connections. */
        TOO_MANY_CONNECTIONS,
        /** Connected, but the query failed with an SQL error. */
        SQL_ERROR,
        /** The query ran longer than the timeout. */
        QUERY_TIMEOUT,
        /** Opening the connection timed out. */
        SOCKET_CONNECT_TIMEOUT,
        /** Reading from an open connection timed out. */
        SOCKET_IO_TIMEOUT,
        /** Nothing listens on the server port. */
        CONNECTION_REFUSED,
        /** Any other network failure: unknown host, no route, lost link. */
        CONNECTION_FAILED,
        /** A failure that fits none of the above. */
        UNEXPECTED_FAILURE
    }

    /** Name of the state mapping file in the monitor.conf directory. */
    public static final String  STATE_MAPPING_FILENAME = "mysql_state_mapping.properties";

    /** System property naming the directory holding the mapping file. */
    public static final String  MONITOR_CONF_PROPERTY  = "monitor.conf";

    /** Key of the ExecuteQueryStatus in the returned properties. */
    public static final String  STATUS_KEY             = "Status";

    /** Key of the first result row in the returned properties. */
    public static final String  RESULT_KEY             = "Result";

    private static volatile Map<ExecuteQueryStatus, ResourceState> stateMapping = defaultMapping();

    private static Map<ExecuteQueryStatus, ResourceState> defaultMapping()
    {
        Map<ExecuteQueryStatus, ResourceState> m = new EnumMap<ExecuteQueryStatus, ResourceState>(
                ExecuteQueryStatus.class);
        m.put(ExecuteQueryStatus.OK, ResourceState.ONLINE);
        // The server answered, so it is running.
        m.put(ExecuteQueryStatus.LOGIN_FAILED, ResourceState.ONLINE);
        m.put(ExecuteQueryStatus.TOO_MANY_CONNECTIONS, ResourceState.ONLINE);
        m.put(ExecuteQueryStatus.SQL_ERROR, ResourceState.ONLINE);
        m.put(ExecuteQueryStatus.QUERY_TIMEOUT, ResourceState.TIMEOUT);
        m.put(ExecuteQueryStatus.SOCKET_CONNECT_TIMEOUT, ResourceState.TIMEOUT);
        m.put(ExecuteQueryStatus.SOCKET_IO_TIMEOUT, ResourceState.TIMEOUT);
        m.put(ExecuteQueryStatus.CONNECTION_REFUSED, ResourceState.STOPPED);
        m.put(ExecuteQueryStatus.CONNECTION_FAILED, ResourceState.STOPPED);
        m.put(ExecuteQueryStatus.UNEXPECTED_FAILURE, ResourceState.UNKNOWN);
        return m;
    }

    /**
     * Loads the status to state mapping from the mapping file. On failure the
     * current mapping is kept.
     */
    public static void loadStateMappingConfiguration()
            throws ConfigurationException
    {
        String confDir = System.getProperty(MONITOR_CONF_PROPERTY);
        if (confDir == null)
            throw new ConfigurationException(String.format(
                    "System property %s is not set; cannot locate %s",
                    MONITOR_CONF_PROPERTY, STATE_MAPPING_FILENAME));
        File file = new File(confDir, STATE_MAPPING_FILENAME);

        Properties props = new Properties();
        InputStream in = null;
        try
        {
            in = new FileInputStream(file);
            props.load(in);
        }
        catch (Exception e)
        {
            throw new ConfigurationException(String.format(
                    "Unable to read state mapping file %s: %s", file, e));
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception e)
                {
                    // Ignore.
                }
            }
        }

        Map<ExecuteQueryStatus, ResourceState> m = defaultMapping();
        for (String key : props.stringPropertyNames())
        {
            String value = props.getProperty(key).trim();
            try
            {
                m.put(ExecuteQueryStatus.valueOf(key.trim()),
                        ResourceState.valueOf(value));
            }
            catch (IllegalArgumentException e)
            {
                throw new ConfigurationException(String.format(
                        "Invalid state mapping '%s=%s' in %s", key, value,
                        file));
            }
        }
        stateMapping = m;
    }

    /** Returns the current mapping as text, one status per line. */
    public static String showStateMapping()
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<ExecuteQueryStatus, ResourceState> e : stateMapping
                .entrySet())
        {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(String.format("%-25s -> %s", e.getKey(), e.getValue()));
        }
        return sb.toString();
    }

    /** Maps a query status to a resource state; null gives UNKNOWN. */
    public static ResourceState getStateFromQueryStatus(
            ExecuteQueryStatus status)
    {
        if (status == null)
            return ResourceState.UNKNOWN;
        ResourceState state = stateMapping.get(status);
        return state == null ? ResourceState.UNKNOWN : state;
    }

    /**
     * Runs the query and tells whether the server is alive, that is whether
     * the resulting status maps to ONLINE.
     */
    public static boolean isAlive(String host, int port, String user,
            String password, String db, String query, int timeoutMsecs)
    {
        TungstenProperties result = executeQueryWithTimeouts(host, port, user,
                password, db, query, timeoutMsecs);
        ExecuteQueryStatus status = (ExecuteQueryStatus) result
                .getObject(STATUS_KEY);
        return getStateFromQueryStatus(status) == ResourceState.ONLINE;
    }

    /**
     * Connects and runs the query, each step bounded by timeoutMsecs. Returns
     * properties holding the ExecuteQueryStatus under "Status" and the first
     * result row (empty unless the query returned one) under "Result".
     */
    public static TungstenProperties executeQueryWithTimeouts(String host,
            int port, String user, String password, String db, String query,
            int timeoutMsecs)
    {
        TungstenProperties result = new TungstenProperties();
        TungstenProperties row = new TungstenProperties();
        ExecuteQueryStatus status;

        int timeout = Math.max(timeoutMsecs, 1);
        String url = String.format(
                "jdbc:mariadb://%s:%d/%s?connectTimeout=%d&socketTimeout=%d",
                host, port, db == null ? "" : db, timeout, timeout);
        Properties info = new Properties();
        if (user != null)
            info.setProperty("user", user);
        if (password != null)
            info.setProperty("password", password);

        Connection conn = null;
        boolean connected = false;
        try
        {
            conn = new org.mariadb.jdbc.Driver().connect(url, info);
            connected = true;
            Statement stmt = conn.createStatement();
            stmt.setQueryTimeout(Math.max(1, (timeout + 999) / 1000));
            ResultSet rs = stmt.executeQuery(query);
            readFirstRow(rs, row);
            rs.close();
            stmt.close();
            status = ExecuteQueryStatus.OK;
        }
        catch (SQLException e)
        {
            status = classify(e, connected);
            if (logger.isDebugEnabled())
                logger.debug(String.format(
                        "Query on %s:%d gave %s: %s", host, port, status, e));
        }
        catch (Exception e)
        {
            status = ExecuteQueryStatus.UNEXPECTED_FAILURE;
            logger.warn(String.format("Query on %s:%d failed: %s", host, port,
                    e));
        }
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (Exception e)
                {
                    // Ignore.
                }
            }
        }

        result.setObject(STATUS_KEY, status);
        result.setObject(RESULT_KEY, row);
        return result;
    }

    /**
     * Stores the columns of the first row: DATE and TIMESTAMP as dates, the
     * rest as strings.
     */
    private static void readFirstRow(ResultSet rs, TungstenProperties row)
            throws SQLException
    {
        if (!rs.next())
            return;
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++)
        {
            String key = md.getColumnLabel(i);
            java.util.Date date;
            switch (md.getColumnType(i))
            {
                case Types.DATE :
                case Types.TIMESTAMP :
                    date = rs.getTimestamp(i);
                    if (date == null)
                        row.setString(key, null);
                    else
                        row.setDate(key, new java.util.Date(date.getTime()));
                    break;
                default :
                    row.setString(key, rs.getString(i));
                    break;
            }
        }
    }

    /** Turns a driver exception into a query status. */
    private static ExecuteQueryStatus classify(SQLException e,
            boolean connected)
    {
        // The driver reports socket timeouts as SQLTimeoutException too, so
        // the socket cause is checked first.
        for (Throwable t = e; t != null; t = t.getCause())
        {
            if (t instanceof SocketTimeoutException)
                return connected
                        ? ExecuteQueryStatus.SOCKET_IO_TIMEOUT
                        : ExecuteQueryStatus.SOCKET_CONNECT_TIMEOUT;
        }
        if (e instanceof SQLTimeoutException)
            return ExecuteQueryStatus.QUERY_TIMEOUT;
        int code = e.getErrorCode();
        // 1969: max_statement_time exceeded (MariaDB); 3024: max_execution_time
        // exceeded (MySQL); 1317: query interrupted.
        if (code == 1969 || code == 3024 || code == 1317)
            return ExecuteQueryStatus.QUERY_TIMEOUT;
        if (code == 1040)
            return ExecuteQueryStatus.TOO_MANY_CONNECTIONS;
        if (code == 1045 || code == 1044 || code == 1049
                || "28000".equals(e.getSQLState()))
            return ExecuteQueryStatus.LOGIN_FAILED;

        for (Throwable t = e; t != null; t = t.getCause())
        {
            if (t instanceof ConnectException)
                return ExecuteQueryStatus.CONNECTION_REFUSED;
            if (t instanceof java.io.IOException)
                return ExecuteQueryStatus.CONNECTION_FAILED;
        }
        String sqlState = e.getSQLState();
        if (e instanceof java.sql.SQLNonTransientConnectionException
                || e instanceof java.sql.SQLTransientConnectionException
                || (sqlState != null && sqlState.startsWith("08")))
            return ExecuteQueryStatus.CONNECTION_FAILED;
        return connected
                ? ExecuteQueryStatus.SQL_ERROR
                : ExecuteQueryStatus.UNEXPECTED_FAILURE;
    }
}
