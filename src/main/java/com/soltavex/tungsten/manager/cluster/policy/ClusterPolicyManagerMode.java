package com.soltavex.tungsten.manager.cluster.policy;

/*
 * This class enumerates the mode in which the ClusterPolicyManager can run.
 */
public enum ClusterPolicyManagerMode
{
	/**
	 * Each comment states how notifications are treated in that mode.
	 */
	MAINTENANCE, // All notifications from the base resources are ignored.
	MANUAL, // Listens for notifications from the base resources and logs them but 
	// does not take any actions.
	AUTOMATIC, // Takes corrective actions for events.
    /**
     * setMode accepts this name, but no shown code gives it a meaning.
     */
    UNDEFINED;
}
