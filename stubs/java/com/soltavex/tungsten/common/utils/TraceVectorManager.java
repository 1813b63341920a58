// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Registry of trace vectors: numbered switches, grouped by component and
 * category, that code tests to inject faults. A vector is named by its path
 * "component/category/number", for example "manager/switch/1". A vector
 * fires (isEnabled returns true) only while it is enabled and tracing is
 * globally enabled; with auto-disable on, a vector is disabled once it fired.
 */
public class TraceVectorManager implements Serializable
{
    private static final long               serialVersionUID = 1L;
    private static final Logger             logger           = Logger.getLogger(TraceVectorManager.class);

    private final Map<String, String>       descriptions     = new TreeMap<String, String>();
    private final Map<String, Boolean>      enabled          = new TreeMap<String, Boolean>();
    private boolean                         traceEnabled     = true;
    private boolean                         autoDisable      = false;
    private Level                           logLevel         = Level.INFO;

    public TraceVectorManager()
    {
    }

    private static String path(TraceVectorComponent component,
            String category, int number)
    {
        return component + "/" + category + "/" + number;
    }

    /** Registers a vector, disabled; an existing vector keeps its state. */
    public synchronized void add(TraceVectorComponent component,
            String category, int number, String description)
    {
        String path = path(component, category, number);
        descriptions.put(path, description);
        if (!enabled.containsKey(path))
            enabled.put(path, Boolean.FALSE);
    }

    /**
     * Registers every static int field of the class and its superclasses that
     * carries a TraceVectorArgDesc annotation; the field value is the vector
     * number.
     */
    public void importVectors(Class<?> clazz)
    {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                TraceVectorArgDesc desc = field
                        .getAnnotation(TraceVectorArgDesc.class);
                if (desc == null || field.getType() != int.class
                        || !Modifier.isStatic(field.getModifiers()))
                    continue;
                try
                {
                    field.setAccessible(true);
                    add(desc.component(), desc.category(), field.getInt(null),
                            desc.description());
                }
                catch (Exception e)
                {
                    logger.warn("Unable to import trace vector " + field, e);
                }
            }
        }
    }

    /**
     * Returns whether a vector fires now; with auto-disable on, a vector that
     * fires is disabled.
     */
    public synchronized boolean isEnabled(TraceVectorComponent component,
            String category, int number)
    {
        String path = path(component, category, number);
        if (!traceEnabled || !Boolean.TRUE.equals(enabled.get(path)))
            return false;
        if (autoDisable)
            enabled.put(path, Boolean.FALSE);
        if (!Level.OFF.equals(logLevel))
            logger.log(logLevel, String.format("TRACE VECTOR %s FIRED: %s", path,
                    descriptions.get(path)));
        return true;
    }

    /**
     * Returns the description of a vector followed by its path. A vector not
     * registered is looked up in the annotations of the given class.
     */
    public synchronized String getVectorDescription(Class<?> clazz,
            TraceVectorComponent component, String category, int number)
    {
        String path = path(component, category, number);
        String description = descriptions.get(path);
        for (Class<?> c = clazz; description == null && c != null; c = c
                .getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                TraceVectorArgDesc desc = field
                        .getAnnotation(TraceVectorArgDesc.class);
                if (desc == null || field.getType() != int.class
                        || !Modifier.isStatic(field.getModifiers()))
                    continue;
                try
                {
                    field.setAccessible(true);
                    if (desc.component() == component
                            && desc.category().equals(category)
                            && field.getInt(null) == number)
                    {
                        description = desc.description();
                        break;
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }
        if (description == null)
            return "TRACE VECTOR " + path;
        return String.format("%s [%s]", description, path);
    }

    /**
     * Enables or disables a registered vector.
     * 
     * @param vectorPath component/category/number
     * @throws IllegalArgumentException if no such vector is registered
     */
    public synchronized String enable(String vectorPath, boolean enableFlag)
    {
        String path = vectorPath == null ? "" : vectorPath.trim();
        if (!enabled.containsKey(path))
            throw new IllegalArgumentException(String.format(
                    "Unknown trace vector '%s'; known vectors:\n%s", vectorPath,
                    list()));
        enabled.put(path, Boolean.valueOf(enableFlag));
        return String.format("%s %s: %s", path, enableFlag
                ? "ENABLED"
                : "DISABLED", descriptions.get(path));
    }

    /** Turns tracing on or off globally. */
    public synchronized void traceEnable(boolean enableFlag)
    {
        traceEnabled = enableFlag;
    }

    /** Turns auto-disable of vectors that fired on or off. */
    public synchronized void traceAutoDisable(boolean enableFlag)
    {
        autoDisable = enableFlag;
    }

    /** Sets the log4j level of the message logged when a vector fires. */
    public synchronized void setLogLevel(Level level)
    {
        logLevel = level;
    }

    /** Returns the global settings. */
    public synchronized String describe()
    {
        return String.format("trace enabled=%s, auto disable=%s", traceEnabled,
                autoDisable);
    }

    /** Returns the global settings and one line per vector. */
    public synchronized String list()
    {
        StringBuilder builder = new StringBuilder(describe()).append('\n');
        for (String path : enabled.keySet())
        {
            builder.append(String.format("%-30s %-8s %s\n", path,
                    enabled.get(path) ? "ENABLED" : "disabled",
                    descriptions.get(path)));
        }
        return builder.toString();
    }

    /** Disables every vector and returns the resulting list. */
    public synchronized String reset()
    {
        for (String path : enabled.keySet())
            enabled.put(path, Boolean.FALSE);
        return list();
    }
}
