// Stand-in for the maker's replicator program, which is not available: the replicator control
// MBean. It keeps a replicator's state in memory (state, role, stored and applied events, master
// URI, deferred offline requests) and changes it only through the operations called on it.
package com.soltavex.tungsten.standin.replicator;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.MethodDesc;
import com.soltavex.tungsten.common.jmx.ParamDesc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;

import org.apache.log4j.Logger;

/**
 * A replicator kept in memory. Events are numbered by seqno and stored in a bounded log. A master
 * creates events (heartbeat, flush, consistency check); an online slave or relay pulls the events
 * after its last applied seqno from the replicator named in its master URI, over JMX at the
 * master RMI port (normally the same as its own) and its own service name. Each event carries the epoch number of the master that
 * created it; a slave whose last event does not match the master's log goes to OFFLINE:ERROR.
 */
public class OpenReplicatorManager implements OpenReplicatorManagerMBean
{
    private static Logger         logger             = Logger.getLogger(OpenReplicatorManager.class);

    public static final String    ONLINE             = "ONLINE";
    public static final String    OFFLINE_NORMAL     = "OFFLINE:NORMAL";
    public static final String    OFFLINE_ERROR      = "OFFLINE:ERROR";
    public static final String    EPOCH_MISMATCH     = "Log epoch numbers do not match";
    public static final String    EVENTS_MISSING     = "Master log does not hold the next events";

    private static final int      MAX_STORED_EVENTS  = 10000;
    private static final int      MAX_EXTRACT_EVENTS = 1000;
    private static final long     POLL_INTERVAL_MS   = 500;

    private final String          dataServiceName;
    private final String          hostName;
    private final int             masterRmiPort;
    private final String          rmiServiceName;
    private final boolean         mapReplies;
    private final File            propertiesFile;
    private final File            backupDirectory;
    private final Properties      properties         = new Properties();
    private final long            startTime          = System.currentTimeMillis();

    private String                role;
    private String                state              = OFFLINE_NORMAL;
    private long                  stateTime          = System.currentTimeMillis();
    private String                masterConnectUri;
    private String                pendingError       = null;
    private String                pendingExceptionMessage = null;

    private final LinkedList<HashMap<String, String>> events = new LinkedList<HashMap<String, String>>();
    private long                  appliedSeqno       = -1;
    private String                appliedEventId     = null;
    private double                appliedLatency     = 0.0;
    private long                  epochNumber        = 0;

    private final Map<String, String>  offlineAt     = new HashMap<String, String>();
    private final Map<String, Boolean> traceVectors  = new TreeMap<String, Boolean>();
    private boolean               traceEnabled       = false;

    private final Object          connectionLock     = new Object();
    private JMXConnector          masterConnector    = null;
    private String                masterConnectorHost = null;
    private Thread                applier            = null;

    public OpenReplicatorManager(String dataServiceName, String hostName, int masterRmiPort,
            String rmiServiceName, String role, String masterConnectUri,
            Properties initialProperties, File propertiesFile, File backupDirectory,
            boolean mapReplies)
    {
        this.dataServiceName = dataServiceName;
        this.hostName = hostName;
        this.masterRmiPort = masterRmiPort;
        this.rmiServiceName = rmiServiceName;
        this.propertiesFile = propertiesFile;
        this.backupDirectory = backupDirectory;
        this.mapReplies = mapReplies;
        this.properties.putAll(initialProperties);
        this.role = role;
        this.masterConnectUri = masterConnectUri;
        properties.setProperty("replicator.role", role);
        if (masterConnectUri != null)
            properties.setProperty("replicator.master.connect.uri", masterConnectUri);
    }

