package com.soltavex.tungsten.cluster.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * Queues a data source as the rule consequences do and checks the CSV rows
 * under soltavex.root, and that a metric's stop file keeps that metric out.
 */
public class ClusterInstrumentationTest
{
    @Test
    public void writesQueuedDataSourceUnlessMetricStopped() throws Exception
    {
        File root = Files.createTempDirectory("instrumentation").toFile();
        System.setProperty("soltavex.root", root.getPath());
        System.setProperty("manager.hostname", "db1");
        new File(root, "monitoring").mkdirs();
        new File(root, "monitoring/.stop.tungsten.alpha.datasource").createNewFile();

        TungstenProperties props = new TungstenProperties();
        props.setString("name", "db1");
        props.setString("host", "db1");
        props.setString("dataServiceName", "alpha");
        props.setString("role", "master");
        props.setString("state", "ONLINE");
        // Twice: the second row comes after the first one's datasource step.
        for (int i = 0; i < 2; i++)
            ClusterInstrumentation.getInstance().queueResource(new DataSource(props));

        File dir = new File(root, "monitoring/db1/tungsten/alpha");
        File current = new File(dir, "resource/current");
        long end = System.currentTimeMillis() + 10000;
        String rows = "";
        while (rows.split("\n").length < 2 && System.currentTimeMillis() < end)
        {
            Thread.sleep(100);
            rows = current.exists() ? new String(Files.readAllBytes(current.toPath())) : "";
        }
        assertTrue(rows, rows.matches("(\\d+,db1,DATASOURCE,ONLINE\n){2}"));
        assertFalse(new File(dir, "datasource").exists());
    }
}
