package com.soltavex.tungsten.cluster.manager;

import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.OSCommandResult;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;

import java.io.File;
import java.util.Map;

/**
 * Runs VIP, read-only and role commands for data sources. It works through the service manager's
 * properties and the router manager proxy.
 */
public class ClusterManagementHelper implements ResourceNotifier,
        Traceable, ClusterManagementHelperMBean
{

    private RouterManagerProxy routerManagerProxy = null;

    private ServiceManagerMBean serviceMgr        = null;
    private String              clusterName;

    private String dataSourceCheckReadOnly(TungstenProperties ds)
            throws ClusterManagerException
    {
        // postgresql data sources skip read-only handling entirely and return null.
        if (ds.getString("vendor").equals("postgresql"))
        {
            String msg = null;
            return msg;
        }
        
        String dataSourceName = ds.getString("name");
        String dsRole = ds.getString("role");
        
        // An inactive manager throws even when read-only handling is switched off, because this
        // check runs before manager.readOnlySlaves is read.
        if (clusterMemberIsActive(dataSourceName) == false)
        {
            throw new ClusterManagerException(String.format(
                    "No manager is available to set read-only status for '%s'", dataSourceName));
        }
        
        // With manager.readOnlySlaves off, the server is left untouched and null is returned.
        if (!serviceMgr.getManagerProperties().getBoolean(
                "manager.readOnlySlaves"))
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        // The master gets the mysql_readonly service stopped (read/write). Every other role gets
        // it started (read-only).
        if (dsRole.equals(DataSourceRole.master.toString()))
        {
            builder.append(String.format(
                    "Setting server for data source '%s' to READ/WRITE\n",
                    dataSourceName));
            builder.append(clusterServiceCommand(dataSourceName + "/mysql_readonly", "stop"));
        }
        else
        {
            builder.append(String.format(
                    "Setting server for data source '%s' to READ-ONLY\n",
                    dataSourceName));
            builder.append(clusterServiceCommand(dataSourceName + "/mysql_readonly", "start"));
        }

        return builder.toString().trim();
    }

    private String dataSourceVIPCommand(String command, String bindHost,
            TungstenProperties dsProps) throws ClusterManagerException
    {
        TungstenProperties managerProps = serviceMgr.getManagerProperties();
        String propsPath = String.format("%s%sconf%smanager.properties",
                System.getProperty("manager.home"), File.separator,
                File.separator);

        String sudo = managerProps.getString("manager.sudoCommandPrefix", null,
                true);

        String ifconfig_path = managerProps.getString("vip.ifconfig_path",
                null, true);
        if (ifconfig_path.trim().length() == 0)
        {
            throw new ClusterManagerException(
                    "\nThe path to 'ifconfig' is not correctly defined in your manager configuration.\n"
                            + String.format(
                                    "Check the definition of the %s property in %s\n",
                                    "vip.ifconfig_path", propsPath));
        }

        String arp_path = managerProps.getString("vip.arp_path", null, true);
        if (arp_path.trim().length() == 0)
        {
            throw new ClusterManagerException(
                    "\nThe path to 'arp' is not correctly defined in your manager configuration.\n"
                            + String.format(
                                    "Check the definition of the '%s' property in:\n%s\n",
                                    "vip.arp_path", propsPath));
        }

        String helper_path = managerProps.getString(
                "vip.vip_management_helper", null, true);

        String iface = dsProps.getString("vipInterface", null, true);
        String ip_address = dsProps.getString("vipAddress", null, true);
        int netmaskLoc = ip_address.indexOf("netmask");
        String netmask = "255.255.255.0";
        if (netmaskLoc != -1)
        {
            // Split an optional "netmask" suffix off the address
            netmask = ip_address
                    .substring(netmaskLoc + "netmask".length())
                    .trim();
            ip_address = ip_address.substring(0, netmaskLoc).trim();
        }

        String dataSourceName = dsProps.getString("name");

        String vipCommand = String.format("%s %s %s %s %s %s %s %s %s",
                helper_path, command, bindHost, sudo, ifconfig_path, arp_path,
                ip_address, netmask, iface).trim();

        Map<String, OSCommandResult> commandResult = executeOSCommand(
                dataSourceName, vipCommand);
        // The command results are keyed by data source name, so the lookup must use the same name
        // the command was run under.
        OSCommandResult hostResult = commandResult.get(dataSourceName);

        // A non-zero exit aborts with the full command line and its output, so callers never get a
        // partial success string.
        if (hostResult.getExitCode() != 0)
            throw new ClusterManagerException(String.format(
                    "Command failed: '%s'\n%s", vipCommand,
                    hostResult.getMessages()));

        return hostResult.getMessages();
    }

    public boolean clusterVIPIsFailSafe()
    {
        return serviceMgr.getManagerProperties().getBoolean(
                "manager.vip.isFailSafe");
    }

    /**
     * This uses the cluster this helper was built for, not a service name passed in by the caller.
     */
    public String dataSourceVIPRefresh(String bindHost)
            throws ClusterManagerException
    {
        if (clusterVIPIsEnabled() == false)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        Map<String, TungstenProperties> dsMap = dataSourceGetMap(clusterName);

        if (dsMap == null)
        {
            return null;
        }

        for (String key : dsMap.keySet())
        {
            builder.append(String.format("Refreshing VIP on host %s\n", key));
            TungstenProperties dsProps = dsMap.get(key);

            // Each host is wrapped separately, so a failure on one host becomes a WARNING line and
            // the remaining hosts are still refreshed.
            try
            {
                builder.append(dataSourceVIPCommand("refresh", bindHost,
                        dsProps));
            }
            catch (Exception e)
            {
                builder.append(
                        String.format(
                                "WARNING: EXCEPTION WHILE REFRESHING VIP ON HOST '%s'\n%s\n",
                                key, e.getLocalizedMessage()));
            }
        }

        return builder.toString();
    }

    public String dataSourceVIPBind(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        if (clusterVIPIsEnabled() == false)
        {
            return null;
        }

        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        TungstenProperties currentMaster = routerManagerProxy
                .getCurrentMaster();

        if (currentMaster == null)
        {
            throw new ClusterManagerException("There is no current master");
        }

        // Only the data source the router currently reports as master may take the VIP.
        if (dataSourceName.equals(currentMaster.getString("name")) == false)
        {
            throw new ClusterManagerException(String.format(
                    "Datasource '%s' is not the current master", dataSourceName));
        }

        StringBuilder builder = new StringBuilder();
        // An already-bound flag only adds a warning; the bind command still runs.
        if (dsProps.getBoolean("vipIsBound"))
        {
            builder.append(String.format(
                    "Warning: VIP appears already bound for DataSource '%s'\n",
                    dataSourceName));
        }

        // The current master supplies both the bind host name and the VIP address.
        builder.append(dataSourceVIPCommand("bind", currentMaster, dsProps));

        return builder.toString();
    }

    /**
     * Unlike the overload above, the address and netmask come from bindHostProps. The interface
     * and the host that runs the command come from targetDsProps. This lets one master's VIP be
     * bound, released or refreshed on another data source's host.
     */
    private String dataSourceVIPCommand(String command,
            TungstenProperties bindHostProps, TungstenProperties targetDsProps)
            throws ClusterManagerException
    {
        TungstenProperties managerProps = serviceMgr.getManagerProperties();

        String sudo = managerProps.getString("manager.sudoCommandPrefix", null,
                true);

        String bindHost = bindHostProps.getString("name");

        String ifconfig_path = managerProps.getString("vip.ifconfig_path",
                null, true);
        String arp_path = managerProps.getString("vip.arp_path", null, true);
        String helper_path = managerProps.getString(
                "vip.vip_management_helper", null, true);

        String iface = targetDsProps.getString("vipInterface", null, true);
        String ip_address = bindHostProps.getString("vipAddress", null, true);
        // Same split as in the other overload: everything after "netmask" becomes the netmask, and
        // the default is 255.255.255.0.
        int netmaskLoc = ip_address.indexOf("netmask");
        String netmask = "255.255.255.0";
        if (netmaskLoc != -1)
        {
            // Split an optional "netmask" suffix off the address
            netmask = ip_address
                    .substring(netmaskLoc + "netmask".length())
                    .trim();
            ip_address = ip_address.substring(0, netmaskLoc).trim();
        }

        String dataSourceName = targetDsProps.getString("name");

        String vipCommand = String.format("%s %s %s %s %s %s %s %s %s",
                helper_path, command, bindHost, sudo, ifconfig_path, arp_path,
                ip_address, netmask, iface).trim();

        Map<String, OSCommandResult> commandResult = executeOSCommand(
                dataSourceName, vipCommand);
        OSCommandResult hostResult = commandResult.get(dataSourceName);

        if (hostResult.getExitCode() != 0)
            throw new ClusterManagerException(String.format(
                    "Command failed: '%s'\n%s", vipCommand,
                    hostResult.getMessages()));

        return hostResult.getMessages();
    }

    public boolean dataSourceVIPIsEnabled(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        TungstenProperties managerProps = serviceMgr.getManagerProperties();

        String sudo = managerProps.getString("manager.sudoCommandPrefix", null,
                true);

        String ifconfig_path = managerProps.getString("vip.ifconfig_path",
                null, true);

        String iface = dsProps.getString("vipInterface", null, true);

        String vipAddress = dsProps.getString("vipAddress", null, true);
        int netmaskLoc = vipAddress.indexOf("netmask");
        if (netmaskLoc != -1)
        {
            vipAddress = vipAddress.substring(0, netmaskLoc).trim();
        }

        String checkVIPCommand = String.format("%s %s %s", sudo, ifconfig_path,
                iface, vipAddress).trim();

        Map<String, OSCommandResult> commandResult = executeOSCommand(
                dataSourceName, checkVIPCommand);
        OSCommandResult hostResult = commandResult.get(dataSourceName);

        // A failed ifconfig call counts as not bound rather than raising an error.
        if (hostResult.getExitCode() != 0)
        {
            return false;
        }

        // Binding is judged only by the text "inet addr:<vip>" in the ifconfig output. Output in
        // any other layout reads as not bound.
        if (hostResult.getMessages().contains(
                String.format("inet addr:%s", vipAddress)))
        {
            return true;
        }
        return false;
    }

    public boolean clusterVIPIsConsistent() throws ClusterManagerException
    {
        Map<String, TungstenProperties> dsMap = dataSourceGetMap(clusterName);

        int inconsistencies = 0;

        boolean vipsInUse = clusterVIPIsEnabled();

        CLUtils.println(String.format("VIP MANAGEMENT IS %s",
                vipsInUse ? "ENABLED" : "DISABLED"));

        for (TungstenProperties dsProps : dsMap.values())
        {
            String dataSourceName = dsProps.getString("name");
            boolean dsVIPBound = dsProps.getBoolean("vipIsBound");
            String vipAddress = dsProps.getString("vipAddress");
            String vipInterface = dsProps.getString("vipInterface");
            String state = dsProps.getString("state");
            String role = dsProps.getString("role");

            // Members without an active manager are only logged at detailed level. They are
            // neither probed nor counted.
            if (clusterMemberIsActive(dataSourceName) == false)
            {
                CLUtils.println(
                        String.format(
                                "SKIPPING %s(%s:%s), VIP(%s:%s, %s) : MANAGER NOT AVAILABLE",
                                dataSourceName, role, state, vipInterface,
                                vipAddress, dsVIPBound ? "BOUND" : "NOT BOUND"),
                        CLLogLevel.detailed);
                continue;
            }

            boolean interfaceIsBound = dataSourceVIPIsEnabled(clusterName,
                    dsProps.getString("name"));

            CLUtils.println(String.format(
                    "CHECKING %s(%s:%s, VIP %s), VIP(%s:%s, %s)",
                    dataSourceName, role, state,
                    dsVIPBound ? "BOUND" : "NOT BOUND", vipInterface,
                    vipAddress, interfaceIsBound ? "BOUND" : "NOT BOUND"));

            // These two checks are exclusive, so at most one of them counts per data source. The
            // mismatch and state checks below count on their own, so one data source can add up to
            // three inconsistencies.
            if (interfaceIsBound && vipsInUse == false)
            {
                CLUtils.println("   INCONSISTENCY: VIPS ARE NOT IN USE BUT INTERFACE IS BOUND");
                inconsistencies++;
            }
            else if (dsVIPBound && vipsInUse == false)
            {
                CLUtils.println("   INCONSISTENCY: VIPS ARE NOT IN USE BUT DATASOURCE BOUND=true");
                inconsistencies++;
            }

            if (interfaceIsBound != dsVIPBound)
            {
                CLUtils.println(String.format(
                        "   INCONSISTENCY: INTERFACE BOUND=%s, DATASOURCE BOUND=%s",
                        interfaceIsBound, dsVIPBound));
                inconsistencies++;
            }

            // A bound interface is flagged only when the data source is neither master nor ONLINE.
            if (interfaceIsBound
                    && role.equals(DataSourceRole.master.toString()) == false
                    && state.equals(ResourceState.ONLINE.toString()) == false)
            {
                CLUtils.println(String.format(
                        "   INCONSISTENCY: INVALID DATASOURCE STATE %s(%s:%s)",
                        dataSourceName, role, state));
                inconsistencies++;
            }

        }

        if (inconsistencies > 0)
        {
            CLUtils.println(String.format(
                    "VIP IS NOT CONSISTENT: FOUND %d %s", inconsistencies,
                    inconsistencies == 1 ? "INCONSISTENCY" : "INCONSISTENCIES"));
        }
        else
        {
            CLUtils.println("VIP IS CONSISTENT");
        }

        // Returns true when at least one inconsistency was counted, and false when the pass found
        // none.
        return inconsistencies > 0;
    }

    public boolean clusterVIPIsEnabled()
    {
        return serviceMgr.getManagerProperties().getBoolean("vip.isEnabled");
    }

    public String dataSourceVIPRelease(String dataServiceName,
            String dataSourceName, TungstenProperties bindDsProps,
            boolean flushDsState) throws ClusterManagerException
    {
        if (clusterVIPIsEnabled() == false)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        // A data source not flagged as bound only gets a warning; the release command still runs.
        if (dsProps.getBoolean("vipIsBound") == false)
        {
            builder.append(String
                    .format("Warning: VIP does not appear to be bound for DataSource '%s'\n",
                            dataSourceName));
        }

        builder.append(dataSourceVIPCommand("release", bindDsProps, dsProps));

        if (flushDsState)
        {
            // The flag is cleared only after the release command succeeded, since a failed command
            // throws first. With flushDsState false, the stored state is left as it was.
            dsProps.setBoolean("vipIsBound", false);

            // Now flush out our new state.

            routerManagerProxy.updateDs(clusterName, dsProps, true);
        }

        return builder.toString();
    }

    public String clusterVIPRefresh(String dataServiceName,
            TungstenProperties bindDsProps) throws ClusterManagerException
    {
        if (clusterVIPIsEnabled() == false)
        {
            return null;
        }

        StringBuilder builder = new StringBuilder();

        Map<String, TungstenProperties> dsMap = dataSourceGetMap(dataServiceName);

        if (dsMap == null)
        {
            return null;
        }

        for (String key : dsMap.keySet())
        {
            builder.append(String.format("Refreshing VIP on host %s\n", key));
            TungstenProperties dsProps = dsMap.get(key);
            // Unlike dataSourceVIPRefresh, nothing is caught here. The first failing host throws,
            // and the hosts after it are not refreshed.
            builder.append(dataSourceVIPCommand("refresh", bindDsProps, dsProps));
        }

        return builder.toString();
    }

    // ------------------------------ //
    // DATASOURCE CONFIG COMMANDS
    // ------------------------------ //

    public String dataSourceRemove(String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {

        // The current status is fetched first so removeDs receives the full properties, not just
        // the name.
        routerManagerProxy.removeDs(dataServiceName,
                dataSourceStatus(dataServiceName, dataSourceName));
        return String.format("DataSource '%s' was removed", dataSourceName);
    }

    public String dataSourceUpdate(String dataServiceName,
            TungstenProperties ds) throws ClusterManagerException
    {
        routerManagerProxy.updateDs(dataServiceName, ds, true);
        return String.format("Datasource '%s' has been successfully updated",
                ds.getString("name"));
    }

    // ------------------------------ //
    // DATASOURCE ROLE COMMANDS
    // ------------------------------ //
    public String dataSourceToMaster(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        // Every role change except standby requires the data source to be out of the ONLINE state.
        if (dsProps.getString("state").equals(ResourceState.ONLINE.toString()))
            throw new ClusterManagerException(
                    String.format(
                            "DataSource '%s' must be OFFLINE/FAILED/SHUNNED before changing its role",
                            dataSourceName));

        TungstenProperties currentMaster = routerManagerProxy
                .getCurrentMaster(dataServiceName);

        // Force mode skips the existing-master check, so a second data source can be given the
        // master role.
        if (currentMaster != null && !isForceMode())
        {
            if (currentMaster.getString("name").equals(dataSourceName))
            {
                return String.format("DataSource '%s' is the current master",
                        dataSourceName);
            }
            else
            {
                throw new ClusterManagerException(
                        String.format(
                                "You cannot set DataSource '%s' to '%s' because\nDataSource '%s' is currently a '%s' ",
                                dataSourceName, DataSourceRole.master,
                                currentMaster.getString("name"),
                                DataSourceRole.master));
            }
        }

        // Force mode reapplies the master role even when it is already set.
        if (dsProps.getString("role").equals(DataSourceRole.master.toString())
                && !isForceMode())
        {
            return String.format("DataSource '%s' is already a '%s'",
                    dataSourceName, DataSourceRole.master);
        }

        routerManagerProxy.setRole(dataServiceName, dsProps,
                DataSourceRole.master.toString());

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("Datasource '%s' now has role '%s'",
                dataSourceName, DataSourceRole.master));

        return builder.toString();
    }

    public String dataSourceToRelay(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        if (dsProps.getString("state").equals(ResourceState.ONLINE.toString()))
            throw new ClusterManagerException(
                    String.format(
                            "DataSource '%s' must be OFFLINE/FAILED/SHUNNED before changing its role",
                            dataSourceName));

        // There is no force bypass here, so an existing relay is never re-set.
        if (dsProps.getString("role").equals(DataSourceRole.relay.toString()))
        {
            return String.format("DataSource '%s' is already a '%s'",
                    dataSourceName, DataSourceRole.relay);
        }

        routerManagerProxy.setRole(dataServiceName, dsProps,
                DataSourceRole.relay.toString());

        StringBuilder builder = new StringBuilder();
        builder.append(String.format("Datasource '%s' now has role '%s'",
                dataSourceName, DataSourceRole.relay));

        return builder.toString();
    }

    public String dataSourceToSlave(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        if (dsProps.getString("state").equals(ResourceState.ONLINE.toString()))
            throw new ClusterManagerException(
                    String.format(
                            "DataSource '%s' must be OFFLINE/FAILED/SHUNNED before changing its role",
                            dataSourceName));

        if (dsProps.getString("role").equals(DataSourceRole.slave.toString())
                && !isForceMode())
        {
            return String.format("DataSource '%s' is already a '%s'",
                    dataSourceName, DataSourceRole.slave);
        }

        routerManagerProxy.setRole(dataServiceName, dsProps,
                DataSourceRole.slave.toString());

        return String.format("Datasource '%s' now has role '%s'",
                dataSourceName, DataSourceRole.slave);
    }

    public String dataSourceToStandby(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {

        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        // This check comes before the slave-only check, so an existing standby gets the "already"
        // message rather than "Only a slave".
        if (dsProps.getString("role").equals(DataSourceRole.standby.toString())
                && !isForceMode())
        {
            return String.format("DataSource '%s' is already a '%s'",
                    dataSourceName, DataSourceRole.standby);
        }

        if (dsProps.getString("role").equals(DataSourceRole.slave.toString()) == false)
        {
            return "Only a slave data source can be set to standby.";
        }

        // Refusals here and below return a message instead of throwing, so callers cannot tell
        // them from success by exceptions.
        if (dsProps.getString("state").equals(ResourceState.SHUNNED.toString()))
        {
            return "You cannot set a SHUNNED data source to standby.";
        }

        // The role is changed before the offline step. The state tested next was read before
        // setRole.
        routerManagerProxy.setRole(dataServiceName, dsProps,
                DataSourceRole.standby.toString());

        /* If the slave wasn't already OFFLINE, set it offline */
        if (dsProps.getString("state").equals(ResourceState.OFFLINE.toString()) == false)
        {
            // The offline result is printed rather than returned, so the caller only sees the role
            // message.
            CLUtils.println(dataSourceOffline(dataServiceName, dataSourceName,
                    false));
        }

        return String.format("Datasource '%s' now has role '%s'",
                dataSourceName, DataSourceRole.standby);
    }

    public String dataSourceSetArchive(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        // An ARCHIVE slave is a slave with precedence -1.
        if (dsProps.getString("role").equals(DataSourceRole.slave.toString())
                && dsProps.getInt("precedence") == -1 && !isForceMode())
        {
            return String.format("DataSource '%s' is already an ARCHIVE slave.",
                    dataSourceName);
        }

        if (dsProps.getString("role").equals(DataSourceRole.slave.toString()) == false)
        {
            return "Only a slave data source can be set to an ARCHIVE slave.";
        }

        if (dsProps.getString("state").equals(ResourceState.SHUNNED.toString()))
        {
            return "You cannot set a SHUNNED data source to an ARCHIVE slave.";
        }

        routerManagerProxy.setPrecedence(dataServiceName, dsProps, -1);

        return String.format("Datasource '%s' is now an ARCHIVE slave",
                dataSourceName);
    }

    public String dataSourceClearArchive(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        TungstenProperties dsProps = dataSourceStatus(dataServiceName,
                dataSourceName);

        if (dsProps.getString("role").equals(DataSourceRole.slave.toString())
                && dsProps.getInt("precedence") != -1 && !isForceMode())
        {
            return String.format("DataSource '%s' is not an ARCHIVE slave.",
                    dataSourceName);
        }

        if (dsProps.getString("role").equals(DataSourceRole.slave.toString()) == false)
        {
            return "Only a slave data source can be an ARCHIVE slave.";
        }

        // Clearing archive always sets precedence 99; any precedence the slave had before
        // archiving is not restored.
        routerManagerProxy.setPrecedence(dataServiceName, dsProps, 99);

        return String.format("Datasource '%s' is no longer an ARCHIVE slave",
                dataSourceName);
    }

}
