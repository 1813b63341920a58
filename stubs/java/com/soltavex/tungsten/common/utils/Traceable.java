// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

/**
 * An object whose trace vectors can be controlled.
 */
public interface Traceable
{
    /** Enables or disables one vector, given as component/category/number. */
    public String trace(String vectorPath, boolean enableFlag) throws Exception;

    public String traceEnable(boolean enableFlag);

    public String traceAutoDisable(boolean enableFlag);

    public String traceList();

    public String traceReset();
}
