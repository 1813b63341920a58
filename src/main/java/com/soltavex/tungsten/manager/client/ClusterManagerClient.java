/*
 * Runs an interactive shell against a cluster manager. main connects over JMX, builds the cluster
 * directory from the manager and reads lines with completion of directory entries. Each line goes
 * to run, which handles the job commands itself and otherwise parses the line into a Command and
 * submits a DirectoryJob to the JobControlManager. The job stores its formatted outcome in status
 * and then signals that it is done, so run can wait for the result or, for a background command,
 * return the job's description at once.
 */
package com.soltavex.tungsten.manager.client;

import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.jmx.JmxManager;
import com.soltavex.tungsten.common.utils.Command;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.core.ServiceManagerMBean;
import com.soltavex.tungsten.manager.jmx.DynamicMBeanExec;
import com.soltavex.tungsten.manager.resource.proxy.DirectoryProxy;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import jline.ArgumentCompletor;
import jline.ConsoleReader;

/**
 * Interactive client: connects to a manager over JMX and runs each line
 * through the cluster directory. Usage: ClusterManagerClient [host [port]].
 */
public class ClusterManagerClient
{
    private DirectoryProxy           directory;
    /**
     * Shared by every line run on this client, so jobs, fg and cancel refer to jobs submitted by
     * earlier lines.
     */
    private JobControlManager<Object> jobControl = new JobControlManager<Object>(
                                                        true);

    public ClusterManagerClient(DirectoryProxy directory)
    {
        this.directory = directory;
    }

    public static void main(String[] args) throws Exception
    {
        String host = args.length > 0 ? args[0] : "db1";
        // A non-numeric port argument makes parseInt throw, and main ends before connecting.
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 9997;
        ServiceManagerMBean manager = (ServiceManagerMBean) JmxManager
                .getMBeanProxy(JmxManager.getRMIConnector(host, port,
                        "manager"), ServiceManager.class, false);
        ClusterManagementHelper helper = new ClusterManagementHelper(manager,
                manager.open(new TungstenProperties()), true);
        helper.prepare();
        ClusterManagerClient client = new ClusterManagerClient(
                helper.getDirectory());

        DiagSignalHandler.install("INT");
        ConsoleReader reader = new ConsoleReader();
        ArgumentCompletor completor = new ArgumentCompletor(
                new DirectoryEntryCompletor(helper.getDirectory()));
        // Not strict, so a line is accepted even when its words do not all complete to directory
        // entries.
        completor.setStrict(false);
        reader.addCompletor(completor);
        String line;
        while ((line = reader.readLine("[" + helper.getDirectory().pwd()
                + "] ")) != null)
        {
            // Reports background jobs that finished since the last prompt, before the new line's
            // output.
            client.jobControl.printCompletions();
            if (line.trim().length() > 0)
                System.out.println(client.run(line));
        }
        helper.close();
        // Runs only once readLine returns null at end of input, after the manager connection is
        // closed.
        System.exit(0);
    }

    /**
     * Parses one line and runs it, in the background if it ends in &. The
     * lines jobs, fg n and cancel n list, wait for and cancel background jobs.
     */
    public String run(String line)
    {
        try
        {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("jobs"))
                return jobControl.jobs();
            if (words[0].equals("fg"))
            {
                // A missing job number throws ArrayIndexOutOfBoundsException, which the catch
                // below turns into an "ERROR: ..." line; an unknown number gives null and an empty
                // reply.
                Job<Object> job = jobControl.foreground(Integer.parseInt(words[1]));
                return job == null ? "" : (String) job.get();
            }
            if (words[0].equals("cancel"))
            {
                jobControl.cancel(Integer.parseInt(words[1]));
                return "";
            }
            ClientParser parser = new ClientParser(line.trim());
            Command command = new Command(parser.getPurifiedCommandLine()
                    .trim().split("\\s+"), parser.isBackgroundCommand());
            Job<Object> job = jobControl.submit(new DirectoryJob(), command);
            if (command.isBackground())
                return job.toString();
            // Blocks until the job has finished and set its status.
            return (String) job.get();
        }
        catch (Exception e)
        {
            return "ERROR: " + e.getMessage();
        }
    }

    /** Runs a command through the directory: cd on every member, the rest on this one. */
    private class DirectoryJob extends Job<Object>
    {
        private static final long serialVersionUID = 1L;

        public void run()
        {
            String[] tokens = command.getTokens();
            try
            {
                if (tokens[0].equals("cd"))
                    status = directory.cd(tokens);
                else
                {
                    // On a thread of its own, so that cancel (an interrupt) need not wait for the manager.
                    FutureTask<Object> call = new FutureTask<Object>(() -> directory.cmd(tokens));
                    // An interrupt of this job's thread ends call.get with InterruptedException,
                    // while the spawned thread keeps the manager call.
                    new Thread(call).start();
                    status = DynamicMBeanExec.formatResponse(call.get());
                }
            }
            catch (InterruptedException e)
            {
                status = "CANCELLED";
            }
            catch (ExecutionException e)
            {
                // Unwraps the exception thrown by directory.cmd, so the message names the
                // manager's error rather than the wrapper.
                status = error(e.getCause());
            }
            catch (Exception e)
            {
                status = error(e);
            }
            if (isInBackground())
                System.out.println("\n" + status);
            done = true;
            complete();
            // Counted down last, after status and done are set, so whatever waits on jobLatch sees
            // the final values.
            jobLatch.countDown();
        }

        private String error(Throwable e)
        {
            Throwable cause = e;
            while (cause.getCause() != null)
                cause = cause.getCause();
            // For an exception "a" caused by one with message "b", the text is "ERROR: a" followed
            // by a line "b"; an exception with no cause gives its own message once.
            return "ERROR: " + e.getMessage()
                    + (cause == e ? "" : "\n" + cause.getMessage());
        }
    }
}
