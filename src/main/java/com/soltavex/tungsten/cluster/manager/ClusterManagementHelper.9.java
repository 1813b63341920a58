package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.ResultFormatter;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.ClusterConfigurationManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.DirectoryProxy;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import org.apache.log4j.Logger;

/**
 * Builds the text and maps shown for cluster, router, manager and monitor status. Most work is
 * delegated to the router, service manager, directory and dispatch proxies. When clusterName is
 * null, clusterStatus runs in unified mode and lists data services only.
 */
public class ClusterManagementHelper
        implements ResourceNotifier, Traceable, ClusterManagementHelperMBean
{
    private static Logger           logger                    = Logger
                                                                      .getLogger(ClusterManagementHelper.class);

    private RouterManagerProxy      routerManagerProxy        = null;
    private ServiceManagerHelperProxy serviceMgrHelper        = null;
    private DirectoryProxy          directory                 = null;

    private ServiceManagerMBean     serviceMgr                = null;
    private ClusterDispatchManager  dispatchMgr               = null;
    private ClusterConfigurationManagerProxy configHelper     = null;
    private String                  clusterName;
    /**
     * Static, so it is shared by every instance of this class.
     */
    private static ClusterConfigurationService configService  = null;
    /**
     * Bounds the router status call used by formatRouterStatus and routerList. When it expires,
     * the router list is reported as temporarily unavailable rather than failing the command.
     */
    public long                     routerStatusTimeoutMsecs  = 500;
    /**
     * Ping timeout in milliseconds used when checking whether a remote member or data service
     * answers.
     */
    private int                     managerPingTimeoutMsecs   = 2000;

    /**
     * Returns a freeform status string for a cluster. This string shows all
     * cluster resources and is intended for use on command lines and other text
     * displays.
     */
    public String clusterStatus(String[] args, boolean status)
    {
        StringBuilder builder = new StringBuilder();

        // Unified mode gives a list of all data services.
        if (clusterName == null)
        {
            // In unified mode only the data service names are shown, one per line. Any failure
            // replaces the whole output with the exception text instead of a partial list.
            builder.append(CLUtils.formatHeaderRow("DATA SERVICES:"));
            try
            {
                for (String service : configHelper
                        .getUnifiedDataServicesList(serviceMgr.getMemberName()))
                {
                    builder.append(service).append("\n");
                }
            }
            catch (Exception e)
            {
                return String.format(
                        "Exception while fetching data services: %s", e);
            }
            return builder.toString();
        }

        // Extract the names of data sources from the cluster.
        Map<String, TungstenProperties> dataSourceProps = null;
        String selectedDs = null;

        // Table of data sources per router
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = null;

        try
        {
            // The router's own view of the data sources comes first. If that view fails, or comes
            // back null or empty, the cluster's data source map is used instead. A failure in that
            // second call drops to the outer catch and leaves dataSourceProps null.
            try
            {
                dataSourceProps = routerManagerProxy.getRouterDataSources(
                        clusterName, "*");
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "Unable to get data source props from router: %s", e),
                        CLLogLevel.diag);
            }
            if (dataSourceProps == null || dataSourceProps.size() == 0)
            {
                dataSourceProps = routerManagerProxy
                        .getDataSourceMap(clusterName);
            }

        }
        catch (Exception e)
        {
            // Whatever was fetched so far is used below.
        }
        // Only a null map counts as unavailable. An empty map still prints the header and an empty
        // DATASOURCES section.
        if (dataSourceProps == null)
        {
            return String
                    .format("CLUSTER '%s' IS NOT AVAILABLE\n", clusterName);
        }

        // If we have a DataSource argument, we will only print this DS status
        if (args.length > 1)
        {
            // Only args[1] is read, as the single data source to show. An unknown name returns
            // before routers, coordinator or replicators are queried.
            selectedDs = args[1];
            if (dataSourceProps.get(selectedDs) == null)
            {
                return String.format("DataSource '%s' was not found\n",
                        selectedDs);
            }
        }

        // Store all statuses
        try
        {
            // A failure here is silent. allRoutersMap stays null, which only removes the router
            // section and the per data source usage below.
            allRoutersMap = routerManagerProxy.getAllRoutersMap(clusterName,
                    "*");
        }
        catch (Exception e)
        {
        }

        // Print header after querying the status of everything.
        builder.append("\n");

        // Print the coordinator info on first line of output
        String coordinator = serviceMgr.getClusterCoordinator();
        // The coordinator line appears only while a coordinator is known. Its policy mode and raw
        // status are then both fetched for it.
        if (coordinator != null)
        {
            builder.append(String.format("COORDINATOR[%s:%s:%s]\n", coordinator,
                    policyManagerGetMode(),
                    serviceMgrHelper.policyManagerRawStatus(coordinator)));
            builder.append("\n");
        }

        // Now aggregate the router data and check status
        Map<String, TungstenProperties> routerDataSourceAggregates = new TreeMap<String, TungstenProperties>();
        // Composite data services get no router section. A failed router query does the same. In
        // both cases routerDataSourceAggregates stays empty and every data source is formatted
        // with null router usage.
        if (allRoutersMap != null
                && !clusterIsCompositeDataService(clusterName))
        {
            builder.append(formatRouterStatus("*", allRoutersMap, status))
                    .append("\n");
            routerDataSourceAggregates.putAll(routerAggregateUsage(allRoutersMap));
        }

        // Append the list of dataSources
        builder.append(String.format("DATASOURCES:\n"));

        // Sort DS table into a TreeMap
        Map<String, TungstenProperties> sortedDs = new TreeMap<String, TungstenProperties>();
        // The TreeMap only fixes the name order of the output. The values are still the entries of
        // dataSourceProps.
        sortedDs.putAll(dataSourceProps);

        // Iterate through datasources by name
        for (String dataSourceName : sortedDs.keySet())
        {
            if (selectedDs != null && !dataSourceName.equals(selectedDs))
                continue;

            // ds is the object held in dataSourceProps, not a copy made here, so the alert fields
            // set below are written into that map's entries.
            TungstenProperties ds = dataSourceProps.get(dataSourceName);

            // append the alert, if any
            try
            {
                DataSource staticDataSource = dataSourceGet(
                        clusterName, dataSourceName);
                if (staticDataSource != null)
                {
                    // Take the alert fields from the stored data source
                    ds.setString("alertStatus", staticDataSource.getAlertStatus()
                            .toString());
                    ds.setString("alertMessage",
                            staticDataSource.getAlertMessage());
                    ds.setLong("alertTime", ds.getLong("alertTime"));
                }
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "EXCEPTION GETTING DATASOURCE '%s'", dataSourceFQN(ds)),
                        CLLogLevel.debug);
            }

            // Get replicator details
            TungstenProperties replProps = null;
            // The replicator is asked about by host and must answer within 2000 ms. On any failure
            // replProps stays null and the data source is still listed, with only a debug line
            // printed.
            if (!clusterIsCompositeDataService(clusterName))
            {
                try
                {
                    replProps = replicatorStatusWithTimeout(clusterName,
                            ds.getString("host"), 2000L);
                }
                catch (Exception e)
                {
                    String msg = e.getMessage();
                    if (e.getCause() != null)
                        msg += ": " + e.getCause().getMessage();
                    CLUtils.println("Exception while retrieving replicatorStatus(...): "
                            + e, CLLogLevel.debug);
                }
            }

            // Get state for dataServer (this is kept by the
            // resource-managers)
            TungstenProperties dbProps = getDbProps(ds.getString("name"));

            // Determine whether manager is online. We show that
            // separately from transition to allow detecting manager
            // crashes and restarts.
            boolean managerIsOnline = managerIsOnline(ds.getString("host"));

            // Trim router status down to current datasource
            TungstenProperties routerUsage = routerDataSourceAggregates
                    .get(dataSourceName);

            // Collect various values for the component that we
            // format.

            builder.append(CLUtils.formatStatus(ds, replProps, dbProps,
                    routerUsage, managerIsOnline, "", false, status, status));
        }

        return builder.toString();
    }

    public boolean routerRemoveDataSource(String routerName,
            String clusterName, String dsName) throws Exception
    {
        return routerManagerProxy.removeDsFromRouter(routerName, clusterName,
                dsName);
    }

    public String routerStatus(String host, boolean status)
            throws ClusterManagerException
    {
        // Unlike clusterStatus, failures to fetch the router map are passed on to the caller.
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = routerManagerProxy
                .getAllRoutersMap(clusterName, host);

        return formatRouterStatus(host, allRoutersMap, status);
    }

    public Map<String, Map<String, Map<String, TungstenProperties>>> routerStatus(
            String host) throws ClusterManagerException
    {
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = routerManagerProxy
                .getAllRoutersMap(clusterName, host);

        return allRoutersMap;
    }

    /** Turns method tracing on or off. */
    public String managerTraceEnable(String replName, boolean enableFlag)
            throws ClusterManagerException
    {
        return serviceMgrHelper.traceEnable(replName, enableFlag);
    }

    /** Turns method tracing of a specific setting on or off. */
    public String managerTrace(String replName, String vectorPath,
            boolean enableFlag) throws ClusterManagerException
    {
        // Every failure is rethrown as a ClusterManagerException that keeps the original as its
        // cause.
        try
        {
            return serviceMgrHelper.trace(replName, vectorPath, enableFlag);
        }
        catch (Exception e)
        {
            throw new ClusterManagerException("trace failed", e);
        }
    }

    /**
     * Returns methods that can be traced in the service manager representing
     * the replication service.
     */
    public String managerTraceList(String replName)
            throws ClusterManagerException
    {
        return serviceMgrHelper.traceList(replName);
    }

    /** Resets all service manager traces to their default settings. */
    public String managerTraceReset(String replName)
            throws ClusterManagerException
    {
        return serviceMgrHelper.traceReset(replName);
    }

    /**
     * Returns a freeform status string for the routers. This string is
     * intended for use on command lines and other text displays. Each router
     * is shown with its state and its created and active connection counts,
     * followed by its data sources and gateway when detailed output is asked
     * for.
     */
    public String formatRouterStatus(String host,
            Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap,
            boolean status)
    {
        StringBuilder wholeStatus = new StringBuilder();

        if (host == null)
            host = "*";

        Vector<String> propsToAggregate = new Vector<String>();

        // Names of the properties that must be aggregated
        propsToAggregate.add("activeConnectionsCount");
        propsToAggregate.add("connectionsCreatedCount");

        try
        {
            // status
            wholeStatus.append("ROUTERS:\n");
            wholeStatus.append(ResultFormatter.makeSeparator(75, 1, true))
                    .append("\n");

            String allRoutersStatuses = null;
            // statusOk only changes the message shown when no router matched. When routers are
            // listed, a failed status call shows up only in the state that routerGetState derives
            // from a null status string.
            boolean statusOk = true;
            try
            {
                allRoutersStatuses = routerManagerProxy
                        .status(routerStatusTimeoutMsecs);
            }
            catch (ClusterManagerException e)
            {
                // We couldn't get all the routers statuses in a reasonable
                // time; continue and let the user know the status is
                // temporarily unavailable
                statusOk = false;
            }

            // Each entry is the full text of one router, so the set orders routers by their text,
            // which begins with the router ID. Two routers whose text is identical collapse into
            // one entry.
            Set<String> routers = new TreeSet<String>();
            for (String gatewayHost : allRoutersMap.keySet())
            {
                // allRoutersMap is keyed by gateway host, then by router ID, then by data source
                // name. A null map throws here; the outer catch prints the exception and only the
                // header is returned.
                Map<String, Map<String, TungstenProperties>> routerDsProps = allRoutersMap
                        .get(gatewayHost);

                for (String routerID : routerDsProps.keySet())
                {
                    // The host filter is matched against the router ID, not the gateway host used
                    // as the outer map key. "*" keeps every router.
                    if (host.equals("*") || host.equals(routerID))
                    {
                        StringBuilder oneRouterStatus = new StringBuilder();

                        // Aggregate
                        TungstenProperties routerAggregate = new TungstenProperties();

                        Map<String, TungstenProperties> dsProps = routerDsProps
                                .get(routerID);
                        for (String dataSourceName : dsProps.keySet())
                        {
                            TungstenProperties ds = dsProps.get(dataSourceName);

                            // Aggregate counts across datasources
                            RequestStatus.aggregate(propsToAggregate, ds,
                                    routerAggregate);
                        }

                        String totals = String.format("(%s, created=%s, active=%s)",
                                routerGetState(routerID, allRoutersStatuses),
                                routerAggregate
                                        .getString("connectionsCreatedCount"),
                                routerAggregate
                                        .getString("activeConnectionsCount"));

                        oneRouterStatus.append(String.format("%s%s\n",
                                routerID, totals));

                        // Per data source lines and the gateway line are only added for detailed
                        // output. The summary line with state and counts is always present.
                        if (status)
                        {
                            // Sort DS table into a TreeMap
                            Map<String, TungstenProperties> sortedDsProps = new TreeMap<String, TungstenProperties>();
                            sortedDsProps.putAll(dsProps);

                            // Print data source table
                            for (String dataSourceName : sortedDsProps.keySet())
                            {
                                TungstenProperties ds = sortedDsProps
                                        .get(dataSourceName);

                                oneRouterStatus.append("\t"
                                        + CLUtils.formatRouterStatus(ds, false)
                                        + "\n");
                            }

                            // Now print the gateway
                            oneRouterStatus.append(String.format("\tgateway:%s\n",
                                    gatewayHost));
                        }
                        routers.add(oneRouterStatus.toString());
                    }
                }
            }

            if (routers.isEmpty())
            {

                if (statusOk)
                    wholeStatus.append(ResultFormatter.makeRow(
                            new String[]{"<NONE>"}, 75, 6, false, true));
                else
                    wholeStatus.append(ResultFormatter.makeRow(
                            new String[]{"STATUS TEMPORARILY UNAVAILABLE"}, 75,
                            6, false, true));
            }
            else
            {
                for (String router : routers)
                    wholeStatus.append(ResultFormatter.makeRow(
                            new String[]{router}, 75, 6, true, true));
            }
            wholeStatus.append(ResultFormatter.makeSeparator(75, 1, true))
                    .append("\n");

        }
        catch (Exception e)
        {
            System.out.println("Exception getting datasources from router:" + e);
        }

        return wholeStatus.toString();
    }

    /**
     * Combines the connection counts of every router for each data source name, regardless of
     * which gateway or router reported them. The result is keyed and sorted by data source name.
     * On an exception the aggregates built so far are returned.
     */
    public Map<String, TungstenProperties> routerAggregateUsage(
            Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap)
    {
        Vector<String> propsToAggregate = new Vector<String>();

        // Names of the properties that must be aggregated
        propsToAggregate.add("activeConnectionsCount");
        propsToAggregate.add("connectionsCreatedCount");

        Map<String, TungstenProperties> aggregatesByDataSource = new TreeMap<String, TungstenProperties>();
        try
        {
            // for each router add totals to dataSource map

            for (String routerHost : allRoutersMap.keySet())
            {
                Map<String, Map<String, TungstenProperties>> routerDsProps = allRoutersMap
                        .get(routerHost);

                for (String routerID : routerDsProps.keySet())
                {
                    Map<String, TungstenProperties> dsProps = routerDsProps
                            .get(routerID);
                    for (String dataSourceName : dsProps.keySet())
                    {
                        TungstenProperties ds = dsProps.get(dataSourceName);

                        // Create the aggregate for this data source if needed
                        TungstenProperties aggregateProps = aggregatesByDataSource
                                .get(dataSourceName);
                        // Entries are created only for data sources that appear under some router,
                        // so a data source no router knows has no aggregate and gets null usage in
                        // clusterStatus.
                        if (aggregateProps == null)
                        {
                            aggregateProps = new TungstenProperties();
                            aggregatesByDataSource.put(dataSourceName,
                                    aggregateProps);
                        }

                        RequestStatus.aggregate(propsToAggregate, ds,
                                aggregateProps);
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception getting datasources from router:" + e);
        }

        return aggregatesByDataSource;

    }

    /** Returns the names of the routers listed in the router status. */
    public SortedSet<String> routerList() throws ClusterManagerException
    {
        SortedSet<String> result = new TreeSet<String>();

        // When the router configuration does not use the new protocol, no routers are queried and
        // the set is always empty.
        if (configService.getRouterConfig().getUseNewProtocol())
        {
            String status = null;
            try
            {
                status = routerManagerProxy.status(routerStatusTimeoutMsecs);
            }
            catch (ClusterManagerException e)
            {
                // The router status call may take too long, so we catch
                // the exception and handle it using a special message in
                // the response.
                result.add("ROUTER INFORMATION NOT AVAILABLE");
                // On timeout the set holds this one placeholder text instead of router names, so
                // callers see it as if it were a router name.
                return result;
            }
            // One router per line, the router name comes before the first ':'
            String[] allRouters = status.split("\n");

            for (String router : allRouters)
            {
                // Status lines announcing the manager connection and the "NONE" line are not
                // router entries. For others the name is the trimmed text before the first ':', so
                // a line "r1: ONLINE" yields "r1".
                if (!router.startsWith("Connected to manager ")
                        && !router.equals("NONE"))
                {
                    String[] components = router.split(":");
                    String routerName = components[0].trim();
                    result.add(routerName);
                }
            }
        }

        return result;
    }

    /**
     * Starts the policy manager on the given host.
     */
    public String policyManagerStart(String host) throws Exception
    {
        return serviceMgrHelper.policyManagerStart(host);
    }

    /**
     * Stops the policy manager on the given host.
     */
    public String policyManagerStop(String host) throws Exception
    {
        return serviceMgrHelper.policyManagerStop(host);
    }

    /**
     * Restarts the policy manager on the given host.
     */
    public String policyManagerRestart(String host) throws Exception
    {
        return serviceMgrHelper.policyManagerRestart(host);
    }

    /**
     * Any failure is reported as the text "UNAVAILABLE" instead of an exception.
     */
    public String policyManagerStatus(String host)
    {
        try
        {
            return serviceMgrHelper.policyManagerStatus(host);
        }
        catch (Exception e)
        {
            return "UNAVAILABLE";
        }
    }

    /**
     * Starts the cluster monitoring process which generates alerts.
     */
    public String clusterMonitorStart(String host)
    {

        try
        {
            // With the internal monitor the service manager helper handles the request. Otherwise
            // the request goes to the "<host>/monitor" component as a service command. Failures on
            // either path are returned as text and never thrown.
            if (serviceMgr.useInternalMonitor())
                return serviceMgrHelper.startInternalMonitor(host);
            else
            {
                String component = String.format("%s/monitor", host);

                try
                {
                    return clusterServiceCommand(component, "start");
                }
                catch (ClusterManagerException c)
                {
                    return String.format(
                            "Exception while starting the monitor:%s", c);
                }
            }
        }
        catch (Exception e)
        {
            return String.format("Exception while starting the monitor:%s", e);
        }
    }

    /**
     * Stops the cluster monitoring process which generates alerts.
     */
    public String clusterMonitorStop(String host)
    {
        try
        {
            if (serviceMgr.useInternalMonitor())
                return serviceMgrHelper.stopInternalMonitor(host);
            else
            {
                String component = String.format("%s/monitor", host);

                try
                {
                    return clusterServiceCommand(component, "stop");
                }
                catch (ClusterManagerException c)
                {
                    return String.format(
                            "Exception while stopping the monitor:%s", c);
                }

            }
        }
        catch (Exception e)
        {
            return String.format("Exception while stopping the monitor:%s", e);
        }
    }

    /**
     * Restarts the cluster monitoring process which generates alerts.
     */
    public String clusterMonitorRestart(String host)
    {
        try
        {
            if (serviceMgr.useInternalMonitor())
                return serviceMgrHelper.restartInternalMonitor(host);
            else
            {
                String component = String.format("%s/monitor", host);

                try
                {
                    return clusterServiceCommand(component, "restart");
                }
                catch (ClusterManagerException c)
                {
                    return String.format(
                            "Exception while restarting the monitor:%s", c);
                }
            }
        }
        catch (Exception e)
        {
            return String
                    .format("Exception while restarting the monitor:%s", e);
        }
    }

    /**
     * Returns the status of the cluster monitoring process.
     */
    public String clusterMonitorStatus(String host)
    {
        try
        {
            if (serviceMgr.useInternalMonitor())
                return serviceMgrHelper.internalMonitorStatus(host);
            else
            {
                String component = String.format("%s/monitor", host);
                try
                {
                    return clusterServiceCommand(component, "status");
                }
                catch (ClusterManagerException c)
                {
                    return String.format(
                            "Exception while restarting the monitor:%s", c);
                }
            }
        }
        catch (Exception e)
        {
            return String
                    .format("Exception while restarting the monitor:%s", e);
        }
    }

    /**
     * Returns the current cluster coordinator host.
     */
    public String clusterGetCoordinator()
    {
        return serviceMgr.getClusterCoordinator();
    }

    /**
     * The local mode is used only when this manager is the coordinator. Otherwise the coordinator
     * itself is asked.
     */
    public String clusterGetCoordinatorPolicyMode() throws Exception
    {
        if (isCoordinator())
            return policyManagerGetMode();

        return serviceMgrHelper.getPolicyManagerMode(serviceMgr
                .getClusterCoordinator());
    }

    /**
     * Keys of the resource state map must have the form name:type. A key without a ':' makes
     * elements[1] throw, and any further ':' parts are ignored. Only the DATASERVER entry for the
     * given name is used, so the result holds at most a single "state" property. It returns null,
     * not an empty set, when there is no match.
     */
    public TungstenProperties getDbProps(String dbName)
    {
        // Extract all resources from the cluster.
        Map<String, String> resourceProps = serviceMgr.getResourceStates();

        if (resourceProps == null)
            return null;

        TungstenProperties dbProps = new TungstenProperties();
        for (String key : resourceProps.keySet())
        {
            // Keys have the form name:type
            String[] elements = key.split(":");

            String resourceName = elements[0];
            String resourceType = elements[1];

            String resourceState = resourceProps.get(key);

            if (resourceName.equals(dbName)
                    && resourceType.equals("DATASERVER"))
            {
                dbProps.put("state", resourceState.toString());
            }
        }
        if (dbProps.size() > 0)
            return dbProps;

        return null;
    }

    /**
     * Returns a map of all resources in a cluster and their states.
     */
    public Map<String, TungstenProperties> clusterGetResources()
    {
        // Extract all resources from the cluster.
        Map<String, String> resourceProps = serviceMgr.getResourceStates();

        if (resourceProps == null)
            return null;

        Map<String, TungstenProperties> resources = new TreeMap<String, TungstenProperties>();

        // Groups the flat name:type state map by resource name, with one property per type. For
        // example, the keys "db1:DATASERVER" and "db1:MANAGER" become one entry "db1" with the
        // properties DATASERVER and MANAGER, each set to its state. Results are sorted by name
        // because of the TreeMap.
        for (String key : resourceProps.keySet())
        {
            // Keys have the form name:type
            String[] elements = key.split(":");

            String resourceName = elements[0];
            String resourceType = elements[1];

            String resourceState = resourceProps.get(key);

            TungstenProperties propsForHost = null;
            if ((propsForHost = resources.get(resourceName)) == null)
            {
                propsForHost = new TungstenProperties();
                resources.put(resourceName, propsForHost);
            }

            propsForHost.setString(resourceType, resourceState);
        }

        return resources;
    }

    private ResourceState dataServerState(String dataSourceName)
    {
        TungstenProperties dbProps = getDbProps(dataSourceName);

        if (dbProps != null)
        {
            try
            {
                // A missing state or a name that is not a ResourceState constant makes valueOf
                // fail, so both cases report UNKNOWN.
                return ResourceState.valueOf(dbProps.getString("state"));
            }
            catch (Exception ignored)
            {
            }
        }

        return ResourceState.UNKNOWN;
    }

    /**
     * Returns a map of all the cluster members along with their IDs.
     */
    public TreeMap<String, ClusterManagerID> clusterMembers_()
    {
        TreeMap<String, ClusterManagerID> clusterMembers = serviceMgr
                .getClusterMemberMap();

        return clusterMembers;
    }

    public String clusterMembers()
    {
        StringBuilder builder = new StringBuilder();

        TreeMap<String, ClusterManagerID> clusterMembers = clusterMembers_();

        for (ClusterManagerID member : clusterMembers.values())
        {
            // A member that is not online is shown as JOINING.
            builder.append(String.format("%s/%s(%s)%s\n", member.getGroupName(),
                    member.getMemberName(), member.isOnline() ? "ONLINE"
                            : "JOINING", member.getIpAddress()));
        }

        return builder.toString();
    }

    public Map<String, ClusterManagerID> clusterGetMembers()
    {
        return serviceMgr.getClusterMemberMap();
    }

    /**
     * Returns the names of the configured managers of the given data service,
     * that is, its potential members.
     */
    public List<String> clusterGetPotentialMembers(String serviceName)
    {
        List<String> members = null;

        // Null when the service name has no configured managers.
        members = ClusterConfigurationService
                .getPhysicalDataServiceManagerList().get(serviceName);

        return members;
    }

    private TreeMap<String, TungstenProperties> findServices(String member)
            throws ClusterManagerException
    {
        TreeMap<String, TungstenProperties> services = new TreeMap<String, TungstenProperties>();

        String[] params = new String[]{"locateServices", member};

        Object response;
        try
        {
            response = directory.cmd(params);
        }
        catch (Exception e)
        {
            throw new ClusterManagerException(
                    "Unable to fetch services for member: " + member, e);
        }
        // The directory answer is taken as a list of service properties. A later entry with the
        // same "name" replaces an earlier one.
        List<TungstenProperties> servicePropList = (List<TungstenProperties>) response;

        for (TungstenProperties serviceProps : servicePropList)
            services.put(serviceProps.getString("name"), serviceProps);

        return services;
    }

    /**
     * Locates the services running on the members of the cluster, keyed by
     * member:service. When a member name is given, only that member is
     * searched.
     * 
     * @throws ClusterManagerException
     */
    public TungstenProperties clusterServices(String memberName,
            String serviceName) throws ClusterManagerException
    {
        TreeMap<String, ClusterManagerID> clusterMembers = serviceMgr
                .getClusterMemberMap();

        TungstenProperties services = new TungstenProperties();

        for (ClusterManagerID member : clusterMembers.values())
        {
            // If the user supplied a member name different
            // than this one skip it.
            if (memberName != null
                    && !memberName.equals(member.getMemberName()))
                continue;

            // Get the services for this member, keyed by their "name"
            // property.
            Map<String, TungstenProperties> servicesForMember = findServices(member
                    .getMemberName());

            for (String service : servicesForMember.keySet())
            {

                // Keys take the form member:service, so one service name running on several
                // members yields separate entries. A null memberName searches all members.
                String qualifiedName = member.getMemberName() + ":" + service;

                services.put(qualifiedName, servicesForMember.get(service));
            }
        }

        return services;
    }

    public List<String> clusterGetDataServiceManagers(String dataServiceName)
            throws ClusterManagerException
    {
        // Get the configured data service managers.
        ClusterConfigurationService configService = ClusterManagementHelper.configService;

        Map<String, List<String>> compositeServiceManagers = ClusterConfigurationService
                .getPhysicalDataServiceManagerList();

        return compositeServiceManagers.get(dataServiceName);
    }

    /**
     * Returns true if a given manager is online
     */
    public boolean managerIsOnline(String managerName)
    {
        TreeMap<String, ClusterManagerID> clusterMembers = serviceMgr
                .getClusterMemberMap();

        // A manager that is not in the member map counts as offline.
        ClusterManagerID manager = clusterMembers.get(managerName);

        if (manager == null)
            return false;

        return manager.isOnline();
    }

    public boolean clusterMemberIsActive(String memberName)
    {
        return serviceMgr.clusterMemberIsActive(memberName);
    }

    public boolean remoteMemberIsActive(String dataServiceName,
            String memberName)
    {
        try
        {
            return dispatchMgr.pingMember(dataServiceName, "REMOTE_LIVENESS",
                    managerPingTimeoutMsecs);
        }
        catch (Exception e)
        {
            // Any failure is logged and reported as not active, so callers never see the
            // exception.
            logger.warn(String
                    .format("Could not determine if member '%s@%s' is active.\n%s\nReturning false.",
                            memberName, dataServiceName, e));
            return false;
        }
    }

    public boolean remoteServiceIsActive(String dataServiceName)
    {
        try
        {
            return dispatchMgr.pingMember(dataServiceName, "null",
                    managerPingTimeoutMsecs);
        }
        catch (Exception e)
        {
            // Failures count as not active and are not logged.
            return false;
        }
    }

    /**
     * Returns true if the given member name is a member of the current cluster
     * notification group, otherwise false.
     */
    public boolean monitorIsConnected(String memberName)
    {
        Map<String, NotificationGroupMember> monitoringMembers = serviceMgr
                .getNotificationGroupMembers();

        if (monitoringMembers == null)
            return false;

        for (NotificationGroupMember member : monitoringMembers.values())
        {
            // Matches by the member's host, not by its notification group name.
            if (member.getHost().equals(memberName))
                return true;
        }

        return false;
    }

    /**
     * Returns formatted output of the members of the current cluster
     * notification group.
     */
    public String monitorMembers()
    {
        StringBuilder builder = new StringBuilder();

        Map<String, NotificationGroupMember> monitoringMembers = serviceMgr
                .getNotificationGroupMembers();
        for (NotificationGroupMember member : monitoringMembers.values())
        {
            builder.append(String.format("%s\n", member));
        }

        return builder.toString();
    }
}
