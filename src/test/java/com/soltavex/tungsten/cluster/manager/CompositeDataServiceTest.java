/*
 * Starts four members across two sites and waits until db1 has loaded the beta service. It then
 * builds the composite global through db1's helper MBean, with alpha as master and beta as slave.
 * It retries the composite online until a reply contains ONLINE, waits for beta to become active,
 * and checks that db1 wrote beta's data source file under the composite. tearDown stops every
 * process after the test, whether it passes or fails.
 */
package com.soltavex.tungsten.cluster.manager;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;
import com.soltavex.tungsten.common.cluster.resource.DataSourceRole;

/** Sites alpha (db1, db2) and beta (db3, db4) joined into composite "global". */
public class CompositeDataServiceTest
{
    @After
    public void tearDown() throws Exception
    {
        SampleDataService.stopAll();
    }

    @Test
    public void compositeOnlineAndImport() throws Exception
    {
        SampleDataService.start("db1", "db2", "db3", "db4");
        SampleDataService.waitForLog("db1", "Loaded remote service via 'db3@beta'", 120000);
        ClusterManagementHelperMBean helper = SampleDataService.helper("db1");
        helper.createCompositeDataService("global");
        helper.createCompositeDataSource("global", "alpha", DataSourceRole.master);
        helper.createCompositeDataSource("global", "beta", DataSourceRole.slave);
        // Online refuses while a member's replicator role is not yet known.
        String online = "";
        long end = System.currentTimeMillis() + 60000;
        // Failed calls are swallowed and retried every 2 s. After 60 s the loop ends, and the
        // assertion reports the last reply, which is empty if every call failed.
        while (!online.contains("ONLINE") && System.currentTimeMillis() < end)
        {
            try
            {
                online = helper.compositeClusterOnline("global");
            }
            catch (Exception roleNotYetKnown)
            {
                Thread.sleep(2000);
            }
        }
        assertTrue(online, online.contains("ONLINE"));
        end = System.currentTimeMillis() + 60000;
        while (!helper.remoteServiceIsActive("beta") && System.currentTimeMillis() < end)
            Thread.sleep(1000);
        assertTrue(helper.remoteServiceIsActive("beta"));
        assertTrue(new File(SampleDataService.RUN,
                "db1/cluster-home/cluster/global/datasource/beta.properties").exists());
    }
}
