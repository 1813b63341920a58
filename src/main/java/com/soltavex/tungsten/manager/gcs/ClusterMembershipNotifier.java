/*
 * Contract for a source that registers ClusterMembershipListener instances. It passes either a
 * full member collection or a single new member on to every registered listener.
 */
package com.soltavex.tungsten.manager.gcs;

import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.util.Collection;

public interface ClusterMembershipNotifier
{
    public void addListener(ClusterMembershipListener listener);
    
    public void notifyNewMembership(Collection<ClusterManagerID> members);
    
    public void notifyNewMember(ClusterManagerID member);
}
