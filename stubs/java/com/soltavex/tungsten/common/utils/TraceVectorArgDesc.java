// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a trace vector declared as a static int field whose value is the
 * vector number; read by TraceVectorManager.importVectors().
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TraceVectorArgDesc
{
    String category();

    TraceVectorComponent component();

    String description();
}
