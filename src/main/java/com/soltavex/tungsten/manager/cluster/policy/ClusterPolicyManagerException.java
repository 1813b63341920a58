package com.soltavex.tungsten.manager.cluster.policy;

import com.soltavex.tungsten.manager.exception.PolicyManagerException;

/**
 * Failure of a cluster policy manager. It is a PolicyManagerException, so code
 * that handles policy manager failures in general also handles this one.
 */
public class ClusterPolicyManagerException extends PolicyManagerException
{
    private static final long serialVersionUID = 1L;

    public ClusterPolicyManagerException(String message)
    {
        super(message);
    }

    public ClusterPolicyManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
