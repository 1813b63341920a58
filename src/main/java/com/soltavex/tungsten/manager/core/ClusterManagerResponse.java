package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.handler.event.ActionResponseEvent;
import com.soltavex.tungsten.manager.handler.event.Event;
import com.soltavex.tungsten.manager.handler.event.ExceptionEvent;

import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * This object represents the processing results from one action request to one
 * member, updated progressively.
 */
public class ClusterManagerResponse implements Serializable
{
    private static final long      serialVersionUID = -7895699720374086553L;
    private ClusterManagerID                     managerID;
    /**
     * Runs from 0.0 to 1.0. It only affects completion while the status is SUCCESS.
     */
    private float                  progress         = 0.0f;
    private Serializable           result           = null;
    private Exception              exception        = null;
    private Status                 status           = Status.INITIALIZED;

    public static enum Status
    {
        /**
         * INITIALIZED means no event has been applied and fail() has not been called. Every other
         * status makes isComplete() true, except SUCCESS with progress below 1.0.
         */
        INITIALIZED, FAIL_MEMBER, FAIL_EXCEPTION, SUCCESS
    }

    static Logger                  logger           = null;
    static
    {
        logger = Logger.getLogger(ClusterManagerResponse.class);
    }

    /**
     * Creates a new <code>ClusterManagerResponse</code> object, which represents
     * the ClusterManagerResponse for a single manager in the cluster.
     * 
     * @param memberID the ID of the member that is expected to respond
     */

    public ClusterManagerResponse(ClusterManagerID memberID)
    {
        managerID = memberID;
    }

    /**
     * Returns the progress value
     */
    public float getProgress()
    {
        return progress;
    }

    /**
     * Returns the result value
     */
    public Serializable getResult()
    {
        return result;
    }

    /**
     * Returns the exception value
     */
    public Exception getException()
    {
        return exception;
    }

    /**
     * Returns the status value
     */
    public Status getStatus()
    {
        return status;
    }

    /**
     * Get the UUID of this response member.
     */
    public String getSenderUUID()
    {
        return managerID.getUUID();
    }

    /**
     * Get the member an action was sent to.
     * 
     * @return String member name
     */
    public String getMemberName()
    {
        return managerID.getMemberName();
    }

    /**
     * Set the response to fail due to member removal.
     */
    public void fail()
    {
        // Leaves progress, result and exception as they were, while making isComplete() true.
        status = Status.FAIL_MEMBER;
    }

    /**
     * Add event data to the current ClusterManagerResponse and determine
     * completion.
     * 
     * @param event Object which should be either of type ExceptionEvent or
     *            ActionResponseEvent
     * @return A count of the number of additional wait events that have been
     *         cleared
     */
    public long processResponseEvent(Event event)
    {
        // A return of 1 tells the aggregator to take one off its wait count. A return of 0 means
        // keep waiting.
        long ret = 0;

        if (event instanceof ExceptionEvent)
        {
            ExceptionEvent exceptionEvent = (ExceptionEvent) event;
            this.exception = exceptionEvent.getHandlerException();
            this.status = Status.FAIL_EXCEPTION;
            ret = 1;
        }
        else if (event instanceof ActionResponseEvent)
        {
            ActionResponseEvent actionResponse = (ActionResponseEvent) event;
            this.progress = actionResponse.getProgress();
            this.result = actionResponse.getPayload();
            // SUCCESS is set even for partial progress. The value returned follows the event's
            // completion flag, while isComplete() below tests progress instead.
            this.status = Status.SUCCESS;
            if (actionResponse.isComplete())
                ret = 1;
        }
        else
        {
            /*
             * Unsupported event type: treat the member as failed.
             */
            logger.error("Unsupported ActionResponseEvent.\n" + event.toString()
                    + "\nDiscarding member as failed.");
            this.status = Status.FAIL_MEMBER;
            // The unsupported event itself is kept as the result so it can be inspected later.
            this.result = event;
            ret = 1;
        }

        return ret;
    }

    /**
     * This is complete when the member has responded and either the response
     * is not a success or its progress has reached 1.0.
     */
    public boolean isComplete()
    {
        // Exact float comparison: a progress of 0.99f is not complete.
        return status != Status.INITIALIZED
                && (status != Status.SUCCESS || this.progress == 1.0);
    }

    /**
     * Returns the output of the object in String form
     */
    @Override
    public String toString()
    {
        return "Status: " + status + ", progress: " + progress + ", result: "
                + result + ", exception: " + exception;
    }

    /**
     * Get the ID of the member for which this clusterManagerResponse records
     * response information.
     */
    public ClusterManagerID getManagerID()
    {
        return managerID;
    }
}
