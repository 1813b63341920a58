/*
 * Loads checkers from the sample monitor configuration in the steps load() takes (class named in
 * the property file, its properties applied, monitor config set, prepare) and runs one check at a
 * time. It expects ONLINE from the MySQL and PostgreSQL WAL checkers while the databases run and
 * STOPPED once they point at port 1, and from both replicator checkers the name db1 and role
 * master while db1's replicator runs, then STOPPED with role UNDEFINED after it stops. The
 * monitor.conf system property is set for the whole class and cleared at the end.
 */
package com.soltavex.tungsten.monitor.checkers;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.monitor.Config;
import com.soltavex.tungsten.monitor.Monitor;

/**
 * Runs the sample monitor's checkers (conf/db1/tungsten-monitor) against MariaDB and PostgreSQL
 * (bin/start-databases) and the replicator stand-in of db1, and against nothing.
 */
public class MonitorCheckersTest
{
    private static final String CONF = "conf/db1/tungsten-monitor";

    @BeforeClass
    public static void setUp()
    {
        // Points the monitor at CONF for every test; tearDown clears it again so other test
        // classes do not see it.
        System.setProperty("monitor.conf", CONF);
    }

    @AfterClass
    public static void tearDown() throws Exception
    {
        System.clearProperty("monitor.conf");
        SampleDataService.stopAll();
    }

    /** Loads a checker as Monitor does, from checker.name.properties. */
    private static Checker load(String name) throws Exception
    {
        TungstenProperties props = new Monitor().loadConfig(CONF + "/checker."
                + name + ".properties");
        // The checker class is named by the "class" key and created with its no-argument
        // constructor before the file's properties are applied to it.
        Checker checker = (Checker) Class.forName(props.getString("class"))
                .newInstance();
        props.applyProperties(checker, true);
        checker.setMonitorConfig(new Config(CONF, false));
        checker.prepare();
        return checker;
    }

    private static ClusterResourceNotification check(Checker checker)
            throws Exception
    {
        // Only the first notification of each check is used.
        return checker.check().get(0);
    }

    @Test
    public void mysqlCheckerReportsOnlineThenStopped() throws Exception
    {
        JDBCMySQLDatabaseServerChecker checker = (JDBCMySQLDatabaseServerChecker) load("mysql");
        assertEquals(ResourceState.ONLINE, check(checker).getResourceState());
        // Each checker runs the query file's text, not only the first in the JVM.
        JDBCMySQLDatabaseServerChecker second = (JDBCMySQLDatabaseServerChecker) load("mysql");
        check(second);
        assertEquals("show slave status", second.getQuery());
        // At port 1 the test expects no server, so the check reports STOPPED instead of throwing.
        checker.setPort(1);
        assertEquals(ResourceState.STOPPED, check(checker).getResourceState());
    }

    @Test
    public void pgWalCheckerReportsOnlineThenStopped() throws Exception
    {
        PGWALChecker checker = (PGWALChecker) load("pgwal");
        assertEquals(ResourceState.ONLINE, check(checker).getResourceState());
        // The open connection is dropped before the URL changes, so the next check has to connect
        // to port 1.
        checker.disconnect();
        checker.setUrl("jdbc:postgresql://127.0.0.1:1/tungsten");
        assertEquals(ResourceState.STOPPED, check(checker).getResourceState());
    }

    @Test
    public void replicatorCheckersReportRoleThenStopped() throws Exception
    {
        SampleDataService.startProgram("replicator", "db1");
        for (String name : new String[]{"replicator", "replicatoross"})
        {
            Checker checker = load(name);
            // The replicator may still be starting, so each checker is checked again every 500 ms
            // for up to 30 s while it reports STOPPED; after the deadline the assertions run on
            // the last notification.
            long end = System.currentTimeMillis() + 30000;
            ClusterResourceNotification n = check(checker);
            while (n.getResourceState() == ResourceState.STOPPED
                    && System.currentTimeMillis() < end)
            {
                Thread.sleep(500);
                n = check(checker);
            }
            assertEquals("db1", n.getResourceName());
            assertEquals("master", n.getResourceProps().getString("role"));
        }
        SampleDataService.stop("replicator", "db1");
        // A newly loaded checker is used once the replicator has stopped.
        ClusterResourceNotification n = check(load("replicator"));
        assertEquals(ResourceState.STOPPED, n.getResourceState());
        assertEquals("UNDEFINED", n.getResourceProps().getString("role"));
    }
}
