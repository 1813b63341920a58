/*
 * Chooses which ReplicatorManagerProxy implementation to build from the manager property
 * manager.replicator.proxy, read from the ClusterConfigurationService on each call. The property
 * must hold the fully qualified class name of one of the three known proxies. A missing property
 * falls back to the V1 proxy, and any other value raises an exception. The chosen proxy receives
 * the service manager, connection ID, data service name, default host name and replicator port
 * unchanged.
 */
package com.soltavex.tungsten.manager.resource.proxy;

import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.service.ClusterConfigurationService;

import org.apache.log4j.Logger;

/**
 *
 * Creates ReplicatorManager instances that understand the particular replication service
 * on the remote host.
 */
public class ReplicatorManagerFactory
{
    private static Logger logger = Logger.getLogger(ReplicatorManagerFactory.class);

    /**
     * The names are taken from the classes themselves, so a property value must match the fully
     * qualified name exactly. For example,
     * com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxyImplV2 selects the V2
     * proxy.
     */
    private static String proxyV1Name   = ReplicatorManagerProxyImplV1.class.getName();
    private static String proxyV2Name   = ReplicatorManagerProxyImplV2.class.getName();
    private static String proxyOSSName  = ReplicatorManagerProxyImplOSS.class.getName();

    private ClusterConfigurationService clusterConfigurationService;

    public ReplicatorManagerFactory(ClusterConfigurationService ccs)
    {
        this.clusterConfigurationService = ccs;
    }

    /**
     * Creates and returns the ReplicatorManagerProxy selected by the
     * manager.replicator.proxy manager property.
     */
    public synchronized ReplicatorManagerProxy createProxy(
            ServiceManagerMBean serviceMgr, long connectionID,
            String dataServiceName, String defaultHostName, int replicatorPort)
            throws Exception
    {
        // The method is synchronized, so concurrent callers read the property and build their
        // proxies one at a time. Because the property is read on every call, a changed setting
        // affects only proxies created afterwards.
        String proxyName = clusterConfigurationService.getManagerProperty("manager.replicator.proxy");

        //If no setting present use the V1 proxy
        if(proxyName == null || proxyName.equals(proxyV1Name))
        {
            if (logger.isDebugEnabled())
                logger.debug("Creating old-style replicator proxy: " + proxyV1Name);

            return new ReplicatorManagerProxyImplV1(serviceMgr, connectionID, dataServiceName,
                    defaultHostName, replicatorPort);
        }
        else if (proxyName.equals(proxyV2Name))
        {
            if (logger.isDebugEnabled())
                logger.debug("Creating new open replicator proxy: "+proxyV2Name);

            return new ReplicatorManagerProxyImplV2(serviceMgr, connectionID, dataServiceName,
                    defaultHostName, replicatorPort);               
        }
        else if (proxyName.equals(proxyOSSName))
        {
            if (logger.isDebugEnabled())
                logger.debug("Creating open-source replicator proxy: "+proxyOSSName);

            return new ReplicatorManagerProxyImplOSS(serviceMgr, connectionID, dataServiceName,
                    defaultHostName, replicatorPort);             
        }
        else
        {
            // Matching uses equals, so it is exact and case-sensitive. A short name such as
            // ReplicatorManagerProxyImplV2, or a blank value, ends up here.
            throw new Exception("Unrecognized replicator proxy class name (" +
                    "manager.replicator.proxy" + "): " + proxyName);
        }
    }
}
