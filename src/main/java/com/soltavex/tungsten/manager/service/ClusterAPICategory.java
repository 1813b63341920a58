/*
 * Names the allowed second URI path segment, matched by exact, case-sensitive valueOf.
 */
package com.soltavex.tungsten.manager.service;

public enum ClusterAPICategory
{
    catalog, group, status, control, policy
}
