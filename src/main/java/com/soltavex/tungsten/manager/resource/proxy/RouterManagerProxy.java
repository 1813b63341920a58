/*
 * Gives the manager a client for the cluster's SQL routers: it turns data-source changes, status
 * queries, online/offline switching, notifications and gateway control into remote method calls on
 * the routers. Each call builds an argument map and goes through execRMMethod, which packs it as a
 * "gateway" event or an "execute" event, depending on the router protocol flag in the local
 * configuration service. Configuration writes go first to the local configuration service and to a
 * ClusterConfigurationManagerProxy; the routers are then told to update. Reads of data sources
 * come from that proxy or from the routers. The proxy, the configuration service, the manager
 * properties and the idle timeout are all set in the constructor and shared by every method.
 */
package com.soltavex.tungsten.manager.resource.proxy;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceAlertStatus;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerException;
import com.soltavex.tungsten.manager.core.ClusterManagerResponse;
import com.soltavex.tungsten.manager.core.ClusterManagerResponseMap;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.core.SuccessCriterion;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.jmx.DynamicMBeanExec;
import com.soltavex.tungsten.manager.resource.logical.DataService;
import com.soltavex.tungsten.manager.router.gateway.RouterGatewayProxy;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Extends DynamicMBeanExec, which supplies the connectionID, dataServiceName and sessionID fields
 * and the getMethodURL and getDestinationAddress methods used below.
 */
public class RouterManagerProxy extends DynamicMBeanExec
{
    private static Logger                 logger = Logger
                                                         .getLogger(RouterManagerProxy.class);
    
    /**
     * These three names are used only in the superclass constructor call.
     */
    private static final String           COMPONENT_ROUTER = "router";
    private static final String           ROUTER_MBEAN_SERVICE = "router";
    private static final String           ROUTER_MGR       = "RouterManager";

    /**
     * Method names sent to routers: under the new protocol execRMMethod puts them in "methodName",
     * and under the old one it builds them into the method URL.
     */
    public static final String            DELIVER_NOTIFICATION = "deliverNotification";
    public static final String            ONLINE              = "online";
    public static final String            OFFLINE             = "offline";
    public static final String            STANDBY             = "standby";
    public static final String            CONFIGURE           = "configure";
    public static final String            STATUS              = "status";
    public static final String            UPDATEDS            = "updateDs";
    public static final String            REMOVEDS            = "removeDs";
    public static final String            GETDSMAP            = "getDataSourceMap";
    public static final String            GETSESSIONSTATS     = "getSessionStatistics";
    public static final String            DIAG                = "diag";
    public static final String            SET_MAINTENANCE_MODE = "setMaintenanceMode";
    public static final String            TRACE_GLOBAL_ENABLE  = "traceEnable";
    public static final String            TRACE_LIST           = "traceList";
    public static final String            TRACE                = "trace";
    public static final String            TRACE_RESET          = "traceReset";
    public static final String            RESET_CLUSTER_VIEW   = "resetClusterView";
    public static final String            STOP_GATEWAY         = "stopGateway";
    public static final String            RUN_GATEWAY          = "runGateway";
    public static final String            GATEWAY_IS_RUNNING   = "gatewayIsRunning";

    // Commands that get the "failSafe" flag when sent with the new router protocol.
    private static Set<String>            failSafeCommands     = new HashSet<String>(
                                                                       Arrays.asList(OFFLINE, CONFIGURE,
                                                                                     UPDATEDS, REMOVEDS,
                                                                                     SET_MAINTENANCE_MODE,
                                                                                     RESET_CLUSTER_VIEW,
                                                                                     STOP_GATEWAY));

    /**
     * Used by status(): STATUS_CONNECTED_TO starts each manager's entry under the new protocol,
     * and STATUS_NONE is printed when that entry has no router report.
     */
    public final static String            STATUS_NONE         = "NONE";
    public final static String            STATUS_CONNECTED_TO = "Connected to manager ";

