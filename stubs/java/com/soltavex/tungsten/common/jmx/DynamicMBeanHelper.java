// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.jmx;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import javax.management.ObjectName;

/**
 * Serializable description of an MBean: its short name, the ObjectName under which
 * JmxManager registers it and its operations keyed by name. It is built by
 * JmxManager.createHelper and travels over JMX to the importing manager.
 */
public class DynamicMBeanHelper implements Serializable
{
    private static final long                        serialVersionUID = 1L;

    private String                                   shortName;
    private ObjectName                               objectName;
    private Map<String, DynamicMBeanOperation>       methods          = new TreeMap<String, DynamicMBeanOperation>();

    public DynamicMBeanHelper(String className, String shortName,
            ObjectName objectName)
    {
        this.shortName = shortName;
        this.objectName = objectName;
    }

    /** Simple name of the MBean class, used as its directory entry name. */
    public String getShortName()
    {
        return shortName;
    }

    /** Name under which the MBean is registered. */
    public ObjectName getObjectName()
    {
        return objectName;
    }

    /** Operations keyed by name, sorted. */
    public Map<String, DynamicMBeanOperation> getMethods()
    {
        return methods;
    }

    /**
     * Adds an operation unless one with the same name is already present.
     */
    public void addMethod(DynamicMBeanOperation operation)
    {
        if (!methods.containsKey(operation.getName()))
            methods.put(operation.getName(), operation);
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(shortName).append(" (").append(objectName).append(")\n");
        for (DynamicMBeanOperation op : methods.values())
            sb.append("  ").append(op).append('\n');
        return sb.toString();
    }
}
