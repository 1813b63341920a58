// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

/**
 * A database server as seen by a monitoring checker, with the response times of its checks.
 */
public class DataServer extends Resource
{
    private static final long serialVersionUID = 1L;

    private String            host             = null;
    private String            url              = null;
    private String            clusterName      = null;
    private long              lastResponseTime = 0;
    private long              minResponseTime  = 0;
    private long              maxResponseTime  = 0;

    public DataServer(String name, String host, String url, String clusterName)
    {
        super(ResourceType.DATASERVER, name);
        this.host = host;
        this.url = url;
        this.clusterName = clusterName;
    }

    public String getHost()
    {
        return host;
    }

    public String getUrl()
    {
        return url;
    }

    public long getLastResponseTime()
    {
        return lastResponseTime;
    }

    public void setLastResponseTime(long lastResponseTime)
    {
        this.lastResponseTime = lastResponseTime;
    }

    public long getMinResponseTime()
    {
        return minResponseTime;
    }

    public void setMinResponseTime(long minResponseTime)
    {
        this.minResponseTime = minResponseTime;
    }

    public long getMaxResponseTime()
    {
        return maxResponseTime;
    }

    public void setMaxResponseTime(long maxResponseTime)
    {
        this.maxResponseTime = maxResponseTime;
    }

    public String toString()
    {
        return String.format(
                "%s@%s(host=%s, url=%s, response last/min/max=%d/%d/%d ms)",
                name, clusterName, host, url, lastResponseTime,
                minResponseTime, maxResponseTime);
    }
}
