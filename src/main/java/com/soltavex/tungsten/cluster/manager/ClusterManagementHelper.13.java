package com.soltavex.tungsten.cluster.manager;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.common.utils.CLLogLevel;
import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.Traceable;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;
import java.io.IOException;
import org.apache.log4j.Logger;

/**
 * Applies composite data source commands through every physical data service manager, and mirrors
 * state changes between a composite data source and the physical data service it is named after.
 * Composite data source names match physical data service names, which is why dataSourceName is
 * passed to the clusterXxx calls.
 */
public class ClusterManagementHelper implements ResourceNotifier, Traceable, ClusterManagementHelperMBean {
    private static Logger               logger               = Logger.getLogger(ClusterManagementHelper.class);

    private ClusterDispatchManager      dispatchMgr          = null;
    /**
     * Static, so every instance of this helper reads the same configuration service.
     */
    private static ClusterConfigurationService configService      = null;

    /**
     * This method sets a composite data source offline and if propagateToPhysicalDs is true, the method 
     * will mark the physical data service of that data source as OFFLINE as well.
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param propagateToPhysicalDs
     * @param dataServiceToIgnore
     * @return
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceOffline(String dataServiceName, String dataSourceName,
            boolean propagateToPhysicalDs, String dataServiceToIgnore)
            throws ClusterManagerException, IOException
    {
        StringBuilder   builder = new StringBuilder();
        boolean         physicalIsReachable = true;
        
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            try {
                dispatchMgr.dataSourceOffline(key, dataServiceName, dataSourceName, false);
            }
            catch (ClusterManagerException e)
            {
                // Only a failure from the manager whose key matches the data source name marks the
                // physical service unreachable and prints a warning. Failures from other managers
                // are swallowed, and the loop still visits every remaining manager.
                if (key.equals(dataSourceName))
                {
                    physicalIsReachable = false;
                    CLUtils.println(String
                            .format("1: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }
        
        // Propagation goes to the physical cluster only if its own manager accepted the composite
        // change. This keeps the two levels from being driven apart while that service cannot be
        // reached.
        if (propagateToPhysicalDs && physicalIsReachable)
        {
            CLUtils.println(String.format(
                            "PROPAGATING OFFLINE OF COMPOSITE DATA SOURCE '%s' TO PHYSICAL SERVICE '%s'",
                            dataSourceFQN(dataServiceName, dataSourceName),
                            dataSourceName), CLLogLevel.debug);
            builder.append(dispatchMgr.clusterOffline(dataSourceName));
        }                
        
        return String.format("composite data source '%s' is now OFFLINE",
                dataSourceFQN(dataServiceName, dataSourceName), CLLogLevel.detailed);
    }
    
    /**
     * This method sets a composite data source ONLINE and if propagateToPhysicalDs is true, the method 
     * will mark the physical data service of that data source as ONLINE as well.
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param propagateToPhysicalDs
     * @return
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceOnline(String dataServiceName, String dataSourceName,
            boolean propagateToPhysicalDs) throws ClusterManagerException,
            IOException
    {
        StringBuilder   builder = new StringBuilder();
        boolean         physicalIsReachable = true;

        // Each manager gets the same request. A failing manager is reported only when it is the
        // physical service behind this data source.
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            CLUtils.println(String.format(
                    "PROPAGATING ONLINE OF '%s' TO PHYSICAL SERVICE '%s'",
                    dataSourceFQN(dataServiceName, dataSourceName), key),
                    CLLogLevel.debug);
            try {
                dispatchMgr.dataSourceOnline(key, dataServiceName, dataSourceName, false);
            }
            catch (ClusterManagerException e)
            {
                if (key.equals(dataSourceName))
                {
                    physicalIsReachable = false;
                    CLUtils.println(String
                            .format("2: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }
        
        // Same rule as the offline path. The physical cluster is brought online only if its
        // manager could be reached above.
        if (propagateToPhysicalDs && physicalIsReachable)
        {
            CLUtils.println(String
                            .format("Propagating transition to %s for '%s' to physical data service '%s'",
                                    ResourceState.ONLINE,
                                    dataSourceFQN(dataServiceName, dataSourceName),
                                    dataSourceName), CLLogLevel.detailed);
            builder.append(dispatchMgr.clusterOnline(dataSourceName));
        }        

        return String.format("composite data source '%s' is now ONLINE",
                    dataSourceFQN(dataServiceName, dataSourceName), CLLogLevel.detailed);
    }

    /**
     * This command sets every composite data source of the data service OFFLINE and also sets
     * the physical cluster of each data source OFFLINE
     * 
     * @param dataServiceName
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeClusterOffline(String dataServiceName)
            throws ClusterManagerException, IOException
    {
        for (TungstenProperties dsProps : dataSourceGetMap(dataServiceName).values())
        {
            // Passes true so that each data source's physical cluster is taken offline as well.
            compositeDataSourceOffline(dataServiceName, dsProps.get("name"), true, null);
        }

        return String.format("cluster '%s' is now OFFLINE", dataServiceName);
    }

    /**
     * This command sets every composite data source of the data service ONLINE and also sets
     * the physical cluster of each data source ONLINE
     * 
     * @param dataServiceName
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeClusterOnline(String dataServiceName)
    throws ClusterManagerException, IOException
    {      
        for (TungstenProperties dsProps : dataSourceGetMap(dataServiceName).values())
        {
            compositeDataSourceOnline(dataServiceName, dsProps.get("name"), true);
        }
        
        return String.format("cluster '%s' is now ONLINE", dataServiceName);
    }

    /**
     * This command sets every composite data source of the data service SHUNNED and also
     * shuns the physical cluster of each data source
     * 
     * @param dataServiceName
     * @param shunReason
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeClusterShun(String dataServiceName, String shunReason) throws ClusterManagerException,
    IOException
    {
        for (TungstenProperties dsProps : dataSourceGetMap(dataServiceName).values())
        {
            // Each data source is shunned with the physical cluster propagation enabled.
            compositeDataSourceShun(dataServiceName, dsProps.get("name"), shunReason, "MANUAL-OPERATION",
                    true);
        }
    
        return String.format("cluster '%s' is now SHUNNED", dataServiceName);
    }

    /**
     * This command welcomes every manually shunned composite data source of the data service
     * 
     * @param dataServiceName
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeClusterWelcome(String dataServiceName)
            throws ClusterManagerException, IOException
    {
        for (TungstenProperties dsProps : dataSourceGetMap(dataServiceName).values())
        {
            // Only data sources whose last shun reason is exactly "MANUALLY-SHUNNED" are welcomed.
            // Sources shunned for any other reason stay as they are.
            if (dsProps.getString("lastShunReason").equals("MANUALLY-SHUNNED"))
                compositeDataSourceWelcome(dataServiceName, dsProps.get("name"), true, true);
        }
    
        return String.format("cluster '%s' was WELCOMED", dataServiceName);
    }
 
    /**
     * This method propagates a change in state of a physical primary data source
     * to the composite data source that represents its data service.
     * 
     * @param compositeDataServiceName
     * @param dataServiceName
     * @param dataSourceName
     * @param role
     * @param state
     * @throws ClusterManagerException
     * @throws IOException
     */
    public void propagateToComposite(String compositeDataServiceName, String dataServiceName,
            String dataSourceName, String role, ResourceState state)
            throws ClusterManagerException, IOException
    {
        // Only master or relay changes affect the composite level. Any other role returns without
        // doing anything.
        if (!role.equals("master") && !role.equals("relay"))
            return;
        
        String          compositeDataService = null;
        DataSource      compositeDs          = null;
        TungstenProperties        currentPrimaryDs     = null;

        try
        {
            // A failure to read the composite primary is only logged. currentPrimaryDs then stays
            // null and the multiple primary check below is skipped.
            currentPrimaryDs = dataServiceGetPrimary(compositeDataServiceName, false, false, false);   
        }
        catch (ClusterManagerException e)
        {
            CLUtils.println(String.format("WARNING: %s",e.getLocalizedMessage()), CLLogLevel.detailed);
        }

        if (currentPrimaryDs != null) 
        {
            // check if there is a change in primary. Do not update automatically in this case
            if (role.equals(DataSourceRole.master.toString())
                    && !currentPrimaryDs.getString("name").equals(dataServiceName)
                    && state == ResourceState.ONLINE)
                throw new ClusterManagerException(
                        String.format("CANNOT PROPAGATE STATE OF '%s' TO COMPOSITE DATA SOURCE '%s'\nMULTIPLE PRIMARY DATA SOURCES COULD RESULT",
                                        state, ClusterManagementHelper.dataSourceFQN(currentPrimaryDs)));
        }
        
        // A null parent means this data service is not a member of any composite service, so there
        // is nothing to propagate.
        compositeDataService = dataSourceGetParentService(dataServiceName, dataSourceName);

        if (compositeDataService == null)
            return;

        CLUtils.println(String
                .format("Propagating transition to %s for '%s' to composite data source '%s'",
                        state, dataSourceFQN(dataServiceName, dataSourceName),
                        dataSourceFQN(compositeDataService, dataServiceName)),
                        CLLogLevel.detailed);

        // The composite data source is looked up by the physical data service name, matching the
        // naming rule above.
        compositeDs = dataSourceGet(compositeDataService, dataServiceName);

        if (state == ResourceState.OFFLINE)
        {
            // A SHUNNED composite source is not taken offline directly. It is welcomed instead,
            // which leaves it OFFLINE. The force mode flag is passed as the propagation flag for
            // offline and as the force flag for welcome.
            if (compositeDs.getState() != ResourceState.SHUNNED)
                CLUtils.println(compositeDataSourceOffline(compositeDataService, dataServiceName,
                        isForceMode(), null), CLLogLevel.detailed);
            else
                CLUtils.println(compositeDataSourceWelcome(compositeDataService, dataServiceName,
                        isForceMode(), false), CLLogLevel.detailed);
        }
        else if (state == ResourceState.ONLINE)
        {
            // A SHUNNED or FAILED composite source has to be welcomed before it can go online.
            // Online is then requested without propagation, so the physical service that raised
            // the event is not driven again.
            if (compositeDs.getState() == ResourceState.SHUNNED
                    || compositeDs.getState() == ResourceState.FAILED)
                CLUtils.println(compositeDataSourceWelcome(compositeDataService, dataServiceName,
                        isForceMode(), false), CLLogLevel.detailed);
                
            CLUtils.println(compositeDataSourceOnline(compositeDataService, dataServiceName, false),
                        CLLogLevel.detailed);
        }
        else if (state == ResourceState.SHUNNED)
        {
            // Propagation is false here because the physical primary is already shunned.
            CLUtils.println(compositeDataSourceShun(compositeDataService,
                    dataServiceName, "PHYSICAL-PRIMARY-SHUNNED", "--", false), CLLogLevel.detailed);
        }
        else if (state == ResourceState.FAILED)
        {
            CLUtils.println(compositeDataSourceFail(compositeDataService,
                    dataServiceName, "PHYSICAL-PRIMARY-FAILED", false), CLLogLevel.detailed);
        }
    }

