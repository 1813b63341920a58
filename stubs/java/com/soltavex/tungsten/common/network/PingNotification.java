/*
 * Stand-in that replaces part of the maker's commons library: host address checks.
 */
package com.soltavex.tungsten.common.network;

/**
 * The outcome of one ping method tried on a host.
 */
public class PingNotification
{
    private final String    methodName;
    private final boolean   reachable;
    private final long      duration;
    private final String    notes;
    private final Throwable exception;

    PingNotification(String methodName, boolean reachable, long duration,
            String notes, Throwable exception)
    {
        this.methodName = methodName;
        this.reachable = reachable;
        this.duration = duration;
        this.notes = notes;
        this.exception = exception;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public boolean isReachable()
    {
        return reachable;
    }

    /** Returns how long the method took, in milliseconds. */
    public long getDuration()
    {
        return duration;
    }

    public String getNotes()
    {
        return notes;
    }

    /** Returns the exception the method raised, or null. */
    public Throwable getException()
    {
        return exception;
    }

    public String toString()
    {
        return String.format(
                "PingNotification method=%s reachable=%s duration=%dms notes=%s exception=%s",
                methodName, reachable, duration, notes, exception);
    }
}
