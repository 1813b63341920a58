/*
 * Captures what each parser's main method prints to standard output and checks that the text
 * contains the expected fragments: a successful parse and an error message. The run helper
 * replaces System.out with an in-memory stream for one main call, then restores it in a finally
 * block, so later tests print normally even if a main throws.
 */
package com.soltavex.tungsten;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.soltavex.tungsten.cluster.manager.DataServiceState;
import com.soltavex.tungsten.manager.common.ClusterManagementURL;
import com.soltavex.tungsten.manager.service.ClusterAPICommand;

/**
 * Runs the three parser self-tests (their main methods) and checks what they
 * print.
 */
public class ParserMainsTest
{
    /**
     * Returns everything written to System.out while main.run() executed, decoded with the
     * platform default charset.
     */
    private static String run(Runnable main)
    {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try
        {
            main.run();
        }
        finally
        {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    public void clusterAPICommand()
    {
        String out = run(() -> ClusterAPICommand.main(new String[0]));
        assertTrue(out, out.contains("GET control\n{\n  sj,\n  db1,\n  offline\n}"));
        assertTrue(out, out.contains("Expected root context '/manager' not found."));
    }

    @Test
    public void clusterManagementURL()
    {
        String out = run(() -> ClusterManagementURL.main(new String[0]));
        assertTrue(out, out.contains("operation=updateDs"));
        assertTrue(out, out.contains("\turl=jdbc:mysql://s1/adminDb\n"));
        assertTrue(out, out.contains("Unable to parse url because:Invalid URL resource://admin/s1/router."));
    }

    @Test
    public void dataServiceState()
    {
        assertTrue(run(() -> DataServiceState.main(new String[0])).startsWith(
                "UNDEFINED: nyc"));
    }
}
