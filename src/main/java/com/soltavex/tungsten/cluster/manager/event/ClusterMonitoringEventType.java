/*
 * Maps each monitoring event type to the name that ClusterMonitoringEvent.typeToEvent returns and
 * puts into its argument array and its toString text.
 */
package com.soltavex.tungsten.cluster.manager.event;

/** Defines the type of ClusterMonitoringEvent. 
 * 
 *
 */
public enum ClusterMonitoringEventType
{
    RESOURCE_NOTIFICATION("onResourceNotification"), RESOURCE_STATE_TRANSITION(
            "onResourceStateTransition"), DATASOURCE_STATE_TRANSITION(
            "onDataSourceStateTransition"), POLICY_ACTION(
            "onPolicyAction"), CREATE("onDataSourceCreate"), FAILOVER(
            "onFailover"), RECOVERY("onRecovery");
    ;

    /**
     * Set once by the constructor and returned unchanged by getEventType; for example, FAILOVER
     * gives onFailover.
     */
    private final String eventType;

    ClusterMonitoringEventType(String eventType)
    {
        this.eventType = eventType;
    }

    /**
     * Returns the eventType value.
     * 
     * @return Returns the eventType.
     */
    public String getEventType()
    {
        return eventType;
    }

}
