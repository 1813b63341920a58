/*
 * Reports the local cluster member as alive. Each check() call builds one ClusterMemberHeartbeat
 * with state ONLINE and this checker's name as its source, and returns it in a new one-element
 * list. Because the state is fixed, a heartbeat only shows that the checker ran. prepare() and
 * release() hold no resources and do nothing.
 */
package com.soltavex.tungsten.monitor.checkers;

import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterMemberHeartbeat;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.monitor.MonitorException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ClusterMemberHeartbeatChecker extends Checker
{
    protected static Logger       logger = Logger
                                                 .getLogger(ClusterMemberHeartbeatChecker.class);

    /**
     * @see com.soltavex.tungsten.monitor.checkers.Checker#check()
     */
    public List<ClusterResourceNotification> check() throws MonitorException
    {
        List<ClusterResourceNotification> retVal = new ArrayList<ClusterResourceNotification>();
        // setMonitorConfig() must have been called before check(), because both names are read
        // from the Config on every call.
        String clusterName = getMonitorConfig().getClusterName();
        String memberName = getMonitorConfig().getClusterMemberName();
        String source = getName();

        // The member name is passed for both name arguments that follow the cluster name.
        ClusterMemberHeartbeat notification = new ClusterMemberHeartbeat(
                clusterName, memberName, memberName, ResourceState.ONLINE,
                source);

        retVal.add(notification);

        return retVal;
    }

    /**
     * @see com.soltavex.tungsten.monitor.MonitorPlugin#prepare()
     */
    public void prepare() throws MonitorException
    {

    }

    /**
     * @see com.soltavex.tungsten.monitor.MonitorPlugin#release()
     */
    public void release() throws MonitorException
    {

    }

}
