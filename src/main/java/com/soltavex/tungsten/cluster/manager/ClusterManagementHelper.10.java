package com.soltavex.tungsten.cluster.manager;

import com.soltavex.tungsten.cluster.manager.event.ClusterMonitoringEvent;
import com.soltavex.tungsten.common.cluster.resource.ClusterMembershipDigest;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.network.HostAddress;
import com.soltavex.tungsten.common.network.HostAddressService;
import com.soltavex.tungsten.common.network.HostException;
import com.soltavex.tungsten.common.network.PingNotification;
import com.soltavex.tungsten.common.network.PingResponse;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.OSCommandResult;
import com.soltavex.tungsten.common.utils.TraceVectorComponent;
import com.soltavex.tungsten.common.utils.TraceVectorManager;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.DirectoryProxy;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;

/**
 * Helper for cluster operations: pinging hosts and members, running extensions and OS commands,
 * and locating primary data sources through the router and directory proxies.
 */
public class ClusterManagementHelper
        implements
            ResourceNotifier,
            Traceable,
            ClusterManagementHelperMBean
{
    private static Logger                logger                  = Logger.getLogger(ClusterManagementHelper.class);

    private RouterManagerProxy           routerManagerProxy      = null;
    private ServiceManagerHelperProxy    serviceMgrHelper        = null;
    private DirectoryProxy               directory               = null;

    /**
     * Static, so the local member name is shared by every instance of this class.
     */
    private static String                memberName              = null;        // Local member name
    private String                       clusterName;
    private ServiceManagerMBean          serviceMgr              = null;
    private HostAddressService           hostAddressService      = null;

    /**
     * Used as the per-member timeout when validating membership.
     */
    private int                          managerPingTimeoutMsecs = 2000;        // 2 seconds

    // Trace vector for testing.
    private TraceVectorManager           traceVectorManager      = new TraceVectorManager();

    /**
     * Return session statistics for a cluster
     * 
     * @return TungstenProperties object with stats in key-value merge format as
     *         returned by getStatistics()
     * @throws ClusterManagerException
     */
    public TungstenProperties clusterSessionStatistics()
            throws ClusterManagerException
    {
        return routerManagerProxy.getSessionStatistics(clusterName, "*");
    }

    public String clusterServiceCommand(String component,
            String command) throws ClusterManagerException
    {
        String[] serviceArgs = {"service", component, command};

        return directory.serviceCommand(serviceArgs);
    }

    /**
     * handleEvent passes the event along to the local manager by executing
     * the event extension on the local member.
     */
    public String handleEvent(ClusterMonitoringEvent event) throws ClusterManagerException
    {
        String[] args = event.asArgs();
        String extensionType = "extension";
        String extensionName = "event";
        String command = event.typeToEvent();
        // The event runs on the local member only. "SUCCESS" means the extension call returned
        // without an exception, not that the event handler succeeded.
        executeExtension(clusterGetMemberName(), extensionType, extensionName, command, args);
        return "SUCCESS";
    }
    
    public String executeExtension(String hostName, String extensionType,
            String extensionName, String command, String[] args)
            throws ClusterManagerException
    {
        ArrayList<String> finalArgs = new ArrayList<String>();
        finalArgs.add("execute");
        finalArgs.add(extensionType);

        // The extension is addressed as host/name, e.g. host "db1" and name "event" give
        // "db1/event".
        extensionName = hostName + "/" + extensionName;
        finalArgs.add(extensionName);
        finalArgs.add(command);

        // Null and empty args both add nothing between the command and the trailing "&".
        if (args != null && args.length > 0)
        {
            for (String arg : args)
            {
                finalArgs.add(arg);
            }
        }

        // The trailing "&" is always the final argument, after any caller arguments.
        finalArgs.add("&");

        return directory.executeExtension(finalArgs
                .toArray(new String[finalArgs.size()]));
    }

    /**
     * Returns true if the named manager is a cluster coordinator.
     */
    public boolean isCoordinator()
    {
        return serviceMgr.isCoordinator();
    }

    /**
     * Returns a string that describes session statistics obtained from the
     * router, or a notice if no statistics are available.
     */
    public String getSessionStatistics()
    {
        StringBuilder builder = new StringBuilder();
        TungstenProperties sessionStats = null;
        try
        {
            // Any failure here is treated the same as no statistics, and only the notice below is
            // returned.
            sessionStats = routerManagerProxy.getSessionStatistics(clusterName, "*");
        }
        catch (Exception e)
        {
        }
        if (sessionStats != null)
        {
            builder.append(String.format("%s\n", CLUtils.formatProperties(
                    "\nSESSION STATISTICS:", sessionStats, "")));
            return builder.toString();
        }
        else
            return "\nNO SESSION STATISTICS AVAILABLE\n";
    }

    /**
     * Returns true if this member can reach some other node in the cluster,
     * as determined by pingCluster(true).
     * 
     * @return boolean
     */
    public boolean hasNetworkConnectivity()
    {
        // Verification mode returns true at the first reachable member or witness, and false at
        // once if pinging this host fails.
        return pingCluster(true);
    }
  
    /**
     * return a boolean property from the cluster properties
     * 
     * @return boolean.  if the property does not exist, value passed in as defaultValue
     */
    public boolean clusterGetBooleanProperty(String property, boolean defaultValue)
    {
        try
        {
            // The default is passed to getBoolean as its string form.
            return serviceMgr.getManagerProperties().getBoolean(property, Boolean.valueOf(defaultValue).toString(), false);
        }
        catch (Exception e)
        {
            // Any exception, including a value that is not a boolean, falls back to defaultValue
            // after printing a message.
            CLUtils.println(String.format("Exception getting boolean for property '%s'",property));
            return defaultValue;
        }
    }
 
    public ClusterMembershipDigest clusterGetMembershipDigest(boolean doValidation)
    {
        // Stays null when the data service managers cannot be read. The digest is still built from
        // the perceived members.
        List<String> potentialMembers = null;
        try
        {
            potentialMembers = clusterGetDataServiceManagers(clusterGetName());
        } catch (ClusterManagerException c)
        {
            CLUtils.println("WARNING: Unable to determine all potential members: " + c);
        }
        
        // The notion of "valid" starts here, with the list of perceived members.  
        // Pruning out any invalid cluster members happens in later steps. 
        Set<String> unvalidatedMembers = clusterGetMembers().keySet();
        Vector<String> validMembers = new Vector<String>();
        /* 
         * Get a membership digest without performing any network checks.  
         * Returned lists of valid and invalid nodes will be null. 
         */
        if (! doValidation)
        {
              // Without validation no host is pinged, and the valid and unreachable lists are
              // passed as null with the validated flag false.
              return new ClusterMembershipDigest(potentialMembers, unvalidatedMembers, null, null, false);  
        }
        /*
         * doValidation is true - fill in valid and invalid nodes.
         */
        Vector<String> unreachableMembers = new Vector<String>();
        // The loop variable hides the static memberName field inside this loop.
        for (String memberName : unvalidatedMembers)
        {
            try
            {
                // Each member gets managerPingTimeoutMsecs (2000 ms), so one pass over n
                // unreachable members can wait on up to n timeouts.
                if (! pingMember(memberName, managerPingTimeoutMsecs))
                    unreachableMembers.add(memberName);
                else
                    validMembers.add(memberName);
            }
            catch (ClusterManagerException e)
            {
                // A member whose ping throws is counted as unreachable, so every member ends up in
                // exactly one of the two lists.
                CLUtils.println(String.format("EXCEPTION WHILE CHECKING MEMBER %s. ASSUMING UNREACHABLE.\nEXCEPTION=%s", 
                                    memberName, e.getLocalizedMessage()));
                unreachableMembers.add(memberName);
            }
        }
        
        return new ClusterMembershipDigest(potentialMembers, 
                                             unvalidatedMembers, 
                                             validMembers, 
                                             unreachableMembers, 
                                             true);
    }
    
    public boolean membershipIsValid()
    {
        ClusterMembershipDigest digest = clusterGetMembershipDigest(true);
        // This pings every perceived member, so the call blocks on the network.
        return digest.isValidMembership(true);
    }

    /**
     * This method is a helper method that returns the status of network
     * connectivity to the cluster. If verifyNetworkConnectivity is true, the
     * method returns true as soon as it discovers any node that is reachable.
     * If verifyNetworkConnectivity is false, it pings all members and
     * witnesses.
     * 
     * @return boolean - true would indicate that some non-empty sub-set of
     *         the cluster nodes are 'green' (tested by pinging) and the caller
     *         should consider the possibility of success, false would indicate
     *         that this member is completely isolated and no failover should
     *         be attempted based on this information.
     */
    public boolean pingCluster(boolean verifyNetworkConnectivity)
    {
        boolean status = false;
        List<String> members = serviceMgr.getManagerProperties().getStringList(
                "manager.global.members");
        List<String> witnesses = serviceMgr.getManagerProperties()
                .getStringList("manager.global.witnesses");

        CLUtils.println(String.format("NETWORK CONNECTIVITY: PING TIMEOUT=%d",
                hostAddressService.getTimeout() / 1000));
            
        // Ping myself.
        // Validate that I am still a working manager
        CLUtils.println(String.format(
                "NETWORK CONNECTIVITY: CHECKING MY OWN ('%s') CONNECTIVITY",
                clusterGetMemberName()));
        
        // Trace vector failover/20 simulates a partition in which this host reports itself alive
        // without being pinged, every other member reports not reachable, and the witness check
        // returns true at once.
        if (traceVectorManager.isEnabled(TraceVectorComponent.manager, "failover", 20))
        {
            CLUtils.println(traceVectorManager.getVectorDescription(this.getClass(), TraceVectorComponent.manager, "failover", 20));
            CLUtils.println(String.format("HOST %s: ALIVE", this.clusterGetMemberName()));
        }
        else if (!pingHost(clusterGetMemberName(),
                serviceMgr.getManagerProperties().getInt("policy.liveness.hostPingTimeout", "10", false) * 1000))
        {
            CLUtils.println("NETWORK CONNECTIVITY: PING OF SELF FAILED");
            // Only in verification mode does a failed self-ping end the check. Otherwise the other
            // hosts are still pinged and decide the result.
            if (verifyNetworkConnectivity) return false;
        }

        // Validate that we can connect to the other managers
        for (String member : members)
        {
            // Skip my own self.
            if (member.equals(this.clusterGetMemberName()))
                continue;

            CLUtils.println(String.format(
                    "NETWORK CONNECTIVITY: CHECKING CLUSTER MEMBER '%s'",
                    member));

            if (traceVectorManager.isEnabled(TraceVectorComponent.manager, "failover", 20))
            {
                CLUtils.println(traceVectorManager.getVectorDescription(this.getClass(), TraceVectorComponent.manager, "failover", 20));
                CLUtils.println(String.format("HOST %s: NOT REACHABLE", member));
                continue;
            }

            // Take first success as sufficient for network connectivity.
            if (pingHost(member,
                    serviceMgr.getManagerProperties().getInt("policy.liveness.hostPingTimeout",
                            "10", false) * 1000))
            {
                status = true;
                // In verification mode the first reachable member is enough. Otherwise every
                // member and witness is pinged, only for its logged result.
                if (verifyNetworkConnectivity)
                    return status;
            }
        }

        // Check the witness hosts.
        if (witnesses.size() > 0)
        {
            if (traceVectorManager.isEnabled(TraceVectorComponent.manager, "failover", 20))
            {
                CLUtils.println(traceVectorManager.getVectorDescription(this.getClass(), TraceVectorComponent.manager, "failover", 20));

                String invalidWitness = "invalidWitness";
                CLUtils.println(String.format(
                        "NETWORK CONNECTIVITY: CHECKING WITNESS HOST '%s'", invalidWitness));
                CLUtils.println(String.format("HOST %s: ALIVE", invalidWitness));

                // Under the trace vector the real witnesses are never pinged.
                return true;
            }
            for (String witness : witnesses)
            {
                CLUtils.println(String.format(
                        "NETWORK CONNECTIVITY: CHECKING WITNESS HOST '%s'",
                        witness));

                try
                {
                    // An exception from one witness is logged and that witness counts as
                    // unreachable. The remaining witnesses are still tried.
                    if (pingHost(witness, serviceMgr.getManagerProperties().getInt("policy.liveness.hostPingTimeout")))
                    {
                        status = true;
                        if (verifyNetworkConnectivity)
                            break;
                    }
                }
                catch (Exception e)
                {
                    CLUtils.println(String.format(
                            "WARNING: Exception while pinging host '%s'.  Assuming host is not reachable.",
                            witness));
                }
            }
        }

        // False when no other member or witness answered, including when both lists are empty.
        return status;
    }

    /**
     * Pings a host using the host address service.
     */
    public boolean pingHost(String hostName, int timeoutMsecs)
    {
        // Get the address and ping.
        try
        {
            HostAddress address = HostAddressService.getByName(hostName);
            PingResponse response = hostAddressService.isReachable(address);
            // The timeout passed in is set on the shared host address service only after
            // isReachable() has run, so whatever timeout is set here stays on the service for the
            // next call, including the value printed by pingCluster().
            hostAddressService.setTimeout(timeoutMsecs);

            // Print the result and a modest amount of detail.
            CLUtils.println(String.format("HOST %s/%s: %s",
                    address.getHostName(), address.getHostAddress(),
                    response.isReachable() ? "ALIVE" : "NOT REACHABLE"));

            for (PingNotification notification : response.getNotifications())
            {
                // The duration is divided by 1000 and printed in seconds, e.g. 1500 prints as
                // 1.50s.
                double duration = notification.getDuration() / 1000.0;
                CLUtils.println(String.format(
                        "(%s) result: %s, duration: %.2fs, notes: %s",
                        notification.getMethodName(),
                        notification.isReachable(), duration,
                        notification.getNotes()), CLLogLevel.detailed);

                // Print any warning about an exception.
                if (notification.getException() != null)
                {
                    logger.warn(String.format(
                            "Ping method failed with exception: %s",
                            notification.toString()), notification
                            .getException());
                }
            }
            return response.isReachable();
        }
        catch (UnknownHostException e)
        {
            // An unresolvable name and a failed ping both give false instead of an exception, so
            // callers treat both as unreachable.
            CLUtils.println(String.format("host %s is unknown", hostName));
            return false;
        }
        catch (HostException e)
        {
            String message = String.format(
                    "host %s ping operation failed: %s", hostName,
                    e.getMessage());
            CLUtils.println(message);
            return false;
        }
    }

    /**
     * Pings a designated member by sending an internal message and expecting a
     * response. This enables us to determine that we can talk to the remote
     * manager as well as host.
     */
    public boolean pingMember(String memberName, int timeoutMsecs)
            throws ClusterManagerException
    {
        if (memberName == null)
            throw new ClusterManagerException("MEMBER NAME MUST BE NON-NULL");

        // Pass-through to simulate a live member.
        if (memberName.equals("REMOTE_LIVENESS"))
            return true;

        // Send the ping.
        boolean status = serviceMgrHelper.ping(memberName, timeoutMsecs);
        return status;
    }

    /**
     * Execute an OS command on the designated host(s).
     * 
     * @param memberName Name of hostname for execution or '*' for all hosts
     * @param command Command to execute
     */
    public Map<String, OSCommandResult> executeOSCommand(String memberName,
            String command) throws ClusterManagerException
    {

        // Members that are unavailable and need to have commands sent via SSH.
        Vector<String> inactiveMembers = new Vector<String>();

        // Results from commands we execute.
        Map<String, OSCommandResult> distributedResults = new HashMap<String, OSCommandResult>();

        // If we are executing against all hosts look each one up an execute.
        if (memberName.equals("*"))
        {
            // Scan for inactive members.
            Map<String, TungstenProperties> dataSourceMap = routerManagerProxy.getDataSourceMap(clusterName);
            
            // Members found inactive here are still part of the "*" request sent below, and their
            // entries are filled in by the ssh pass.
            for (String theMemberName : dataSourceMap.keySet())
            {
                if (!this.clusterMemberIsActive(theMemberName))
                    inactiveMembers.add(theMemberName);
            }

            // Execute on all non-skipped hosts
            distributedResults = serviceMgrHelper
                    .execOSCommand(memberName, command);
        }

        // If we are executing against a member ensure it is live.
        else if (!this.clusterMemberIsActive(memberName))
        {
            inactiveMembers.add(memberName);
        }

        // Execute on the active member.
        else
        {
            distributedResults = serviceMgrHelper
                    .execOSCommand(memberName, command);
        }

        // For inactive members skipped above, execute the command using a
        // direct shell connection.
        if (inactiveMembers.size() > 0)
        {
            for (String theMemberName : inactiveMembers)
            {
                // The command text is appended unquoted to the ssh command line, so it is split by
                // the remote shell.
                String directCommand = String.format("ssh %s %s", theMemberName,
                        command);

                distributedResults.put(theMemberName, ServiceManager
                        .executeOSCommand(directCommand,
                                "Alternate direct execution by manager"));
            }
        }

        // Return the results.
        return distributedResults;
    }

    /**
     * Executes a command.
     * 
     * @param command Command string; its space-separated words are passed as
     *            the command arguments.
     * @param timeout Timeout interval
     * @return Object returned by command, if any
     */
    public Object executePhysicalCommand(String command, long timeout)
            throws Exception
    {
        // The split is on runs of spaces, so "ls  -l" yields ["ls", "-l"], but a leading space
        // yields an empty first argument.
        return directory.execute(command.split(" +"), timeout);
    }

    /**
     * Executes a command with the default RMI timeout. This is a convenience
     * method for executePhysicalCommand(String, long).
     * 
     * @param command Command string; its space-separated words are passed as
     *            the command arguments.
     * @return Object returned by command, if any
     */
    public Object executePhysicalCommand(String command) throws Exception
    {
        return executePhysicalCommand(command,
                ServiceManager.DEFAULT_RMI_TIMEOUT_MSECS);
    }

    /**
     * Returns the single FAILED master or relay data source of the data
     * service that matches the given role.
     * 
     * @throws ClusterManagerException if none or more than one is found
     */
    public TungstenProperties getFailedPrimary(String dataServiceName,
            DataSourceRole roleToFind) throws ClusterManagerException
    {
        TungstenProperties thePrimary = null;
        int primaryCount = 0;
        DataSourceRole foundRole;
        ResourceState foundPrimaryState;

        try
        {
            for (TungstenProperties foundPrimary : dataSourceGetMap(
                    dataServiceName).values())
            {
                // A role or state string that is not an enum constant makes valueOf throw, and the
                // catch below turns that into a ClusterManagerException, so one malformed entry
                // fails the whole lookup.
                foundRole = DataSourceRole.valueOf(foundPrimary
                        .getString("role"));
                // The role "any" skips only this filter. The master-or-relay check below still
                // applies.
                if (roleToFind != DataSourceRole.any && foundRole != roleToFind)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE ROLE %s != %s",
                            dataSourceFQN(foundPrimary), foundRole, roleToFind),
                            CLLogLevel.debug);
                    continue;
                }

                if (foundRole != DataSourceRole.master
                        && foundRole != DataSourceRole.relay)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE ROLE %s != relay | master",
                            dataSourceFQN(foundPrimary), foundRole),
                            CLLogLevel.debug);
                    continue;
                }

                foundPrimaryState = ResourceState.valueOf(foundPrimary
                        .getString("state"));
                if (foundPrimaryState != ResourceState.FAILED)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE STATE %s != FAILED",
                            dataSourceFQN(foundPrimary), foundPrimaryState),
                            CLLogLevel.debug);
                    continue;
                }

                // This primary is FAILED.
                thePrimary = foundPrimary;
                CLUtils.println(String.format("IDENTIFIED %s AS A PRIMARY",
                        dataSourceFQN(foundPrimary)), CLLogLevel.debug);

                // The loop runs to the end instead of stopping at the first match so a second
                // FAILED primary is counted. thePrimary holds the last match in map iteration
                // order.
                primaryCount++;
            }
        } catch (Exception e)
        {
            throw new ClusterManagerException(
                    "Exception while getting active primary data source", e);
        }

        // Whatever the role or state searched for, zero matches and more than one match both end
        // in an exception.
        if (thePrimary == null)
            throw new ClusterManagerException(
                    String.format(
                            "1: ONLINE PRIMARY DATA SOURCE WAS NOT FOUND IN DATA SERVICE '%s'",
                            dataServiceName));

        if (thePrimary != null && primaryCount > 1)
            throw new ClusterManagerException(
                    "MORE THAN ONE FAILED PRIMARY DATA SOURCE FOUND");

        return thePrimary;
    }

    /**
     * Returns the single ONLINE master or relay data source of the data
     * service that matches the given role.
     * 
     * @throws ClusterManagerException if none or more than one is found
     */
    public TungstenProperties dataServiceGetActivePrimary(
            String dataServiceName, String roleToFindValue)
            throws ClusterManagerException
    {
        TungstenProperties thePrimary = null;
        int primaryCount = 0;
        // This conversion sits outside the try, so an unknown role name raises
        // IllegalArgumentException directly instead of a ClusterManagerException.
        DataSourceRole roleToFind = DataSourceRole.valueOf(roleToFindValue);
        DataSourceRole foundRole;
        ResourceState foundPrimaryState;

        try
        {
            for (TungstenProperties foundPrimary : routerManagerProxy
                    .getDataSourceMap(dataServiceName).values())
            {
                foundRole = DataSourceRole.valueOf(foundPrimary
                        .getString("role"));
                if (roleToFind != DataSourceRole.any && foundRole != roleToFind)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE ROLE %s != %s",
                            dataSourceFQN(foundPrimary), foundRole, roleToFind),
                            CLLogLevel.detailed);
                    continue;
                }

                if (foundRole != DataSourceRole.master
                        && foundRole != DataSourceRole.relay)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE ROLE %s != relay | master",
                            dataSourceFQN(foundPrimary), foundRole),
                            CLLogLevel.detailed);
                    continue;
                }

                foundPrimaryState = ResourceState.valueOf(foundPrimary
                        .getString("state"));
                if (foundPrimaryState != ResourceState.ONLINE)
                {
                    CLUtils.println(String.format(
                            "SKIPPED %s AS A PRIMARY BECAUSE STATE %s != ONLINE",
                            dataSourceFQN(foundPrimary), foundPrimaryState),
                            CLLogLevel.detailed);
                    continue;
                }

                // This primary is ONLINE.
                thePrimary = foundPrimary;
                CLUtils.println(String.format("IDENTIFIED %s AS A PRIMARY",
                        dataSourceFQN(foundPrimary)), CLLogLevel.detailed);

                // As above, the whole map is scanned so duplicates are counted, and the last
                // ONLINE match is the one kept.
                primaryCount++;
            }
        } catch (Exception e)
        {
            throw new ClusterManagerException(
                    "EXCEPTION WHILE GETTING ACTIVE PRIMARY DATA SOURCE", e);
        }

        // The exception message starts with a number that tells which lookup method failed.
        if (thePrimary == null)
            throw new ClusterManagerException(
                    String.format(
                            "2: ONLINE PRIMARY DATA SOURCE WAS NOT FOUND IN DATA SERVICE '%s'",
                            dataServiceName));

        if (thePrimary != null && primaryCount > 1)
            throw new ClusterManagerException(
                    "MORE THAN ONE PRIMARY DATA SOURCE FOUND");

        return thePrimary;
    }

    /**
     * Returns the master or relay data source of the data service, preferring
     * a non-failed one over a failed one.
     * 
     * @throws ClusterManagerException if none or more than one is found
     */
    public TungstenProperties dataServiceGetPrimary(String dataServiceName,
            boolean mustBeAvailable, boolean includeFailed, boolean includeShunned)
            throws ClusterManagerException
    {
        TungstenProperties thePrimary = null;
        int masterCount = 0;

        try
        {
            for (TungstenProperties foundPrimary : this
                    .dataSourceGetMap(dataServiceName).values())
            {
                DataSourceRole role = DataSourceRole.valueOf(foundPrimary
                        .getString("role"));
                if (role != DataSourceRole.master
                        && role != DataSourceRole.relay)
                    continue;

                ResourceState foundPrimaryState = ResourceState
                        .valueOf(foundPrimary.getString("state"));
                if (foundPrimaryState == ResourceState.SHUNNED
                        && !includeShunned)
                {
                    CLUtils.println(String.format(
                            "SKIPPING SHUNNED DATASOURCE %s",
                            dataSourceFQN(foundPrimary)), CLLogLevel.debug);
                    continue;
                }

                // With mustBeAvailable set, only ONLINE sources pass, so FAILED ones are excluded
                // even when includeFailed is true.
                if ((foundPrimaryState == ResourceState.FAILED && !includeFailed)
                        || (mustBeAvailable && foundPrimaryState != ResourceState.ONLINE))
                    continue;

                // Once a candidate is held, a later one replaces it only if the held one is FAILED
                // and the new one is not. For example, a FAILED master seen before an ONLINE relay
                // yields the relay. Any other later candidate is passed over.
                if (thePrimary != null)
                {
                    ResourceState thePrimaryState = ResourceState.valueOf(thePrimary.getString("state"));

                    // The found primary is not failed but the current primary
                    // is failed. Replace "the" primary
                    if (foundPrimaryState != ResourceState.FAILED &&
                            thePrimaryState == ResourceState.FAILED)
                    {
                        CLUtils.println(String.format(
                                "REPLACED %s DATASOURCE %s WITH %s DATASOURCE %s",
                                thePrimaryState, dataSourceFQN(thePrimary),
                                foundPrimaryState,
                                dataSourceFQN(foundPrimary)), CLLogLevel.debug);
                        thePrimary = foundPrimary;
                        // The count is reset rather than incremented because the FAILED source
                        // being replaced no longer counts as a primary.
                        masterCount = 1;
                    }
                    else
                    // Show a message for improper shun precedence
                    if (foundPrimaryState == ResourceState.SHUNNED &&
                            thePrimaryState == ResourceState.FAILED)
                    {
                        CLUtils.println(String.format(
                                "SKIPPING SHUNNED DATASOURCE %s IN PREFERENCE TO FAILED DATASOURCE %s",
                                dataSourceFQN(foundPrimary),
                                dataSourceFQN(thePrimary)),
                                CLLogLevel.debug);
                    }
                    continue;
                }

                thePrimary = foundPrimary;
                CLUtils.println(String.format("IDENTIFIED %s AS A PRIMARY",
                        dataSourceFQN(foundPrimary)), CLLogLevel.debug);

                // Reached only for the first candidate kept, since every later candidate ends at
                // the continue above.
                masterCount++;
            }
        } catch (Exception e)
        {
            throw new ClusterManagerException(
                    "Exception while getting active primary data source", e);
        }

        if (thePrimary == null)
            throw new ClusterManagerException(
                String.format("3: ONLINE PRIMARY DATA SOURCE WAS NOT FOUND IN DATA SERVICE '%s'",
                        dataServiceName));

        if (thePrimary != null && masterCount > 1)
            throw new ClusterManagerException("More than one primary data source found.");

        return thePrimary;
    }

    /**
     * Returns the first ONLINE relay data source of the data service.
     * 
     * @throws ClusterManagerException if no ONLINE relay is found
     */
    public TungstenProperties dataServiceGetOnlineRelay(String dataServiceName)
            throws ClusterManagerException
    {
        try
        {
            for (TungstenProperties ds : routerManagerProxy
                    .getDataSourceMap(dataServiceName).values())
            {
                // Returns the first ONLINE relay in map iteration order. Any further ONLINE relays
                // are ignored.
                if (ds.getString("role").equals(DataSourceRole.relay.toString())
                        && ds.getString("state").equals(
                                ResourceState.ONLINE.toString()))
                {
                    return ds;
                }
            }
        }
        catch (Exception e)
        {
            throw new ClusterManagerException(
                    "Exception while getting active master", e);
        }

        throw new ClusterManagerException("no ONLINE  relay found");
    }

    private String getActiveOnlineMaster(String forCommand)
            throws ClusterManagerException
    {
        // Get the current master.
        TungstenProperties theCurrentMaster = dataServiceGetActivePrimary(
                clusterName, DataSourceRole.master.toString());
        String theCurrentMasterName = theCurrentMaster.getString("name");

        // If the master is acting as a relay.
        if (theCurrentMaster.getString("role").equals(
                DataSourceRole.relay.toString()))
            throw new ClusterManagerException(String.format(
                    "The primary data source '%s' for the '%s' data service\n"
                            + "is a %s and not a master.",
                    theCurrentMasterName, clusterName, DataSourceRole.relay));

        // Ensure the current master's status at the replicator level is
        // 'ONLINE'.
        TungstenProperties replProps = replicatorStatus(clusterName,
                theCurrentMasterName);
        String replState = replProps.getString("state");

        // The replicator state must be exactly "ONLINE". forCommand names the operation in the
        // error message.
        if (!replState.equals("ONLINE"))
            throw new ClusterManagerException(forCommand
                    + " is possible only when the master replicator is "
                    + "ONLINE" + ". Currently it is " + replState);
        else
            return theCurrentMasterName;
    }

}
