package com.soltavex.tungsten.manager.gcs.gms;

/**
 * This class defines a MemberStatus
 */
public enum MemberStatus
{
    /**
     * UNDEFINED is MemberStatusMessage's field default before its constructor assigns status.
     */
    UNDEFINED, JOINED, LEFT, FAILED
}
