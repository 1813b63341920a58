// Stand-in for the maker's connector (router) program, which is not available: the router's
// state (ONLINE/OFFLINE, the data source map the managers send, maintenance mode, trace
// settings, last notifications) and the RouterManager MBean of the older JMX protocol.
package com.soltavex.tungsten.standin.connector;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.jmx.MethodDesc;
import com.soltavex.tungsten.common.jmx.ParamDesc;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * One router's state. The gateway clients (one per manager) and the JMX
 * operations read and change the same state.
 */
public class RouterManager implements RouterManagerMBean
{
    private static Logger                                  logger        = Logger.getLogger(RouterManager.class);

    private final String                                   routerId;
    private String                                         state         = "ONLINE";
    private String                                         maintenanceMode = null;
    private boolean                                        traceEnabled  = false;
    private final TreeSet<String>                          traces        = new TreeSet<String>();
    private final Map<String, Map<String, TungstenProperties>> clusterMap = new TreeMap<String, Map<String, TungstenProperties>>();
    private final Map<String, TungstenProperties>          notifications = new TreeMap<String, TungstenProperties>();

    public RouterManager(String routerId)
    {
        this.routerId = routerId;
    }

    public String getRouterId()
    {
        return routerId;
    }

    /** Replaces the whole map, as sent at handshake and by configure. */
    @SuppressWarnings("unchecked")
    public synchronized void setClusterMap(Object map)
    {
        clusterMap.clear();
        if (map instanceof Map)
        {
            Map<String, Object> services = (Map<String, Object>) map;
            for (String service : services.keySet())
            {
                Map<String, TungstenProperties> dsMap = new TreeMap<String, TungstenProperties>();
                if (services.get(service) instanceof Map)
                    dsMap.putAll((Map<String, TungstenProperties>) services.get(service));
                clusterMap.put(service, dsMap);
            }
        }
        logger.info("Data source map is now " + clusterMap);
    }

    /** Data sources of one service, or of all services if service is null. */
    public synchronized Map<String, TungstenProperties> dataSources(String service)
    {
        Map<String, TungstenProperties> result = new TreeMap<String, TungstenProperties>();
        for (String s : clusterMap.keySet())
            if (service == null || service.equals(s))
                result.putAll(clusterMap.get(s));
        return result;
    }

    public synchronized Map<String, Map<String, TungstenProperties>> getClusterMap()
    {
        return new TreeMap<String, Map<String, TungstenProperties>>(clusterMap);
    }

    /** State followed by ':' and details, e.g. "ONLINE:dataSources=2, maintenanceMode=AUTOMATIC". */
    public synchronized String statusText()
    {
        return String.format("%s:dataSources=%d, maintenanceMode=%s, notifications=%d",
                state, dataSources(null).size(), maintenanceMode, notifications.size());
    }

    @MethodDesc(description = "Returns a DynamicMBeanHelper to facilitate dynamic JMX calls", usage = "createHelper")
    public DynamicMBeanHelper createHelper() throws Exception
    {
        return JmxManager.createHelper(this.getClass());
    }

    @MethodDesc(description = "Router id, state and details", usage = "status")
    public String status()
    {
        return routerId + ":" + statusText();
    }

    @MethodDesc(description = "Puts the router online", usage = "online")
    public synchronized void online()
    {
        state = "ONLINE";
        logger.info("Router is ONLINE");
    }

    @MethodDesc(description = "Puts the router offline", usage = "offline")
    public synchronized void offline()
    {
        state = "OFFLINE";
        logger.info("Router is OFFLINE");
    }

    @MethodDesc(description = "Keeps the current data source map (the old protocol sends none)", usage = "configure")
    public void configure()
    {
        logger.info("Configure: keeping data source map " + getClusterMap());
    }

    @MethodDesc(description = "Returns the data sources of a service", usage = "getDataSourceMap <serviceName>")
    public Map<String, TungstenProperties> getDataSourceMap(
            @ParamDesc(name = "serviceName", description = "data service") String serviceName)
    {
        // The stand-in serves no client connections: its counts are 0.
        Map<String, TungstenProperties> result = new TreeMap<String, TungstenProperties>();
        for (TungstenProperties ds : dataSources(serviceName).values())
        {
            TungstenProperties counted = new TungstenProperties();
            counted.putAllWithPrefix(ds, "");
            counted.setLong("activeConnectionsCount", 0);
            counted.setLong("connectionsCreatedCount", 0);
            result.put(ds.getString("name"), counted);
        }
        return result;
    }