    /**
     * This command sets a composite data source back to its welcomed state
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param force
     * @param propagateToPhysicalDs 
     * @throws ClusterManagerException
     * @throws IOException 
     */
    public String compositeDataSourceWelcome(String dataServiceName, String dataSourceName, boolean force,
            boolean propagateToPhysicalDs) throws ClusterManagerException,
            IOException
    {
        TungstenProperties        dsProps = dataSourceStatus(dataServiceName, dataSourceName);
        DataSource      ds = new DataSource(dsProps);

        // Unless force is given or force mode is on, only SHUNNED or FAILED sources can be
        // welcomed. Any other state returns a message rather than throwing.
        if (!isForceMode() && !force)
            if (ds.getState() != ResourceState.SHUNNED
                    && ds.getState() != ResourceState.FAILED)
                return String
                        .format("Data Source '%s' is not in state SHUNNED or FAILED and cannot be welcomed",
                                dataSourceFQN(dataServiceName, ds.getName()));

        if (!isForceMode() && !force)
        {
            // A master cannot be welcomed while a different data source is the active master,
            // unless force applies.
            if (ds.getRole().equals(DataSourceRole.master.toString()))
            {
                TungstenProperties currentMaster = dataServiceGetActivePrimary(dataServiceName,
                        DataSourceRole.master.toString());
                if (currentMaster != null && !currentMaster.getString("name").equals(dataSourceName))
                    throw new ClusterManagerException(
                            String.format("Unable to welcome Data Source '%s' in role '%s'\nDataSource '%s' is the current master",
                                    dataSourceFQN(dataServiceName, dataSourceName), ds
                                            .getRole(), dataSourceFQN(dataServiceName, currentMaster.getString("name"))));
            }
        }
        
        // This loop has no catch, so the first manager that fails aborts the command. Managers
        // visited earlier keep the welcome, and the physical service is not welcomed.
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            dispatchMgr.dataSourceWelcome(key, dataServiceName, dataSourceName, force || isForceMode(), false);  
        }

