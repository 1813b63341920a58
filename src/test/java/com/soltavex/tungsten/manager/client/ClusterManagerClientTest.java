/*
 * Checks the cluster manager client's command lines against the sample data service of db1 and
 * db2, which is started once before the tests and stopped after all of them. One test shows that a
 * directory change made with cd stays with the client that made it, while a fresh client still
 * starts at /, and that an unknown command comes back as text starting with "ERROR: " instead of
 * throwing. The other runs sleep operations in the background with a trailing & and checks how job
 * IDs are handed out, listed, waited for with fg and cancelled.
 */
package com.soltavex.tungsten.manager.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;

/**
 * Runs client lines against the sample managers: each client moves in its
 * own directory session and runs helper operations by path.
 */
public class ClusterManagerClientTest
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
    public void linesRunInTheClientsOwnSession() throws Exception
    {
        ClusterManagerClient client = SampleDataService.client();
        assertEquals("/alpha/db1/manager/ClusterManagementHelper/",
                client.run("cd /alpha/db1/manager/ClusterManagementHelper"));
        // After the cd, a bare operation name resolves against the current directory, so no path
        // is needed.
        assertEquals("db1", client.run("clusterGetMemberName"));
        // A second client from SampleDataService.client() has its own session, which is still at
        // the root.
        assertEquals("/", SampleDataService.client().run("pwd"));
        assertTrue(client.run("nosuchcommand").startsWith("ERROR: "));
    }

    @Test
    public void backgroundJobsAreListedWaitedForAndCancelled() throws Exception
    {
        ClusterManagerClient client = SampleDataService.client();
        String sleep = "/alpha/db1/manager/ClusterManagementHelper/sleep ";
        // A background line returns its job ID in brackets: the first job gets 1, the second 2.
        assertTrue(client.run(sleep + "1000 &").startsWith("[1] "));
        assertTrue(client.run(sleep + "60000 &").startsWith("[2] "));
        assertTrue(client.run("jobs").contains("[2] "));
        // fg waits for job 1's 1000 ms sleep to end and returns the operation's result.
        assertEquals("SLEPT 1000 milliseconds", client.run("fg 1"));
        // A finished job's ID is free again; job 2 keeps its own.
        assertTrue(client.run(sleep + "1000 &").startsWith("[1] "));
        assertEquals("SLEPT 1000 milliseconds", client.run("fg 1"));
        client.run("cancel 2");
        // With job 2 cancelled and job 1 already waited for, no job is left and jobs returns the
        // empty string.
        assertEquals("", client.run("jobs"));
        // fg of a job ID that does not exist returns "" rather than an error text.
        assertEquals("", client.run("fg 9"));
        // The sleep operations were named by full path, so the session never left the root.
        assertEquals("/", client.run("pwd"));
    }
}
