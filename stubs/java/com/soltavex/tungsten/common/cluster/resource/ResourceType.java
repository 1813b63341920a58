// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

/**
 * Kind of a cluster resource. CONFIGURATION, DIRECTORY and MANAGER carry the same names as the
 * synchronization request types, so notifications of those kinds map onto them by name.
 */
public enum ResourceType
{
    UNDEFINED, ROOT, FOLDER, CLUSTER, MEMBER, MANAGER, PROCESS, RESOURCE_MANAGER, OPERATION, SERVICE, EXTENSION, CONFIGURATION, DIRECTORY, DATASOURCE, DATASERVER, REPLICATOR
}
