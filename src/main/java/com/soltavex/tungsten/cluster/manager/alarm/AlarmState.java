package com.soltavex.tungsten.cluster.manager.alarm;

/**
 * This is used to track alarm states
 *
 */
public enum AlarmState
{
    /**
     * Lifecycle states of an alarm; a new ClusterAlarm starts as UNDEFINED.
     */
    UNDEFINED, INITIATED, CONFIRMED, DISPATCHED, EXPIRED, COMPLETED;
}
