package com.soltavex.tungsten.cluster.manager.policy;

import com.soltavex.tungsten.common.patterns.order.Sequence;

/**
 * Interface for all progress monitoring classes
 */
public interface ProgressMonitor
{
    /**
     * Returns the current progress.
     * 
     * @return The progress as a Sequence
     */
    public Sequence getProgress();
}
