/*
 * Starts db1 and db2 once for the class and reads their ServiceManager MBeans and db1's helper.
 * The test checks that db1 is ONLINE, that both managers list the same members and coordinator,
 * and that db1's replicator reports master and is named in db1's log. It then stops db2's manager,
 * waits for db1 to log a view holding only itself, restarts db2 and polls until db1 lists both
 * members again.
 */
package com.soltavex.tungsten.manager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * Starts the two managers of the sample data service as the README does and
 * checks that they form one group, import their replicators and see a member
 * leave and rejoin.
 */
public class ServiceManagerStartTest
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
    public void membersShareViewImportReplicatorAndRejoin() throws Exception
    {
        ServiceManagerMBean db1 = SampleDataService.manager("db1");
        ServiceManagerMBean db2 = SampleDataService.manager("db2");
        assertEquals("ONLINE", db1.getState());
        // Both key sets print as [db1, db2], so both managers hold the same member names in the
        // same order.
        assertEquals("[db1, db2]", db1.getClusterMemberMap().keySet().toString());
        assertEquals("[db1, db2]", db2.getClusterMemberMap().keySet().toString());
        assertEquals(db1.getClusterCoordinator(), db2.getClusterCoordinator());

        TungstenProperties status = SampleDataService.helper("db1")
                .replicatorStatus("alpha", "db1");
        assertEquals("master", status.getString("role"));
        assertTrue(SampleDataService.log("db1").contains("/alpha/db1/replicator"));

        // db1 sees db2 leave. Alone, it has no quorum and may restart itself.
        int mark = SampleDataService.log("db1").length();
        SampleDataService.stop("manager", "db2");
        SampleDataService.waitForLog("db1", "managers=[db1] others", 60000, mark);

        SampleDataService.startProgram("manager", "db2");
        // Polls once a second for up to 120 s; db1's MBean is fetched anew on each pass, and an
        // exception from a call made while db1 restarts is ignored so that polling goes on.
        long end = System.currentTimeMillis() + 120000;
        String members = "";
        while (!members.equals("[db1, db2]") && System.currentTimeMillis() < end)
        {
            Thread.sleep(1000);
            try
            {
                members = SampleDataService.manager("db1").getClusterMemberMap()
                        .keySet().toString();
            }
            catch (Exception restarting)
            {
            }
        }
        // If the deadline passed, members holds the last value read, or "" if every call failed.
        assertEquals("[db1, db2]", members);
    }
}
