/*
 * Reuses ReplicatorManagerProxyImplV2 for everything except state, status, properties and
 * capabilities, which are replaced with direct remote calls through execRMMethod. status,
 * properties and capabilities each call a replicator method by name on the target host with
 * SuccessCriterion.ANY_MEMBER, and turn a non-SUCCESS RequestStatus into a
 * ClusterManagerException. getState is built on status and reads its "state" entry. Capabilities
 * are fetched once and kept in the inherited capabilities field for later calls.
 */
package com.soltavex.tungsten.manager.resource.proxy;

import com.soltavex.tungsten.common.cluster.resource.ReplicatorCapabilities;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.core.RequestStatus;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.core.SuccessCriterion;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 
 * A replicator proxy for open-source replicators. It overrides the state,
 * status, properties and capabilities calls of the V2 proxy.
 */
public class ReplicatorManagerProxyImplOSS extends ReplicatorManagerProxyImplV2
        implements ReplicatorManagerProxy
{

    private static Logger          logger = Logger.getLogger(ReplicatorManagerProxyImplOSS.class);

    public ReplicatorManagerProxyImplOSS(ServiceManagerMBean serviceMgr,
            long connectionID, String dataServiceName, String defaultHostName,
            int replicatorPort) throws Exception
    {
        super(serviceMgr, connectionID, dataServiceName, defaultHostName, replicatorPort);
    }

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxyImplV2#getState(java.lang.String)
     */
    @Override
    public String getState(String hostName) throws ClusterManagerException
    {
        logger.debug("getState(" + hostName + ")");

        // The one-argument status overload is not overridden here, so V2 decides how it reaches
        // this class's timeout version.
        TungstenProperties replProps = status(hostName);
        logger.debug(replProps.toNameValuePairs());
        return (replProps.getString("state"));
    }
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public TungstenProperties status(String hostName, long timeoutMsecs)
            throws ClusterManagerException
    {
        logger.debug("status(" + hostName + ")");

        // Calls the remote "status" method with the caller's timeout, accepting success from any
        // member.
        RequestStatus status = execRMMethod("status", null,
                hostName, SuccessCriterion.ANY_MEMBER, timeoutMsecs, false);

        logger.debug(status.getException());
        
        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Failed to get status for replicator '%s'", hostName),
                    status.getException());
        }

        // The chosen response must be a Map of strings. A response that is not a Map fails this
        // cast with a ClassCastException.
        return new TungstenProperties(
                (Map<String, String>) status.chooseResponse());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> properties(String hostName, String filter)
            throws ClusterManagerException
    {
        logger.debug("properties(" + hostName + ", " + filter + ")");

        Map<String, Object> args = new HashMap<String, Object>();
        // The filter is sent under "key". A null filter is stored as a null value, which HashMap
        // allows.
        args.put("key", filter);

        RequestStatus status = execRMMethod("properties", args, hostName,
                SuccessCriterion.ANY_MEMBER, -1, false);

        if (status.getStatus() != RequestStatus.Status.SUCCESS)
        {
            throw new ClusterManagerException(status, String.format(
                    "Failed to get status for replicator '%s'", hostName),
                    status.getException());
        }

        return (Map<String, String>) status.chooseResponse();
    }
 

    /**
     * {@inheritDoc}
     * @see com.soltavex.tungsten.manager.resource.proxy.ReplicatorManagerProxyImplV2#capabilities(java.lang.String)
     */
    @Override
    public synchronized ReplicatorCapabilities capabilities(String hostName)
            throws ClusterManagerException
    {
        // Synchronized, so the null check and the write of the shared capabilities field happen as
        // one step. The first successful call fills the cache, and later calls return it without a
        // remote call, even for another hostName. A failed call leaves the field null, so the next
        // call tries again.
        if (capabilities == null)
        {
            RequestStatus status = execRMMethod(CAPABILITIES, null, hostName,
                    SuccessCriterion.ANY_MEMBER, -1, false);

            if (status.getStatus() != RequestStatus.Status.SUCCESS)
            {
                throw new ClusterManagerException(status, String.format(
                        "Failed to get status for replicator '%s'", hostName),
                        status.getException());
            }

            TungstenProperties cprops = new TungstenProperties(
                    (Map<String, String>) status.chooseResponse());
            try
            {
                // Any exception from building ReplicatorCapabilities is wrapped in a
                // ClusterManagerException that keeps the original as its cause.
                capabilities = new ReplicatorCapabilities(cprops);
            }
            catch (Exception e)
            {
               throw new ClusterManagerException(
                        "Error reading capabilities from properties: " +e.getMessage(), e);
            }
        }

        return capabilities;
    }
}
