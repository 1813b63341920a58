package com.soltavex.tungsten;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.management.remote.JMXConnector;

import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.cluster.manager.ClusterManagementHelperMBean;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;

/**
 * Starts members of the sample data service (conf/) for tests, as the README
 * does: bin/replicator and bin/manager, in target/test-run.
 */
public class SampleDataService
{
    public static final File                 RUN       = new File(
                                                               "target/test-run")
                                                               .getAbsoluteFile();
    private static final Map<String, Process> processes = new LinkedHashMap<String, Process>();

    /** Starts the replicators, then the managers, and waits until each is ONLINE. */
    public static synchronized void start(String... members) throws Exception
    {
        for (String member : members)
            startProgram("replicator", member);
        for (String member : members)
            startProgram("manager", member);
        for (String member : members)
            waitForLog(member, "is now in state 'ONLINE'", 120000);
    }

    public static synchronized void startProgram(String program, String member)
            throws Exception
    {
        if (processes.isEmpty())
            deleteTree(RUN);
        RUN.mkdirs();
        ProcessBuilder pb = new ProcessBuilder("bin/" + program, member);
        pb.environment().put("TUNGSTEN_RUN", RUN.getPath());
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(RUN, program + "-" + member + ".out"));
        processes.put(program + "/" + member, pb.start());
    }

    /** Stops one program of a member, e.g. stop("manager", "db2"). */
    public static synchronized void stop(String program, String member)
            throws Exception
    {
        Process p = processes.remove(program + "/" + member);
        if (p != null)
        {
            p.destroy();
            p.waitFor();
        }
    }

    public static synchronized void stopAll() throws Exception
    {
        for (String key : processes.keySet().toArray(new String[0]))
            stop(key.split("/")[0], key.split("/")[1]);
    }

    public static String log(String member) throws Exception
    {
        File log = new File(RUN, member + "/logs/manager.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    public static void waitForLog(String member, String text, long timeoutMs)
            throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!log(member).contains(text))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(String.format(
                        "%s did not log '%s' in %d ms", member, text, timeoutMs));
            Thread.sleep(250);
        }
    }

    /** The ServiceManager MBean of a running member, over JMX. */
    public static ServiceManagerMBean manager(String member) throws Exception
    {
        JMXConnector connector = JmxManager.getRMIConnector(member, 9997,
                "manager");
        return (ServiceManagerMBean) JmxManager.getMBeanProxy(connector,
                com.soltavex.tungsten.manager.core.ServiceManager.class, false);
    }

    /** The ClusterManagementHelper MBean of a running member, over JMX. */
    public static ClusterManagementHelperMBean helper(String member)
            throws Exception
    {
        JMXConnector connector = JmxManager.getRMIConnector(member, 9997,
                "manager");
        return (ClusterManagementHelperMBean) JmxManager.getMBeanProxy(
                connector, ClusterManagementHelper.class, false);
    }

    private static void deleteTree(File f)
    {
        File[] children = f.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        f.delete();
    }
}
