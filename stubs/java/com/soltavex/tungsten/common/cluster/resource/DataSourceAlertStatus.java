// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

/**
 * Alert level of a data source.
 */
public enum DataSourceAlertStatus
{
    OK, WARN, DIMINISHED, SHUNNED, CRITICAL
}
