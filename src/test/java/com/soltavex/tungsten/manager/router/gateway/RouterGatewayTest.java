package com.soltavex.tungsten.manager.router.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;
import com.soltavex.tungsten.cluster.manager.ClusterManagementHelperMBean;
import com.soltavex.tungsten.standin.connector.ConnectorStandIn;
import com.soltavex.tungsten.standin.connector.RouterManager;

/**
 * A connector stand-in registers with the router gateway of the sample member
 * db1, gets its data source map, takes a pushed data source change and a
 * router command, and is dropped after it disconnects.
 */
public class RouterGatewayTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        SampleDataService.start("db1", "db2");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        SampleDataService.stopAll();
    }

    @Test
    public void connectorGetsPushesAndIsDropped() throws Exception
    {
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
