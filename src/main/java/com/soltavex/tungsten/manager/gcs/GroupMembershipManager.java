/*
 * Declares a membership registry for cluster managers: confirmed members that can be added,
 * removed and looked up either by ClusterManagerID or by a group-layer Member, and a separate set
 * of prospective members looked up by UUID string. A whole view can be installed at once from a
 * string-keyed map, and the local manager's own ID and a printable member list are exposed.
 */
package com.soltavex.tungsten.manager.gcs;

import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.util.Map;
import java.util.TreeMap;

import org.soltavex.hedera.common.Member;

/**
 *
 * This interface defines a GroupMembershipManager.
 * 
 */

public interface GroupMembershipManager 
{

    public void addMember(ClusterManagerID cmId);
    
    public void removeMember(ClusterManagerID cmId);
    
    public void removeMember(Member member);
    
    public ClusterManagerID getMember(Member member);
    
    public ClusterManagerID getMember(ClusterManagerID cmId);
    
    /**
     * Both member maps are returned as TreeMap, so iterating them runs in ascending key order.
     */
    public TreeMap<String, ClusterManagerID> getMemberMap();
    
    public void addProspectiveMember(ClusterManagerID member);
    
    public void setMemberOnline(ClusterManagerID member);
    
    public ClusterManagerID getProspectiveMember(String memberUUID);
    
    public TreeMap<String, ClusterManagerID> getProspectiveMemberMap();
    
    public boolean memberWasPromoted(ClusterManagerID member);
    
    public void installView(Map<String, ClusterManagerID> view);
    
    public ClusterManagerID getMyMemberID();

    public String printMemberList();
}