    /**
     * Starts the thread that pulls events from the master while this replicator is an online
     * slave or relay, and that carries out time-based deferred offline requests.
     */
    public synchronized void start()
    {
        if (applier != null)
            return;
        applier = new Thread("replicator-applier")
        {
            public void run()
            {
                while (!isInterrupted())
                {
                    try
                    {
                        pullFromMaster();
                        synchronized (OpenReplicatorManager.this)
                        {
                            checkDeferredOffline(null);
                        }
                        Thread.sleep(POLL_INTERVAL_MS);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                    catch (Exception e)
                    {
                        logger.warn("Applier loop failed: " + e, e);
                    }
                }
                closeMasterConnection();
            }
        };
        applier.setDaemon(true);
        applier.start();
    }

    @MethodDesc(description = "Returns a DynamicMBeanHelper to facilitate dynamic JMX calls", usage = "createHelper")
    public DynamicMBeanHelper createHelper() throws Exception
    {
        return JmxManager.createHelper(this.getClass());
    }

    @MethodDesc(description = "Puts the replicator online in its current role", usage = "online")
    public void online() throws Exception
    {
        online2(null);
    }

    @MethodDesc(description = "Puts the replicator online; to* parameters set where it goes offline again", usage = "online2 <controlParams>")
    public synchronized void online2(
            @ParamDesc(name = "controlParams", description = "toSeqno, toEventId, toHeartbeat, toTimestamp") Map<String, String> controlParams)
            throws Exception
    {
        if (ONLINE.equals(state))
            return;
        if (!"master".equals(role) && !"slave".equals(role) && !"relay".equals(role))
            throw new Exception(String.format("Cannot go online with role '%s'", role));
        if (!"master".equals(role) && masterHost() == null)
        {
            setError("No master URI is set for a replicator with role " + role);
            throw new Exception(pendingExceptionMessage);
        }

        // A master starts a new epoch: its events from now on carry the seqno of its first one.
        if ("master".equals(role))
            epochNumber = appliedSeqno + 1;

        pendingError = null;
        pendingExceptionMessage = null;
        offlineAt.clear();
        if (controlParams != null)
        {
            copyCondition(controlParams, "toSeqno", "atSeqno");
            copyCondition(controlParams, "toEventId", "atEventId");
            copyCondition(controlParams, "toHeartbeat", "atHeartbeat");
            copyCondition(controlParams, "toTimestamp", "atTimestamp");
        }
        setState(ONLINE);
        logger.info(String.format("Replicator is ONLINE as %s, last applied seqno %d", role,
                appliedSeqno));
        checkDeferredOffline(null);
    }

    @MethodDesc(description = "Puts the replicator offline at once", usage = "offline")
    public synchronized void offline() throws Exception
    {
        offlineAt.clear();
        pendingError = null;
        pendingExceptionMessage = null;
        setState(OFFLINE_NORMAL);
    }

    @MethodDesc(description = "Puts the replicator offline at a seqno, event, heartbeat or time, or at once with atTransaction", usage = "offlineDeferred <controlParams>")
    public synchronized void offlineDeferred(
            @ParamDesc(name = "controlParams", description = "atTransaction, atSeqno, atEventId, atHeartbeat, atTimestamp") Map<String, String> controlParams)
            throws Exception
    {
        if (!ONLINE.equals(state))
        {
            if (OFFLINE_ERROR.equals(state))
                offline();
            return;
        }
        offlineAt.clear();
        if (controlParams != null)
        {
            copyCondition(controlParams, "atSeqno", "atSeqno");
            copyCondition(controlParams, "atEventId", "atEventId");
            copyCondition(controlParams, "atHeartbeat", "atHeartbeat");
            copyCondition(controlParams, "atTimestamp", "atTimestamp");
        }
        if (offlineAt.isEmpty())
            offline();
        else
            checkDeferredOffline(null);
    }

    @MethodDesc(description = "Reloads the properties file and applies the given properties", usage = "configure <config>")
    public synchronized void configure(
            @ParamDesc(name = "config", description = "properties to set, or null") Map<String, String> config)
            throws Exception
    {
        if (propertiesFile != null)
        {
            InputStream in = new FileInputStream(propertiesFile);
            try
            {
                Properties fresh = new Properties();
                fresh.load(in);
                properties.putAll(fresh);
            }
            finally
            {
                in.close();
            }
        }
        if (config != null)
            updateDynamicProperties(config);
    }

    @MethodDesc(description = "Stores a flush event on an online master and returns its seqno", usage = "flush <timeout>")
    public synchronized String flush(
            @ParamDesc(name = "timeout", description = "seconds") long timeout) throws Exception
    {
        requireOnlineMaster("flush");
        return Long.toString(storeEvent(newEvent("flush", null)));
    }

    @MethodDesc(description = "Ends the client connections to the replicator's database", usage = "purge <controlParams>")
    public int purge(
            @ParamDesc(name = "controlParams", description = "timeout in milliseconds") Map<String, String> controlParams)
            throws Exception
    {
        String url;
        String user;
        String password;
        synchronized (this)
        {
            url = properties.getProperty("replicator.resourceJdbcUrl");
            user = properties.getProperty("replicator.global.db.user", "");
            password = properties.getProperty("replicator.global.db.password", "");
        }
        if (url == null)
        {
            logger.info("purge: replicator.resourceJdbcUrl is not set, so no connections exist to purge");
            return 0;
        }

        int timeoutSecs = 0;
        if (controlParams != null && controlParams.get("timeout") != null)
            timeoutSecs = (int) Math.max(1, Long.parseLong(controlParams.get("timeout").trim()) / 1000);

        boolean postgres = url.startsWith("jdbc:postgresql:");
        String select = postgres
                ? "SELECT pid FROM pg_stat_activity WHERE pid <> pg_backend_pid() AND usename <> ? AND backend_type = 'client backend'"
                : "SELECT ID FROM information_schema.PROCESSLIST WHERE ID <> CONNECTION_ID() AND USER <> ? AND USER <> 'system user' AND COMMAND <> 'Daemon'";
        String kill = postgres ? "SELECT pg_terminate_backend(?)" : "KILL CONNECTION ?";

        List<Long> ids = new ArrayList<Long>();
        int purged = 0;
        Connection conn = DriverManager.getConnection(url, user, password);
        try
        {
            PreparedStatement ps = conn.prepareStatement(select);
            ps.setQueryTimeout(timeoutSecs);
            ps.setString(1, user);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                ids.add(rs.getLong(1));
            rs.close();
            ps.close();

            for (Long id : ids)
            {
                PreparedStatement killer = conn.prepareStatement(kill);
                try
                {
                    killer.setQueryTimeout(timeoutSecs);
                    if (postgres)
                        killer.setInt(1, id.intValue());
                    else
                        killer.setLong(1, id.longValue());
                    killer.execute();
                    purged++;
                }
                catch (SQLException e)
                {
                    // The connection may have ended on its own in the meantime.
                    logger.debug("purge: could not end connection " + id + ": " + e);
                }
                finally
                {
                    killer.close();
                }
            }
        }
        finally
        {
            conn.close();
        }
        logger.info(String.format("purge: ended %d of %d client connections", purged, ids.size()));
        return purged;
    }

    @MethodDesc(description = "Stores a heartbeat event on an online master", usage = "heartbeat <controlParams>")
    public synchronized String heartbeat(
            @ParamDesc(name = "controlParams", description = "heartbeatName") Map<String, String> controlParams)
            throws Exception
    {
        requireOnlineMaster("heartbeat");
        String name = controlParams == null ? null : controlParams.get("heartbeatName");
        if (name == null)
            name = "NONE";
        long seqno = storeEvent(newEvent("heartbeat", name));
        return String.format("heartbeat '%s' stored at seqno %d", name, seqno);
    }

    @MethodDesc(description = "Waits until the applied seqno reaches the given one; returns whether it did", usage = "waitForAppliedSequenceNumber <seqno> <timeout>")
    public synchronized boolean waitForAppliedSequenceNumber(
            @ParamDesc(name = "seqno", description = "seqno to reach") String seqno,
            @ParamDesc(name = "timeout", description = "seconds; 0 or less waits without limit") long timeout)
            throws Exception
    {
        long target = Long.parseLong(seqno.trim());
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000 : Long.MAX_VALUE;
        while (appliedSeqno < target && !state.contains("ERROR"))
        {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0)
                break;
            wait(remaining);
        }
        return appliedSeqno >= target;
    }

