/*
 * Runs three phases on db1 and db2. First, a stop file is created in db1's monitoring folder
 * before start; the test waits for the data source rows and checks that the replicator folder is
 * absent. Next, it stops db2's replicator, waits for DIMINISHED, checks that neither log reports a
 * data source initialization failure, and restarts the replicator. Last, in maintenance mode it
 * makes db2 a second master by hand, switches to automatic, and waits until both masters are
 * logged and db2 is SHUNNED.
 */
package com.soltavex.tungsten.cluster.manager.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;
import com.soltavex.tungsten.cluster.manager.ClusterManagementHelperMBean;

/**
 * The shipped rules on the running sample: the manager writes instrumentation
 * rows (a metric's stop file keeps that metric out), a stopped slave replicator
 * is flagged, and two ONLINE masters made by hand in MAINTENANCE are fenced once
 * the mode is AUTOMATIC.
 */
public class PolicyRulesTest
{
    @After
    public void tearDown() throws Exception
    {
        SampleDataService.stopAll();
    }

    @Test
    public void instrumentationRowsAndMultipleMastersFenced() throws Exception
    {
        // prepare clears target/test-run when nothing is running or prepared, so it must run
        // before the monitoring folder and stop file are created.
        SampleDataService.prepare("db1");
        File monitoring = new File(SampleDataService.RUN, "db1/monitoring");
        monitoring.mkdirs();
        new File(monitoring, ".stop.tungsten.alpha.replicator").createNewFile();
        SampleDataService.start("db1", "db2");
        File rows = new File(monitoring, "db1/tungsten/alpha/datasource/current");
        long end = System.currentTimeMillis() + 30000;
        while (!rows.exists() && System.currentTimeMillis() < end)
            Thread.sleep(500);
        // (?s) lets .* span the later lines; only the first row's shape (digits, member, role, one
        // word) is checked.
        assertTrue(new String(Files.readAllBytes(rows.toPath())).matches("(?s)\\d+,db[12],(master|slave),\\w+\n.*"));
        assertFalse(new File(monitoring, "db1/tungsten/alpha/replicator").exists());

        ClusterManagementHelperMBean helper = SampleDataService.helper("db1");
        // A stopped slave replicator is flagged DIMINISHED; updating that fact leaves the rules whole.
        helper.clusterOnline("alpha");
        SampleDataService.stop("replicator", "db2");
        end = System.currentTimeMillis() + 60000;
        while (!"DIMINISHED".equals(helper.dataSourceGet("alpha", "db2").getAlertStatus().toString()))
        {
            assertTrue("not flagged in 60 s", System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
        // Gives the rules time to react to the changed fact before both logs are searched.
        Thread.sleep(10000);
        assertFalse((SampleDataService.log("db1") + SampleDataService.log("db2"))
                .contains("Failed to initialize data sources"));
        SampleDataService.startProgram("replicator", "db2");
        end = System.currentTimeMillis() + 60000;
        // Waits until db2's replicator is reported again, because the role changes below act on
        // it.
        while (!replicatorKnown(helper, "db2") && System.currentTimeMillis() < end)
            Thread.sleep(1000);

        helper.policyManagerSetMode("maintenance");
        helper.clusterOnline("alpha");
        // Takes the data source offline, makes it master, does the same for the replicator, then
        // brings both back online, leaving db1 and db2 both as masters.
        helper.dataSourceOffline("alpha", "db2", false);
        helper.dataSourceToMaster("alpha", "db2");
        helper.replicatorOffline("alpha", "db2");
        helper.replicatorToMaster("alpha", "db2");
        helper.replicatorOnline("alpha", "db2", false, true);
        helper.dataSourceOnline("alpha", "db2", false);
        helper.policyManagerSetMode("automatic");
        // The coordinator, whichever member it is, fences both.
        end = System.currentTimeMillis() + 60000;
        while (!(SampleDataService.log("db1") + SampleDataService.log("db2"))
                .contains("MULTIPLE MASTER REPLICATORS DETECTED: db1, db2"))
        {
            assertTrue("not fenced in 60 s", System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
        end = System.currentTimeMillis() + 30000;
        String state = null;
        while (!"SHUNNED".equals(state = helper.dataSourceGet("alpha", "db2").getState().toString())
                && System.currentTimeMillis() < end)
            Thread.sleep(500);
        assertEquals("SHUNNED", state);
    }

    /**
     * A null status and any exception from the status call both count as not known yet.
     */
    private static boolean replicatorKnown(ClusterManagementHelperMBean helper, String member)
    {
        try
        {
            return helper.replicatorStatus("alpha", member) != null;
        }
        catch (Exception stillImporting)
        {
            return false;
        }
    }
}
