package com.soltavex.tungsten.manager.client;

import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.Command;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class defines a JobControlManager that controls queued tasks. It is
 * required to allow background processing as well as support completion for
 * job.
 */

public class JobControlManager<T> implements Serializable
{
    private static final long        serialVersionUID = 1L;

    private Map<Integer, Job<T>>     jobs             = new TreeMap<Integer, Job<T>>();
    private Vector<String>           completions      = new Vector<String>();
    private boolean                  trackCompletions = false;

    /** Create job control instance. */
    public JobControlManager(boolean trackCompletions)
    {
        this.trackCompletions = trackCompletions;
    }

    /** Submit a job for queued processing or backgrounding. */
    public Job<T> submit(Job<T> job, Command command)
    {
        // IDs start at 1; the next job gets the lowest ID not in use in the table.
        int jobId;
        synchronized (jobs)
        {
            jobId = 1;
            while (jobs.containsKey(jobId))
                jobId++;
            job.setJobId(jobId);
            job.setJobControl(this);
            job.setInBackground(command.isBackground());
            // The job is registered before it starts, so a fast completion can still find it to
            // remove.
            jobs.put(jobId, job);
        }
        job.start(command);
        return job;
    }

    /** Cancel a pending job by job ID. */
    public T cancel(int jobId)
    {
        Job<T> jobToCancel = null;
        synchronized (jobs)
        {
            jobToCancel = jobs.get(jobId);
        }

        // Job does not exist.
        if (jobToCancel == null)
        {
            CLUtils.printf("[%d] no such job\n", jobId);
            return null;
        }

        // Job has already been cancelled.
        if (jobToCancel.isCancelled())
        {
            CLUtils.printf("[%d] already cancelled\n", jobId);
            return jobToCancel.getStatus();
        }

        // Do the cancellation.
        jobToCancel.cancel(true);
        synchronized (jobs)
        {
            // cancel() blocks until the job's latch is released, so removal happens only after the
            // job has ended.
            jobs.remove(jobId);
        }

        return jobToCancel.getStatus();
    }

    /** Background a foreground job. */
    public void background(int jobId)
    {
        Job<T> jobToBackground = null;
        synchronized (jobs)
        {
            jobToBackground = jobs.get(jobId);
        }

        // Job does not exist.
        if (jobToBackground == null)
        {
            CLUtils.printf("[%d] no such job\n", jobId);
            return;
        }

        // Job has been cancelled.
        if (jobToBackground.isCancelled())
        {
            CLUtils.printf("[%d] already cancelled\n", jobId);
            return;
        }

        // Background the job.
        jobToBackground.background();
    }

    /** Bring a background job to the foreground. Return the job if successful. */
    public Job<T> foreground(int jobId)
    {
        Job<T> jobToForeground = null;
        synchronized (jobs)
        {
            jobToForeground = jobs.get(jobId);
        }

        // Job does not exist.
        if (jobToForeground == null)
        {
            CLUtils.printf("[%d]  no such job\n", jobId);
            return null;
        }

        // Job has been cancelled or completed.
        if (jobToForeground.isCancelled() || jobToForeground.isDone())
        {
            // A done or cancelled job is printed but not returned, so the caller gets nothing to
            // wait on.
            CLUtils.println(jobToForeground.toString());
            return null;
        }

        // Move the job to the foreground.
        jobToForeground.setInBackground(false);
        CLUtils.println(jobToForeground.toString());
        return jobToForeground;
    }

    /**
     * List jobs that are NOT done, whether in the background or not.
     * 
     * @return String listing the jobs that are not done
     * 
     */
    public String jobs()
    {
        StringBuilder builder = new StringBuilder();
        synchronized (jobs)
        {
            for (Job<T> job : jobs.values())
            {
                if (job.isDone())
                    continue;
                builder.append(String.format("%s\n", job));
            }
        }
        // Return the job run status.
        return builder.toString();
    }

    /** Print and clear completed jobs since the last time we called. */
    public void printCompletions()
    {
        StringBuilder builder = new StringBuilder();
        int completionCount = 0;
        // completions is guarded by the jobs lock, the same lock complete() holds while adding to
        // it.
        synchronized (jobs)
        {
            for (String completed : completions)
            {
                builder.append(String.format("%s\n", completed));
                completionCount++;
            }
            completions.clear();
        }

        // Print completions but only if there are some to print.
        if (completionCount > 0)
            CLUtils.println(builder.toString());
    }

    /** Remove obsolete job instance. */
    private void remove(Job<T> job)
    {
        int removedJobId = job.getJobId();
        synchronized (jobs)
        {
            jobs.remove(removedJobId);
        }
    }

    public void complete(Job<T> completedJob)
    {
        // Track that the job is ready to be cleaned up.
        synchronized (jobs)
        {
            // Only background jobs are reported later, and only when tracking was requested.
            // Foreground jobs are removed without a report.
            if (completedJob.isInBackground())
                if (trackCompletions)
                    completions.add(completedJob.toString());
            // remove() takes the jobs lock again. Java monitors are re-entrant, so the thread that
            // already holds it does not block.
            remove(completedJob);
        }
    }

    /**
     * Returns the number of active jobs. This method is thread-safe.
     */
    public int active()
    {
        synchronized (jobs)
        {
            // The count covers every job still in the table, finished or not, until complete() or
            // cancel() removes it.
            return jobs.size();
        }
    }

}
