package com.soltavex.tungsten.manager.core;

/**
 * State machine state values.  
 */
public enum ServiceManagerState
{
    // Initial states. 
    START,
    /**
     * Reordering these constants changes their ordinal() and compareTo() results.
     */
    INITIALIZED,
    
    // Join group communications.  
    GCS_MEMBER,
    
    // Join cluster. 
    JOINING_CLUSTER,
    CLUSTER_MEMBER,
    SYNCHRONIZING_STATE,
    
    // Operational states. 
    OFFLINE,
    ADVERTISE_ONLINE,
    ONLINE,
    END,
    
    // End states. 
    UNINITIALIZED;
    
}
