/*
 * Names of cluster state machine states; ClusterFSM.getStateEnum maps unmatched labels to UNKNOWN.
 */
package com.soltavex.tungsten.cluster.manager.fsm;

public enum ClusterState
{
    START,INITIALIZING,ONLINE,OFFLINE,RECONFIGURING,ESTABLISHING_QUORUM,FAILING_OVER,FAILING_BACK,INCONSISTENT,
    UNKNOWN,END
}