        if (propagateToPhysicalDs)
        {
            CLUtils.println(String
                            .format("Propagating transition to %s for '%s' by WELCOMING physical data service '%s'",
                                    ResourceState.OFFLINE,
                                    dataSourceFQN(dataServiceName, dataSourceName), dataSourceName),
                                    CLLogLevel.detailed);
            // Only the force argument is passed on here; force mode is not applied to this call.
            dispatchMgr.clusterWelcome(dataSourceName, force, false);
        }                

        return String.format("composite data source '%s' is now OFFLINE", dataSourceName);
    }

    /**
     * This command will mark the composite data source failed. If propagateToPhysicalDs
     * is true, it also shuns the physical data service of that data source
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param error
     * @param propagateToPhysicalDs 
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceFail(String dataServiceName, String dataSourceName, String error, boolean propagateToPhysicalDs)
            throws ClusterManagerException, IOException
    {
        boolean physicalIsReachable = true;
        
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            try {
                dispatchMgr.dataSourceFail(key, dataServiceName, dataSourceName, error, false);
            }
            catch (ClusterManagerException e)
            {
                if (key.equals(dataSourceName))
                {
                    physicalIsReachable = false;
                    CLUtils.println(String
                            .format("3: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }

        if (propagateToPhysicalDs && physicalIsReachable)
        {
            CLUtils.println(String
                                .format("Propagating transition to %s for '%s' by SHUNNING physical data service '%s'",
                                        ResourceState.FAILED,
                                        dataSourceFQN(dataServiceName, dataSourceName), dataSourceName),
                                        CLLogLevel.detailed);
            dispatchMgr.clusterShun(dataSourceName, "COMPOSITE-DATASOURCE-FAILED", "--", false);                
        }
        
        return String.format(
                "COMPOSITE DATA SOURCE '%s' IS NOW IN THE FAILED STATE",
                dataSourceName);
    }

    /**
     * This command will mark the composite data source shunned. If propagateToPhysicalDs
     * is true, it also shuns the physical data service of that data source
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param reason
     * @param lastShunError
     * @param propagateToPhysicalDs 
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceShun(String dataServiceName, String dataSourceName,
            String reason, String lastShunError, boolean propagateToPhysicalDs)
            throws ClusterManagerException, IOException
    {
        boolean physicalIsReachable = true;
        
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            try {
                dispatchMgr.dataSourceShun(key, dataServiceName, dataSourceName, reason, lastShunError, false);
            }
            catch (ClusterManagerException e)
            {
                if (key.equals(dataSourceName))
                {
                    physicalIsReachable = false;
                    CLUtils.println(String
                            .format("4: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }
        
        if (propagateToPhysicalDs && physicalIsReachable)
        {
            CLUtils.println(String
                                    .format("Propagating transition to %s for '%s' to physical data service '%s'",
                                            ResourceState.SHUNNED,
                                            dataSourceFQN(dataServiceName, dataSourceName),
                                            dataSourceName), CLLogLevel.detailed);
            dispatchMgr.clusterShun(dataSourceName, reason, lastShunError, false);
        }

        return String.format("composite data source '%s' is now SHUNNED",
                dataSourceName);
    }

    /**
     * This method promotes the composite data source specified to master role
     * through every physical data service manager
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param dataServiceToIgnore 
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceToMaster(String dataServiceName,
            String dataSourceName, String dataServiceToIgnore) throws ClusterManagerException, IOException
    {
        // Promotion failures never stop the loop and never block the result. The unreachable
        // physical service is only warned about.
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            try {  
                dispatchMgr.dataSourceToMaster(key, dataServiceName, dataSourceName);
            }
            catch (ClusterManagerException e)
            {
                if (key.equals(dataSourceName))
                {
                    CLUtils.println(String
                            .format("5: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }

        return String.format("composite data source '%s' role is now MASTER",
                dataSourceFQN(dataServiceName, dataSourceName));
    }

    /**
     * This method demotes the composite data source specified to slave role
     * through every physical data service manager
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceToSlave(String dataServiceName,
            String dataSourceName) throws ClusterManagerException, IOException
    {
        // Unlike the other loops, a failure here propagates at once. Managers already visited keep
        // the slave role.
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
             dispatchMgr.dataSourceToSlave(key, dataServiceName, dataSourceName);
        }

        return String.format("composite data source '%s' role is now SLAVE",
                dataSourceFQN(dataServiceName, dataSourceName));
    }

    /**
     * This method sets or clears the archive mark of a data source
     * 
     * @param dataServiceName
     * @param dataSourceName
     * @param setArchive
     * @throws ClusterManagerException
     * @throws IOException
     */
    public String compositeDataSourceSetAndClearArchive(String dataServiceName, String dataSourceName, boolean setArchive)
            throws ClusterManagerException, IOException
    {
        // The archive call is repeated once per manager key with the same arguments. A failure is
        // reported only for the key that matches the data source.
        for (String key : configService.getPhysicalDataServiceManagerList().keySet())
        {
            try {  
                if (setArchive)
                    dispatchMgr.dataSourceSetArchive(dataServiceName, dataSourceName);
                else
                    dispatchMgr.dataSourceClearArchive(dataServiceName, dataSourceName);
            }
            catch (ClusterManagerException e)
            {
                if (key.equals(dataSourceName))
                {
                    CLUtils.println(String
                            .format("5: WARNING: UNABLE TO REACH PHYSICAL DATA SERVICE '%s' AT THIS TIME.\nEXCEPTION: %s\nCONTINUING WITH COMMAND",
                                    dataSourceName, e)); 
                }                
            }
        }

        return String.format(
                "composite data source '%s' role is now an ARCHIVE slave",
                dataSourceFQN(dataServiceName, dataSourceName));
    }
    
    /**
     * Recovery runs with force mode on and the policy manager in maintenance. Both previous
     * settings are restored in finally, even after a failure or an early return.
     */
    public String physicalDataServiceRecover(String dataServiceName,
            String masterToUse, boolean toStandby) throws ClusterManagerException
    {
        String prevPolicyMode = policyManagerGetMode();
        boolean prevForceMode = isForceMode();

        setForceMode(true);

        try
        {
            policyManagerSetMode("maintenance");

            return _physicalDataServiceRecover(dataServiceName, masterToUse, toStandby);
            
        }
        catch (ClusterManagerException e)
        {
            // ClusterManagerException is rethrown unchanged. Any other exception is wrapped so
            // callers see a single exception type.
            throw e;
        }
        catch (Exception e)
        {
            throw new ClusterManagerException(e.getLocalizedMessage(), e);
        }
        finally
        {
            setForceMode(prevForceMode);
            policyManagerSetMode(prevPolicyMode);
        }
    }
    
    private String _physicalDataServiceRecover(String dataServiceName,
            String masterToUse, boolean toStandby) throws ClusterManagerException
    {        
        boolean                 recoveringComposite = false;
        String                  compositeParentService = null;
        String                  compositeDataService = null;
        String                  compositeDataSourceName = null;
        TungstenProperties      dataSourceToRecover = null;
        TungstenProperties                currentActivePrimary  = null;
        DataSource              masterDs = null;

        // The "recover using" path. It is refused if a different data source is the active
        // primary, and allowed if none exists or masterToUse already is the primary.
        if (masterToUse != null)
        {
            try {
                currentActivePrimary  = dataServiceGetActivePrimary(dataServiceName, DataSourceRole.any.toString());
            }
            catch (ClusterManagerException e)
            {
                // nothing to do here - no active data source exists
                CLUtils.println(String.format("DATA SERVICE '%s' DOES NOT HAVE AN ACTIVE PRIMARY. CAN PROCEED WITH 'RECOVER USING'",
                        dataServiceName));
            }
            
            if (currentActivePrimary != null)
            {
                if (!currentActivePrimary.getString("name").equals(masterToUse))
                {
                    throw new ClusterManagerException(
                            String.format(
                                    "\nData source '%s' is the current master. You cannot use the\n'recover using' command if there is an active master. If you still want to proceed\nthen shun the current master with the 'datasource %s shun' command and then\nretry this command. Be forewarned that if you shun an active master, your\napplications will lose current connections to the master and will not be able to\nreconnect until after recovery.\n",
                                    currentActivePrimary.getString("name"),
                                    currentActivePrimary.getString("name")));
                }
                else
                    CLUtils.println(String.format("DATA SOURCE '%s' IS ALREADY THE CURRENT MASTER",
                            masterToUse));                    
                    
            }                        
                    
            masterDs = dataSourceGet(dataServiceName, masterToUse);

            if (masterDs == null)
                throw new ClusterManagerException(
                        String.format(
                                "NO DATA SOURCE '%s' FOUND IN SERVICE '%s'",
                                masterToUse, dataServiceName));
            
            // The replicator status is read before any changes, so the role check below reflects
            // the state before recovery.
            TungstenProperties replProps = replicatorStatus(dataServiceName, masterDs.getName());
                        
            try {
                // A SHUNNED or FAILED source is welcomed, and any other state is taken offline, so
                // it is no longer serving while its role changes. Then the data source role is set
                // to master if needed, and finally it is brought online.
                if (masterDs.getState() == ResourceState.SHUNNED
                    || masterDs.getState() == ResourceState.FAILED)
                    CLUtils.println(dataSourceWelcome(dataServiceName, masterDs.getName(), false, false));
                else
                    CLUtils.println(dataSourceOffline(dataServiceName, masterToUse, false), CLLogLevel.debug);

                if (masterDs.getDataSourceRole() != DataSourceRole.master)
                    CLUtils.println(dataSourceToMaster(dataServiceName, masterToUse), CLLogLevel.debug);

                // The replicator role is switched while the replicator is offline. The order is
                // offline, to master, then online again.
                if (DataSourceRole.valueOf(replProps.getString("role")) != DataSourceRole.master)
                {
                    CLUtils.println(replicatorOffline(dataServiceName, masterDs.getName()), CLLogLevel.debug);
                    CLUtils.println(replicatorToMaster(dataServiceName, masterDs.getName()), CLLogLevel.debug);
                    CLUtils.println(replicatorOnline(dataServiceName, masterDs.getName(), false, false), CLLogLevel.debug);
                }
        
                CLUtils.println(dataSourceOnline(dataServiceName, masterToUse, true), CLLogLevel.debug);
            }
            catch (ClusterManagerException e)
            {
                CLUtils.println(String.format(
                        "Failed to force data source '%s' to become a master.  Aborting recovery.",
                        masterToUse));
            }
            catch (Exception e)
            {
                logger.error("ERROR", e); 
            }
            
            // The chosen master's properties become the primary that the loop below recovers
            // against.
            currentActivePrimary = masterDs.toProperties();
        }
        else
        {        
            // Without masterToUse, there must be an active primary, or recovery stops with an
            // exception.
            try {
                currentActivePrimary  = dataServiceGetActivePrimary(dataServiceName, DataSourceRole.any.toString());
            }
            catch (ClusterManagerException e)
            {
                throw new ClusterManagerException(String.format("DATA SERVICE '%s' DOES NOT HAVE AN ACTIVE PRIMARY",
                        dataServiceName));
            }
        }
       
        try {
            // If the lookup throws, compositeParentService stays null and the service is treated
            // as standalone.
            compositeParentService = dataSourceGetParentService(dataServiceName, null);
        } catch (ClusterManagerException e1) {
            // data service not part of composite
        }

        // Recovery needs either a physical primary or a composite parent to recover from.
        if (currentActivePrimary == null
                && compositeParentService == null)
            return String.format("COULD NOT IDENTIFY A PRIMARY DATA SERVICE TO RECOVER '%s' FROM",
                    dataServiceName);
            
        int recoveredCount = 0;
        
        // Each pass recovers one data source. The loop ends only when the lookup returns null or
        // throws. A throw returns the "could not identify" message even if earlier passes
        // recovered sources.
        while (true)
        {                        
            try {
                dataSourceToRecover  = getDataSourceToPromoteOrRecover(dataServiceName, DataSourceRole.any, true);

                if (dataSourceToRecover != null)
                    CLUtils.println(String.format("FOUND PHYSICAL DATASOURCE TO RECOVER: '%s'", dataSourceFQN(dataSourceToRecover)),
                        CLLogLevel.normal);
           }
            catch (ClusterManagerException e)
            {
                CLUtils.println("Exception while identifying data source to recover:\n" + e, CLLogLevel.debug);
                return String.format("COULD NOT IDENTIFY A DATA SOURCE TO RECOVER IN '%s'", dataServiceName);
            }

            if (dataSourceToRecover != null)
            {
                dataSourceClearFailure(dataSourceToRecover, compositeDataService,
                        compositeDataSourceName, recoveringComposite, toStandby);

                CLUtils.println(String.format("RECOVERY OF DATA SERVICE '%s' SUCCEEDED", 
                        dataServiceName));

                recoveredCount++;
            }
            else
                break;
        }
           
        // Zero means the first lookup found nothing, so no data source needed recovery.
        if (recoveredCount == 0)
        {
            return String.format("NO RECOVERY REQUIRED FOR DATA SERVICE '%s'",
                    dataServiceName);
        }
        else
            return String.format("RECOVERED %d DATA SOURCES IN SERVICE '%s'",
                    recoveredCount, dataServiceName);
    }

    

}
