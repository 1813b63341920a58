package com.soltavex.tungsten.manager.router.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;
import com.soltavex.tungsten.cluster.manager.ClusterManagementHelperMBean;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.standin.connector.ConnectorStandIn;
import com.soltavex.tungsten.standin.connector.RouterManager;

/**
 * A connector stand-in registers with the router gateway of the sample member
 * db1, gets its data source map, takes a pushed data source change and a
 * router command, and is dropped after it disconnects. With the older
 * protocol each manager reaches the RouterManager MBean of the router on its
 * own host over JMX (here db1 only).
 */
public class RouterGatewayTest
{
    @After
    public void stop() throws Exception
    {
        SampleDataService.stopAll();
    }

    @Test
    public void connectorGetsPushesAndIsDropped() throws Exception
    {
        SampleDataService.start("db1", "db2");
        ClusterManagementHelperMBean helper = SampleDataService.helper("db1");
        ConnectorStandIn connector = new ConnectorStandIn("connector1", "db1:11999");
        RouterManager router = connector.getRouter();
        assertTrue(waitForRouterList(helper, true));
        assertEquals("[db1, db2]", router.dataSources("alpha").keySet().toString());

        helper.dataSourceShun("alpha", "db2", "test", "test", false);
        assertEquals("SHUNNED", router.dataSources("alpha").get("db2").getString("state"));
        helper.routerOffline("connector1");
        assertTrue(router.status(), router.status().startsWith("connector1:OFFLINE:"));

        connector.stop();
        assertTrue(waitForRouterList(helper, false));
    }

    @Test
    public void olderProtocolReachesTheRouterOnTheHost() throws Exception
    {
        for (String m : new String[]{"db1", "db2"})
        {
            SampleDataService.prepare(m);
            SampleDataService.edit(m, "cluster-home/conf/router.properties",
                    "router.useNewProtocol=true", "router.useNewProtocol=false");
        }
        SampleDataService.start("db1", "db2");
        RouterManager router = new RouterManager("connector1");
        JmxManager jmx = new JmxManager("db1", 11000, 10999, "router");
        jmx.start();
        try
        {
            JmxManager.registerMBean(router, RouterManager.class);
            ClusterManagementHelperMBean helper = SampleDataService.helper("db1");
            helper.dataSourceShun("alpha", "db2", "test", "test", false);
            assertEquals("SHUNNED", router.dataSources("alpha").get("db2").getString("state"));
            assertTrue(helper.routerStatus("db1", true), helper.routerStatus("db1", true)
                    .contains("db2(slave:SHUNNED, created=0, active=0)"));
        }
        finally
        {
            jmx.stop();
        }
    }

    /** Waits up to 30 s until routerList does (or no longer does) hold connector1. */
    private static boolean waitForRouterList(ClusterManagementHelperMBean helper,
            boolean listed) throws Exception
    {
        for (int i = 0; i < 60; i++)
        {
            try
            {
                if (helper.routerList().contains("connector1") == listed)
                    return true;
            }
            catch (Exception e)
            {
                // The first command after a disconnect fails while the router is dropped.
            }
            Thread.sleep(500);
        }
        return false;
    }
}
