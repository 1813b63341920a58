// Stand-in for the maker's connector (router) program, which is not available: the JMX
// interface of its RouterManager MBean, called by the manager's older router protocol.
package com.soltavex.tungsten.standin.connector;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;

import java.util.Map;

/**
 * Operations named as RouterManagerProxy calls them; parameters named as its
 * argument keys.
 */
public interface RouterManagerMBean
{
    public DynamicMBeanHelper createHelper() throws Exception;

    public String status();

    public void online();

    public void offline();

    public void configure();

    public Map<String, TungstenProperties> getDataSourceMap(String serviceName);

    public void updateDs(String serviceName, TungstenProperties ds);

    public void removeDs(String serviceName, TungstenProperties ds);

    public void deliverNotification(ClusterResourceNotification notification);

    public void setMaintenanceMode(String mode);

    public void resetClusterView();

    public TungstenProperties getSessionStatistics(String serviceName);

    public String traceEnable(boolean enableFlag);

    public String trace(String vectorPath, boolean enableFlag);

    public String traceList();

    public String traceReset();
}
