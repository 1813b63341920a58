package com.soltavex.tungsten.manager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;
import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;

/**
 * Runs client lines against the sample managers: each client moves in its
 * own directory session and runs helper operations by path.
 */
public class ClusterManagerClientTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        SampleDataService.start("db1", "db2");
        System.setProperty("cluster.home", new File(SampleDataService.RUN,
                "db1/cluster-home").getPath());
    }

    @AfterClass
    public static void stop() throws Exception
    {
        SampleDataService.stopAll();
    }

    private static ClusterManagerClient client() throws Exception
    {
        ServiceManagerMBean manager = SampleDataService.manager("db1");
        ClusterManagementHelper helper = new ClusterManagementHelper(manager,
                manager.open(new TungstenProperties()), true);
        helper.prepare();
        return new ClusterManagerClient(helper.getDirectory());
    }

    @Test
    public void linesRunInTheClientsOwnSession() throws Exception
    {
        ClusterManagerClient client = client();
        assertEquals("/alpha/db1/manager/ClusterManagementHelper/",
                client.run("cd /alpha/db1/manager/ClusterManagementHelper"));
        assertEquals("db1", client.run("clusterGetMemberName"));
        assertEquals("/", client().run("pwd"));
        assertTrue(client.run("nosuchcommand").startsWith("ERROR: "));
    }
}
