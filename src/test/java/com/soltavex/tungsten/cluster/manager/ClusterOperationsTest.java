/*
 * Drives a two-member sample data service through the interactive client, sending command lines
 * and checking the text replies. The class setup starts db1 and db2 and opens one client that
 * every test shares. It then moves the client to db1's helper and brings both data sources and
 * replicators online; the teardown stops all processes. Tests run in name order, so t1 through t4
 * each see the state the earlier ones leave behind.
 */
package com.soltavex.tungsten.cluster.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.soltavex.tungsten.SampleDataService;
import com.soltavex.tungsten.manager.client.ClusterManagerClient;

/**
 * Runs the replicator, service script, probe, diagnostic and configuration
 * operations from the interactive client on the sample data service. The
 * service script test restarts a replicator, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClusterOperationsTest
{
    /**
     * Created once in start and shared by every test in the class.
     */
    private static ClusterManagerClient client;

    @BeforeClass
    public static void start() throws Exception
    {
        SampleDataService.start("db1", "db2");
        client = SampleDataService.client();
        run("cd /alpha/db1/manager/ClusterManagementHelper");
        for (String ds : new String[]{"db1", "db2"})
        {
            run("dataSourceOnline alpha " + ds + " false");
            run("replicatorOnline alpha " + ds + " false true");
        }
    }

    @AfterClass
    public static void stop() throws Exception
    {
        SampleDataService.stopAll();
    }

    private static String run(String line)
    {
        return client.run(line);
    }

    @Test
    public void t1HeartbeatAndReplicatorControl() throws Exception
    {
        assertTrue(run("clusterHeartbeat alpha hb1").contains("heartbeat 'hb1' stored at seqno"));
        // The trimmed reply of the flush is used as the sequence number that db2 must reach.
        String seqno = run("replicatorFlush alpha db1").trim();
        assertTrue(run("replicatorWaitForAppliedSequenceNumber alpha db2 " + seqno + " 20")
                .contains("CAUGHT UP"));
        assertEquals("Replicator 'db2' is now OFFLINE", run("replicatorOffline alpha db2"));
        // With db2's replicator OFFLINE, the heartbeat is refused and the reason comes back as
        // reply text.
        assertTrue(run("replicatorHeartbeat alpha db2 hb2").contains("an ONLINE master is required"));
        assertEquals("Replicator 'db2' is now ONLINE", run("replicatorOnline alpha db2 false true"));
        assertTrue(run("replicatorProperties alpha db2 rmi_port").contains("replicator.rmi_port"));
        // An unknown service name yields a reply starting with ERROR: rather than a thrown
        // exception.
        assertTrue(run("clusterHeartbeat nosuch hb3").startsWith("ERROR: "));
    }

    @Test
    public void t2ProbesPropertiesCommandsAndDiagnostics() throws Exception
    {
        assertEquals("true", run("dataSourcePing db1 5").trim());
        assertTrue(run("dataSourcePing nosuch 5").contains("not found"));
        assertEquals("true", run("pingMember db2 5000").trim());
        assertTrue(run("managerSetProperty db2 policy.liveness.samplePeriodSecs 7")
                .startsWith("PROPERTY CHANGED"));
        // An unknown property key is likewise reported in the reply text.
        assertTrue(run("managerGetProperty db2 no.such.key").startsWith("ERROR: "));
        assertTrue(run("executeOSCommand db2 hostname").contains("exit code: 0"));
        assertTrue(run("systemStatus db2 false").contains("db2 memory info"));
        assertTrue(run("trackRequest db2 1 1").contains("TRACKING FOR REQUEST(1, 1)"));
    }

    @Test
    public void t3ConfigurationSync() throws Exception
    {
        assertEquals("Cluster configuration has been synchronized", run("clusterConfigSync"));
    }

    @Test
    public void t3bConfigurationActions() throws Exception
    {
        run("createCompositeDataService gamma");
        run("createCompositeDataSource gamma alpha slave");
        assertTrue(run("dataSourceGetMap gamma").contains("isComposite=true"));
        assertEquals("DataSource 'alpha' was removed", run("dropCompositeDataSource gamma alpha"));
        assertTrue(run("dataSourceRemove alpha nosuch").contains("not found"));
    }

    @Test
    public void t4ServiceScripts() throws Exception
    {
        assertTrue(run("clusterServiceCommand db2/replicator restart").contains("replicator db2 started"));
        assertTrue(run("clusterServiceCommand db2/nosuch start").contains("no such directory entry"));
        // The pause gives the restarted replicator time to come up before it is stopped; the reply
        // to the stop is not checked.
        Thread.sleep(3000);
        run("clusterServiceCommand db2/replicator stop");
    }
}
