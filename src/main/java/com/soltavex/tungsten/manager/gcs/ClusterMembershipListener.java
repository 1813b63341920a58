/*
 * Callback contract for membership changes. One call delivers the whole current member collection,
 * and the other delivers a single new member.
 */
package com.soltavex.tungsten.manager.gcs;

import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.util.Collection;

public interface ClusterMembershipListener
{
    public void onNewMembership(Collection<ClusterManagerID> members);
    
    public void onNewMember(ClusterManagerID member);
}
