/*
 * Enumerates the configuration and connection states for group communication.
 */
package com.soltavex.tungsten.manager.gcs;

public enum GroupCommunicationStates
{
    NOT_CONFIGURED,
    CONFIGURED,
    CONNECTED,
    DISCONNECTED
}
