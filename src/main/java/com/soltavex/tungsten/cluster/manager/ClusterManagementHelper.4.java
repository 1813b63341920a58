package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.mysql.MySQLIOs;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.resource.proxy.ClusterConfigurationManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.RouterManagerProxy;
import com.soltavex.tungsten.manager.resource.proxy.ServiceManagerHelperProxy;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import org.apache.log4j.Logger;

/**
 * Cluster management operations carried out through the router, replicator and service-manager
 * proxies. Most of them return readable text that callers print.
 */
public class ClusterManagementHelper implements ResourceNotifier, Traceable,
        ClusterManagementHelperMBean
{
    /** Logging for this class */
    private static Logger                 logger             = Logger
                                                                     .getLogger(ClusterManagementHelper.class);

    private RouterManagerProxy            routerManagerProxy = null;
    private ReplicatorManagerProxy    replicatorManagerProxy = null;
    private ServiceManagerHelperProxy serviceMgrHelper     = null;

    private ServiceManagerMBean           serviceMgr         = null;
    private ClusterDispatchManager        dispatchMgr        = null;
    private ClusterConfigurationManagerProxy configHelper    = null;
    private String                        clusterName;
    /**
     * Static, so every instance reads replicator properties from the same configuration service.
     */
    private static ClusterConfigurationService configService = null;

    /**
     * Recovers a failed or shunned data source as a slave, standby or relay
     * of the current master.
     */
    public String dataSourceRecover(String dataServiceName,
            String dataSourceToRecoverName, boolean toStandby,
            boolean isFailoverRecovery) throws ClusterManagerException
    {
        String mode = "RECOVERY";
        // Stays null until the slave has been shunned; the success message reads it.
        String slaveName = null;
        
        // Set only when a relay found a master through its parent composite service. It selects
        // the relay branch below and the word RELAY in the progress message.
        boolean recoverToRelay = false;

        DataSource slaveToRecover = dataSourceGet(dataServiceName,
                dataSourceToRecoverName);
        if (!managerIsOnline(dataSourceToRecoverName))
            throw new ClusterManagerException(String
                    .format(
                            "\nYou cannot recover the data source '%s' unless the manager\n"
                                    + "on that host is ONLINE. Please start the manager and retry\n"
                                    + "your command.\n",
                            dataSourceToRecoverName));

        TungstenProperties targetDsProps = dataSourceStatus(dataServiceName,
                dataSourceToRecoverName);
        // valueOf throws if the role string is null or is not the exact name of a DataSourceRole
        // constant.
        DataSourceRole targetRole = DataSourceRole.valueOf(targetDsProps
                .getString("role"));

        TungstenProperties theCurrentMaster = null;

        try
        {
            // Failing to find a local primary is tolerated only for a relay. A relay then falls
            // back to the active master of a parent composite service. Every other role rethrows.
            theCurrentMaster = dataServiceGetPrimary(dataServiceName,
                    !isFailoverRecovery, false, false);
        }
        catch (ClusterManagerException e)
        {
            // If the datasource is a relay, we'll need to try
            // to recover to a remote master. In other cases,
            // we can't recover
            if (targetRole != DataSourceRole.relay)
                throw e;
            else
            {
                CLUtils
                        .println(
                                String
                                        .format("\nCould not identify a local relay to serve as the primary data source\n"
                                                + "We'll try to identify a remote master to recover from.\n"),
                                CLLogLevel.detailed);
            }
        }

        // If the datasource is a relay, we'll need to find whether there is
        // a remote master available to recover.
        if (targetRole == DataSourceRole.relay && theCurrentMaster == null
                && !isFailoverRecovery)
        {
            // Only a non-composite service can have a parent. A null result leaves
            // theCurrentMaster null, and recoverToRelay stays false.
            String parentCompositeService = dataSourceGetParentService(
                    dataServiceName, dataSourceToRecoverName);

            if (parentCompositeService != null)
            {
                // Try to get the active primary from the parent composite
                // cluster
                TungstenProperties theCompositeMaster = dataServiceGetActivePrimary(
                        parentCompositeService,
                        DataSourceRole.master.toString());

                String theCompositeMasterName = theCompositeMaster
                        .getString("name");

                // The composite's active master is itself a data service, so its name is passed as
                // both the service name and the data source name in this lookup.
                theCurrentMaster = dispatchMgr.dataServiceGetActivePrimary(
                        theCompositeMasterName, theCompositeMasterName,
                        DataSourceRole.master);

                // recoverToRelay is set only when the remote lookup actually returned a master.
                if (theCurrentMaster != null)
                    recoverToRelay = true;
            }
        }

        // Make sure we go back to the original policy manager mode
        // at the end of the recovery
        String prevMode = policyManagerGetMode();

        try
        {
            // Maintenance mode is set before any change to the data source, and the finally block
            // restores prevMode on every exit, including each "Recovery was rolled back"
            // exception. The earlier checks on the manager and the master run before this, so a
            // failure there leaves the mode untouched.
            CLUtils.println("SET POLICY " + policyManagerSetMode("maintenance"),
                    CLLogLevel.detailed);

            // Make sure the master is online and is not the data source being
            // recovered.
            if (!isFailoverRecovery)
            {
                try
                {
                    // These master checks run only for a normal recovery; a failover recovery
                    // skips them.
                    if ((theCurrentMaster == null)
                            || (!theCurrentMaster.getString("state").equals(
                                    ResourceState.ONLINE.toString())))
                    {
                        throw new ClusterManagerException(
                                "The master datasource is not currently online or there is no master.\n"
                                        + "Recovery is designed for cases when the master is ONLINE\n"
                                        + "and you are trying to recover a FAILED or SHUNNED datasource.");
                    }

                    // compareTo == 0 is an exact, case-sensitive name match.
                    if (dataSourceToRecoverName.compareTo(theCurrentMaster
                            .getString("name")) == 0)
                    {
                        throw new ClusterManagerException(
                                "ERROR: You are trying to recover an ONLINE master.\n"
                                        + "Recovery is designed for cases when the master is ONLINE\n"
                                        + "to recover a FAILED or SHUNNED slave.");
                    }
                }
                catch (Exception e)
                {
                    // Any exception from the checks above, including the two thrown there, becomes
                    // this one message. The original cause is logged only at debug level.
                    if (logger.isDebugEnabled())
                        logger.debug("Failed to access master replicator: "
                                + e.getMessage(), e);
                    throw new ClusterManagerException(
                            "INFO: CURRENT MASTER REPLICATOR IS UNAVAILABLE");
                }
            }

            String primaryDataServiceName = theCurrentMaster
                    .getString("dataServiceName");
            String primaryDataSourceName = theCurrentMaster.getString("name");

            // Check if the master is active and is able to complete a transfer.
            if (!checkReplicator(primaryDataServiceName, primaryDataSourceName))
            {
                throw new ClusterManagerException(
                        String
                                .format(
                                        "PRIMARY REPLICATOR '%s' IS NOT AVAILABLE.\n"
                                                + "UNABLE TO CONTINUE WITH RECOVERY. RECOVERY WAS ROLLED BACK.",
                                        primaryDataSourceName));
            }

            // Put master replicator online if it is not already.
            if (dispatchMgr.replicatorGetState(primaryDataServiceName,
                    primaryDataSourceName) != ResourceState.ONLINE)
            {
                // The master replicator must be online before the slave is shunned and pointed at
                // it.
                CLUtils.println(dispatchMgr.replicatorOnline(
                        primaryDataServiceName, primaryDataSourceName, false,
                        false), CLLogLevel.detailed);
            }

            /*
             * If recovering a MySQL datasource, make sure we can connect to the
             * data server. This should be done regardless of the role of the
             * slave we are recovering
             */
            if (slaveToRecover.getVendor().equals("mysql")
                    && !checkDataServer(slaveToRecover.getName(),
                            slaveToRecover.getVendor()))
            {
                // The data server connection is checked only for the mysql vendor. Other vendors
                // go straight to the replicator check.
                CLUtils
                        .println("Unable to continue with recovery because data server is not available.");
                throw new ClusterManagerException("Recovery was rolled back");
            }
            
            // Both the data server and the slave's replicator are checked before the shun. A
            // failure up to this point leaves the data source's state as it was.
            if (!checkReplicator(dataServiceName, slaveToRecover.getName()))
            {
                CLUtils
                        .println(String
                                .format(
                                        "No replicator is running or could be started on host '%s'.",
                                        slaveToRecover.getName()));
                throw new ClusterManagerException("Recovery was rolled back");
            }

            // Shun the recovering slave to stop traffic.
            CLUtils.println(dataSourceShun(dataServiceName, slaveToRecover
                    .getName(), "SHUNNED-FOR-RECOVERY", "--", false),
                    CLLogLevel.detailed);
            // From here on, a failure can leave the data source shunned as SHUNNED-FOR-RECOVERY.
            // The role-change failures re-shun it as ROLLED-BACK-RECOVERY before throwing.
            slaveName = slaveToRecover.getName();

            CLUtils
                    .println(
                            String
                                    .format("RECOVERING '%s' TO A %s USING '%s' AS THE MASTER",
                                            dataSourceFQN(dataServiceName,
                                                    dataSourceToRecoverName),
                                            recoverToRelay
                                                    ? "RELAY"
                                                    : (toStandby
                                                            ? "STANDBY"
                                                            : "SLAVE"),
                                            dataSourceFQN(
                                                    theCurrentMaster
                                                            .getString("dataServiceName"),
                                                    theCurrentMaster
                                                            .getString("name"))),
                            CLLogLevel.normal);

            CLUtils.println(String.format(
                    "SETTING REPLICATOR '%s' TO '%s'",
                    dataSourceFQN(dataServiceName, slaveName),
                    ResourceState.OFFLINE), CLLogLevel.detailed);

            // Put slave replicator offline
            try
            {
                // The slave replicator goes offline before any role or master change. It is
                // brought back online only after the role and master have been set.
                CLUtils
                        .println(replicatorOffline(dataServiceName, slaveName),
                                CLLogLevel.detailed);
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "REPLICATORS OFFLINE: Recovery is rolling back.\n%s",
                        e.getLocalizedMessage()));
                throw new ClusterManagerException("Recovery was rolled back");
            }

            // If not recovering as a relay, set the role accordingly

            if (!recoverToRelay)
            {
                // If we have not chosen to recover to a standby, we recover to
                // a
                // slave
                if (!toStandby)
                {
                    // The role is compared as a string with the enum's toString. An exact match
                    // skips the data source role change.
                    if (!slaveToRecover.getRole().equals(
                            DataSourceRole.slave.toString()))
                    {
                        CLUtils.println(String.format(
                                "SETTING THE ROLE OF DATASOURCE '%s' FROM '%s' TO '%s'",
                                dataSourceFQN(dataServiceName, slaveName),
                                slaveToRecover.getRole(), DataSourceRole.slave));

                        try
                        {
                            CLUtils.println(dataSourceToSlave(dataServiceName,
                                    slaveName), CLLogLevel.detailed);
                        }
                        catch (Exception e)
                        {
                            CLUtils
                                    .println(String
                                            .format(
                                                    "DS TO SLAVE: Recovery is rolling back.\n%s",
                                                    e
                                                            .getLocalizedMessage()));
                            dataSourceShun(dataServiceName, slaveName,
                                    "ROLLED-BACK-RECOVERY", "--", true);
                            throw new ClusterManagerException(
                                    "Recovery was rolled back");
                        }
                    }
                }
                // If we are recovering to a standby, we make sure the data
                // source is a standby
                else
                {
                    if (!slaveToRecover.getRole().equals(
                            DataSourceRole.standby.toString()))
                    {
                        CLUtils
                                .println(String
                                        .format(
                                                "SETTING THE ROLE OF DATASOURCE '%s' FROM '%s' TO '%s'",
                                                dataSourceFQN(dataServiceName,
                                                        slaveName),
                                                slaveToRecover.getRole(),
                                                DataSourceRole.standby));

                        try
                        {
                            CLUtils.println(dataSourceToStandby(
                                    dataServiceName, slaveName),
                                    CLLogLevel.detailed);
                        }
                        catch (Exception e)
                        {
                            CLUtils
                                    .println(String
                                            .format(
                                                    "DS TO SLAVE: Recovery is rolling back.\n%s",
                                                    e
                                                            .getLocalizedMessage()));
                            dataSourceShun(dataServiceName, slaveName,
                                    "ROLLED-BACK-RECOVERY", "--", true);
                            throw new ClusterManagerException(
                                    "Recovery was rolled back");
                        }
                    }
                }

                // If the slave to recover is configured to a different master
                // then reassign it.
                String slavesMaster = replicatorManagerProxy
                        .getMaster(slaveName);
                // Reassignment happens whenever the replicator reports a different master name. A
                // null answer from getMaster also counts as different, because equals(null) is
                // false.
                if (!theCurrentMaster.getString("name").equals(slavesMaster))
                {
                    CLUtils.println(String.format(
                            "SETTING THE ROLE OF REPLICATOR '%s' FROM '%s' TO '%s'",
                            dataSourceFQN(dataServiceName, slaveName),
                            slaveToRecover.getRole(), DataSourceRole.slave),
                            CLLogLevel.detailed);

                    try
                    {
                        CLUtils.println(replicatorToSlave(dataServiceName,
                                slaveName, theCurrentMaster.getString("name")),
                                CLLogLevel.detailed);
                    }
                    catch (Exception e)
                    {
                        CLUtils
                                .println(String
                                        .format(
                                                "REPLICATOR ROLE CHANGE: Recovery is rolling back.\n%s",
                                                e.getLocalizedMessage()));
                        throw new ClusterManagerException(
                                "Recovery was rolled back");
                    }
                }

                // Otherwise, we recover as a relay and make sure we have the
                // right role and the replicator is connected to the remote
                // master
            }
            else
            {
                // Make sure the datasource is a relay
                if (!slaveToRecover.getRole().equals(
                        DataSourceRole.relay.toString()))
                {
                    CLUtils.println(String.format(
                            "SETTING THE ROLE OF DATASOURCE '%s' FROM '%s' TO '%s'",
                            dataSourceFQN(dataServiceName, slaveName),
                            slaveToRecover.getRole(), DataSourceRole.relay),
                            CLLogLevel.detailed);

                    try
                    {
                        CLUtils.println(dataSourceToRelay(dataServiceName,
                                slaveName));
                    }
                    catch (Exception e)
                    {
                        CLUtils.println(String.format(
                                "DS TO RELAY: Recovery is rolling back.\n%s", e
                                        .getLocalizedMessage()));
                        dataSourceShun(dataServiceName, slaveName,
                                "ROLLED-BACK-RECOVERY", "--", true);
                        throw new ClusterManagerException(
                                "Recovery was rolled back");
                    }
                }

                // The relay is pointed at the remote master by host, not by name.
                // replicatorToRelay is called even when the replicator already follows that host.
                String remoteMasterHost = theCurrentMaster.getString("host");
                // Now make sure the replicator is connected to the right remote
                // master (we do want to force it even if this is already the
                // master)
                CLUtils
                        .println(String
                                .format(
                                        "SETTING THE ROLE OF REPLICATOR '%s' TO '%s' OF '%s'",
                                        dataSourceFQN(dataServiceName, slaveName),
                                        DataSourceRole.relay, remoteMasterHost),
                                CLLogLevel.detailed);
                try
                {
                    replicatorToRelay(dataServiceName, slaveName,
                            remoteMasterHost);
                }
                catch (Exception e)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "REPLICATOR TO RELAY: Recovery is rolling back.\n%s",
                                            e.getLocalizedMessage()));
                    throw new ClusterManagerException(
                            "Recovery was rolled back");
                }
            }

            // Put slave replicator online
            try
            {
                // Asynchronously for a failover recovery.
                CLUtils.println(replicatorOnline(dataServiceName, slaveName,
                        isFailoverRecovery, false), CLLogLevel.detailed);
            }
            catch (Exception e)
            {
                // After a failure, the replicator status is read to get its pending exception
                // text.
                TungstenProperties statusProps = replicatorStatus(
                        dataServiceName, slaveName);

                // See if the replicator exception is "Log epoch numbers do not
                // match",
                // in which case we should not offer a solution for restore
                String replicatorException = statusProps
                        .getString("pendingExceptionMessage");

                String message = null;

                // An epoch mismatch gets a message explaining diverged transactions. Any other
                // failure includes the exception text. Both messages point to a restore.
                if (replicatorException != null
                        && replicatorException
                                .contains("Log epoch numbers do not match"))
                    throw new ClusterManagerException(
                            String
                                    .format(
                                            "\nRecovery failed because the failed master has applied transactions which\n"
                                                    + "were not applied on the current master.  This problem is inherent with\n"
                                                    + "asynchronous replication and is one expected outcome of recovery.\n\n"
                                                    + "Provided you have a recent backup available, you can try to restore\n"
                                                    + "the data source by executing the following command:\n\n"
                                                    + "    datasource %s restore",
                                            slaveName));

                message = String
                        .format(
                                "\nRecovery failed because of the following replicator exception:\n"
                                        + "%s\n"
                                        + "Provided you have a recent backup available, you can restore this\n"
                                        + "data source by issuing the following command:\n\n"
                                        + "datasource %s restore", e, slaveName);

                throw new ClusterManagerException(message);
            }

            // Welcome recovering slave.
            CLUtils.println(String.format("WELCOMING SHUNNED DATASOURCE '%s'",
                    dataSourceFQN(dataServiceName, slaveName)),
                    CLLogLevel.detailed);

            try
            {
                // The slave is welcomed only after its replicator is back online.
                CLUtils.println(dataSourceWelcome(dataServiceName, slaveName,
                        false, true));
            }
            catch (Exception e)
            {
                CLUtils.println(String.format(
                        "DATASOURCE WELCOME: Recovery is rolling back.\n%s", e
                                .getLocalizedMessage()));
                throw new ClusterManagerException("Recovery was rolled back");
            }

            // Make slave ONLINE if it is not a standby.
            if (!toStandby)
            {
                // A standby is welcomed but never put online here.
                try
                {
                    // In automatic mode with policy.recover.offline.datasources
                    // set, wait for the data source to come online; otherwise
                    // put it online here.
                    if (serviceMgrHelper.getPolicyManagerMode().equals(
                            "AUTOMATIC")
                            && (!serviceMgrHelper.getPolicyManagerMode().equals(
                                    "AUTOMATIC") || clusterGetBooleanProperty(
                                    "policy.recover.offline.datasources",
                                    false)))
                    {
                        // Reached only when the mode is AUTOMATIC and
                        // policy.recover.offline.datasources is true, because the inner clause
                        // reduces to that property once the mode is AUTOMATIC. A failover recovery
                        // skips the wait entirely. The wait timeout is 60 * 1000 = 60000.
                        if (!isFailoverRecovery)
                        {
                            // Wait for recovery to be complete (in which case
                            // its state will be ONLINE)
                            CLUtils.println(dataSourceWaitForState(
                                    dataServiceName, slaveName,
                                    ResourceState.ONLINE, 60 * 1000),
                                    CLLogLevel.detailed);
                        }
                    }
                    else
                    {
                        // Outside automatic mode with that property set, the data source is put
                        // online directly.
                        CLUtils
                                .println(dataSourceOnline(dataServiceName,
                                        slaveName, true), CLLogLevel.detailed);
                    }
                }
                catch (Exception e)
                {
                    CLUtils
                            .println(String
                                    .format(
                                            "DATASOURCE WELCOME: Recovery is rolling back.\n%s",
                                            e.getLocalizedMessage()));
                    throw new ClusterManagerException(
                            "Recovery was rolled back");
                }
            }

        }
        finally
        {
            // Reset the policy manager mode to whatever it was
            // originally
            CLUtils.println("SET POLICY " + policyManagerSetMode(prevMode),
                    CLLogLevel.detailed);
        }

        // Reaching this line means the shun step ran, so slaveName is set.
        return String
                .format("RECOVERY OF '%s' WAS SUCCESSFUL", dataSourceFQN(
                        dataServiceName, slaveName), CLLogLevel.normal);
    }

    /**
     * Sets all data sources in a cluster on or offline.
     */
    public String allDataSourcesToState(String dataServiceName, boolean online)
            throws ClusterManagerException
    {
        // toState is used only in the summary line.
        String toState = online
                ? ResourceState.ONLINE.toString()
                : ResourceState.OFFLINE.toString();
        StringBuilder builder = new StringBuilder();
        for (TungstenProperties ds : routerManagerProxy.getDataSourceMap(
                dataServiceName).values())
        {
            // valueOf throws if a data source reports a state that is not a ResourceState name.
            ResourceState currentState = ResourceState.valueOf(ds
                    .getString("state"));
            // Only OFFLINE-to-ONLINE and ONLINE-to-OFFLINE transitions are made; a data source in
            // any other state is left as it is. An empty map yields only the summary line.
            if (online && currentState == ResourceState.OFFLINE)
                builder.append(
                        dataSourceOnline(dataServiceName, ds.getString("name"),
                                false)).append("\n");
            else if (!online && currentState == ResourceState.ONLINE)
                builder.append(
                        dataSourceOffline(dataServiceName,
                                ds.getString("name"), false)).append("\n");
        }

        builder.append(String.format("The cluster is now %s", toState));
        builder.append("\n");
        return builder.toString();
    }

    /**
     * Returns true if a datasource can be reached. Returns false if a
     * connectivity cannot be established.
     */
    public boolean dataSourcePing(String dsName, int timeoutSecs)
            throws ClusterManagerException
    {
        // Looks the data source up in the clusterName field, not in a service passed by the
        // caller.
        DataSource ds = dataSourceGet(clusterName, dsName);
        // Credentials come from the global replicator properties, so they are the same for every
        // data source. A missing or empty user or password stops the ping before any connection is
        // tried.
        String dbUser = configService.getReplicatorProperty("replicator.global.db.user");
        String dbPassword = configService.getReplicatorProperty("replicator.global.db.password");
        
        if (dbUser == null || dbUser.length() == 0 || dbPassword == null || dbPassword.length() == 0)
            throw new ClusterManagerException("username or password for this data source is not available");
        
        if (ds.getVendor().equals("mysql"))
        {
            // parseInt throws NumberFormatException if the port property is missing or not
            // numeric.
            int port = Integer.parseInt(configService.getReplicatorProperty("replicator.extractor.dbms.port"));
            String dbName = configService.getReplicatorProperty("replicator.schema");
            String url = ds.getUrl();
            url = url.replace("${DBNAME}", dbName);
            // The timeout is converted to milliseconds; for example, timeoutSecs 10 gives 10000.
            return mysqlDataSourceIsAlive(ds.getHost(), port, dbUser,
                    dbPassword, "mysql", "select 1", timeoutSecs * 1000);
        }
        else if (ds.getVendor().equals("postgresql"))
        {
            // PostgreSQL is always probed against the database postgres, substituted into the data
            // source URL.
            String dbName="postgres";
            int port=-1;
            return genericDataSourceIsAlive(ds.getHost(), port, dbUser,
                        dbPassword, dbName, "select 1", timeoutSecs * 1000, ds);
        }
        else
            throw new ClusterManagerException(String.format(
                    "Cannot generate ping for unknown dbms vendor '%s'", ds
                            .getVendor()));
    }
    /**
     * Connects through DriverManager using the data source URL, with ${DBNAME} replaced by dbName.
     * Any SQLException gives false rather than an exception.
     */
    private boolean genericDataSourceIsAlive(String hostname, int port, String dbUser, String dbPassword,
    										 String dbName, String query, int timeoutMsecs, DataSource ds) 
    {
        String url = ds.getUrl();
        url = url.replace("${DBNAME}", dbName);
        
        Connection conn = null;
        Statement stmt = null;
        
        try 
        {
	          // A non-positive timeout is reported as 10000; for example, timeoutSecs 0 gives 0 ms
	          // here, which prints as 10000.
	          int queryTimeout = (timeoutMsecs > 0 ? timeoutMsecs : 10000);
	          CLUtils.println(String.format("Pinging database server, timeout=%d using url %s", queryTimeout, url));
	          conn = DriverManager.getConnection(url, dbUser, dbPassword);
	          stmt = conn.createStatement();
	          // A null statement is treated as an unresponsive server.
	          if (stmt == null)
	          {
	        	  CLUtils.println(String.format("Database server %s is UNRESPONSIVE - NULL statement", dbName));
	        	  return false;
	          }
	          // The result is not read; a successful execution is enough to count as alive.
	          stmt.executeQuery(query);
	          CLUtils.println(String.format("Database server %s is ALIVE", dbName));
	          return true;
	     } 
        catch (SQLException e) 
        {
        	CLUtils.println(String.format("Database server %s is UNRESPONSIVE - Exception\n%s", dbName, e));
        	return false;
	     } 
        finally
        {
	          // The statement is closed before the connection. Close errors are ignored, so they
	          // cannot change the result already chosen.
	          try 
	          {
	        	  if (stmt != null)
	        		  stmt.close();
	        	  if (conn != null)
	        		  conn.close();
	          } 
	          catch (SQLException e) {}
        }				    	
	}

    /**
     * Returns the result of MySQLIOs.isAlive unchanged. dataSourcePing passes the timeout in
     * milliseconds.
     */
    public boolean mysqlDataSourceIsAlive(String hostname, int port,
            String user, String password, String database, String query,
            int timeout)
    {
        return MySQLIOs.isAlive(hostname, port, user, password, database,
                query, timeout);
    }

    // Get DataSource object representing the local data service.
    public DataSource dataSourceGetLocal(String clusterName,
            String dataSourceName) throws ClusterManagerException
    {
        Map<String, TungstenProperties> response = null;

        response = routerManagerProxy
                .getDataSourceMapLocal(clusterName);

        return (new DataSource(response.get(dataSourceName)));
    }

    // Get DataSource object representing the configured data service.
    public DataSource dataSourceGet(String clusterName, String dataSourceName)
            throws ClusterManagerException
    {
        Map<String, TungstenProperties> response = null;

        response = routerManagerProxy
                .getDataSourceMap(clusterName);

        // A null map, an empty map and an absent name all produce the same not-found message.
        if (response != null && response.size() != 0)
        {
        	TungstenProperties dsProps = response.get(dataSourceName);
        	if (dsProps == null)
        		throw new ClusterManagerException(String.format("Data Source '%s' not found in service '%s'", dataSourceName, clusterName));
        	
            return (new DataSource(response.get(dataSourceName)));
        }
        else
            throw new ClusterManagerException(String.format(
                    "Data Source '%s' not found in service '%s'", dataSourceName,
                    clusterName));
    }

    /**
     * Returns the composite service that lists dataServiceName among its data sources. A composite
     * service has no parent, so it returns null. Only the services listed for this manager's
     * member are searched, and the first match wins.
     */
    public String dataSourceGetParentService(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        // This is not an error.
        if (clusterIsCompositeDataService(dataServiceName))
            return null;

        for (String theDataServiceName : configHelper
                .getUnifiedDataServicesList(serviceMgr.getMemberName()))
        {
            if (clusterIsCompositeDataService(theDataServiceName))
            {
                for (TungstenProperties compositeDataSource : dataSourceGetMap(
                        theDataServiceName).values())
                {
                    if (compositeDataSource.getString("name").equals(
                            dataServiceName))
                        return theDataServiceName;
                }
            }
        }

        return null;
    }

    public Map<String, TungstenProperties> dataSourceGetChildren(
            String dataServiceName, String dataSourceName)
            throws ClusterManagerException
    {
        DataSource ds = dataSourceGet(dataServiceName, dataSourceName);

        if (ds == null)
            throw new ClusterManagerException(String.format(
                    "data source '%s' does not exist", dataSourceFQN(
                            dataServiceName, dataSourceName)));

        // The children are the data sources of the composite service itself. dataSourceName is
        // used only for the existence check and the error text.
        if (!clusterIsCompositeDataService(dataServiceName))
            throw new ClusterManagerException(String.format(
                    "data source '%s' is not composite", dataSourceFQN(
                            dataServiceName, dataSourceName)));

        return dataSourceGetMap(dataServiceName);
    }

    // Get DataSource properties representing the configured data service.
    public TungstenProperties dataSourceStatus(String dataServiceName,
            String dataSourceName) throws ClusterManagerException
    {
        return routerManagerProxy.getDataSourceProperties(dataServiceName,
                dataSourceName);
    }

    public Map<String, TungstenProperties> dataSourceGetMap(
            String dataServiceName) throws ClusterManagerException
    {
        return routerManagerProxy.getDataSourceMap(dataServiceName);
    }

    public Map<String, TungstenProperties> dataSourceGetMapLocal(
            String dataServiceName) throws ClusterManagerException
    {
        return routerManagerProxy.getDataSourceMapLocal(dataServiceName);
    }

    public DataSource dataSourceCreate(TungstenProperties dsProps)
            throws ClusterManagerException
    {
        if (dsProps != null)
        {
            // The data source is stored under the clusterName field. Null properties are rejected
            // before any proxy call.
            routerManagerProxy.updateDs(clusterName, dsProps, true);
            logger.info(String.format("DataSource %s was created", dsProps
                    .getString("name")));
            return new DataSource(dsProps);
        }
        else
            throw new ClusterManagerException(
                    "Cannot create a new DataSource with null properties");
    }

}
