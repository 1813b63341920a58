package com.soltavex.tungsten.manager.client;

import com.soltavex.tungsten.common.utils.CLUtils;
import com.soltavex.tungsten.common.utils.Command;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A task that runs on its own thread and is also its own Future. Nothing in this class counts down
 * jobLatch, so whoever ends the job must do it or get() and cancel() wait forever.
 */
public abstract class Job<T> implements Serializable, Runnable, Future<T>
{
    private static final long serialVersionUID = 1L;

    // Fields.
    protected Thread          runner     = null;
    protected Command         command    = null;
    protected int             jobId      = -1;
    protected boolean         done       = false;
    protected boolean         cancelled  = false;

    protected boolean         toBackground       = false;

    protected long connectionID = -1;

    protected T               status     = null;
    
    protected JobStatus       jobStatus  = JobStatus.RUNNING;

    protected boolean         inBackground = false;

    // Latch to knock out job when done.
    protected CountDownLatch  jobLatch   = new CountDownLatch(1);

    protected JobControlManager<T> jobControl = null;
    
    protected Thread          parentThread = null;

    /**
     * Spawn the new job.
     */
    public void start(Command command)
    {
        this.command = command;
        // The starting thread is kept so that background() can interrupt it out of get().
        this.parentThread = Thread.currentThread();
        jobStatus  = JobStatus.RUNNING;
        // getThreadLabel reads this.command, so command must be assigned first. For example,
        // tokens [ls, -l] with job 3 give the label "ls_3".
        runner = new Thread(this, getThreadLabel());
        runner.start();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning)
    {
        cancelled = false;
        toBackground = false;
        jobStatus  = JobStatus.CANCELLED;
        // This interrupts the runner and then blocks until jobLatch is released. cancelled becomes
        // true only if that wait ends without an interrupt.
        runner.interrupt();
        try
        {
            jobLatch.await();
            cancelled = true;
        }
        catch (InterruptedException ignored)
        {
        }

        return cancelled;
    }

    public void background()
    {
        synchronized (jobLatch)
        {
            // toBackground is set before the interrupt, so get() sees it when it wakes.
            toBackground = true;
            parentThread.interrupt();
        }
    }
    
    @Override
    public T get() throws ExecutionException
    {
        while (true)
        {
            try
            {
                // An interrupt without a background request is ignored and the wait resumes. With
                // one, the job is marked as in background and the current status, which may still
                // be null, is returned at once.
                jobLatch.await();
            }
            catch (InterruptedException i)
            {
                // Job needs to go to the background.
                if (!toBackground)
                    continue;
                else
                    setInBackground(true);
            }
            return status;
        }
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException,
            ExecutionException, TimeoutException
    {
        // The await result is not checked, so after a timeout the current status is returned
        // instead of an exception.
        jobLatch.await(timeout, unit);
        return status;
    }

    /**
     * Returns the value of field cancelled.
     * 
     * @return Returns the cancelled.
     */
    public boolean isCancelled()
    {
        return cancelled;
    }

    /**
     * Returns the value of field done.
     * 
     * @return Returns the done.
     */
    public boolean isDone()
    {
        return done;
    }

    /**
     * Returns the value of field args.
     * 
     * @return Returns the args.
     */
    public String[] getArgs()
    {
        return command.getTokens();
    }

    /**
     * Returns the value of field jobId.
     * 
     * @return Returns the jobId.
     */
    public int getJobId()
    {
        return jobId;
    }

    /**
     * @see #jobId
     */
    public void setJobId(int jobId)
    {
        this.jobId = jobId;
    }

    /**
     * Set the done indicator.
     * 
     * @param done True if the job is done.
     */
    public void setDone(boolean done)
    {
        this.done = done;
    }

    public void setCancelled(boolean cancelled)
    {
        this.cancelled = cancelled;
    }

    public abstract void run();

    /**
     * Returns the value of field connectionID.
     * 
     * @return Returns the connectionID.
     */
    public long getConnectionID()
    {
        return connectionID;
    }

    /**
     * @see #connectionID
     */
    public void setConnectionID(long connectionID)
    {
        this.connectionID = connectionID;
    }

    /**
     * Returns the value of field status.
     * 
     * @return Returns the status.
     */
    public T getStatus()
    {
        return status;
    }

    /**
     * @see #status
     */
    public void setStatus(T status)
    {
        this.status = status;
    }

    /**
     * Returns the value of field jobControl.
     * 
     * @return Returns the jobControl.
     */
    public JobControlManager<T> getJobControl()
    {
        return jobControl;
    }

    /**
     * @see #jobControl
     */
    public void setJobControl(JobControlManager<T> jobControl)
    {
        this.jobControl = jobControl;
    }
    
    /** Notify job control that the job has completed. */
    protected void complete()
    {
        jobStatus = JobStatus.SUCCESS;
        jobStatus  = JobStatus.SUCCESS;
        // Without a JobControlManager the job is only marked. With one, it is also removed from
        // the job table.
        if (jobControl != null)
            jobControl.complete(this);
    }

    // Default toString().
    @Override
    public String toString()
    {
        return String.format("[%d] %s - %s", getJobId(),
                CLUtils.printArgs(command.getTokens()), jobStatus);
    }

    /**
     * Returns the value of field inBackground.
     * 
     * @return Returns the inBackground.
     */
    public boolean isInBackground()
    {
        return inBackground;
    }

    /**
     * @see #inBackground
     */
    public void setInBackground(boolean inBackground)
    {
        this.inBackground = inBackground;
    }

    public String getThreadLabel()
    {
        return String.format("%s_%d", command.getTokens()[0], jobId);
    }

}
