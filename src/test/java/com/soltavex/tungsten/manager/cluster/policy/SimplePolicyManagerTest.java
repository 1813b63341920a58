/*
 * Starts db1 alone with its manager.properties edited to use SimplePolicyManager and with db1's
 * data source file deleted, then waits in the log until the manager has created the data source
 * from its replicator and saved it, and checks that the file written again holds role=master. All
 * programs are stopped after the test.
 */
package com.soltavex.tungsten.manager.cluster.policy;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;

/** SimplePolicyManager in AUTOMATIC mode creates db1 from its replicator's notifications. */
public class SimplePolicyManagerTest
{
    @After
    public void tearDown() throws Exception
    {
        SampleDataService.stopAll();
    }

    @Test
    public void createsUnknownDataSource() throws Exception
    {
        SampleDataService.prepare("db1");
        SampleDataService.edit("db1", "tungsten-manager/conf/manager.properties",
                "cluster.manager.policy.EnterprisePolicyManager",
                "manager.cluster.policy.SimplePolicyManager");
        File ds = new File(SampleDataService.RUN,
                "db1/cluster-home/cluster/alpha/datasource/db1.properties");
        // Without this file db1 is unknown to the manager at start, so it has to be created.
        ds.delete();
        SampleDataService.start("db1");
        // Each wait has its own timeout in ms; the second one waits for the save so that the file
        // read below exists again.
        SampleDataService.waitForLog("db1", "Creating a new datasource 'db1'", 60000);
        SampleDataService.waitForLog("db1", "configuration for datasource alpha.db1 was saved", 30000);
        assertTrue(new String(Files.readAllBytes(ds.toPath())).contains("role=master"));
    }
}
