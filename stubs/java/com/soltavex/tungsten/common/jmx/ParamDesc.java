// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names and describes a parameter of an MBean operation. The name is the key
 * used when the operation is called with named arguments.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ParamDesc
{
    String name();

    String description() default "";
}