    @MethodDesc(description = "Adds or replaces a data source", usage = "updateDs <serviceName> <dsToUpdate>")
    public synchronized void updateDs(
            @ParamDesc(name = "serviceName", description = "data service") String serviceName,
            @ParamDesc(name = "dsToUpdate", description = "data source properties") TungstenProperties ds)
    {
        Map<String, TungstenProperties> dsMap = clusterMap.get(serviceName);
        if (dsMap == null)
        {
            dsMap = new TreeMap<String, TungstenProperties>();
            clusterMap.put(serviceName, dsMap);
        }
        dsMap.put(ds.getString("name"), ds);
        logger.info(String.format("Updated data source %s.%s: %s", serviceName, ds.getString("name"), ds));
    }

    @MethodDesc(description = "Removes a data source", usage = "removeDs <serviceName> <dsToRemove>")
    public synchronized void removeDs(
            @ParamDesc(name = "serviceName", description = "data service") String serviceName,
            @ParamDesc(name = "dsToRemove", description = "data source properties") TungstenProperties ds)
    {
        Map<String, TungstenProperties> dsMap = clusterMap.get(serviceName);
        if (dsMap != null)
            dsMap.remove(ds.getString("name"));
        logger.info(String.format("Removed data source %s.%s", serviceName, ds.getString("name")));
    }

    @MethodDesc(description = "Keeps a cluster notification", usage = "deliverNotification <notification>")
    public void deliverNotification(
            @ParamDesc(name = "notification", description = "cluster notification") ClusterResourceNotification notification)
    {
        putNotification(notification.toProperties());
    }

    /** Keeps the last notification of each resource, keyed by type and resource name. */
    public synchronized void putNotification(TungstenProperties notification)
    {
        notifications.put(notification.getString("notificationType") + "."
                + notification.getString("resourceName"), notification);
        logger.info("Notification: " + notification);
    }

    @MethodDesc(description = "Sets the policy mode of the managers", usage = "setMaintenanceMode <maintenanceMode>")
    public synchronized void setMaintenanceMode(
            @ParamDesc(name = "maintenanceMode", description = "policy mode") String mode)
    {
        maintenanceMode = mode;
    }

    @MethodDesc(description = "Drops the data source map until the next configure", usage = "resetClusterView")
    public synchronized void resetClusterView()
    {
        clusterMap.clear();
        logger.info("Cluster view reset");
    }

    @MethodDesc(description = "Connection counts", usage = "getSessionStatistics <serviceName>")
    public TungstenProperties getSessionStatistics(
            @ParamDesc(name = "serviceName", description = "data service") String serviceName)
    {
        // The stand-in serves no client connections.
        TungstenProperties stats = new TungstenProperties();
        stats.setLong("activeConnectionsCount", 0);
        stats.setLong("connectionsCreatedCount", 0);
        return stats;
    }

    @MethodDesc(description = "Turns tracing on or off", usage = "traceEnable <enableFlag>")
    public synchronized String traceEnable(
            @ParamDesc(name = "enableFlag", description = "true or false") boolean enableFlag)
    {
        traceEnabled = enableFlag;
        return "traceEnabled=" + traceEnabled;
    }

    @MethodDesc(description = "Turns tracing of a vector path on or off", usage = "trace <vectorPath> <enableFlag>")
    public synchronized String trace(
            @ParamDesc(name = "vectorPath", description = "trace vector path") String vectorPath,
            @ParamDesc(name = "enableFlag", description = "true or false") boolean enableFlag)
    {
        if (enableFlag)
            traces.add(vectorPath);
        else
            traces.remove(vectorPath);
        return traceList();
    }

    @MethodDesc(description = "Lists the traced vector paths", usage = "traceList")
    public synchronized String traceList()
    {
        return "traceEnabled=" + traceEnabled + " " + traces;
    }

    @MethodDesc(description = "Clears the traced vector paths", usage = "traceReset")
    public synchronized String traceReset()
    {
        traces.clear();
        return traceList();
    }
}
