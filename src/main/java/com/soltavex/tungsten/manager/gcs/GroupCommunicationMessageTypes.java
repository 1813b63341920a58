/*
 * Message kinds that the dispatcher's run loop branches on; a message typed UNDEFINED matches no
 * branch there.
 */
package com.soltavex.tungsten.manager.gcs;

public enum GroupCommunicationMessageTypes
{
    UNDEFINED,
    MEMBERSTATUS,
    GROUPCOMPOSITION,
    GROUPPARTITION,
    SYSTEM,
    APPLICATION,
    MONITORING
}
