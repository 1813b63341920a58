// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.jmx;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializable description of one MBean operation: its name, usage and
 * parameters. It turns a map of arguments into the Object[] that
 * MBeanServerConnection.invoke expects for getSignature().
 */
public class DynamicMBeanOperation implements Serializable
{
    private static final long                    serialVersionUID = 1L;

    private static final Map<String, Class<?>>   PRIMITIVES       = new HashMap<String, Class<?>>();
    private static final Map<Class<?>, Class<?>> WRAPPERS         = new HashMap<Class<?>, Class<?>>();
    static
    {
        Class<?>[][] pairs = {{boolean.class, Boolean.class},
                {byte.class, Byte.class}, {char.class, Character.class},
                {short.class, Short.class}, {int.class, Integer.class},
                {long.class, Long.class}, {float.class, Float.class},
                {double.class, Double.class}};
        for (Class<?>[] pair : pairs)
        {
            PRIMITIVES.put(pair[0].getName(), pair[0]);
            WRAPPERS.put(pair[0], pair[1]);
        }
    }

    private String                               name;
    private String                               usage;
    private String                               returnType;
    private String[]                             signature;
    private String[]                             paramNames;

    public DynamicMBeanOperation(String name, String description,
            String usage, String returnType, String[] signature,
            String[] paramNames, String[] paramDescriptions)
    {
        this.name = name;
        this.usage = usage;
        this.returnType = returnType;
        this.signature = signature;
        this.paramNames = paramNames;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Returns the parameter type names in the form used by the JMX invoke
     * signature (Class.getName()).
     */
    public String[] getSignature()
    {
        return signature;
    }

    /**
     * Builds the parameter array from arguments keyed by parameter name. Every
     * parameter must be present; string values are converted to the parameter
     * types.
     */
    public Object[] validateAndGetNamedParams(Map<String, Object> args)
    {
        Object[] params = new Object[signature.length];
        for (int i = 0; i < signature.length; i++)
        {
            if (args == null || !args.containsKey(paramNames[i]))
            {
                throw new IllegalArgumentException(String.format(
                        "Missing parameter '%s' for operation '%s'\nusage: %s",
                        paramNames[i], name, usage));
            }
            params[i] = convert(i, args.get(paramNames[i]));
        }
        return params;
    }

    /**
     * Builds the parameter array from the argument values taken in the
     * iteration order of the map. The number of values must match the number
     * of parameters.
     */
    public Object[] validateAndGetPositionalParams(Map<String, Object> args)
    {
        Collection<Object> values = (args == null)
                ? new ArrayList<Object>()
                : args.values();
        if (values.size() != signature.length)
        {
            throw new IllegalArgumentException(String.format(
                    "Operation '%s' takes %d parameter(s) but %d were given\nusage: %s",
                    name, signature.length, values.size(), usage));
        }
        Object[] params = new Object[signature.length];
        int i = 0;
        for (Object value : values)
        {
            params[i] = convert(i, value);
            i++;
        }
        return params;
    }

    /**
     * Converts a value to the type of parameter i. Values that already have
     * the right type pass unchanged; others are converted from their string
     * form.
     */
    private Object convert(int i, Object value)
    {
        String typeName = signature[i];
        Class<?> type = PRIMITIVES.get(typeName);
        if (type == null)
        {
            try
            {
                type = Class.forName(typeName, false, Thread.currentThread()
                        .getContextClassLoader());
            }
            catch (ClassNotFoundException e)
            {
                // The type is not known here; the remote side checks it.
                return value;
            }
        }

        // The word "null" on a command line stands for a null value.
        if (value == null || (value.equals("null") && !type.isPrimitive()))
        {
            if (type.isPrimitive())
                throw new IllegalArgumentException(String.format(
                        "Parameter '%s' of operation '%s' may not be null",
                        paramNames[i], name));
            return null;
        }

        Class<?> boxed = type.isPrimitive() ? WRAPPERS.get(type) : type;
        if (boxed.isInstance(value))
            return value;

        try
        {
            if (type.isArray() && value instanceof List)
            {
                return toArray(type, (List<?>) value);
            }
            String s = value.toString().trim();
            if (boxed == String.class)
                return value.toString();
            if (boxed == Integer.class)
                return Integer.valueOf(s);
            if (boxed == Long.class)
                return Long.valueOf(s);
            if (boxed == Short.class)
                return Short.valueOf(s);
            if (boxed == Byte.class)
                return Byte.valueOf(s);
            if (boxed == Double.class)
                return Double.valueOf(s);
            if (boxed == Float.class)
                return Float.valueOf(s);
            if (boxed == Boolean.class)
            {
                if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false"))
                    return Boolean.valueOf(s);
                throw new IllegalArgumentException("expected true or false");
            }
            if (boxed == Character.class)
            {
                if (s.length() == 1)
                    return s.charAt(0);
                throw new IllegalArgumentException("expected a single character");
            }
            if (type == String[].class)
            {
                return s.length() == 0 ? new String[0] : s.split("\\s+");
            }
            if (type.isEnum())
            {
                return enumValue(type, s);
            }
            try
            {
                Method valueOf = type.getMethod("valueOf", String.class);
                if (Modifier.isStatic(valueOf.getModifiers())
                        && type.isAssignableFrom(valueOf.getReturnType()))
                    return valueOf.invoke(null, s);
            }
            catch (NoSuchMethodException e)
            {
                // Try a String constructor below.
            }
            Constructor<?> ctor = type.getConstructor(String.class);
            return ctor.newInstance(s);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException(String.format(
                    "Cannot convert value '%s' of parameter '%s' of operation '%s' to %s: %s",
                    value, paramNames[i], name, typeName, e), e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String s)
    {
        try
        {
            return Enum.valueOf((Class<Enum>) type, s);
        }
        catch (IllegalArgumentException e)
        {
            return Enum.valueOf((Class<Enum>) type, s.toUpperCase());
        }
    }

    private static Object toArray(Class<?> type, List<?> list)
    {
        Object array = java.lang.reflect.Array.newInstance(
                type.getComponentType(), list.size());
        for (int j = 0; j < list.size(); j++)
            java.lang.reflect.Array.set(array, j, list.get(j));
        return array;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(returnType).append(' ').append(name).append('(');
        for (int i = 0; i < signature.length; i++)
        {
            if (i > 0)
                sb.append(", ");
            sb.append(signature[i]).append(' ').append(paramNames[i]);
        }
        sb.append(')');
        return sb.toString();
    }
}
