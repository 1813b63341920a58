// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

/**
 * Role of a data source. The constant names are the role strings stored in data source
 * properties.
 */
public enum DataSourceRole
{
    master, slave, relay, standby, any
}
