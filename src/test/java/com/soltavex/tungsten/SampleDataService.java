package com.soltavex.tungsten;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.management.remote.JMXConnector;

import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.cluster.manager.ClusterManagementHelperMBean;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.manager.client.ClusterManagerClient;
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
    private static final Set<String>          prepared  = new HashSet<String>();

    /** Starts the replicators, then the managers, and waits until each is ONLINE. */
    public static synchronized void start(String... members) throws Exception
    {
        for (String member : members)
            startProgram("replicator", member);
        for (String member : members)
            startProgram("manager", member);
        for (String member : members)
        {
            waitForLog(member, "is now in state 'ONLINE'", 120000);
            // The helper MBean is prepared by the rules' policy manager thread.
            // A member still waiting for the coordinator's configuration sync (it
            // waits without a timeout) gets the flush that an operator would ask
            // for; only the coordinator acts on it.
            if (log(member).contains("Using EnterprisePolicyManager"))
            {
                try
                {
                    waitForLog(member, "EnterprisePolicyManager is now running", 60000);
                }
                catch (AssertionError waiting)
                {
                    for (String m : members)
                        manager(m).flushConfiguration();
                    waitForLog(member, "EnterprisePolicyManager is now running", 120000);
                }
            }
        }
        waitUntilSteady(members);
    }

    /**
     * Waits until every member has been ONLINE, with its peer in its view, for
     * 10 s in a row: a manager that finds its membership invalid restarts.
     */
    private static void waitUntilSteady(String... members) throws Exception
    {
        long end = System.currentTimeMillis() + 180000;
        long steadySince = System.currentTimeMillis();
        while (System.currentTimeMillis() - steadySince < 10000)
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the members did not settle in 180 s");
            Thread.sleep(1000);
            for (String member : members)
            {
                try
                {
                    ServiceManagerMBean manager = manager(member);
                    if (!"ONLINE".equals(manager.getState())
                            || manager.getClusterMemberMap().size() < Math
                                    .min(members.length, 2))
                        steadySince = System.currentTimeMillis();
                }
                catch (Exception restarting)
                {
                    steadySince = System.currentTimeMillis();
                }
            }
        }
    }

    public static synchronized void startProgram(String program, String member)
            throws Exception
    {
        if (processes.isEmpty() && prepared.isEmpty())
            deleteTree(RUN);
        RUN.mkdirs();
        ProcessBuilder pb = new ProcessBuilder("bin/" + program, member);
        pb.environment().put("TUNGSTEN_RUN", RUN.getPath());
        pb.redirectErrorStream(true);
        pb.redirectOutput(new File(RUN, program + "-" + member + ".out"));
        processes.put(program + "/" + member, pb.start());
    }

    /**
     * Copies conf/<member> to the member's run folder before it starts, as the
     * start scripts do, so that a test can change its settings first.
     */
    public static synchronized void prepare(String member) throws Exception
    {
        if (processes.isEmpty() && prepared.isEmpty())
            deleteTree(RUN);
        RUN.mkdirs();
        new ProcessBuilder("cp", "-r", "conf/" + member,
                new File(RUN, member).getPath()).inheritIO().start().waitFor();
        prepared.add(member);
    }

    /** Replaces text in a file of a prepared member, e.g. a property line. */
    public static void edit(String member, String file, String from, String to)
            throws Exception
    {
        File f = new File(new File(RUN, member), file);
        String text = new String(Files.readAllBytes(f.toPath()));
        if (!text.contains(from))
            throw new AssertionError(f + " does not contain " + from);
        Files.write(f.toPath(), text.replace(from, to).getBytes());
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
        // Programs that the service scripts started again run outside the map:
        // every process whose command line names the run folder is ended.
        ProcessHandle[] left = ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().orElse("").contains(RUN.getPath()))
                .toArray(ProcessHandle[]::new);
        for (ProcessHandle p : left)
            p.destroy();
        for (ProcessHandle p : left)
        {
            p.onExit().completeOnTimeout(p, 30, java.util.concurrent.TimeUnit.SECONDS).join();
            p.destroyForcibly();
        }
        prepared.clear();
    }

    public static String log(String member) throws Exception
    {
        File log = new File(RUN, member + "/logs/manager.log");
        return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
    }

    public static void waitForLog(String member, String text, long timeoutMs)
            throws Exception
    {
        waitForLog(member, text, timeoutMs, 0);
    }

    /** Waits for the text to appear in the log after its first 'from' characters. */
    public static void waitForLog(String member, String text, long timeoutMs,
            int from) throws Exception
    {
        long end = System.currentTimeMillis() + timeoutMs;
        String log;
        while ((log = log(member)).indexOf(text, from) < 0)
        {
            if (System.currentTimeMillis() > end)
            {
                String[] lines = log.split("\n");
                StringBuilder tail = new StringBuilder();
                for (int i = Math.max(0, lines.length - 15); i < lines.length; i++)
                    tail.append("\n  ").append(lines[i], 0, Math.min(lines[i].length(), 200));
                throw new AssertionError(String.format(
                        "%s did not log '%s' in %d ms; its log ends:%s", member,
                        text, timeoutMs, tail));
            }
            Thread.sleep(250);
        }
    }

    /** The ServiceManager MBean of a running member, over JMX. */
    public static ServiceManagerMBean manager(String member) throws Exception
    {
        return (ServiceManagerMBean) JmxManager.getMBeanProxy(connect(member),
                com.soltavex.tungsten.manager.core.ServiceManager.class, false);
    }

    /** The ClusterManagementHelper MBean of a running member, over JMX. */
    public static ClusterManagementHelperMBean helper(String member)
            throws Exception
    {
        return (ClusterManagementHelperMBean) JmxManager.getMBeanProxy(
                connect(member), ClusterManagementHelper.class, false);
    }

    /** Connects to a member's JMX server, waiting while the member restarts. */
    private static JMXConnector connect(String member) throws Exception
    {
        long end = System.currentTimeMillis() + 60000;
        while (true)
        {
            try
            {
                return JmxManager.getRMIConnector(member, 9997, "manager");
            }
            catch (RuntimeException restarting)
            {
                if (System.currentTimeMillis() > end)
                    throw restarting;
                Thread.sleep(1000);
            }
        }
    }

    /** An interactive client connected to db1, as bin/client builds it. */
    public static ClusterManagerClient client() throws Exception
    {
        System.setProperty("cluster.home",
                new File(RUN, "db1/cluster-home").getPath());
        ServiceManagerMBean manager = manager("db1");
        ClusterManagementHelper helper = new ClusterManagementHelper(manager,
                manager.open(new TungstenProperties()), true);
        helper.prepare();
        return new ClusterManagerClient(helper.getDirectory());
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
