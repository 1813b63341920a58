package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.Replicator;
import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import java.util.Map;
import java.util.TreeMap;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;

@SuppressWarnings("rawtypes")
public class ClusterManagementHelper
        implements ResourceNotifier, Traceable, ClusterManagementHelperMBean
{

    private static Logger                    logger                 = Logger
            .getLogger(
                    ClusterManagementHelper.class);

    private RouterManagerProxy               routerManagerProxy     = null;

    private ServiceManagerMBean              serviceMgr             = null;
    private ClusterDispatchManager           dispatchMgr            = null;
    /**
     * This field is static, so every instance in the JVM shares the same member name.
     */
    private static String                    memberName             = null;
    private String                           clusterName;
    /**
     * This flag selects console output for client sessions, or logger output otherwise.
     */
    public boolean                           isClient               = false;

    private TraceVectorManager traceVectorManager = new TraceVectorManager();

    private void failCompositeDataSource(DataSource failedDataSource)
    {
        String parentDataService = null;
        // Only a master or relay failure is pushed up to the composite service. Failures of other
        // roles stop here.
        if (failedDataSource.getRole().equals(DataSourceRole.master.toString())
                || failedDataSource
                .getRole()
                .equals(DataSourceRole.relay.toString()))
        {
            try
            {
                parentDataService = dataSourceGetParentService(
                        failedDataSource.getDataServiceName(),
                        failedDataSource.getName());
                // A physical service with no composite parent has nothing to fail over, so nothing
                // is done.
                if (parentDataService != null)
                {
                    // Notify manager to failover composite
                    // data source.
                    compositeDataSourceFail(parentDataService,
                            failedDataSource.getDataServiceName(), "FAILSAFE",
                            false);
                }
            }
            catch (Exception e)
            {
                // The exception is swallowed. It is reported only if the parent service was
                // already resolved, so a failure to find the parent produces no output.
                if (parentDataService != null)
                {
                    CLUtils.println(String.format(
                            "EXCEPTION WHILE FAILING "
                                    + "COMPOSITE DATA SOURCE '%s'",
                            dataSourceFQN(parentDataService,
                                    failedDataSource.getDataServiceName())));
                }
            }
        }
    }

    /**
     * Returns primary of underlying data service.
     * <p/>
     * If passed a composite data service, we get the primary of its primary
     * dataservice which is a more significant master primary than of its
     * composite primary.
     * <p/>
     * If passed physical data service, we get its primary master from the
     * composite data service it belongs to, or its own master if it belongs
     * to none.
     *
     * @param dataServiceName
     * @throws ClusterManagerException
     */
    public TungstenProperties getActivePrimaryDataServiceMaster(
            String dataServiceName)
            throws ClusterManagerException
    {
        String compositeDataServiceName = null;

        // If we've been passed a physical data service, life is kind of
        // easy!
        if (!clusterIsCompositeDataService(dataServiceName))
        {
            // The service name is passed both as the service to ask and as the service to look up.
            compositeDataServiceName = dispatchMgr.dataSourceGetParentService(
                    dataServiceName, dataServiceName, memberName);
            if (compositeDataServiceName == null)
            {
                CLUtils.println(String.format("PHYSICAL SERVICE '%s' DOES NOT "
                        + "BELONG TO ANY " + "COMPOSITE DATA SERVICES",
                        dataServiceName), CLLogLevel.debug);
                TungstenProperties masterOfService = dispatchMgr
                        .dataServiceGetActivePrimary(dataServiceName,
                                dataServiceName, DataSourceRole.master);
                return masterOfService;
            }
            // If we are here, we were passed a physical service name
            // which belongs to a composite dataservice so we get the composite
            // primary and find the master for it.
            TungstenProperties compositePrimary = dispatchMgr
                    .dataServiceGetPrimary(dataServiceName,
                            compositeDataServiceName, true, false, false);
            TungstenProperties masterOfService = dispatchMgr
                    .dataServiceGetActivePrimary(
                            compositePrimary.getString("name"),
                            compositePrimary.getString("name"),
                            DataSourceRole.master);
            return masterOfService;
        }
        // If we got here, we know we have a composite data service.
        TungstenProperties masterOfCompositeService = dataServiceGetActivePrimary(
                dataServiceName, DataSourceRole.master.toString());
        TungstenProperties masterOfPrimaryService = dispatchMgr
                .dataServiceGetActivePrimary(
                        masterOfCompositeService.getString("name"),
                        masterOfCompositeService.getString("name"),
                        DataSourceRole.master);
        return masterOfPrimaryService;
    }

    @SuppressWarnings("unchecked")
    public void reconcileRouters(String dataServiceName,
            String routerToReconcile) throws ClusterManagerException
    {
        Map<String, TungstenProperties> managerDataServiceView = null;
        Map<String, TungstenProperties> routerDataServiceView = null;
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = null;
        // Any failure while fetching the router map only logs at debug level and abandons the
        // whole reconcile. No router is configured in that case.
        try
        {
            allRoutersMap = routerManagerProxy.getAllRoutersMap(dataServiceName,
                    "*");
        }
        catch (Exception ignored)
        {
            CLUtils.println(String.format("Exception while getting map of all"
                    + " routers for data service '%s': %s", dataServiceName,
                    ignored), CLLogLevel.debug);
            return;
        }
        if (allRoutersMap == null)
        {
            CLUtils.println(String.format(
                    "NO ROUTERS FOUND FOR DATA " + "SERVICE '%s'",
                    dataServiceName));
            return;
        }
        else
        {
            if (isClient)
                CLUtils.println(String.format(
                        "RECONCILING ROUTERS FOR DATA" + " SERVICE '%s'",
                        dataServiceName));
        }

        // This is the manager's own view of the data sources. Each router's view is compared
        // against it, keyed by data source name.
        managerDataServiceView = dataSourceGetMapLocal(dataServiceName);

        // Check each router in the dataservice
        for (String gatewayManager : allRoutersMap.keySet())
        {
            for (String routerName : allRoutersMap.get(gatewayManager).keySet())
            {
                // A null routerToReconcile means every router under every gateway manager is
                // checked. Otherwise only the router with that exact name is checked.
                if (routerToReconcile != null
                        && !routerToReconcile.equals(routerName))
                    continue;
                if (isClient)
                    CLUtils.println(String.format("CHECKING ROUTER '%s' VIA"
                            + " GATEWAY MANAGER '%s'", routerName,
                            gatewayManager));

                boolean syncNeeded = false;
                try
                {
                    routerDataServiceView = routerManagerProxy
                            .getRouterDataSources(dataServiceName, routerName);
                    // If the router returns no view, or the manager view is empty, the method
                    // returns. This ends reconciliation for every remaining router too, not just
                    // this one.
                    if (routerDataServiceView != null
                            && managerDataServiceView.size() != 0)
                    {
                        for (TungstenProperties managerDsToCheck : managerDataServiceView
                                .values())
                        {
                            String dsName = managerDsToCheck.getString("name");
                            // valueOf throws on a null or unknown state string. The outer catch
                            // logs that, and the loop moves on to the next router.
                            ResourceState dsState = ResourceState
                                    .valueOf(managerDsToCheck
                                            .getString("state"));
                            TungstenProperties routerDsToCheck = routerDataServiceView
                                    .get(dsName);
                            if (routerDsToCheck == null)// missing data source
                            {
                                CLUtils.println(String.format(
                                        "DETECTED MISSING ROUTER DATA"
                                                + " SOURCE '%s'",
                                        dataSourceFQN(managerDsToCheck)));
                                syncNeeded = true;
                                // A single missing data source is enough to reconfigure the
                                // router, so the remaining data sources are not compared.
                                break;
                            }
                            ResourceState routerDsState = ResourceState
                                    .valueOf(routerDsToCheck
                                            .getString("state"));
                            // Only the state is compared. Other properties that differ between the
                            // manager and router views do not trigger a sync.
                            if (routerDsState != dsState) // different
                            // state
                            {
                                CLUtils.println(String.format(
                                        "DATA SOURCE '%s' HAS MANAGER STATE"
                                                + " '%s' AND ROUTER STATE '%s'",
                                        dataSourceFQN(managerDsToCheck),
                                        dsState, routerDsState));
                                syncNeeded = true;
                                break;
                            }
                        }
                    }
                    else
                        return;

                    if (syncNeeded)
                    {
                        String message = String
                                .format("CONFIGURING OUT OF SYNC ROUTER '%s' "
                                        + "FOR DATA SERVICE '%s'", routerName,
                                        dataServiceName);
                        // Client sessions print to the console; inside the manager the same text
                        // goes to the log as a warning.
                        if (isClient)
                            CLUtils.println(message);
                        else
                            logger.warn(message);
                        // Configures this router.
                        try
                        {
                            // A failed configure is logged and not rethrown, so the remaining
                            // routers are still visited.
                            routerManagerProxy.configure(routerName);
                        }
                        catch (ClusterManagerException c)
                        {
                            String exceptionMessage = String
                                    .format("Exception while trying to configure"
                                            + " router '%s': %s", routerName, c);
                            if (isClient)
                                CLUtils.println(exceptionMessage);
                            else
                                logger.warn(exceptionMessage, c);
                        }
                    }
                    else
                        return;
                }
                catch (Exception e)
                {
                    String exceptionMessage = "Exception while getting "
                            + "router data sources: " + e;
                    if (isClient)
                        CLUtils.println(exceptionMessage, CLLogLevel.debug);
                    else
                        logger.warn(exceptionMessage);
                }

            }

        }

    }

    public Resource jls(String[] pathElements) throws ClusterManagerException
    {
        Resource resourceToConvert = null;
        // pathElements must hold at least one entry, or indexing throws. The layout is [service,
        // data source, nested data source]. For example, ["east","db1"] names data source db1 of
        // service east.
        String dataServiceName = pathElements[0];
        String dataSourceName = pathElements.length > 1 ? pathElements[1]
                : null;
        String nextLevelDataSource = pathElements.length > 2 ? pathElements[2]
                : null;

        // A null or empty service name falls back to this manager's own cluster.
        if (dataServiceName == null || dataServiceName.length() == 0)
            dataServiceName = clusterName;
        String targetDataServiceName = dataServiceName;
        // Composite state is asked for through clusterName as the target, while the composite name
        // stays the subject of the query.
        if (clusterIsCompositeDataService(dataServiceName))
            targetDataServiceName = clusterName;

        DataServiceState dsState = dispatchMgr.dataServiceGetState(
                targetDataServiceName, dataServiceName);

        if (dataSourceName != null)
        {
            // A data source of a data service, or a data source of a
            // specific member service of a composite data service
            if (dsState.isComposite())
            {
                // With three elements, the second names a member service of the composite and the
                // third names a data source inside it.
                if (nextLevelDataSource != null)
                {
                    DataServiceState physicalServiceState = (DataServiceState) dsState
                            .getChildServices().get(
                                    dataSourceName);
                    if (physicalServiceState != null)
                        resourceToConvert = (Resource) physicalServiceState
                                .getDataSources().get(nextLevelDataSource);
                }
                else
                    resourceToConvert = (Resource) dsState.getChildServices().get(
                            dataSourceName);
            }
            else
                resourceToConvert = (Resource) dsState.getDataSources().get(
                        dataSourceName);

            if (resourceToConvert == null)
            {
                String dataSourceToFind = dataSourceName;
                // The message lists the full path. ["east","nyc","db1"] reports 'db1@nyc@east'.
                if (nextLevelDataSource != null)
                    dataSourceToFind = String.format("%s@%s",
                            nextLevelDataSource, dataSourceName);
                throw new ClusterManagerException(String.format(
                        "COULD NOT FIND " + "DATA SOURCE '%s@%s'",
                        dataSourceToFind, dataServiceName));
            }

        }
        else
            resourceToConvert = dsState;

        return resourceToConvert;
    }

    /**
     * This method follows the same path rules as jls. For a physical service, however, it returns
     * a DataSourceState that pairs the data source with its replicator.
     */
    @SuppressWarnings({"unchecked"})
    public Resource getResourceForElement(String[] pathElements)
            throws ClusterManagerException
    {
        Object o = null;
        String dataServiceName = pathElements[0];
        String dataSourceName = pathElements.length > 1 ? pathElements[1]
                : null;
        String nextLevelDataSource = pathElements.length > 2 ? pathElements[2]
                : null;

        // A null or empty service name falls back to this manager's own cluster, as in jls.
        if (dataServiceName == null || dataServiceName.length() == 0)
            dataServiceName = clusterName;

        String targetDataServiceName = clusterIsCompositeDataService(
                dataServiceName) ? clusterName : dataServiceName;

        DataServiceState dsState = dispatchMgr.dataServiceGetState(
                targetDataServiceName, dataServiceName);

        if (dataSourceName != null)
        {
            // A data source of a data service, or a data source of a
            // specific member service of a composite data service
            if (dsState.isComposite())
            {
                if (nextLevelDataSource != null)
                {
                    DataServiceState physicalServiceState = (DataServiceState) dsState
                            .getChildServices().get(
                                    dataSourceName);
                    if (physicalServiceState != null)
                        o = (Resource) physicalServiceState.getDataSources().get(
                                nextLevelDataSource);
                }
                else
                    o = (Resource) dsState.getChildServices().get(dataSourceName);
            }
            else
            {
                Replicator replicatorForDataSource = null;
                DataSource dataSource = (DataSource) dsState.getDataSources().get(
                        dataSourceName);
                Map<String, Replicator> mapReplicators = dsState
                        .getReplicators();
                // If the service has no replicator map, the replicator is left null. The
                // replicator is matched by the same name as the data source.
                if (mapReplicators != null)
                {
                    replicatorForDataSource = mapReplicators.get(dataSourceName);
                }
                DataSourceState dataSourceState = new DataSourceState(
                        dataSource, replicatorForDataSource);
                o = dataSourceState;
            }

            if (o == null)
            {
                String dataSourceToFind = dataSourceName;
                if (nextLevelDataSource != null)
                    dataSourceToFind = String.format("%s@%s",
                            nextLevelDataSource, dataSourceName);
                throw new ClusterManagerException(String.format(
                        "COULD NOT FIND " + "DATA SOURCE '%s@%s'",
                        dataSourceToFind, dataServiceName));
            }

        }
        else
            o = dsState;

        return (Resource) o;
    }

    public static String objToJSON(Object objToConvert)
            throws ClusterManagerException
    {

        // A new mapper is built on each call. Output is indented for readability.
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
        String jsonString = null;
        try
        {
            ObjectWriter writer = mapper.writer().withDefaultPrettyPrinter();
            jsonString = writer.writeValueAsString(objToConvert);
        }
        catch (Exception e)
        {
            String message = "Possible serialization/deserialization issue";
            logger.error(message, e);
            throw new ClusterManagerException(message, e);
        }

        return jsonString;
    }

    public Map<String, TungstenProperties> routerGetConsolidatedMap(
            String clusterName)
    {
        Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = null;
        try
        {
            // Failure to reach the routers is ignored. The caller then gets an empty map rather
            // than an exception.
            allRoutersMap = routerManagerProxy.getAllRoutersMap(clusterName, "*");
        }
        catch (Exception ignored)
        {
        }
        // The TreeMap keeps the aggregated entries sorted by key.
        Map<String, TungstenProperties> routerDataSourceAggregates = new TreeMap<String, TungstenProperties>();
        // Composite services always yield an empty map here; aggregation is done only for physical
        // services.
        if (allRoutersMap != null
                && !clusterIsCompositeDataService(clusterName))
        {
            routerDataSourceAggregates.putAll(
                    routerAggregateUsage(allRoutersMap));
        }
        return routerDataSourceAggregates;
    }

    public TungstenProperties clusterGetProperties()
    {
        return serviceMgr.getManagerProperties();
    }

    public String routerGatewayStart(String hostName)
            throws ClusterManagerException
    {
        return routerManagerProxy.startGateway(hostName);
    }

    public String routerGatewayStop(String hostName)
            throws ClusterManagerException
    {
        return routerManagerProxy.stopGateway(hostName);
    }

    public boolean routerGatewayIsRunning(String hostName)
    {
        try
        {
            return routerManagerProxy.routerGatewayIsRunning(hostName);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public TraceVectorManager getTraceVectorManager() {
        return traceVectorManager;
    }

}
