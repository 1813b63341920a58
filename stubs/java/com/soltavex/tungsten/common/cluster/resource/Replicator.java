// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

import com.soltavex.tungsten.common.config.TungstenProperties;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Snapshot of a replicator, taken from the status properties the replicator reports.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Replicator extends Resource
{
    private static final long serialVersionUID   = 1L;

    private String            dataServiceName    = null;
    private String            host               = null;
    private String            role               = null;
    private String            state              = null;
    private String            sourceId           = null;
    private String            vendor             = null;
    private String            resourceJdbcDriver = null;
    private String            resourceJdbcUrl    = null;
    private long              latestEpochNumber  = -1;
    private String            appliedLastEventId = null;
    private long              appliedLastSeqno   = -1;
    private double            appliedLatency     = -1;
    private String            vipInterface       = null;
    private String            vipAddress         = null;
    private String            masterConnectUri   = null;
    private String            masterListenUri    = null;

    public Replicator()
    {
        super(ResourceType.REPLICATOR, null);
    }

    /**
     * Builds a replicator from its status properties. The replicator is named after its host.
     */
    public static Replicator createFromReplicatorStatus(TungstenProperties status)
    {
        Replicator replicator = new Replicator();
        replicator.host = firstOf(status, "host", "dataServerHost", "sourceId");
        replicator.name = replicator.host;
        replicator.dataServiceName = firstOf(status, "dataServiceName",
                "clusterName", "serviceName");
        replicator.role = status.getString("role");
        replicator.state = status.getString("state");
        replicator.sourceId = status.getString("sourceId");
        replicator.vendor = status.getString("resourceVendor");
        replicator.resourceJdbcDriver = status.getString("resourceJdbcDriver");
        replicator.resourceJdbcUrl = status.getString("resourceJdbcUrl");
        replicator.latestEpochNumber = toLong(status.getString("latestEpochNumber"));
        replicator.appliedLastEventId = status.getString("appliedLastEventId");
        replicator.appliedLastSeqno = toLong(status.getString("appliedLastSeqno"));
        String latency = status.getString("appliedLatency");
        if (latency != null && latency.trim().length() > 0)
            replicator.appliedLatency = Double.parseDouble(latency.trim());
        replicator.vipInterface = status.getString("vipInterface");
        replicator.vipAddress = status.getString("vipAddress");
        replicator.masterConnectUri = status.getString("masterConnectUri");
        replicator.masterListenUri = status.getString("masterListenUri");
        return replicator;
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

    public String getRole()
    {
        return role;
    }

    public void setRole(String role)
    {
        this.role = role;
    }

    /** Replicator state text as reported, e.g. ONLINE or OFFLINE:NORMAL. */
    public String getState()
    {
        return state;
    }

    public void setState(String state)
    {
        this.state = state;
    }

    public String getSourceId()
    {
        return sourceId;
    }

    public void setSourceId(String sourceId)
    {
        this.sourceId = sourceId;
    }

    public String getVendor()
    {
        return vendor;
    }

    public void setVendor(String vendor)
    {
        this.vendor = vendor;
    }

    public String getResourceJdbcDriver()
    {
        return resourceJdbcDriver;
    }

    public void setResourceJdbcDriver(String resourceJdbcDriver)
    {
        this.resourceJdbcDriver = resourceJdbcDriver;
    }

    public String getResourceJdbcUrl()
    {
        return resourceJdbcUrl;
    }

    public void setResourceJdbcUrl(String resourceJdbcUrl)
    {
        this.resourceJdbcUrl = resourceJdbcUrl;
    }

    public long getLatestEpochNumber()
    {
        return latestEpochNumber;
    }

    public void setLatestEpochNumber(long latestEpochNumber)
    {
        this.latestEpochNumber = latestEpochNumber;
    }

    public String getAppliedLastEventId()
    {
        return appliedLastEventId;
    }

    public void setAppliedLastEventId(String appliedLastEventId)
    {
        this.appliedLastEventId = appliedLastEventId;
    }

    public long getAppliedLastSeqno()
    {
        return appliedLastSeqno;
    }

    public void setAppliedLastSeqno(long appliedLastSeqno)
    {
        this.appliedLastSeqno = appliedLastSeqno;
    }

    public double getAppliedLatency()
    {
        return appliedLatency;
    }

    public void setAppliedLatency(double appliedLatency)
    {
        this.appliedLatency = appliedLatency;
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

    public String getMasterConnectUri()
    {
        return masterConnectUri;
    }

    public void setMasterConnectUri(String masterConnectUri)
    {
        this.masterConnectUri = masterConnectUri;
    }

    public String getMasterListenUri()
    {
        return masterListenUri;
    }

    public void setMasterListenUri(String masterListenUri)
    {
        this.masterListenUri = masterListenUri;
    }

    public String toString()
    {
        return String.format("%s@%s(%s:%s, seqno=%d, latency=%.3f)", name,
                dataServiceName, role, state, appliedLastSeqno, appliedLatency);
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

    private static long toLong(String value)
    {
        if (value == null || value.trim().length() == 0)
            return -1;
        return Long.parseLong(value.trim());
    }
}
