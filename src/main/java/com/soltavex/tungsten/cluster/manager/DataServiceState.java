package com.soltavex.tungsten.cluster.manager;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.Replicator;
import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.manager.cluster.policy.ClusterPolicyManagerMode;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Holds the state of a data service, including its data sources,
 * replicators and, for composite services, its child services.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
public class DataServiceState extends Resource
{
    /**
     * Any change to the serialized fields should take the serialVersionUID into account, because
     * Java serialization checks it against the stored form.
     */
    private static final long                     serialVersionUID      = 1L;

    // General properties.
    private String                                coordinator           = null;
    private boolean                               composite             = false;
    private double                                appliedLatency        = 0;
    private long                                  activeConnectionsCount= 0;
    private ClusterPolicyManagerMode              policyManagerMode     = ClusterPolicyManagerMode.UNDEFINED;
    private Map<String, ClusterManagerID>         currentMembers        = new TreeMap<String, ClusterManagerID>();

    /**
     * TreeMaps keep entries sorted by name. Any lookup below that returns the first match (online
     * master, online relay, physical master service) therefore picks the alphabetically first
     * candidate.
     */
    private Map<String, DataServiceState>         childDataServices     = new TreeMap<String, DataServiceState>();
    private Map<String, DataSource>               dataSources           = new TreeMap<String, DataSource>();
    private Map<String, Replicator>               replicators           = new TreeMap<String, Replicator>();

