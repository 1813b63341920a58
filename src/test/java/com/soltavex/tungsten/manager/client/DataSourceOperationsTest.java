/*
 * Drives data source and data service operations through one shared client session, and partly
 * through the REST API on db1 port 8090, against the sample service with db1 as master and db2 as
 * slave. The tests share cluster state, and the NAME_ASCENDING order makes them run as a, b, c, d,
 * so each starts from what the one before left: db1 master, db2 an ONLINE slave with its
 * replicator ONLINE. Setup changes into the ClusterManagementHelper directory once, so later lines
 * name operations without a path, and waitFor polls clusterStatus until a change has taken effect.
 */
package com.soltavex.tungsten.manager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.soltavex.tungsten.SampleDataService;

/**
 * Data source and data service operations of issue 12 run by directory path
 * from the client (and the REST API where it offers them) on db1 and db2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DataSourceOperationsTest
{
    /**
     * Static so that one session, and the directory set in start(), carries over from one test
     * method to the next.
     */
    private static ClusterManagerClient client;

    @BeforeClass
    public static void start() throws Exception
    {
        SampleDataService.start("db1", "db2");
        client = SampleDataService.client();
        // Every later run() line relies on this directory, including the pwd check at the end of
        // b_dataSourceAndServiceStates.
        run("cd /alpha/db1/manager/ClusterManagementHelper");
        // The cluster is brought online and the slave replicator awaited before any test, since
        // a_statusAndLs expects both data sources ONLINE.
        run("clusterOnline alpha");
        waitFor("REPLICATOR(role=slave, state=ONLINE)");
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

    private static void waitFor(String text) throws Exception
    {
        // Polls once a second for at most 60 seconds; past the deadline the assertion fails with
        // the missing text as its message.
        long end = System.currentTimeMillis() + 60000;
        while (!run("clusterStatus alpha false").contains(text))
        {
            assertTrue("no '" + text + "'", System.currentTimeMillis() < end);
            Thread.sleep(1000);
        }
    }

    /**
     * Returns the HTTP status code, a space and the body, e.g. "500 ..." for a missing data
     * source; for codes of 400 and above the body is read from the error stream, because
     * getInputStream throws for those.
     */
    private static String rest(String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://db1:8090/api/v1/" + path).openConnection();
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c
                .getErrorStream();
        return c.getResponseCode() + " " + new String(in.readAllBytes());
    }

    @Test
    public void a_statusAndLs() throws Exception
    {
        String status = run("clusterStatus alpha false");
        assertTrue(status, status.contains("db1(master:ONLINE")
                && status.contains("db2(slave:ONLINE"));
        assertTrue(run("dataSourceStatus alpha db2").contains("slave"));
        assertTrue(run("replicatorStatus alpha db2").contains("thl://db1/"));
        assertTrue(run("ls /alpha").contains("db2/"));
        assertTrue(rest("status/alpha").startsWith("200"));
        // A data source that does not exist gives status 500 with the error text in the body.
        String missing = rest("status/alpha/nosuch");
        assertTrue(missing, missing.startsWith("500")
                && missing.contains("COULD NOT FIND DATA SOURCE 'nosuch@alpha'"));
    }

    @Test
    public void b_dataSourceAndServiceStates() throws Exception
    {
        // Walks db2 through SHUNNED, welcomed back to OFFLINE, FAILED and welcomed again; a
        // further welcome of the now OFFLINE data source is refused.
        assertTrue(run("dataSourceShun alpha db2 db2 test false").contains("SHUNNED"));
        assertTrue(run("dataSourceWelcome alpha db2 false false").contains("OFFLINE"));
        assertTrue(run("dataSourceFail alpha db2 test false").contains("FAILED"));
        assertTrue(run("dataSourceWelcome alpha db2 false false").contains("OFFLINE"));
        String wrongState = run("dataSourceWelcome alpha db2 false false");
        assertTrue(wrongState, wrongState.contains("cannot be welcomed"));
        // An alert is raised and db2 brought ONLINE again, so later tests find it as they expect.
        assertTrue(run("dataSourceAlert alpha db2 WARN test").contains("WARN"));
        assertTrue(run("dataSourceOnline alpha db2 false").contains("ONLINE"));
        assertTrue(run("dataSourceOffline alpha nosuch false").contains(
                "Could not get status for 'alpha@nosuch'"));
        // After the whole cluster goes offline and online, the slave replicator is awaited before
        // the next command relies on it.
        assertTrue(run("clusterOffline alpha").contains("The cluster is now OFFLINE"));
        assertTrue(run("clusterOnline alpha").contains("The cluster is now ONLINE"));
        waitFor("REPLICATOR(role=slave, state=ONLINE)");
        assertTrue(run("clusterFlush").contains("synchronized with database"));
        assertTrue(run("clusterCheck tungsten.heartbeat 100").contains("issued"));
        // A row count that is not a number comes back as the NumberFormatException text in the
        // result instead of failing the call.
        String badRows = run("clusterCheck tungsten.heartbeat x");
        assertTrue(badRows, badRows.contains("For input string: \"x\""));
        // None of the commands above changed the session directory.
        assertTrue(run("pwd").endsWith("ClusterManagementHelper/"));
    }

    @Test
    public void c_switchAndRoles() throws Exception
    {
        // A failed switch rolls back: the master and its slave are ONLINE again.
        run("trace manager/switch/3 true");
        // While the manager/switch/3 trace is on, the switch to db2 is reported ROLLED BACK; the
        // trace is turned off before the real switches.
        assertTrue(run("switchPrimary db2 false null").contains("ROLLED BACK"));
        run("trace manager/switch/3 false");
        waitFor("db2(slave:ONLINE");
        waitFor("REPLICATOR(role=slave, state=ONLINE)");
        // A switch returns the new master's name; with target null the next line moves the master
        // from db2 back to the other member, db1.
        assertEquals("db2", run("switchPrimary db2 false null"));
        waitFor("REPLICATOR(role=slave, state=ONLINE)");
        assertEquals("db1", run("switchPrimary null false null"));
        waitFor("REPLICATOR(role=slave, state=ONLINE)");
        // Switching to the data source that is already master is refused.
        assertTrue(run("switchPrimary db1 false null").contains("already the master"));
        // REST promote switches too; promoting db2 then db1 leaves db1 master, which
        // d_recoverBackupRestoreArchive relies on.
        assertTrue(rest("control/alpha/db2/promote").contains("role= master"));
        waitFor("REPLICATOR(role=slave, state=ONLINE)");
        assertTrue(rest("control/alpha/db1/promote").contains("role= master"));
        waitFor("REPLICATOR(role=slave, state=ONLINE)");
        // A role change to relay needs the data source OFFLINE first, so db2 is taken offline,
        // made relay, made slave again and brought back ONLINE.
        assertTrue(run("dataSourceToRelay alpha db2").contains("must be OFFLINE"));
        run("dataSourceOffline alpha db2 false");
        assertTrue(run("dataSourceToRelay alpha db2").contains("role 'relay'"));
        assertTrue(run("dataSourceToSlave alpha db2").contains("role 'slave'"));
        run("dataSourceOnline alpha db2 false");
    }

    @Test
    public void d_recoverBackupRestoreArchive() throws Exception
    {
        // db2 is shunned first so that recover has a data source to bring back, after which its
        // replicator is awaited.
        run("dataSourceShun alpha db2 db2 test false");
        assertTrue(run("dataSourceRecover alpha db2 false false").contains("SUCCESSFUL"));
        waitFor("REPLICATOR(role=slave, state=ONLINE)");
        assertTrue(run("dataSourceBackup alpha db2").contains("succeeded"));
        assertTrue(run("dataSourceRestore alpha db2").contains("RESTORED SUCCESSFULLY"));
        // Backing up a data source that is not in the service is refused.
        assertTrue(run("dataSourceBackup alpha nosuch").contains("not a part of the cluster"));
        assertTrue(run("dataSourceSetArchive alpha db2").contains("is now an ARCHIVE"));
        assertTrue(run("dataSourceClearArchive alpha db2").contains("no longer"));
        // Archive is only allowed on a slave; db1 is master here because c_switchAndRoles ended
        // with db1 promoted.
        assertTrue(run("dataSourceSetArchive alpha db1").contains("Only a slave"));
    }
}
