// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

import com.soltavex.tungsten.common.config.TungstenProperties;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * A data source of a data service. It is built from, and written back to, the data source
 * property set kept in the cluster configuration; toProperties() returns every key the
 * constructor reads.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSource extends Resource
{
    private static final long     serialVersionUID       = 1L;

    // Property keys of a data source.
    private static final String   NAME                   = "name";
    private static final String   DATASERVICENAME        = "dataServiceName";
    private static final String   HOST                   = "host";
    private static final String   ROLE                   = "role";
    private static final String   VENDOR                 = "vendor";
    private static final String   DRIVER                 = "driver";
    private static final String   URL                    = "url";
    private static final String   PRECEDENCE             = "precedence";
    private static final String   ISAVAILABLE            = "isAvailable";
    private static final String   STATE                  = "state";
    private static final String   ALERT_STATUS           = "alertStatus";
    private static final String   ALERT_MESSAGE          = "alertMessage";
    private static final String   ALERT_TIME             = "alertTime";
    private static final String   LASTERROR              = "lastError";
    private static final String   LASTSHUNREASON         = "lastShunReason";
    private static final String   APPLIED_LATENCY        = "appliedLatency";
    private static final String   ACTIVE_CONNECTIONS     = "activeConnectionsCount";
    private static final String   CONNECTIONS_CREATED    = "connectionsCreatedCount";
    private static final String   VIP_INTERFACE          = "vipInterface";
    private static final String   VIP_ADDRESS            = "vipAddress";
    private static final String   VIP_ISBOUND            = "vipIsBound";
    private static final String   ISCOMPOSITE            = "isComposite";
    private static final String   COMPOSITE_MEMBER       = "compositeMember";

    /** Precedence given to data sources created from a replicator status. */
    private static final int      DEFAULT_PRECEDENCE     = 99;

    private String                dataServiceName        = null;
    private String                host                   = null;
    private String                role                   = null;
    private String                vendor                 = null;
    private String                driver                 = null;
    private String                url                    = null;
    private int                   precedence             = 0;
    private boolean               isAvailable            = false;
    private ResourceState         state                  = ResourceState.UNKNOWN;
    private DataSourceAlertStatus alertStatus            = DataSourceAlertStatus.OK;
    private String                alertMessage           = "";
    private long                  alertTime              = 0;
    private String                lastError              = null;
    private String                lastShunReason         = null;
    private double                appliedLatency         = 0;
    private long                  activeConnectionsCount = 0;
    private long                  connectionsCreated     = 0;
    private String                vipInterface           = null;
    private String                vipAddress             = null;
    private boolean               vipIsBound             = false;
    private boolean               isComposite            = false;

    public DataSource()
    {
        super(ResourceType.DATASOURCE, null);
    }

    /**
     * Builds a data source from its property set. Missing keys keep the defaults; a state or
     * alert status that names no constant raises IllegalArgumentException.
     */
    public DataSource(TungstenProperties props)
    {
        super(ResourceType.DATASOURCE, null);
        if (props == null)
            throw new IllegalArgumentException(
                    "Cannot create a data source from null properties");

        name = props.getString(NAME);
        dataServiceName = props.getString(DATASERVICENAME);
        host = props.getString(HOST);
        role = props.getString(ROLE);
        vendor = props.getString(VENDOR);
        driver = props.getString(DRIVER);
        url = props.getString(URL);
        precedence = (int) toLong(props.getString(PRECEDENCE), 0);
        isAvailable = toBoolean(props.getString(ISAVAILABLE), false);
        String value = props.getString(STATE);
        if (value != null && value.trim().length() > 0)
            state = ResourceState.valueOf(value.trim());
        value = props.getString(ALERT_STATUS);
        if (value != null && value.trim().length() > 0)
            alertStatus = DataSourceAlertStatus.valueOf(value.trim());
        value = props.getString(ALERT_MESSAGE);
        if (value != null)
            alertMessage = value;
        alertTime = toLong(props.getString(ALERT_TIME), 0);
        lastError = props.getString(LASTERROR);
        lastShunReason = props.getString(LASTSHUNREASON);
        appliedLatency = toDouble(props.getString(APPLIED_LATENCY), 0);
        activeConnectionsCount = toLong(props.getString(ACTIVE_CONNECTIONS), 0);
        connectionsCreated = toLong(props.getString(CONNECTIONS_CREATED), 0);
        vipInterface = props.getString(VIP_INTERFACE);
        vipAddress = props.getString(VIP_ADDRESS);
        vipIsBound = toBoolean(props.getString(VIP_ISBOUND), false);
        isComposite = toBoolean(props.getString(ISCOMPOSITE), false);
        compositeMember = toBoolean(props.getString(COMPOSITE_MEMBER), false);
    }

    /**
     * Returns the property set of this data source; new DataSource(toProperties()) is equal in
     * every field.
     */
    public TungstenProperties toProperties()
    {
        TungstenProperties props = new TungstenProperties();
        putString(props, NAME, name);
        putString(props, DATASERVICENAME, dataServiceName);
        putString(props, HOST, host);
        putString(props, ROLE, role);
        putString(props, VENDOR, vendor);
        putString(props, DRIVER, driver);
        putString(props, URL, url);
        props.setInt(PRECEDENCE, precedence);
        props.setBoolean(ISAVAILABLE, isAvailable);
        putString(props, STATE, state == null ? null : state.toString());
        putString(props, ALERT_STATUS, alertStatus == null
                ? null
                : alertStatus.toString());
        putString(props, ALERT_MESSAGE, alertMessage);
        props.setLong(ALERT_TIME, alertTime);
        putString(props, LASTERROR, lastError);
        putString(props, LASTSHUNREASON, lastShunReason);
        props.setDouble(APPLIED_LATENCY, appliedLatency);
        props.setLong(ACTIVE_CONNECTIONS, activeConnectionsCount);
        props.setLong(CONNECTIONS_CREATED, connectionsCreated);
        putString(props, VIP_INTERFACE, vipInterface);
        putString(props, VIP_ADDRESS, vipAddress);
        props.setBoolean(VIP_ISBOUND, vipIsBound);
        props.setBoolean(ISCOMPOSITE, isComposite);
        props.setBoolean(COMPOSITE_MEMBER, compositeMember);
        return props;
    }

    /**
     * Builds the property set of a new OFFLINE data source from the status a replicator reports:
     * the data source is named after the replicator's source id, takes its role, database vendor,
     * driver, URL and precedence, and belongs to the replicator's service.
     */
    public static TungstenProperties createFromReplicatorStatus(
            TungstenProperties replicatorStatus)
    {
        String dsName = firstOf(replicatorStatus, "sourceId", "dataServerHost",
                "host");
        String serviceName = firstOf(replicatorStatus, "dataServiceName",
                "clusterName", "serviceName");
        String dsHost = firstOf(replicatorStatus, "dataServerHost", "host",
                "sourceId");

        DataSource ds = new DataSource();
        ds.name = dsName;
        ds.dataServiceName = serviceName;
        ds.host = dsHost;
        ds.role = replicatorStatus.getString("role");
        ds.vendor = replicatorStatus.getString("resourceVendor");
        ds.driver = replicatorStatus.getString("resourceJdbcDriver");
        ds.url = replicatorStatus.getString("resourceJdbcUrl");
        ds.precedence = (int) toLong(replicatorStatus.getString("resourcePrecedence"),
                DEFAULT_PRECEDENCE);
        ds.isAvailable = false;
        ds.state = ResourceState.OFFLINE;
        ds.alertStatus = DataSourceAlertStatus.OK;
        ds.alertMessage = "";
        ds.alertTime = System.currentTimeMillis();
        ds.appliedLatency = toDouble(replicatorStatus.getString("appliedLatency"),
                0);
        ds.vipInterface = replicatorStatus.getString("vipInterface");
        ds.vipAddress = replicatorStatus.getString("vipAddress");
        return ds.toProperties();
    }

    public String getDataServiceName()
    {
        return dataServiceName;
    }

    public void setDataServiceName(String dataServiceName)
    {
        this.dataServiceName = dataServiceName;
    }

    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    /** Role as stored in the properties, e.g. "master". */
    public String getRole()
    {
        return role;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    /** Role as enum, or null if the role string names no DataSourceRole. */
    public DataSourceRole getDataSourceRole()
    {
        if (role == null)
            return null;
        try
        {
            return DataSourceRole.valueOf(role);
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    public String getVendor()
    {
        return vendor;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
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

    public int getPrecedence()
    {
        return precedence;
    }

    public void setPrecedence(int precedence)
    {
        this.precedence = precedence;
    }

    public boolean getIsAvailable()
    {
        return isAvailable;
    }

    public void setIsAvailable(boolean isAvailable)
    {
        this.isAvailable = isAvailable;
    }

    public ResourceState getState()
    {
        return state;
    }

    public void setState(ResourceState state)
    {
        this.state = state;
    }

    /** Marks this data source FAILED and records the reason as its last error. */
    public void setFailed(String reason)
    {
        state = ResourceState.FAILED;
        lastError = reason;
    }

    public DataSourceAlertStatus getAlertStatus()
    {
        return alertStatus;
    }

    public void setAlertStatus(DataSourceAlertStatus alertStatus)
    {
        this.alertStatus = alertStatus;
    }

    public String getAlertMessage()
    {
        return alertMessage;
    }

    public void setAlertMessage(String alertMessage)
    {
        this.alertMessage = alertMessage;
    }

    public long getAlertTime()
    {
        return alertTime;
    }

    public void setAlertTime(long alertTime)
    {
        this.alertTime = alertTime;
    }

    /** Sets alert status and message and stamps the alert time. */
    public void setAlert(DataSourceAlertStatus alertStatus, String alertMessage)
    {
        this.alertStatus = alertStatus;
        this.alertMessage = alertMessage;
        this.alertTime = System.currentTimeMillis();
    }

    public String getLastError()
    {
        return lastError;
    }

    public void setLastError(String lastError)
    {
        this.lastError = lastError;
    }

    public String getLastShunReason()
    {
        return lastShunReason;
    }

    public void setLastShunReason(String lastShunReason)
    {
        this.lastShunReason = lastShunReason;
    }

    public double getAppliedLatency()
    {
        return appliedLatency;
    }

    public void setAppliedLatency(double appliedLatency)
    {
        this.appliedLatency = appliedLatency;
    }

    public long getActiveConnectionsCount()
    {
        return activeConnectionsCount;
    }

    public void setActiveConnectionsCount(long activeConnectionsCount)
    {
        this.activeConnectionsCount = activeConnectionsCount;
    }

    public void setActiveConnectionCount(long activeConnectionsCount)
    {
        this.activeConnectionsCount = activeConnectionsCount;
    }

    public long getConnectionsCreated()
    {
        return connectionsCreated;
    }

    public void setConnectionsCreated(long connectionsCreated)
    {
        this.connectionsCreated = connectionsCreated;
    }

    public void setConnectionsCreatedCount(long connectionsCreated)
    {
        this.connectionsCreated = connectionsCreated;
    }

    public String getVipInterface()
    {
        return vipInterface;
    }

    public void setVipInterface(String vipInterface)
    {
        this.vipInterface = vipInterface;
    }

    public String getVipAddress()
    {
        return vipAddress;
    }

    public void setVipAddress(String vipAddress)
    {
        this.vipAddress = vipAddress;
    }

    public boolean getVipIsBound()
    {
        return vipIsBound;
    }

    public void setVipIsBound(boolean vipIsBound)
    {
        this.vipIsBound = vipIsBound;
    }

    public boolean isComposite()
    {
        return isComposite;
    }

    public void setComposite(boolean isComposite)
    {
        this.isComposite = isComposite;
    }

    public String toString()
    {
        return String.format(
                "%s@%s(%s:%s, alert=%s, latency=%.3f)", name,
                dataServiceName, role, state, alertStatus, appliedLatency);
    }

    private static void putString(TungstenProperties props, String key,
            String value)
    {
        if (value != null)
            props.setString(key, value);
    }

    private static String firstOf(TungstenProperties props, String... keys)
    {
        for (String key : keys)
        {
            String value = props.getString(key);
            if (value != null && value.length() > 0)
                return value;
        }
        return null;
    }

    private static boolean toBoolean(String value, boolean defaultValue)
    {
        if (value == null || value.trim().length() == 0)
            return defaultValue;
        return Boolean.parseBoolean(value.trim());
    }

    private static long toLong(String value, long defaultValue)
    {
        if (value == null || value.trim().length() == 0)
            return defaultValue;
        return Long.parseLong(value.trim());
    }

    private static double toDouble(String value, double defaultValue)
    {
        if (value == null || value.trim().length() == 0)
            return defaultValue;
        return Double.parseDouble(value.trim());
    }
}