    /**
     * Handles manager-side configuration: updateDs, removeDs, sync, createDataService and
     * getDataSourceMap go through it, and close() closes it.
     */
    ClusterConfigurationManagerProxy      configHelper        = null;
    /**
     * Its router config is read on every call to choose the protocol, and updateDs writes data
     * sources to it directly unless isClient is set.
     */
    ClusterConfigurationService           realConfigService   = null;
    private TungstenProperties            managerProperties   = null;
    /**
     * When true, updateDs skips the write to realConfigService and writes only through
     * configHelper.
     */
    boolean                               isClient            = false;

    /**
     * Lower bound, in seconds, on the timeout placed in new-protocol payloads; it is read once, in
     * the constructor.
     */
    private int                           idleTimeoutSeconds  = 0;

    public RouterManagerProxy(ServiceManagerMBean serviceMgr, long connectionID,
            String clusterName, String defaultHostName, int routerPort)
            throws Exception
    {
        super(serviceMgr, connectionID, clusterName, ROUTER_MBEAN_SERVICE,
                routerPort, COMPONENT_ROUTER, ROUTER_MGR);

        // Built on the same service manager, connection and cluster as this proxy, so
        // configuration calls share the connection.
        configHelper = new ClusterConfigurationManagerProxy(serviceMgr,
                connectionID, clusterName, defaultHostName);
        realConfigService = ClusterConfigurationService.getInstance(serviceMgr,
                true);
        managerProperties = serviceMgr.getManagerProperties();
        // With the default of 20, every new-protocol payload carries a timeout of at least 20000
        // ms.
        idleTimeoutSeconds = managerProperties.getInt(
                "manager.idle.router.timeout", "20", true);
    }

    /**
     * Close underlying cluster proxy connections.
     * 
     * {@inheritDoc}
     */
    @Override
    public String close() throws Exception
    {
        // Starts empty, so when configHelper is null the returned text begins with a newline.
        String status = "";

        if (configHelper != null)
        {
            // The configuration proxy is closed before the superclass connection, and the two
            // status strings are joined by a newline.
            status = configHelper.close();
        }
        
        status = status + "\n" + super.close();

        return status;
    }

    /**
     * Every remote call in this class ends here; the protocol flag is read on each call, so a
     * change to the router config applies to the next request.
     */
    @Override
    public RequestStatus execRMMethod(String methodName,
            Map<String, Object> args, String memberName,
            SuccessCriterion criterion, long timeoutMsecs, boolean asyncFlag)
    {
        Serializable eventData = null;
        String event = null;
      
        if (realConfigService.getRouterConfig().getUseNewProtocol())
        {
            TungstenProperties tp = new TungstenProperties();
            tp.setString("serviceName", dataServiceName);
            tp.setString("methodName", methodName);

            // This writes into the caller's args map, so a map reused for another call keeps the
            // failSafe entry.
            if (failSafeCommands.contains(methodName))
                args.put("failSafe", true);

            // The payload timeout never falls below the idle floor: 500 ms with the default 20 s
            // gives 20000, -1 gives 20000, and 60000 stays 60000. The long is cast to int before
            // the comparison.
            int timeoutToUse = Math.max((int) timeoutMsecs, (idleTimeoutSeconds * 1000));

            tp.setInt("timeoutMsecs", timeoutToUse);
            tp.setObject("args", args);

            eventData = tp;
            // New-protocol requests carry the service and method names inside the payload, under
            // the "gateway" event.
            event = "gateway";
        }
        else
        {
            HashMap<String, Object> ed = new HashMap<String, Object>();
            // Old-protocol requests address one method URL built from the service, member and
            // method, and also carry the inherited session ID.
            ed.put("url", super.getMethodURL(dataServiceName, memberName, methodName));
            ed.put("sessionID", sessionID);
            ed.put("args", args);
            
            eventData = ed;
            event = "execute";
        }

        // Both paths pass the caller's original timeoutMsecs, criterion and async flag to the
        // service manager; only the new-protocol payload carries the raised timeout.
        return getServiceMgr().execute(connectionID,
                getDestinationAddress(connectionID, dataServiceName, memberName),
                event, eventData, criterion, timeoutMsecs, asyncFlag);
    }