    public static void main(String[] argv)
    {
        String dataServiceState = new String("{\"name\":\"nyc\",\"type\":\"UNDEFINED\",\"childType\":\"UNDEFINED\",\"coordinator\":\"db1.example\",\"composite\":false,\"policyManagerMode\":\"AUTOMATIC\",\"dataSources\":{\"db1.example\":{\"name\":\"db1.example\",\"dataServiceName\":\"nyc\",\"host\":\"db1.example\",\"type\":\"DATASOURCE\",\"childType\":\"UNDEFINED\",\"role\":\"master\",\"vendor\":\"mysql\",\"driver\":\"com.mysql.jdbc.Driver\",\"url\":\"jdbc:mysql://db1.example:3306/${DBNAME}?jdbcCompliantTruncation=false&zeroDateTimeBehavior=convertToNull&tinyInt1isBit=false&allowMultiQueries=true&yearIsDateType=false\",\"precedence\":99,\"available\":true,\"state\":\"ONLINE\",\"alertStatus\":\"OK\",\"alertMessage\":\"\",\"alertTime\":1354658326050,\"lastError\":\"--\",\"lastShunReason\":\"PHYSICAL/COMPOSITE-INCONSISTENT\",\"appliedLatency\":0.194,\"updateTimestamp\":1354661774446,\"lastUpdate\":1354661774446,\"activeConnectionsCount\":0,\"enabled\":0,\"vipInterface\":\"\",\"vipAddress\":\"\",\"vipIsBound\":false,\"composite\":false,\"dataSourceRole\":\"master\",\"isAvailable\":true,\"standby\":false,\"connectionsCreated\":0,\"statementsCreated\":0,\"preparedStatementsCreated\":0,\"callableStatementsCreated\":0,\"master\":true,\"slave\":false,\"relay\":false,\"key\":\"db1.example\",\"executable\":false,\"container\":false},\"db2.example\":{\"name\":\"db2.example\",\"dataServiceName\":\"nyc\",\"host\":\"db2.example\",\"type\":\"DATASOURCE\",\"childType\":\"UNDEFINED\",\"role\":\"slave\",\"vendor\":\"mysql\",\"driver\":\"com.mysql.jdbc.Driver\",\"url\":\"jdbc:mysql://db2.example:3306/${DBNAME}?jdbcCompliantTruncation=false&zeroDateTimeBehavior=convertToNull&tinyInt1isBit=false&allowMultiQueries=true&yearIsDateType=false\",\"precedence\":99,\"available\":true,\"state\":\"ONLINE\",\"alertStatus\":\"OK\",\"alertMessage\":\"\",\"alertTime\":1354658326157,\"lastError\":\"--\",\"lastShunReason\":\"PHYSICAL/COMPOSITE-INCONSISTENT\",\"appliedLatency\":0.767,\"updateTimestamp\":1354661774447,\"lastUpdate\":1354661774447,\"activeConnectionsCount\":0,\"enabled\":0,\"vipInterface\":\"\",\"vipAddress\":\"\",\"vipIsBound\":false,\"composite\":false,\"dataSourceRole\":\"slave\",\"isAvailable\":true,\"standby\":false,\"connectionsCreated\":0,\"statementsCreated\":0,\"preparedStatementsCreated\":0,\"callableStatementsCreated\":0,\"master\":false,\"slave\":true,\"relay\":false,\"key\":\"db2.example\",\"executable\":false,\"container\":false}},\"dataSourceNames\":[\"db1.example\",\"db2.example\"],\"childServicesNames\":[],\"replicators\":{\"db1.example\":{\"name\":\"db1.example\",\"dataServiceName\":\"nyc\",\"host\":\"db1.example\",\"type\":\"REPLICATOR\",\"childType\":\"UNDEFINED\",\"sourceId\":null,\"vendor\":null,\"resourceJdbcDriver\":null,\"resourceJdbcUrl\":null,\"role\":\"master\",\"state\":\"ONLINE\",\"latestEpochNumber\":7,\"appliedLastEventId\":\"mysql-bin.002035:0000000000000412;0\",\"appliedLastSeqno\":7,\"appliedLatency\":1.008,\"vipInterface\":null,\"vipAddress\":null,\"masterConnectUri\":\"none://none/\",\"masterListenUri\":\"thl://db1.example:2112/\",\"standbyDataSource\":false,\"key\":\"db1.example\",\"executable\":false,\"container\":false},\"db2.example\":{\"name\":\"db2.example\",\"dataServiceName\":\"nyc\",\"host\":\"db2.example\",\"type\":\"REPLICATOR\",\"childType\":\"UNDEFINED\",\"sourceId\":null,\"vendor\":null,\"resourceJdbcDriver\":null,\"resourceJdbcUrl\":null,\"role\":\"slave\",\"state\":\"ONLINE\",\"latestEpochNumber\":7,\"appliedLastEventId\":\"mysql-bin.002035:0000000000000412;0\",\"appliedLastSeqno\":7,\"appliedLatency\":1.17,\"vipInterface\":null,\"vipAddress\":null,\"masterConnectUri\":\"thl://db1.example/\",\"masterListenUri\":\"thl://db2.example:2112/\",\"standbyDataSource\":false,\"key\":\"db2.example\",\"executable\":false,\"container\":false}},\"childServices\":{},\"key\":\"nyc\",\"executable\":false,\"container\":false}");

        ObjectMapper mapper = new ObjectMapper();
        try
        {
            DataServiceState ds = (DataServiceState)mapper.readValue(dataServiceState, DataServiceState.class);
            System.out.println(ds);
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Names the service "unknown" with resource type CLUSTER until real values are set.
     */
    public DataServiceState()
    {
        super(ResourceType.CLUSTER, "unknown");
    }

    /**
     * Jackson builds instances through this constructor and takes the name from the
     * "dataServiceName" property. All other fields keep their initial values unless a setter is
     * found.
     */
    @JsonCreator
    public DataServiceState(@JsonProperty("dataServiceName") String dataServiceName)
    {
        name = dataServiceName;
    }

    /**
     * Creates a new <code>DataServiceState</code> object. The state is
     * initialized with information for the named service. In the case of
     * composite services this includes the child physical services.
     * 
     * @param cluster Management interface
     * @param dataServiceName Service name
     * @throws ClusterManagerException
     */
    public DataServiceState(ClusterManagementHelper cluster,
            String dataServiceName) throws ClusterManagerException
    {
        name = dataServiceName;
        coordinator = cluster.clusterGetCoordinator();
        // Enum valueOf throws IllegalArgumentException for a mode string that matches no constant,
        // and NullPointerException for null.
        policyManagerMode = ClusterPolicyManagerMode.valueOf(cluster
                .policyManagerGetMode());
        Map<String, TungstenProperties> dataSourceProps = cluster
                .dataSourceGetMap(dataServiceName);
        Map<String, TungstenProperties> routerDataSources = null;

        if (ClusterManagementHelper.clusterIsCompositeDataService(dataServiceName))
        {
            // Retrieve state for composite services.
            composite = true;
            compositeMember = true;
            for (String compositeDataSourceName : dataSourceProps.keySet())
            {
                // Totals restart for each child service. If the child's state cannot be read, the
                // composite data source is still recorded, with 0 connections and 0 latency.
                int connectionCount = 0;
                double maxLatency = 0;
                DataSource compositeDs = new DataSource(
                        dataSourceProps.get(compositeDataSourceName));
                try
                {
                    // Get physical service.
                    DataServiceState physicalState = cluster.getDispatchMgr()
                            .dataServiceGetState(compositeDataSourceName,
                                    compositeDataSourceName);

                    // Get set of data sources from router if possible. Failure
                    // means we might not have composite connection info,
                    // which is tolerable.
                    try
                    {
                        routerDataSources = cluster.getDispatchMgr()
                                .routerGetConsolidatedMap(compositeDataSourceName);
                    }
                    catch (Exception e)
                    {
                        System.out
                                .println(String
                                        .format("Unable to get data source props from router: %s",
                                                e));
                    }

                    // Gather up statistics for composite cluster.
                    for (DataSource physicalDs : physicalState.getDataSources()
                            .values())
                    {
                        TungstenProperties routerDataSource = null;
                        if (routerDataSources != null)
                        {
                            routerDataSource = routerDataSources.get(physicalDs
                                    .getName());
                            if (routerDataSource != null)
                            {
                                // Get status relative to composite cluster
                                // within the router
                                physicalDs.setAppliedLatency(routerDataSource
                                        .getDouble("appliedLatency"));
                                physicalDs
                                        .setActiveConnectionCount(routerDataSource
                                                .getLong("activeConnectionsCount"));
                                physicalDs
                                        .setConnectionsCreatedCount(routerDataSource
                                                .getLong("connectionsCreatedCount"));
                            }
                        }
                        // Latency only counts data sources that are not FAILED or SHUNNED, but
                        // connections are summed from all of them. For example, online 0.2 and
                        // shunned 5.0 give maxLatency 0.2. Because the start value is 0, negative
                        // latencies never count.
                        if (physicalDs.getState() != ResourceState.FAILED
                                && physicalDs.getState() != ResourceState.SHUNNED
                                && physicalDs.getAppliedLatency() > maxLatency)
                        {
                            maxLatency = physicalDs.getAppliedLatency();
                        }
                        connectionCount += physicalDs
                                .getActiveConnectionsCount();

                        // Mark this data source as a member of a composite
                        // cluster.
                        physicalDs.setCompositeMember(true);
                    }
                    // The child is stored only when its state was read. After a
                    // ClusterManagerException the composite data source below is still added, but
                    // no child entry exists for it.
                    childDataServices.put(compositeDataSourceName,
                            physicalState);
                }
                catch (ClusterManagerException e)
                {
                    // Return what information we can and a warning.
                    CLUtils.println(String.format(
                            "WARNING: DATA SERVICE '%s' IS NOT AVAILABLE. CANNOT GET STATE",
                            compositeDataSourceName));
                }

                // Set state for the data source as a whole.
                compositeDs.setActiveConnectionCount(connectionCount);
                // The service total is the sum over children, while service latency is the largest
                // child latency. For example, children with (3 connections, 0.4) and (2
                // connections, 1.1) give 5 connections and 1.1.
                activeConnectionsCount += connectionCount;
                compositeDs.setAppliedLatency(maxLatency);
                if (maxLatency > appliedLatency)
                    appliedLatency = maxLatency;
                compositeDs.setCompositeMember(true);
                dataSources.put(compositeDataSourceName, compositeDs);
            }
        }
        else
        {
            // Retrieve state for physical services.

            // Check whether this is a physical service that belongs to a
            // composite service.
            boolean parentIsComposite = false;
            // The parent service is looked up so physical data sources can be flagged as composite
            // members. A null parent means not composite.
            String parentService = cluster.dataSourceGetParentService(
                    dataServiceName, dataServiceName);
            if (parentService != null)
            {
                parentIsComposite = ClusterManagementHelper
                        .clusterIsCompositeDataService(parentService);
            }
            if (parentIsComposite)
            {
                // Set the correct value for composite membership.
                setCompositeMember(true);
            }

            // Get set of data sources from router if possible. Failure means
            // we might not have composite connection info, which is tolerable.
            try
            {
                routerDataSources = cluster.getDispatchMgr()
                        .routerGetConsolidatedMap(dataServiceName);
            }
            catch (Exception e)
            {
                System.out.println(String.format(
                        "Unable to get data source props from router: %s", e));
            }

            // Store the data source properties.
            for (String dataSourceName : dataSourceProps.keySet())
            {
                DataSource physicalDs = new DataSource(
                        dataSourceProps.get(dataSourceName));
                TungstenProperties routerDataSource = null;
                // Only data sources found in the router map add to the service connection count
                // and latency. If the router call failed, both stay 0 for the service.
                if (routerDataSources != null)
                {
                    routerDataSource = routerDataSources.get(physicalDs
                            .getName());
                    if (routerDataSource != null)
                    {
                        // Get status relative to composite cluster within the
                        // router
                        physicalDs.setAppliedLatency(routerDataSource
                                .getDouble("appliedLatency"));
                        physicalDs
                                .setActiveConnectionCount(routerDataSource
                                        .getLong("activeConnectionsCount"));
                        physicalDs
                                .setConnectionsCreatedCount(routerDataSource
                                        .getLong("connectionsCreatedCount"));

                        // Update connection count and applied latency for
                        // this service.
                        activeConnectionsCount += physicalDs
                                .getActiveConnectionsCount();
                        // The master is left out of the service latency, so the value is the worst
                        // latency among non-master data sources.
                        if (physicalDs.getDataSourceRole() != DataSourceRole.master)
                        {
                            if (physicalDs.getAppliedLatency() > appliedLatency)
                                appliedLatency = physicalDs.getAppliedLatency();
                        }
                    }
                }

                // Record whether this is a member of a composite cluster.
                physicalDs.setCompositeMember(parentIsComposite);

                dataSources.put(dataSourceName, physicalDs);
            }

            // If this service is NOT a composite cluster, list the current
            // member managers.
            currentMembers = cluster.clusterGetMembers();

            // Store the replicator properties.
            for (String dataSourceName : dataSourceProps.keySet())
            {
                // Get the data source properties. These tell us the replicator
                // host name.
                TungstenProperties ds = dataSourceProps.get(dataSourceName);
                // The replicator is keyed by host, and the same host string is used to find the
                // data source, so the host must equal the data source name. A missing data source
                // raises an exception that the catch below logs only at debug level.
                String replicatorName = ds.getString("host");

                // Now retrieve the replicator status.
                try
                {
                    TungstenProperties replProps = cluster.replicatorStatus(
                            dataServiceName, replicatorName);
                    // A null status skips this replicator without any message.
                    if (replProps != null)
                    {
                        // Add the replicator to our list.
                        replicators
                                .put(replicatorName, Replicator
                                        .createFromReplicatorStatus(replProps));

                        // Transfer the latency value to the status for the data
                        // source, obtained earlier.
                        DataSource dsToUpdate = dataSources
                                .get(replicatorName);
                        // Runs after the router pass, so the replicator's latency replaces the
                        // router value on the data source. The service-level appliedLatency
                        // computed earlier keeps the router figure.
                        dsToUpdate.setAppliedLatency(replProps
                                .getDouble("appliedLatency"));
                    }
                }
                catch (Exception e)
                {
                    // This indicates a failure to obtain replicator status;
                    // we continue.
                    CLUtils.println(String.format(
                            "Exception while retrieving replicatorStatus for replicator '%s'\n%s",
                            replicatorName, e), CLLogLevel.debug);
                }
            }
        }
    }

    /**
     * Returns the coordinator value.
     */
    public String getCoordinator()
    {
        return coordinator;
    }

    /**
     * Returns composite cluster status.
     * 
     * @return True if this is a composite service
     */
    public boolean isComposite()
    {
        return composite;
    }

    /**
     * Returns the policyManagerMode value.
     */
    public ClusterPolicyManagerMode getPolicyManagerMode()
    {
        return policyManagerMode;
    }

    /**
     * Returns the current members of this service.
     */
    @JsonIgnore
    public Map<String, ClusterManagerID> getCurrentMembers()
    {
        // Excluded from JSON, so a deserialized instance always has an empty member map.
        return currentMembers;
    }

    /**
     * Returns a map of data source definitions by name. In a composite service
     * these are the definitions from the composite cluster. In a physical
     * service these are the data sources from the physical service.
     */
    public Map<String, DataSource> getDataSources()
    {
        return dataSources;
    }

    /**
     * Returns a key set for the child services map.
     */
    @JsonIgnore
    public Collection<String> getChildServicesNames()
    {
        // childDataServices can be null after setChildServices(null). An empty list is returned
        // then, so callers can iterate without a check.
        if (childDataServices != null)
        {
            return childDataServices.keySet();
        }
        else
        {
            return new ArrayList<String>();
        }
    }

    /**
     * Returns a map of child service states by name.
     */
    public Map<String, DataServiceState> getChildServices()
    {
        return childDataServices;
    }

    /**
     * Sets a map of child service states by name, replacing the existing map.
     */
    public void setChildServices(Map<String, DataServiceState> childDataServices)
    {
        // Stores the given map itself. Later changes to that map show up here, and null is
        // allowed.
        this.childDataServices = childDataServices;
    }

    /**
     * Returns a vector containing those child services for which there is an
     * online relay.
     * 
     * @return Vector of DataServiceState objects containing relays or is empty
     *         if none exists.
     * @throws ClusterManagerException Thrown is this is not a composite data
     *             service.
     */
    @JsonIgnore
    public Vector<DataServiceState> getPhysicalRelayServices()
            throws ClusterManagerException
    {
        // Only composite services have children to search.
        if (!composite)
            throw new ClusterManagerException(String.format(
                    "DATA SERVICE '%s' IS NOT COMPOSITE", name));

        Vector<DataServiceState> physicalRelayServices = new Vector<DataServiceState>();
        // Place those physical services that have an active relay in the
        // returned vector.
        for (DataServiceState childState : getChildServices().values())
        {
            try
            {
                // Called only to test for a relay. The returned data source is discarded, and the
                // exception marks a child without an online relay.
                childState.getOnlineRelay();
                physicalRelayServices.add(childState);
            }
            catch (ClusterManagerException e)
            {
                // No relay -- so do not include.
            }
        }

        return physicalRelayServices;
    }

    /**
     * Returns the online relay of this service. Throws an exception if no
     * online relay exists.
     */
    @JsonIgnore
    public DataSource getOnlineRelay() throws ClusterManagerException
    {
        return getDataSource(ResourceState.ONLINE, DataSourceRole.relay);
    }

    // Returns a data source that is the specified role and state.
    @JsonIgnore
    private DataSource getDataSource(ResourceState state, DataSourceRole role)
            throws ClusterManagerException
    {
        // Returns the first data source in name order whose state and role both match. Throws if
        // none matches, including when the map is empty.
        for (DataSource dataSource : dataSources.values())
        {
            if (dataSource.getState() == state
                    && dataSource.getDataSourceRole() == role)
                return dataSource;
        }
        throw new ClusterManagerException(String.format(
                "NO %s %s FOUND IN SERVICE %s", state, role, name));
    }

    /**
     * Returns the physical master service for a composite service. Throws an
     * exception if this is not a composite service or no child service has an
     * online master.
     */
    @JsonIgnore
    public DataServiceState getPhysicalMasterService()
            throws ClusterManagerException
    {
        if (!composite)
            throw new ClusterManagerException(String.format(
                    "DATA SERVICE '%s' IS NOT COMPOSITE", name));

        // Children are tried in name order, and the first one with an online master wins. Failures
        // from the other children are swallowed.
        for (DataServiceState childState : getChildServices().values())
        {
            try
            {
                childState.getOnlineMaster();
                return childState;
            }
            catch (ClusterManagerException e)
            {
                // Move on to next service.
            }
        }
        throw new ClusterManagerException(String.format(
                "NO PHYSICAL MASTER SERVICE FOR COMPOSITE SERVICE %s", name));
    }

    /**
     * Returns a list of all slave data sources.
     */
    @JsonIgnore
    public Vector<DataSource> getSlaves()
    {
        Vector<DataSource> slaves = new Vector<DataSource>();
        for (DataSource dsProps : dataSources.values())
        {
            // Includes slaves in any state, not only ONLINE ones.
            if (dsProps.getDataSourceRole() == DataSourceRole.slave)
                slaves.add(dsProps);
        }
        return slaves;
    }

    /**
     * Returns the online master for this service. Throws an exception if no
     * online master exists.
     */
    @JsonIgnore
    public DataSource getOnlineMaster() throws ClusterManagerException
    {
        return getDataSource(ResourceState.ONLINE, DataSourceRole.master);
    }

    /**
     * Returns the replicator map.
     */
    public Map<String, Replicator> getReplicators()
    {
        return replicators;
    }

    /**
     * For a composite service this is the largest child latency. For a physical service it is the
     * largest router-reported latency of a non-master data source.
     */
    public double getAppliedLatency()
    {
        return appliedLatency;
    }

    public void setAppliedLatency(double appliedLatency)
    {
        this.appliedLatency = appliedLatency;
    }

    /**
     * For a composite service this is the sum across children. For a physical service it sums only
     * data sources found in the router map.
     */
    public long getActiveConnectionsCount()
    {
        return activeConnectionsCount;
    }

    public void setActiveConnectionsCount(long activeConnectionsCount)
    {
        this.activeConnectionsCount = activeConnectionsCount;
    }
}
