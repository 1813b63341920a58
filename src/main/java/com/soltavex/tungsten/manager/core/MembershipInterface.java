package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.exception.ManagerException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

/**
 * Provides common operations for cluster membership. Standard operations and
 * accessors are defined that provide basic join, leave, eviction, and
 * membership information.
 */
public interface MembershipInterface
{
    /**
     * Join a cluster with a given Enterprise ID, cluster ID, and timeout value.
     * 
     * @param enterpriseId the Enterprise server ID
     * @param clusterId is the service name
     * @param groupCommRpcPort is the port used for group communication
     * @param memberJoinWaitSecs is how long we should wait before giving up
     * @throws ManagerException if there is a group communication error
     */
    void join(String enterpriseId, String clusterId, int groupCommRpcPort,
            long memberJoinWaitSecs) throws ManagerException;

    /**
     * Returns a sorted map of cluster members with ID as key.
     */
    TreeMap<String, ClusterManagerID> getUuidToServerIDMap();
    
    /**
     * Returns a hash table of cluster member IDs with Name as key.
     */
    HashMap<String, Set<String>> getNameToUuidMap();

    /**
     * Leave a group, using a timeout value.
     * 
     * @param groupTimeoutValue is the timeout for leaving the group
     * @throws ManagerException if there is a group communication error
     */
    void leave(String groupTimeoutValue) throws ManagerException;

    /**
     * Evict a member of the group.
     * 
     * @param memberSSID is the server id to evict
     */
    void evict(String memberSSID);

    /**
     * Returns our own ClusterManagerID.
     */
    ClusterManagerID getMyServerID();
    
    /**
     * Returns the group name.
     */
    String getGroupName();
    
    /**
     * Returns data view of the host list.
     */
    Collection<ClusterManagerID> getMemberList();
}
