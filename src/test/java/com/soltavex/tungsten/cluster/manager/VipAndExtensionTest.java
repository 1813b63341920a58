/*
 * Starts db1 and db2 once for the class and works through db1's helper MBean, reading the files
 * the sample scripts leave in db1's run folder to see what they did. One test switches the VIP
 * setting on, binds, checks the recorded binding and the enabled flag, then releases and checks
 * that both are gone. The other sends a failover event, runs an extension directly, and then
 * matches the combined events.log.
 */
package com.soltavex.tungsten.cluster.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;
import com.soltavex.tungsten.cluster.manager.event.ClusterMonitoringEvent;
import com.soltavex.tungsten.cluster.manager.event.ClusterMonitoringEventLevel;
import com.soltavex.tungsten.common.cluster.resource.DataSource;

/**
 * Binds and releases the sample's virtual IP through bin/vip (the stand-in
 * records it in the member's vip.bound), and runs the sample extension
 * bin/on-event from handleEvent and executeExtension (it logs to events.log).
 */
public class VipAndExtensionTest
{
    /**
     * db1's folder under target/test-run, where vip.bound and events.log are read.
     */
    private static final File DB1 = new File(SampleDataService.RUN, "db1");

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

    private static String read(String name) throws Exception
    {
        return new String(Files.readAllBytes(new File(DB1, name).toPath()));
    }

    @Test
    public void bindCheckAndReleaseVip() throws Exception
    {
        ClusterManagementHelperMBean helper = SampleDataService.helper("db1");
        // The VIP setting is switched on at runtime over JMX before the bind is attempted.
        SampleDataService.manager("db1").managerSetProperty("vip.isEnabled", "true");
        assertTrue(helper.dataSourceVIPBind("alpha", "db1").startsWith("bound"));
        assertEquals("eth0:0 10.0.0.100 255.255.255.0\n", read("vip.bound"));
        assertTrue(helper.dataSourceVIPIsEnabled("alpha", "db1"));
        helper.dataSourceVIPRelease("alpha", "db1",
                helper.dataSourceStatus("alpha", "db1"), false);
        assertFalse(new File(DB1, "vip.bound").exists());
        assertFalse(helper.dataSourceVIPIsEnabled("alpha", "db1"));
    }

    @Test
    public void eventAndExtensionRunSampleScript() throws Exception
    {
        ClusterManagementHelperMBean helper = SampleDataService.helper("db1");
        DataSource db1 = new DataSource(helper.dataSourceStatus("alpha", "db1"));
        DataSource db2 = new DataSource(helper.dataSourceStatus("alpha", "db2"));
        assertEquals("SUCCESS", helper.handleEvent(ClusterMonitoringEvent
                .createFailoverEvent(ClusterMonitoringEventLevel.INFO, "test",
                        db1, db2)));
        assertEquals("logged: onRecovery db2\n", helper.executeExtension(
                "db1", "extension", "event", "onRecovery", new String[]{"db2"}));
        String log = read("events.log");
        // The pattern expects the failover line before the onRecovery line, so it also checks the
        // order of the two calls; the bracketed part and the two \w+ words are matched loosely.
        assertTrue(log, log.matches("onFailover \\[.*\\] INFO onFailover alpha DATASOURCE db1 master \\w+ db2 slave \\w+ \"test\"\nonRecovery db2\n"));
    }
}
