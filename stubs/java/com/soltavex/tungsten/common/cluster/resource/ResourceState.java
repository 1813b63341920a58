// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

/**
 * State of a cluster resource (data source, replicator, data server, member, service).
 */
public enum ResourceState
{
    UNKNOWN, ONLINE, OFFLINE, SHUNNED, FAILED, STOPPED, UNREACHABLE, SYNCHRONIZING, CONSISTENT, JOINING, RUNNING, MODIFIED, TIMEOUT, SUSPECT
}
