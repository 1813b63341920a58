/*
 * States a job can report; Job's own code sets RUNNING, CANCELLED and SUCCESS.
 */
package com.soltavex.tungsten.manager.client;

public enum JobStatus
{
    RUNNING, STOPPED, CANCELLED, FAILED, SUCCESS;

}
