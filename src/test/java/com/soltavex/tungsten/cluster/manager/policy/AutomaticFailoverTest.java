/*
 * Prepares db1 and db2 with their extractor port setting changed, and db1's checker port changed,
 * before starting them, so that db1's database server is not reached. In maintenance mode the test
 * waits 15 s and checks that db1 is still an ONLINE master. After switching to automatic, it waits
 * for either member's log to report the failover, then polls until db2 is an ONLINE master whose
 * replicator role is master.
 */
package com.soltavex.tungsten.cluster.manager.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;
import com.soltavex.tungsten.cluster.manager.ClusterManagementHelperMBean;
import com.soltavex.tungsten.common.cluster.resource.DataSource;

/**
 * The shipped rules with db1's database server unreachable (its checker and
 * the managers' ping use a port where nothing listens): nothing is promoted in
 * MAINTENANCE, db2 is promoted once the mode is AUTOMATIC.
 */
public class AutomaticFailoverTest
{
    /**
     * The edit appends 9, so this line becomes port 33069, the same number written into db1's
     * checker file.
     */
    private static final String PING = "replicator.extractor.dbms.port=3306";
    private static final String STATIC = "tungsten-replicator/conf/static-alpha.properties";

    @After
    public void tearDown() throws Exception
    {
        SampleDataService.stopAll();
    }

    @Test
    public void failoverOnlyInAutomatic() throws Exception
    {
        for (String m : new String[]{"db1", "db2"})
        {
            SampleDataService.prepare(m);
            SampleDataService.edit(m, STATIC, PING, PING + "9");
        }
        SampleDataService.edit("db1", "tungsten-monitor/checker.mysql.properties",
                "3306", "33069");
        SampleDataService.start("db1", "db2");
        ClusterManagementHelperMBean helper = SampleDataService.helper("db1");
        helper.policyManagerSetMode("maintenance");
        helper.clusterOnline("alpha");
        helper.allReplicatorsOnline();
        // A fixed pause long enough for the rules to act if they were going to; the test does not
        // wait on any event here.
        Thread.sleep(15000);
        assertEquals("master", helper.dataSourceGet("alpha", "db1").getRole());
        assertEquals("ONLINE", helper.dataSourceGet("alpha", "db1").getState().toString());

        helper.policyManagerSetMode("automatic");
        // The coordinator, whichever member it is, runs the failover.
        long end = System.currentTimeMillis() + 60000;
        while (!(SampleDataService.log("db1") + SampleDataService.log("db2"))
                .contains("COORDINATING FAILOVER OF 'db1@alpha'"))
        {
            assertTrue("no failover in 60 s", System.currentTimeMillis() < end);
            Thread.sleep(500);
        }
        end = System.currentTimeMillis() + 60000;
        // db2 is read again on each pass, so the loop sees its latest role and state.
        DataSource db2 = helper.dataSourceGet("alpha", "db2");
        while (!("master".equals(db2.getRole()) && "ONLINE".equals(db2.getState().toString()))
                && System.currentTimeMillis() < end)
        {
            Thread.sleep(1000);
            db2 = helper.dataSourceGet("alpha", "db2");
        }
        assertEquals("master", db2.getRole());
        assertEquals("ONLINE", db2.getState().toString());
        assertEquals("master", helper.replicatorGetRole("alpha", "db2"));
    }
}