    /**
     * Returns member host → router name → data source name → properties, with every router of
     * every answering member. The host argument is not read.
     */
    public Map<String, Map<String, Map<String, TungstenProperties>>> getAllRoutersMap(
            String clusterName, String host) throws ClusterManagerException
    {
        // TreeMaps at the outer two levels keep hosts and router names in sorted order when
        // iterated.
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = new TreeMap<String, Map<String, Map<String, TungstenProperties>>>();

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("serviceName", clusterName);
        args.put("memberName", "*");

        // Uses a 500 ms request budget with ANY_MEMBER, so the result holds whichever members
        // answered.
        final RequestStatus status = this.execRMMethod(GETDSMAP, args,
                "*", SuccessCriterion.ANY_MEMBER, 500,
                false); 

        // If the call fails, an empty map is returned and no exception is thrown.
        if (status.getStatus() == RequestStatus.Status.SUCCESS)
        {
            final ClusterManagerResponseMap responses = status.getResponse()
                    .getMemberResponses();

            // For every route, get its own map and add to allRoutersMap
            for (String routerHost : responses.keySet())
            {
                Map<String, Map<String, TungstenProperties>> hostRoutersMap = allRoutersMap
                        .get(routerHost);
                if (hostRoutersMap == null)
                {
                    hostRoutersMap = new TreeMap<String, Map<String, TungstenProperties>>();
                    // The host is added before its result is read, so a member that reports no
                    // routers still shows up with an empty inner map.
                    allRoutersMap.put(routerHost, hostRoutersMap);
                }
                final ClusterManagerResponse response = responses
                        .get(routerHost);
                Map<String, TungstenProperties> routerDSMap;
                // Under the old protocol the response is the data source map of the router on
                // that member's host, named by the host.
                if (!realConfigService.getRouterConfig().getUseNewProtocol())
                {
                    // This cast is unchecked, and a mismatched result type fails only when the
                    // map's values are used.
                    hostRoutersMap.put(routerHost,
                            (Map<String, TungstenProperties>) response.getResult());
                    continue;
                }
                // At this point, we have a response from an individual member
                // within the group that executed the method.
                TungstenProperties resultAsTP = (TungstenProperties) response
                        .getResult();
                if (resultAsTP.size() > 0)
                {
                    for (String routerID : resultAsTP.keyNames())
                    {
                        routerDSMap = ((TungstenProperties) resultAsTP
                                .getObject(routerID)).getDataSourceMap();
                        // Routers are keyed by ID with the UID removed; if two IDs reduce to the
                        // same name, the later put replaces the earlier one.
                        hostRoutersMap.put(
                                RouterGatewayProxy.removeUIDfrom(routerID),
                                routerDSMap);
                    }
                }
            }
        }
        return allRoutersMap;
    }

    /**
     * Returns one router's data source map: for host "*", the first router in the result; for a
     * host containing "#", the exact router ID; otherwise the first router ID that starts with
     * host. It returns an empty map when the call fails or nothing matches.
     */
    public Map<String, TungstenProperties> getRouterDataSources(
            String clusterName, String host) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("serviceName", clusterName);
        args.put("memberName", host);

        // The host filter is sent as memberName in the args, while the call still targets "*" with
        // ANY_MEMBER and a 10 s budget.
        final RequestStatus status = this.execRMMethod(GETDSMAP, args,
                "*", SuccessCriterion.ANY_MEMBER,
                10000, false);