    @MethodDesc(description = "Waits until the state starts with the given name; returns whether it did", usage = "waitForState <stateName> <timeout>")
    public synchronized boolean waitForState(
            @ParamDesc(name = "stateName", description = "state name, e.g. ONLINE") String stateName,
            @ParamDesc(name = "timeout", description = "seconds; 0 or less waits without limit") long timeout)
            throws Exception
    {
        long deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000 : Long.MAX_VALUE;
        while (!state.startsWith(stateName) && !state.contains("ERROR"))
        {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0)
                break;
            wait(remaining);
        }
        return state.startsWith(stateName);
    }

    @MethodDesc(description = "Returns the replicator status", usage = "status")
    public synchronized Serializable status() throws Exception
    {
        return reply(statusMap());
    }

    @MethodDesc(description = "Returns what the replicator supports", usage = "capabilities")
    public Serializable capabilities() throws Exception
    {
        HashMap<String, String> caps = new HashMap<String, String>();
        caps.put("roles", "master,slave,relay");
        caps.put("model", "pull");
        caps.put("provisionDriver", "restore");
        caps.put("flush", "true");
        caps.put("heartbeat", "true");
        caps.put("consistencyCheck", "true");
        return reply(caps);
    }

    @MethodDesc(description = "Returns the replicator properties whose names contain the key, or all of them", usage = "properties <key>")
    public synchronized Map<String, String> properties(
            @ParamDesc(name = "key", description = "text the property names must contain, or null") String key)
            throws Exception
    {
        HashMap<String, String> result = new HashMap<String, String>();
        for (String name : properties.stringPropertyNames())
        {
            if (key == null || key.length() == 0 || name.contains(key))
                result.put(name, properties.getProperty(name));
        }
        return result;
    }

    @MethodDesc(description = "Sets the role and the master URI", usage = "setRole <role> <uri>")
    public synchronized void setRole(
            @ParamDesc(name = "role", description = "master, slave or relay") String role,
            @ParamDesc(name = "uri", description = "master connect URI") String uri)
            throws Exception
    {
        if (!"master".equals(role) && !"slave".equals(role) && !"relay".equals(role))
            throw new Exception("Unknown replicator role: " + role);
        setRoleValue(role);
        if (uri != null)
            setMasterUri(uri);
        logger.info(String.format("Role set to %s, master URI %s", role, masterConnectUri));
    }

    @MethodDesc(description = "Sets the master connect URI", usage = "setMasterUri <uri>")
    public synchronized void setMasterUri(
            @ParamDesc(name = "uri", description = "master connect URI, e.g. thl://host/") String uri)
            throws Exception
    {
        masterConnectUri = uri;
        properties.setProperty("replicator.master.connect.uri", uri);
    }

    @MethodDesc(description = "Sets replicator properties; role and master URI properties take effect at once", usage = "updateDynamicProperties <dynamicProperties>")
    public synchronized void updateDynamicProperties(
            @ParamDesc(name = "dynamicProperties", description = "property names and values") Map<String, String> dynamicProperties)
            throws Exception
    {
        for (Map.Entry<String, String> entry : dynamicProperties.entrySet())
        {
            String name = entry.getKey();
            String value = entry.getValue();
            if (value == null)
                continue;
            properties.setProperty(name, value);
            if (name.equals("replicator.role"))
                setRoleValue(value);
            else if (name.equals("replicator.master.connect.uri")
                    || name.equals("replicator.thl.connect.uri")
                    || name.equals("replicator.thl.remote_uri"))
                masterConnectUri = value;
        }
    }

    @MethodDesc(description = "Writes a backup of the replicator position and returns its URI", usage = "backup <backupAgentName> <storageAgentName> <timeout>")
    public synchronized String backup(
            @ParamDesc(name = "backupAgentName", description = "backup agent, or null for the default") String backupAgentName,
            @ParamDesc(name = "storageAgentName", description = "storage agent, or null") String storageAgentName,
            @ParamDesc(name = "timeout", description = "seconds") int timeout)
            throws Exception
    {
        String agent = backupAgentName != null ? backupAgentName : properties
                .getProperty("replicator.backup.default", "default");
        boolean hot = Boolean.parseBoolean(properties.getProperty(String.format(
                "replicator.backup.agent.%s.hotBackupEnabled", agent)));
        if (ONLINE.equals(state) && !hot)
            throw new Exception(String.format(
                    "Replicator must be OFFLINE to back up with agent '%s' (no hot backup)", agent));

        backupDirectory.mkdirs();
        int index = 1;
        File file;
        while ((file = new File(backupDirectory, String.format("store-%010d.properties", index))).exists())
            index++;

        Properties backup = new Properties();
        backup.setProperty("dataServiceName", dataServiceName);
        backup.setProperty("sourceId", hostName);
        backup.setProperty("backupAgent", agent);
        if (storageAgentName != null)
            backup.setProperty("storageAgent", storageAgentName);
        backup.setProperty("appliedLastSeqno", Long.toString(appliedSeqno));
        backup.setProperty("appliedLastEventId", appliedEventId == null ? "" : appliedEventId);
        backup.setProperty("epochNumber", Long.toString(eventEpoch(appliedSeqno)));
        backup.setProperty("time", Long.toString(System.currentTimeMillis()));
        OutputStream out = new FileOutputStream(file);
        try
        {
            backup.store(out, "replicator backup");
        }
        finally
        {
            out.close();
        }
        String uri = file.toURI().toString();
        logger.info(String.format("Backup of seqno %d written to %s", appliedSeqno, uri));
        return uri;
    }

    @MethodDesc(description = "Restores the replicator position from a backup URI", usage = "restore <uri> <timeout>")
    public synchronized boolean restore(
            @ParamDesc(name = "uri", description = "URI returned by backup") String uri,
            @ParamDesc(name = "timeout", description = "seconds") int timeout) throws Exception
    {
        if (ONLINE.equals(state))
            throw new Exception("Replicator must be OFFLINE to restore");
        // Without a URI the latest backup of the store is restored.
        if (uri == null)
        {
            int index = 1;
            while (new File(backupDirectory, String.format("store-%010d.properties", index + 1)).exists())
                index++;
            uri = new File(backupDirectory, String.format("store-%010d.properties", index)).toURI().toString();
        }
        URI location = new URI(uri);
        if (!"file".equals(location.getScheme()))
            throw new Exception("Unsupported backup URI: " + uri);
        File file = new File(location);
        if (!file.isFile())
            throw new Exception("Backup not found: " + uri);

        Properties backup = new Properties();
        InputStream in = new FileInputStream(file);
        try
        {
            backup.load(in);
        }
        finally
        {
            in.close();
        }
        if (!dataServiceName.equals(backup.getProperty("dataServiceName")))
            throw new Exception(String.format("Backup %s belongs to service '%s', not '%s'",
                    uri, backup.getProperty("dataServiceName"), dataServiceName));

        long seqno = Long.parseLong(backup.getProperty("appliedLastSeqno"));
        events.clear();
        appliedSeqno = -1;
        appliedEventId = null;
        if (seqno >= 0)
        {
            // The restored position becomes the first stored event, so later epoch checks
            // against the master have something to compare.
            HashMap<String, String> base = new HashMap<String, String>();
            base.put("seqno", Long.toString(seqno));
            base.put("epoch", backup.getProperty("epochNumber"));
            base.put("eventId", backup.getProperty("appliedLastEventId"));
            base.put("type", "restore");
            base.put("time", backup.getProperty("time"));
            storeEvent(base);
        }
        epochNumber = Long.parseLong(backup.getProperty("epochNumber"));
        appliedLatency = 0.0;
        pendingError = null;
        pendingExceptionMessage = null;
        setState(OFFLINE_NORMAL);
        logger.info(String.format("Restored seqno %d from %s", seqno, uri));
        return true;
    }

    @MethodDesc(description = "Returns diagnostic text", usage = "diag")
    public synchronized String diag() throws Exception
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<String, String>(statusMap()).entrySet())
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append('\n');
        sb.append("deferredOffline: ").append(offlineAt).append('\n');
        sb.append("storedEvents: ").append(events.size()).append('\n');
        if (!events.isEmpty())
            sb.append("lastEvent: ").append(events.getLast()).append('\n');
        return sb.toString();
    }

    @MethodDesc(description = "Stores a consistency check event on an online master", usage = "consistencyCheck <method> <schemaName> <tableName> <rowOffset> <rowLimit>")
    public synchronized String consistencyCheck(
            @ParamDesc(name = "method", description = "check method") String method,
            @ParamDesc(name = "schemaName", description = "schema") String schemaName,
            @ParamDesc(name = "tableName", description = "table or *") String tableName,
            @ParamDesc(name = "rowOffset", description = "first row, -1 for all") int rowOffset,
            @ParamDesc(name = "rowLimit", description = "row count, -1 for all") int rowLimit)
            throws Exception
    {
        requireOnlineMaster("consistency check");
        String name = String.format("%s %s.%s rows %d,%d", method, schemaName, tableName,
                rowOffset, rowLimit);
        long seqno = storeEvent(newEvent("consistencyCheck", name));
        return String.format("consistency check '%s' stored at seqno %d", name, seqno);
    }

    @MethodDesc(description = "Enables or disables a trace vector", usage = "trace <vectorPath> {true|false}")
    public synchronized String trace(
            @ParamDesc(name = "vectorPath", description = "vector to enable/disable") String vectorPath,
            @ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
            throws Exception
    {
        traceVectors.put(vectorPath, enableFlag);
        return traceList();
    }

    @MethodDesc(description = "Enables or disables all tracing", usage = "traceEnable {true|false}")
    public synchronized String traceEnable(
            @ParamDesc(name = "enableFlag", description = "{true|false}") boolean enableFlag)
            throws Exception
    {
        traceEnabled = enableFlag;
        return traceList();
    }

    @MethodDesc(description = "Lists the trace settings", usage = "traceList")
    public synchronized String traceList() throws Exception
    {
        StringBuilder sb = new StringBuilder("trace enabled=" + traceEnabled);
        for (Map.Entry<String, Boolean> entry : traceVectors.entrySet())
            sb.append('\n').append(entry.getKey()).append('=').append(entry.getValue());
        return sb.toString();
    }

    @MethodDesc(description = "Disables all trace vectors", usage = "traceReset")
    public synchronized String traceReset() throws Exception
    {
        traceVectors.clear();
        return traceList();
    }

    @MethodDesc(description = "Returns the stored event at afterSeqno and up to 1000 events after it (used by downstream replicators)", usage = "extractEvents <afterSeqno>")
    public synchronized ArrayList<HashMap<String, String>> extractEvents(
            @ParamDesc(name = "afterSeqno", description = "last seqno the caller has") long afterSeqno)
            throws Exception
    {
        if (!ONLINE.equals(state))
            throw new Exception("Replicator " + hostName + " is not ONLINE");
        if (afterSeqno > appliedSeqno)
            throw new Exception(String.format(
                    "%s: client seqno %d is beyond the last seqno %d stored on %s",
                    EPOCH_MISMATCH, afterSeqno, appliedSeqno, hostName));
        if (!events.isEmpty() && afterSeqno < Long.parseLong(events.getFirst().get("seqno")) - 1)
            throw new Exception(String.format(
                    "%s: events after seqno %d are no longer stored on %s",
                    EVENTS_MISSING, afterSeqno, hostName));
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
        for (HashMap<String, String> event : events)
        {
            if (Long.parseLong(event.get("seqno")) >= afterSeqno)
                result.add(new HashMap<String, String>(event));
            if (result.size() > MAX_EXTRACT_EVENTS)
                break;
        }
        return result;
    }

    /** Current status as a string map (the Status attribute and the status operations). */
    public synchronized HashMap<String, String> statusMap()
    {
        long now = System.currentTimeMillis();
        HashMap<String, String> s = new HashMap<String, String>();
        s.put("state", state);
        s.put("role", role);
        s.put("serviceName", dataServiceName);
        s.put("clusterName", dataServiceName);
        s.put("dataServiceName", dataServiceName);
        s.put("sourceId", hostName);
        s.put("host", hostName);
        s.put("dataServerHost", hostName);
        s.put("appliedLastSeqno", Long.toString(appliedSeqno));
        s.put("appliedLastEventId", appliedEventId == null ? "NONE" : appliedEventId);
        s.put("appliedLatency", Double.toString(appliedLatency));
        s.put("maximumStoredSeqNo", Long.toString(appliedSeqno));
        s.put("minimumStoredSeqNo", events.isEmpty() ? "-1" : events.getFirst().get("seqno"));
        s.put("seqnoType", Long.class.getName());
        s.put("latestEpochNumber", Long.toString(epochNumber));
        s.put("masterConnectUri", masterConnectUri == null ? "" : masterConnectUri);
        s.put("masterListenUri", "thl://" + hostName + "/");
        s.put("pendingError", pendingError == null ? "NONE" : pendingError);
        s.put("pendingExceptionMessage", pendingExceptionMessage == null ? "NONE" : pendingExceptionMessage);
        s.put("timeInStateSeconds", Double.toString((now - stateTime) / 1000.0));
        s.put("uptimeSeconds", Double.toString((now - startTime) / 1000.0));
        s.put("currentTimeMillis", Long.toString(now));
        s.put("resourceJdbcUrl", properties.getProperty("replicator.resourceJdbcUrl", ""));
        s.put("resourceJdbcDriver", properties.getProperty("replicator.resourceJdbcDriver", ""));
        s.put("resourceVendor", properties.getProperty("replicator.resourceVendor", ""));
        s.put("resourcePrecedence", properties.getProperty("replicator.resourcePrecedence", "99"));
        s.put("vipInterface", properties.getProperty("replicator.vipInterface", ""));
        s.put("vipAddress", properties.getProperty("replicator.vipAddress", ""));
        return s;
    }

    public synchronized double getAppliedLatency()
    {
        return appliedLatency;
    }

    public String getDataServiceName()
    {
        return dataServiceName;
    }

    /**
     * Status replies are TungstenProperties for the V1/V2 manager proxies and plain maps for the
     * open-source proxy and checker.
     */
    private Serializable reply(HashMap<String, String> map)
    {
        if (mapReplies)
            return map;
        return new TungstenProperties(map);
    }

    private void copyCondition(Map<String, String> params, String from, String to)
    {
        Object value = params.get(from);
        if (value != null)
            offlineAt.put(to, value.toString());
    }

    private void setState(String newState)
    {
        if (!newState.equals(state))
        {
            logger.info(String.format("State %s -> %s", state, newState));
            state = newState;
            stateTime = System.currentTimeMillis();
        }
        notifyAll();
    }

    private void setError(String message)
    {
        pendingError = "Replicator failed";
        pendingExceptionMessage = message;
        offlineAt.clear();
        logger.error(message);
        setState(OFFLINE_ERROR);
    }

    private void setRoleValue(String newRole)
    {
        role = newRole;
        properties.setProperty("replicator.role", newRole);
    }

    private void requireOnlineMaster(String operation) throws Exception
    {
        if (!"master".equals(role) || !ONLINE.equals(state))
            throw new Exception(String.format(
                    "Cannot %s: replicator %s is %s with role %s; an ONLINE master is required",
                    operation, hostName, state, role));
    }

    private HashMap<String, String> newEvent(String type, String name)
    {
        long seqno = appliedSeqno + 1;
        HashMap<String, String> event = new HashMap<String, String>();
        event.put("seqno", Long.toString(seqno));
        event.put("epoch", Long.toString(epochNumber));
        event.put("eventId", String.format("%016d", seqno));
        event.put("type", type);
        if (name != null)
            event.put("name", name);
        event.put("time", Long.toString(System.currentTimeMillis()));
        return event;
    }

    /** Stores and applies one event, then acts on deferred offline requests. */
    private long storeEvent(HashMap<String, String> event)
    {
        events.add(event);
        while (events.size() > MAX_STORED_EVENTS)
            events.removeFirst();
        appliedSeqno = Long.parseLong(event.get("seqno"));
        appliedEventId = event.get("eventId");
        epochNumber = Long.parseLong(event.get("epoch"));
        long time = Long.parseLong(event.get("time"));
        appliedLatency = Math.max(0, System.currentTimeMillis() - time) / 1000.0;
        notifyAll();
        checkDeferredOffline(event);
        return appliedSeqno;
    }

    private long eventEpoch(long seqno)
    {
        for (HashMap<String, String> event : events)
        {
            if (Long.parseLong(event.get("seqno")) == seqno)
                return Long.parseLong(event.get("epoch"));
        }
        return epochNumber;
    }

    private HashMap<String, String> findEvent(long seqno)
    {
        for (HashMap<String, String> event : events)
        {
            if (Long.parseLong(event.get("seqno")) == seqno)
                return event;
        }
        return null;
    }

    /** Goes offline when a deferred offline condition is met. */
    private void checkDeferredOffline(HashMap<String, String> event)
    {
        if (!ONLINE.equals(state) || offlineAt.isEmpty())
            return;
        boolean met = false;
        String value;
        if ((value = offlineAt.get("atSeqno")) != null && appliedSeqno >= Long.parseLong(value.trim()))
            met = true;
        if ((value = offlineAt.get("atEventId")) != null && appliedEventId != null
                && appliedEventId.compareTo(value) >= 0)
            met = true;
        if ((value = offlineAt.get("atHeartbeat")) != null && event != null
                && "heartbeat".equals(event.get("type")) && value.equals(event.get("name")))
            met = true;
        if ((value = offlineAt.get("atTimestamp")) != null
                && System.currentTimeMillis() >= Long.parseLong(value.trim()))
            met = true;
        if (met)
        {
            logger.info("Deferred offline condition met: " + offlineAt);
            offlineAt.clear();
            setState(OFFLINE_NORMAL);
        }
    }

    private String masterHost()
    {
        if (masterConnectUri == null)
            return null;
        try
        {
            String host = new URI(masterConnectUri).getHost();
            if (host == null || host.equals("none") || host.equals(hostName)
                    || host.equals("localhost"))
                return null;
            return host;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** One pull of new events from the master, while this replicator is an online slave or relay. */
    private void pullFromMaster()
    {
        String host;
        long after;
        synchronized (this)
        {
            if (!ONLINE.equals(state) || "master".equals(role))
                return;
            host = masterHost();
            after = appliedSeqno;
        }
        if (host == null)
            return;

        ArrayList<HashMap<String, String>> received;
        try
        {
            MBeanServerConnection server = masterConnection(host);
            ObjectName name = JmxManager.generateMBeanObjectName(OpenReplicatorManager.class);
            received = (ArrayList<HashMap<String, String>>) server.invoke(name, "extractEvents",
                    new Object[]{after}, new String[]{"long"});
        }
        catch (Exception e)
        {
            Throwable cause = e;
            while (cause.getCause() != null)
                cause = cause.getCause();
            String message = cause.getMessage();
            if (message != null
                    && (message.startsWith(EPOCH_MISMATCH) || message.startsWith(EVENTS_MISSING)))
            {
                synchronized (this)
                {
                    if (ONLINE.equals(state) && appliedSeqno == after)
                        setError(message);
                }
            }
            else
            {
                logger.debug("Unable to read events from master " + host + ": " + message);
                closeMasterConnection();
            }
            return;
        }

        synchronized (this)
        {
            if (!ONLINE.equals(state) || appliedSeqno != after || "master".equals(role))
                return;
            for (HashMap<String, String> event : received)
            {
                long seqno = Long.parseLong(event.get("seqno"));
                if (seqno == after)
                {
                    HashMap<String, String> mine = findEvent(after);
                    if (mine != null && !mine.get("epoch").equals(event.get("epoch")))
                    {
                        setError(String.format(
                                "%s: seqno %d has epoch %s here and %s on master %s",
                                EPOCH_MISMATCH, after, mine.get("epoch"), event.get("epoch"), host));
                        return;
                    }
                }
                else if (seqno > appliedSeqno)
                {
                    storeEvent(event);
                    if (!ONLINE.equals(state))
                        return;
                }
            }
        }
    }

    private MBeanServerConnection masterConnection(String host) throws Exception
    {
        synchronized (connectionLock)
        {
            if (masterConnector != null && !host.equals(masterConnectorHost))
                closeMasterConnection();
            if (masterConnector == null)
            {
                masterConnector = JmxManager.getRMIConnector(host, masterRmiPort, rmiServiceName);
                masterConnectorHost = host;
            }
            return masterConnector.getMBeanServerConnection();
        }
    }

    private void closeMasterConnection()
    {
        synchronized (connectionLock)
        {
            if (masterConnector != null)
            {
                try
                {
                    masterConnector.close();
                }
                catch (Exception e)
                {
                    logger.debug("Error while closing master connection: " + e);
                }
            }
            masterConnector = null;
            masterConnectorHost = null;
        }
    }
}
