// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an MBean operation. Read at run time by JmxManager.createHelper.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodDesc
{
    String description() default "";

    String usage() default "";
}