        if (status.getStatus() == RequestStatus.Status.SUCCESS)
        {
            // Only one response is used, the one that chooseNonEmptyResponseIfAny selects, so data
            // from the other members is ignored.
            Object chosenResponse = status.chooseNonEmptyResponseIfAny();

            if (!realConfigService.getRouterConfig().getUseNewProtocol())
                return (Map<String, TungstenProperties>) chosenResponse;

            TungstenProperties resultAsTP = (TungstenProperties) chosenResponse;

            // Return any router map.
            if ("*".equals(host) && resultAsTP.size() > 0)
            {
                Iterator<?> keyIterator = resultAsTP.keyNames().iterator();
                if (keyIterator.hasNext()) // get any router ID
                {
                    String firstResKey = (String) keyIterator.next();
                    return ((TungstenProperties) resultAsTP
                            .getObject(firstResKey)).getDataSourceMap();
                }
            }
            // Return the router map we are concerned with
            else
            {
                // A "#" marks a full router ID, so the lookup is exact; a missing ID returns the
                // empty map below.
                if (host.contains("#"))
                {
                    TungstenProperties routerTP = (TungstenProperties) resultAsTP
                            .getObject(host);
                    if (routerTP != null)
                        return routerTP.getDataSourceMap();
                }
                else
                {
                    // The host that is specified as input argument could
                    // reflect a container with multiple routers, this
                    // prefix test handles that case. We simply
                    // return the first router map found for the input host.
                    for (String resKey : resultAsTP.keyNames())
                    {
                        // A plain prefix test, so host "db1" would also match a key that begins
                        // "db10".
                        if (resKey.startsWith(host))
                        {
                            return ((TungstenProperties) resultAsTP
                                    .getObject(resKey)).getDataSourceMap();
                        }
                    }
                }
            }

        }
        // An empty map here covers a failed call, an empty result and an unmatched host alike.
        return new HashMap<String, TungstenProperties>();
    }

    public Map<String, TungstenProperties> getDataSourceMap(String clusterName)
            throws ClusterManagerException
    {
        // Reads through the configuration proxy, passing this service manager's own member name as
        // the host.
        return configHelper.getDataSourceMap(clusterName, getServiceMgr()
                .getMemberName());
    }

    public Map<String, TungstenProperties> getDataSourceMapLocal(
            String clusterName) throws ClusterManagerException
    {
        try
        {
            // Reads straight from the local configuration service; when that fails, only the
            // exception's message is carried into the new exception.
            return realConfigService.getDataSourceMap(clusterName);
        }
        catch (ClusterPolicyManagerException c)
        {
            throw new ClusterManagerException(c.getLocalizedMessage());
        }
    }

    public TungstenProperties getDataSourceProperties(String clusterName,
            String dsName) throws ClusterManagerException
    {
        Map<String, TungstenProperties> dsMap = this
                .getDataSourceMap(clusterName);

        // A null map raises an exception, but a dsName that is not in the map returns null.
        if (dsMap == null)
            throw new ClusterManagerException(String.format(
                    "No data source '%s' found in data service '%s'", dsName,
                    clusterName));
        else
            return dsMap.get(dsName);
    }

    public DataSource getDataSource(String clusterName, String dsName)
            throws Exception
    {
        // Any exception from the lookup or from DataSource construction reaches the caller;
        // isActiveSlave depends on this to return false.
        return new DataSource(getDataSourceProperties(clusterName, dsName));
    }

    public Map<String, TungstenProperties> sync(String clusterName)
            throws ClusterManagerException
    {
        return configHelper.sync(clusterName);
    }

    public void createDataService(String dataServiceName)
            throws ClusterManagerException
    {
        // The configuration is created for all hosts ("*") before the routers are told to
        // reconfigure, so they load the new service when they reload.
        configHelper.createConfiguration(dataServiceName, "*");
        this.configure();
    }

    public boolean updateDs(String clusterName, TungstenProperties ds,
            boolean writeRequired) throws ClusterManagerException
    {
        // Writes configuration for all hosts.
        return updateDs(clusterName, ds, writeRequired, "*");
    }

    public boolean updateDs(String clusterName, TungstenProperties ds,
            boolean writeRequired, String hostName) throws ClusterManagerException
    {
        try
        {
            // With writeRequired false, only the routers are updated and the stored configuration
            // stays as it was.
            if (writeRequired)
            {
                if (!isClient)
                {
                    try
                    {
                        realConfigService.writeDs(clusterName, ds);
                    }
                    catch (ClusterPolicyManagerException c)
                    {
                        // A failed local write is only logged, so the proxy write and the router
                        // update still run.
                        logger.warn(String.format(
                                "Unable to write configuration for datasource %s, reason=%s",
                                ds.getString("name"), c), c);
                    }
                }

                // Exceptions from the proxy write propagate and stop the method before any router
                // is updated.
                configHelper.writeDs(clusterName, ds, hostName);
            }

            Map<String, Object> args = new HashMap<String, Object>();
            args.put("serviceName", clusterName);
            args.put("dsToUpdate", ds);
            // All routers are always told, whatever hostName is; hostName limits only the
            // configuration write.
            args.put("memberName", "*");

            final RequestStatus status = this.execRMMethod(UPDATEDS, args,
                    "*", SuccessCriterion.ANY_MEMBER,
                    ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, false);

            // A failed router call returns false rather than throwing; only
            // ClusterManagerException raised above reaches the catch.
            return (status.getStatus() == RequestStatus.Status.SUCCESS);
        }
        catch (ClusterManagerException e)
        {
            // The exception is logged here and rethrown unchanged, so callers still get it.
            logger.error(String.format(
                    "Exception encountered during updateDs(), %s",
                    e.getLocalizedMessage()), e);
            throw e;
        }
    }
    
    public void setFailed(String clusterName, TungstenProperties ds, String error) throws ClusterManagerException
    {
        // The setters below change the caller's ds object before calling updateDs, so the object
        // keeps the new values even if the update throws.
        ds.setBoolean("isAvailable", false);
        ds.setString("state", ResourceState.FAILED.toString());
        ds.setString("lastError", error);
        updateDs(clusterName, ds, true);
    }
    
    public void setAlert(String clusterName, TungstenProperties ds, DataSourceAlertStatus status, String message) throws ClusterManagerException
    {
        // Only the alert fields change; availability and state stay as they were.
        ds.setString("alertStatus", status.toString());
        ds.setString("alertMessage", message);
        updateDs(clusterName, ds, true);
    }
    
    public void setShunned(String clusterName, TungstenProperties ds, String reason, String lastShunError) throws ClusterManagerException
    {
        ds.setBoolean("isAvailable", false);
        ds.setString("state", ResourceState.SHUNNED.toString());
        // When lastShunError is null, the existing lastError stays in ds and is written back with
        // the shun state.
        if(lastShunError !=null)
            ds.setString("lastError", lastShunError);
        ds.setString("lastShunReason", reason);
        updateDs(clusterName, ds, true);
    }

    public void setStandby(String clusterName, TungstenProperties ds) throws ClusterManagerException
    {
        // Marks the source unavailable with state OFFLINE; no separate standby state is written.
        ds.setBoolean("isAvailable", false);
        ds.setString("state", ResourceState.OFFLINE.toString());
        updateDs(clusterName, ds, true);
    }

    
    public TungstenProperties getSessionStatistics(String clusterName, String hostName) throws ClusterManagerException
    {
        // hostName narrows the request through args, while the call still goes to "*" with
        // ANY_MEMBER.
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("serviceName", clusterName);
        args.put("memberName", hostName);

        final RequestStatus status = this.execRMMethod(GETSESSIONSTATS, args,
                "*", SuccessCriterion.ANY_MEMBER,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, false);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Cannot get session statistics"), status.getException());
        }

        // The member responses are merged into one set of properties, parsed according to the
        // current protocol.
        return status.aggregateStatisticsResponses(realConfigService.getRouterConfig().getUseNewProtocol());
    }
    
    
    public boolean removeDs(String clusterName, TungstenProperties ds, String hostName, boolean removeFromManagerConfig) throws ClusterManagerException
    {
        boolean routerWasUpdated = false;
        
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("serviceName", clusterName);
        args.put("dsToRemove", ds);
        args.put("memberName", hostName);

        // The three-argument overload takes the remaining call settings from the superclass.
        final RequestStatus status = this.execRMMethod(REMOVEDS, args, "*");

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Unable to remove the datasource '%s'", ds
                            .getString("name")), status.getException());
        }
        else
        {
            // routerWasUpdated can only be true here, because failure throws above.
            routerWasUpdated = true;
        }
        
        // Replicate configuration changes to the manager-side copy of
        // configuration
        if (removeFromManagerConfig)
            configHelper.removeDs(clusterName, ds.getString("name"), hostName);

        return routerWasUpdated;
    }
    
    /**
     * Utility method to update data source role in routers.
     * 
     * @param clusterName Data service name
     * @param ds Data source properties
     * @param role New role
     * @throws ClusterManagerException
     */
    public void setRole(String clusterName, TungstenProperties ds, String role) throws ClusterManagerException
    {
        ds.setString("role", role);
        updateDs(clusterName, ds, true);
    }
    
    /**
     * Utility method to set the precedence of a data source.
     * 
     * @param clusterName Data service name
     * @param ds Data source properties
     * @param precedence New value for the property to be changed
     * @throws ClusterManagerException
     */
    public void setPrecedence(String clusterName, TungstenProperties ds, int precedence) throws ClusterManagerException
    {
        ds.setInt("precedence", precedence);
        updateDs(clusterName, ds, true);
    }
    
    public void setVipIsBound(String clusterName, TungstenProperties ds, boolean isBound) throws ClusterManagerException
    { 
        ds.setBoolean("vipIsBound", isBound);
        updateDs(clusterName, ds, true);
    }
    
    public void setIsAvailable(String clusterName, TungstenProperties ds, boolean isAvailable) throws ClusterManagerException
    {
        ds.setBoolean("isAvailable", isAvailable);
        if (isAvailable)
            ds.setString("state", ResourceState.ONLINE.toString());
        else
            ds.setString("state", ResourceState.OFFLINE.toString());
        
        updateDs(clusterName, ds, true);      
    }
    
    public boolean removeDsFromRouter(String routerName, String clusterName, String dsName) throws Exception
    {
        // Reads the data source from manager configuration, then removes it from the named router
        // only, leaving the manager copy in place.
        TungstenProperties ds = getDataSource(clusterName, dsName).toProperties();
        return removeDs(clusterName, ds, routerName, false);
    }
    
    public boolean removeDs(String clusterName, TungstenProperties ds) throws ClusterManagerException
    {
        // Removes from every router and from the manager configuration.
        return removeDs(clusterName, ds, "*", true);
    }

    public String status() throws ClusterManagerException
    {
        return status(ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS);
    }
    
    /**
     * Joins every member's report into one text. Under the new protocol each member gives
     * "Connected to manager db1:" followed by lines of two spaces, the router name and its status,
     * with nothing between name and status. Under the old protocol each member gives "key:value".
     */
    public String status(long timeoutMsecs) throws ClusterManagerException
    {
        final StringBuilder builder = new StringBuilder();

        Map<String, Object> args = new HashMap<String, Object>();
        args.put("memberName", "*");

        final RequestStatus status = this.execRMMethod(STATUS, args,
                "*", SuccessCriterion.ANY_MEMBER,
                timeoutMsecs, false);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Unable to get status for the router"), status
                    .getException());
        }

        final Map<String, Object> responses = status.allResponses();
        
        int responseCount = 0;
        for (String key : responses.keySet())
        {
            // Puts a newline before every entry after the first, so the text has no trailing
            // newline.
            if (responseCount++ > 0)
                builder.append("\n");
            
            if (realConfigService.getRouterConfig().getUseNewProtocol())
            {
                builder.append(STATUS_CONNECTED_TO).append(key).append(':');
                TungstenProperties hostRep = (TungstenProperties) responses
                        .get(key);
                if (hostRep != null)
                {
                    for (String routerId : hostRep.keyNames())
                    {
                        TungstenProperties tp = (TungstenProperties) hostRep
                                .getObject(routerId);
    
                        // A router entry without a "result" property is left out of the text.
                        String routerStatus = tp.get("result");
    
                        if (routerStatus != null)
                            builder.append("\n  ")
                                    .append(RouterGatewayProxy.removeUIDfrom(routerId))
                                    .append(routerStatus);
                    }
                }
                else
                    builder.append(STATUS_NONE);
            }
            else
            {
                // The old-protocol response is printed through its string form, whatever its type.
                builder.append(String.format("%s:%s", key, responses.get(key)));
            }
        }

        return builder.toString();
    }

    public void offline() throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("memberName", "*");

        // Uses the superclass defaults for criterion and timeout, like online() and configure().
        final RequestStatus status = this.execRMMethod(OFFLINE, args,
                "*");

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Unable to set the router on all hosts to offline"), status
                    .getException());
        }
    }

    public void offline(String hostName) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("memberName", hostName);

        // The host variants require ALL_MEMBERS and pass -1 as the timeout; under the new protocol
        // the payload carries the idle floor instead.
        final RequestStatus status = this.execRMMethod(OFFLINE, args,
                "*", SuccessCriterion.ALL_MEMBERS, -1,
                false);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Unable to set the router on host '%s' offline", hostName),
                    status.getException());
        }
    }

    public void online() throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("memberName", "*");

        final RequestStatus status = this.execRMMethod(ONLINE, args,
                "*");

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Unable to set the router on all hosts online"), status
                    .getException());
        }
    }

    public void online(String hostName) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("memberName", hostName);

        // Same calling pattern as offline(String), differing only in the method name.
        final RequestStatus status = this.execRMMethod(ONLINE, args,
                "*", SuccessCriterion.ALL_MEMBERS, -1,
                false);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Unable to set the router on host '%s' online", hostName),
                    status.getException());
        }
    }

    public void deliverNotification(String memberName,
            ClusterResourceNotification notification, int timeoutMilliSecs)
            throws ClusterManagerException
    {
        // The args address every router with "*", while memberName selects the member the request
        // goes to.
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("notification", notification);
        args.put("memberName", "*");

        // Sent with NO_MEMBERS as the success criterion and the caller's timeout; any status other
        // than SUCCESS still throws.
        final RequestStatus status = this.execRMMethod(DELIVER_NOTIFICATION,
                args, memberName, SuccessCriterion.NO_MEMBERS,
                timeoutMilliSecs, false);
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            // The format string has no placeholder, so memberName is not shown in the message.
            throw new ClusterManagerException(status, String.format(
                    "Unable to send a notification to one or more routers.",
                    memberName), status.getException());
        }
    }

    /**
     * Configure router to reflect updated management configuration.
     */
    public void configure() throws ClusterManagerException
    {
        // Reconfigures every router; createDataService calls this after creating the
        // configuration.
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("memberName", "*");

        final RequestStatus status = execRMMethod(CONFIGURE, args,
                "*");

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Unable to configure the router"), status.getException());
        }
    }

    public void configure(String hostName) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("memberName", hostName);

        // Unlike the all-routers form, this uses ANY_MEMBER and the default RMI timeout.
        final RequestStatus status = this.execRMMethod(CONFIGURE, args,
                "*", SuccessCriterion.ANY_MEMBER,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, false);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            // Writes "UNKNOWN" into the message when the status holds no exception.
            throw new ClusterManagerException(String.format("Unable to configure router for host %s\nEXCEPTION: %s",
                    hostName, status.getException() != null ? status.getException() : "UNKNOWN"), status.getException());
        }
    }
    
    // Returns true if the specified data source is current DBMS master
    public boolean isActiveMaster(String dsName)
    {
        // getCurrentMaster returns null on any lookup failure, so an error gives false instead of
        // an exception.
        TungstenProperties currentMaster = getCurrentMaster();

        if (currentMaster == null)
            return false;
        else if (currentMaster.getString("name").equals(dsName))
            return true;
        else
            return false;
    }
    
    // Returns true if the specified data source is a slave that is neither
    // failed nor shunned
    public boolean isActiveSlave(String dsName)
    {
        DataSource foundDs = null;

        try
        {
            // Looks up the data source in this proxy's own data service; any exception, including
            // a missing data source, gives false.
            foundDs = getDataSource(getDataServiceName(), dsName);

            // A data source counts as an active slave only if its role is slave and its state is
            // neither FAILED nor SHUNNED; any other state counts.
            if (!foundDs.getRole().equals(DataSourceRole.slave.toString())
                    || foundDs.getState() == ResourceState.FAILED
                    || foundDs.getState() == ResourceState.SHUNNED)
                return false;
            else
                return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    public TungstenProperties getCurrentMaster()
    {
        return getCurrentMaster(this.getDataServiceName());
    }
    
    public TungstenProperties getCurrentMaster(String dataServiceName)
    {
        try
        {
            // Builds a DataService from the manager-side data source map and asks it for the
            // master; any exception, including no master found, gives null.
            DataService service = new DataService(dataServiceName,
                    getDataSourceMap(dataServiceName));

            return service.getCurrentMaster().toProperties();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    public void setClient(boolean isClient)
    {
        // Changes only whether later updateDs calls write to the local configuration service.
        this.isClient = isClient;
    }
    
    /**
     * Get router manager configuration properties. 
     * @return the manager configuration properties
     */
    public TungstenProperties getManagerProperties()
    {
        return managerProperties;
    }
    
    /**
     * Set router manager configuration properties.
     */
    public void setManagerProperties(TungstenProperties managerProperties)
    {
        // Replaces the properties that getManagerProperties returns; idleTimeoutSeconds was read
        // in the constructor and does not change.
        this.managerProperties = managerProperties;
    }

    /**
     * Set maintenance mode to specified active/maintenance mode.
     * @param policyManagerMode
     * @throws ClusterManagerException
     */
    public void setMaintenanceMode(String policyManagerMode) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        // No memberName is sent, and ALL_MEMBERS means every router must succeed for the call to
        // pass.
        args.put("maintenanceMode", policyManagerMode);

        final RequestStatus status = this.execRMMethod(SET_MAINTENANCE_MODE, args,
                "*", SuccessCriterion.ALL_MEMBERS,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS, false);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(
                    "Unable to set maintenance mode on one or more routers ", status.getException());
        }
    }

    public void resetClusterView(String hostName) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        // Uses ALL_MEMBERS with a -1 timeout, the same pattern as offline(String).
        args.put("memberName", hostName);

        final RequestStatus status = this.execRMMethod(RESET_CLUSTER_VIEW, args,
                "*", SuccessCriterion.ALL_MEMBERS, -1,
                false);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Unable to reset the router on host '%s'", hostName),
                    status.getException());
        }
    }
    
    public String startGateway(String hostName) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("memberName", hostName);

        // The gateway calls also pass hostName as the target member, not only inside args.
        final RequestStatus status = this.execRMMethod(RUN_GATEWAY, args, hostName);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "UNABLE TO START ROUTER GATEWAY: %s", hostName),
                    status.getException());
        }

        // The chosen response must be TungstenProperties; its "state" value is used in the
        // returned message.
        TungstenProperties props = (TungstenProperties) status.chooseResponse();
        
        if (props != null)
            return String.format("ROUTER GATEWAY %s IS %s", hostName, props.getString("state"));
        else
            throw new ClusterManagerException("Unable to determine gateway state");
    }

    public String stopGateway(String hostName) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("memberName", hostName);

        final RequestStatus status = this.execRMMethod(STOP_GATEWAY, args, hostName);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "UNABLE TO STOP ROUTER GATEWAY: %s", hostName),
                    status.getException());
        }

        // The same response handling as startGateway, reporting the gateway's state after the
        // stop.
        TungstenProperties props = (TungstenProperties) status.chooseResponse();
        
        if (props != null)
            return String.format("ROUTER GATEWAY %s IS %s", hostName, props.getString("state"));
        else
            throw new ClusterManagerException("Unable to determine gateway state");
    }

    public boolean routerGatewayIsRunning(String hostName) throws ClusterManagerException
    {
        Map<String, Object> args = new HashMap<String, Object>();
        args.put("memberName", hostName);

        final RequestStatus status = this.execRMMethod(GATEWAY_IS_RUNNING, args, hostName);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "UNABLE TO DETERMINE GATEWAY STATE: %s", hostName),
                    status.getException());
        }

        // A null response throws rather than being treated as not running; otherwise the result is
        // the "isRunning" flag.
        TungstenProperties props = (TungstenProperties) status.chooseResponse();
        
        if (props != null)
            return props.getBoolean("isRunning");
        else
            throw new ClusterManagerException("Unable to determine gateway state");
    }
}
