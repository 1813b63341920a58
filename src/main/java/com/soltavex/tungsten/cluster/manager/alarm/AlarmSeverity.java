package com.soltavex.tungsten.cluster.manager.alarm;

/**
 * This is used to define an AlarmSeverity
 *
 */
public enum AlarmSeverity
{
    /**
     * Rank rises with severity, from UNDEFINED at 0 to FATAL at 4.
     */
    UNDEFINED(0), INFORMATION(1), WARNING(2), FAULT(3), FATAL(4);

    private final int rank;

    AlarmSeverity(int rank)
    {
        this.rank = rank;
    }

    public int getRank()
    {
        return rank;
    }
}
