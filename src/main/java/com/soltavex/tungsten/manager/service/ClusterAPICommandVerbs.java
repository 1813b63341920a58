/*
 * Fixed set of lowercase action names, matched by exact-case valueOf.
 */
package com.soltavex.tungsten.manager.service;

public enum ClusterAPICommandVerbs
{
    online, offline, fail, shun, start, stop, restart, status, backup, recover, restore, promote
}
