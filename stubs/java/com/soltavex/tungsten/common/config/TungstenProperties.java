// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * A serializable map of named values. Values are usually strings, which the
 * typed getters parse, but may also be nested TungstenProperties, maps, lists,
 * dates or other serializable objects.
 * <p>
 * Line protocol used by send() and createFromStream(): one entry per line,
 * written as <code>key=T:value</code> where T is the value type (S string, N
 * null, I integer, L long, F double, B boolean, D date as milliseconds, P
 * nested TungstenProperties, M nested map, A nested list). Keys and values are
 * escaped (backslash, newline, carriage return and '=' become \\, \n, \r and
 * \e), so every entry line holds an unescaped '='. The value of a P, M or A
 * entry is empty and its entries follow on the next lines (list entries are
 * keyed by index). Each object, nested or not, ends with a line holding only
 * {@link #END_OF_PROPERTIES}.
 */
public class TungstenProperties implements Serializable
{
    private static final long   serialVersionUID  = 1L;

    /** Line that ends one object in the line protocol. */
    public static final String  END_OF_PROPERTIES = "#END";

    /** Key under which setClusterMap() stores the cluster map. */
    public static final String  CLUSTER_MAP       = "clusterMap";

    private static final Pattern SYSTEM_VALUE     = Pattern
                                                          .compile("\\$\\{([^}]+)\\}");

    private final boolean       sortKeys;
    private Map<String, Object> properties;

    /** Creates an empty property set that keeps keys in insertion order. */
    public TungstenProperties()
    {
        this(false);
    }

    /**
     * Creates an empty property set.
     * 
     * @param sortKeys if true, keys are kept in alphabetical order, otherwise
     *            in insertion order
     */
    public TungstenProperties(boolean sortKeys)
    {
        this.sortKeys = sortKeys;
        if (sortKeys)
            properties = new TreeMap<String, Object>();
        else
            properties = new LinkedHashMap<String, Object>();
    }

    /** Creates a property set holding the entries of the given map. */
    public TungstenProperties(Map<String, String> map)
    {
        this(false);
        if (map != null)
        {
            for (Object key : ((Map<?, ?>) map).keySet())
                properties.put(String.valueOf(key), ((Map<?, ?>) map).get(key));
        }
    }

    // Raw access.

    public boolean containsKey(String key)
    {
        return properties.containsKey(key);
    }

    public Object getObject(String key)
    {
        return properties.get(key);
    }

    public void setObject(String key, Object value)
    {
        properties.put(key, value);
    }

    public void put(String key, Object value)
    {
        properties.put(key, value);
    }

    public Object remove(String key)
    {
        return properties.remove(key);
    }

    public void clear()
    {
        properties.clear();
    }

    public int size()
    {
        return properties.size();
    }

    /** Returns the entries themselves: JSON shows them as keys and values. */
    @JsonValue
    public Map<String, Object> entries()
    {
        return properties;
    }

    /** Returns a copy of the key set, in the key order of this object. */
    public Set<String> keyNames()
    {
        return new LinkedHashSet<String>(properties.keySet());
    }

    /** Returns a copy of all entries with values in their string form. */
    public Map<String, String> map()
    {
        Map<String, String> map = sortKeys
                ? new TreeMap<String, String>()
                : new LinkedHashMap<String, String>();
        for (String key : properties.keySet())
            map.put(key, getString(key));
        return map;
    }

    /** Returns a copy of all entries with values in their string form. */
    public HashMap<String, String> hashMap()
    {
        return new HashMap<String, String>(map());
    }

    // String values.

    /** Returns the value in string form, or null if the key is not set. */
    public String getString(String key)
    {
        Object value = properties.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * Returns the value in string form, or defaultValue if the key is not set.
     * 
     * @throws PropertyException if required and there is neither a value nor a
     *             default
     */
    public String getString(String key, String defaultValue, boolean required)
    {
        String value = getString(key);
        if (value == null)
            value = defaultValue;
        if (value == null && required)
            throw new PropertyException("Required property is not set: "
                    + key);
        return value;
    }

    public String get(String key)
    {
        return getString(key);
    }

    public String getProperty(String key)
    {
        return getString(key);
    }

    public void setString(String key, String value)
    {
        properties.put(key, value);
    }

    public void setProperty(String key, String value)
    {
        properties.put(key, value);
    }

    // Typed values; setters store the string form.

    public int getInt(String key)
    {
        return getInt(key, null, false);
    }

    /** Returns 0 if there is neither a value nor a default. */
    public int getInt(String key, String defaultValue, boolean required)
    {
        String value = getString(key, defaultValue, required);
        if (value == null)
            return 0;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new PropertyException(String.format(
                    "Property %s is not an integer: %s", key, value), e);
        }
    }

    public void setInt(String key, int value)
    {
        properties.put(key, Integer.toString(value));
    }

    public long getLong(String key)
    {
        return getLong(key, null, false);
    }

    /** Returns 0 if there is neither a value nor a default. */
    public long getLong(String key, String defaultValue, boolean required)
    {
        String value = getString(key, defaultValue, required);
        if (value == null)
            return 0;
        try
        {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new PropertyException(String.format(
                    "Property %s is not a long integer: %s", key, value), e);
        }
    }

    public void setLong(String key, long value)
    {
        properties.put(key, Long.toString(value));
    }

    /** Returns 0 if the key is not set. */
    public double getDouble(String key)
    {
        String value = getString(key);
        if (value == null)
            return 0;
        try
        {
            return Double.parseDouble(value.trim());
        }
        catch (NumberFormatException e)
        {
            throw new PropertyException(String.format(
                    "Property %s is not a number: %s", key, value), e);
        }
    }

    public void setDouble(String key, double value)
    {
        properties.put(key, Double.toString(value));
    }

    public boolean getBoolean(String key)
    {
        return getBoolean(key, null, false);
    }

    /**
     * Returns false if there is neither a value nor a default.
     * 
     * @throws PropertyException if the value is neither true nor false
     */
    public boolean getBoolean(String key, String defaultValue, boolean required)
    {
        String value = getString(key, defaultValue, required);
        if (value == null)
            return false;
        value = value.trim();
        if ("true".equalsIgnoreCase(value))
            return true;
        if ("false".equalsIgnoreCase(value))
            return false;
        throw new PropertyException(String.format(
                "Property %s is not a boolean: %s", key, value));
    }

    public void setBoolean(String key, boolean value)
    {
        properties.put(key, Boolean.toString(value));
    }

    public void setDate(String key, Date value)
    {
        properties.put(key, value);
    }

    /**
     * Returns a list-valued property: a stored list, or a string split at
     * commas and white space. Empty when the key is not set.
     */
    public List<String> getStringList(String key)
    {
        List<String> list = new ArrayList<String>();
        Object value = properties.get(key);
        if (value instanceof Collection)
        {
            for (Object item : (Collection<?>) value)
                list.add(String.valueOf(item));
        }
        else if (value != null)
        {
            for (String item : value.toString().split("[,\\s]+"))
            {
                if (item.length() > 0)
                    list.add(item);
            }
        }
        return list;
    }

    /** Stores a list as its comma-separated string form. */
    public void setStringList(String key, List<String> list)
    {
        StringBuilder builder = new StringBuilder();
        for (String item : list)
        {
            if (builder.length() > 0)
                builder.append(',');
            builder.append(item);
        }
        properties.put(key, builder.toString());
    }

    // Maps.

    /**
     * Stores the cluster map (data service name to data source name to data
     * source properties) under the key {@link #CLUSTER_MAP}.
     */
    public void setClusterMap(Map<String, Map<String, TungstenProperties>> clusterMap)
    {
        LinkedHashMap<String, Object> copy = new LinkedHashMap<String, Object>();
        if (clusterMap != null)
        {
            for (String service : clusterMap.keySet())
            {
                Map<String, TungstenProperties> dsMap = clusterMap.get(service);
                copy.put(service, dsMap == null
                        ? null
                        : new LinkedHashMap<String, TungstenProperties>(dsMap));
            }
        }
        properties.put(CLUSTER_MAP, copy);
    }

    /**
     * Returns the data source map held by this object: every entry whose value
     * is itself a TungstenProperties, keyed by data source name.
     */
    public Map<String, TungstenProperties> getDataSourceMap()
    {
        Map<String, TungstenProperties> map = new TreeMap<String, TungstenProperties>();
        for (String key : properties.keySet())
        {
            Object value = properties.get(key);
            if (value instanceof TungstenProperties)
                map.put(key, (TungstenProperties) value);
        }
        return map;
    }

    /** Copies all entries of props, each key preceded by prefix. */
    public void putAllWithPrefix(TungstenProperties props, String prefix)
    {
        if (props == null)
            return;
        for (String key : props.keyNames())
            properties.put(prefix + key, props.getObject(key));
    }

    /**
     * Returns a new object holding the entries whose key starts with prefix,
     * with the prefix removed from the keys if removePrefix is true.
     */
    public TungstenProperties subset(String prefix, boolean removePrefix)
    {
        TungstenProperties subset = new TungstenProperties(sortKeys);
        for (String key : properties.keySet())
        {
            if (key.startsWith(prefix))
            {
                String newKey = removePrefix
                        ? key.substring(prefix.length())
                        : key;
                subset.properties.put(newKey, properties.get(key));
            }
        }
        return subset;
    }

    // Java properties.

    /** Adds the entries of a java properties stream to this object. */
    public void load(InputStream is) throws IOException
    {
        Properties props = new Properties();
        props.load(is);
        load(props);
    }

    /** Adds the entries of a java properties stream on top of the current ones. */
    public void add(InputStream is) throws IOException
    {
        load(is);
    }

    /** Copies the entries of props into this object. */
    public void load(Properties props)
    {
        for (String key : props.stringPropertyNames())
            properties.put(key, props.getProperty(key));
    }

    /** Writes every non-null entry, in string form, as a java properties file. */
    public void store(OutputStream os) throws IOException
    {
        Properties props = new Properties();
        for (String key : properties.keySet())
        {
            String value = getString(key);
            if (value != null)
                props.setProperty(key, value);
        }
        props.store(os, null);
        os.flush();
    }

    /**
     * Replaces each ${name} in the values of props with the system property
     * of that name; references to unset system properties are left as they
     * are.
     */
    public static void substituteSystemValues(Properties props)
    {
        for (String key : props.stringPropertyNames())
        {
            String value = props.getProperty(key);
            Matcher m = SYSTEM_VALUE.matcher(value);
            StringBuffer result = new StringBuffer();
            while (m.find())
            {
                String sys = System.getProperty(m.group(1));
                m.appendReplacement(result,
                        Matcher.quoteReplacement(sys == null ? m.group() : sys));
            }
            m.appendTail(result);
            props.setProperty(key, result.toString());
        }
    }

    // Bean properties.

    /**
     * Calls, for every entry, the setter of the target whose name matches the
     * key (case-insensitive; '.', '_' and '-' in keys are ignored).
     * 
     * @throws PropertyException if a key has no setter or the value cannot be
     *             converted or set
     */
    public void applyProperties(Object target)
    {
        applyProperties(target, false);
    }

    /**
     * Same as applyProperties(Object), but keys without a matching setter are
     * skipped if ignoreIfMissing is true.
     */
    public void applyProperties(Object target, boolean ignoreIfMissing)
    {
        Map<String, Method> setters = new HashMap<String, Method>();
        for (Method m : target.getClass().getMethods())
        {
            if (m.getName().startsWith("set")
                    && m.getName().length() > 3
                    && m.getParameterTypes().length == 1)
            {
                String name = m.getName().substring(3).toLowerCase();
                // With overloaded setters, prefer the String one.
                if (!setters.containsKey(name)
                        || m.getParameterTypes()[0] == String.class)
                    setters.put(name, m);
            }
        }

        for (String key : properties.keySet())
        {
            String name = key.replaceAll("[._\\-]", "").toLowerCase();
            Method setter = setters.get(name);
            if (setter == null)
            {
                if (ignoreIfMissing)
                    continue;
                throw new PropertyException(String.format(
                        "No setter for property %s in class %s", key, target
                                .getClass().getName()));
            }
            Object value = convert(key, properties.get(key),
                    setter.getParameterTypes()[0]);
            try
            {
                setter.invoke(target, value);
            }
            catch (Exception e)
            {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw new PropertyException(String.format(
                        "Unable to set property %s on class %s: %s", key,
                        target.getClass().getName(), cause), cause);
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Object convert(String key, Object value, Class<?> type)
    {
        if (value == null)
        {
            if (type.isPrimitive())
                throw new PropertyException("Null value for property " + key);
            return null;
        }
        if (type.isInstance(value))
            return value;
        String s = value.toString().trim();
        try
        {
            if (type == int.class || type == Integer.class)
                return Integer.valueOf(s);
            if (type == long.class || type == Long.class)
                return Long.valueOf(s);
            if (type == double.class || type == Double.class)
                return Double.valueOf(s);
            if (type == float.class || type == Float.class)
                return Float.valueOf(s);
            if (type == short.class || type == Short.class)
                return Short.valueOf(s);
            if (type == byte.class || type == Byte.class)
                return Byte.valueOf(s);
            if (type == boolean.class || type == Boolean.class)
            {
                if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s))
                    return Boolean.valueOf(s);
                throw new IllegalArgumentException("not a boolean");
            }
            if (type == char.class || type == Character.class)
            {
                if (s.length() == 1)
                    return Character.valueOf(s.charAt(0));
                throw new IllegalArgumentException("not a single character");
            }
            if (type.isEnum())
            {
                for (Object constant : type.getEnumConstants())
                {
                    if (((Enum) constant).name().equalsIgnoreCase(s))
                        return constant;
                }
                throw new IllegalArgumentException("no such constant");
            }
            if (type == List.class || type == Collection.class)
                return getStringList(key);
            Constructor<?> constructor = type.getConstructor(String.class);
            return constructor.newInstance(s);
        }
        catch (PropertyException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new PropertyException(String.format(
                    "Value of property %s cannot be converted to %s: %s", key,
                    type.getName(), s), e);
        }
    }

    // Text forms.

    /** Returns one name=value line per entry, keys in alphabetical order. */
    public String toNameValuePairs()
    {
        StringBuilder builder = new StringBuilder();
        for (String key : new TreeMap<String, Object>(properties).keySet())
            builder.append(key).append('=').append(getString(key)).append('\n');
        return builder.toString();
    }

    /**
     * Formats a property set as a titled block of "key = value" lines, keys in
     * alphabetical order, each line starting with indent.
     */
    public static String formatProperties(String name, TungstenProperties props,
            String indent)
    {
        if (indent == null)
            indent = "";
        StringBuilder builder = new StringBuilder();
        builder.append(indent).append(name).append('\n');
        builder.append(indent).append("{\n");
        if (props != null)
        {
            for (String key : new TreeMap<String, Object>(props.properties)
                    .keySet())
            {
                builder.append(indent).append("  ").append(key).append(" = ")
                        .append(props.getString(key)).append('\n');
            }
        }
        builder.append(indent).append("}");
        return builder.toString();
    }

    @Override
    public String toString()
    {
        return properties.toString();
    }

    // Line protocol.

    /**
     * Writes this object to out in the line protocol described in the class
     * comment and flushes it.
     * 
     * @throws IOException if the writer reports an error
     */
    public void send(PrintWriter out) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        writeEntries(builder, properties);
        out.print(builder.toString());
        out.flush();
        if (out.checkError())
            throw new IOException("Error while sending properties");
    }

    /**
     * Reads one object written by send() from in.
     * 
     * @throws IOException if the stream ends before the object does or a line
     *             cannot be decoded
     */
    public static TungstenProperties createFromStream(BufferedReader in)
            throws IOException
    {
        TungstenProperties props = new TungstenProperties();
        readEntries(in, props.properties);
        return props;
    }

    private static void writeEntries(StringBuilder builder, Map<?, ?> map)
    {
        for (Object key : map.keySet())
            writeEntry(builder, String.valueOf(key), map.get(key));
        builder.append(END_OF_PROPERTIES).append('\n');
    }

    private static void writeEntry(StringBuilder builder, String key,
            Object value)
    {
        builder.append(escape(key)).append('=');
        if (value == null)
            builder.append("N:\n");
        else if (value instanceof TungstenProperties)
        {
            builder.append("P:\n");
            writeEntries(builder, ((TungstenProperties) value).properties);
        }
        else if (value instanceof Map)
        {
            builder.append("M:\n");
            writeEntries(builder, (Map<?, ?>) value);
        }
        else if (value instanceof Collection)
        {
            builder.append("A:\n");
            int index = 0;
            for (Object item : (Collection<?>) value)
                writeEntry(builder, Integer.toString(index++), item);
            builder.append(END_OF_PROPERTIES).append('\n');
        }
        else
        {
            String type = "S";
            String text = value.toString();
            if (value instanceof Integer)
                type = "I";
            else if (value instanceof Long)
                type = "L";
            else if (value instanceof Double || value instanceof Float)
                type = "F";
            else if (value instanceof Boolean)
                type = "B";
            else if (value instanceof Date)
            {
                type = "D";
                text = Long.toString(((Date) value).getTime());
            }
            builder.append(type).append(':').append(escape(text)).append('\n');
        }
    }

    private static void readEntries(BufferedReader in, Map<String, Object> map)
            throws IOException
    {
        String line;
        while ((line = in.readLine()) != null)
        {
            if (line.equals(END_OF_PROPERTIES))
                return;
            if (line.length() == 0)
                continue;
            int eq = line.indexOf('=');
            if (eq < 0 || line.length() < eq + 3 || line.charAt(eq + 2) != ':')
                throw new IOException("Malformed properties line: " + line);
            map.put(unescape(line.substring(0, eq)),
                    readValue(in, line.charAt(eq + 1), line.substring(eq + 3)));
        }
        throw new IOException("End of stream before end of properties");
    }

    private static Object readValue(BufferedReader in, char type, String text)
            throws IOException
    {
        String value = unescape(text);
        try
        {
            switch (type)
            {
                case 'N' :
                    return null;
                case 'S' :
                    return value;
                case 'I' :
                    return Integer.valueOf(value);
                case 'L' :
                    return Long.valueOf(value);
                case 'F' :
                    return Double.valueOf(value);
                case 'B' :
                    return Boolean.valueOf(value);
                case 'D' :
                    return new Date(Long.parseLong(value));
                case 'P' :
                {
                    TungstenProperties props = new TungstenProperties();
                    readEntries(in, props.properties);
                    return props;
                }
                case 'M' :
                {
                    Map<String, Object> map = new LinkedHashMap<String, Object>();
                    readEntries(in, map);
                    return map;
                }
                case 'A' :
                {
                    Map<String, Object> items = new LinkedHashMap<String, Object>();
                    readEntries(in, items);
                    return new ArrayList<Object>(items.values());
                }
                default :
                    throw new IOException("Unknown value type: " + type);
            }
        }
        catch (NumberFormatException e)
        {
            throw new IOException("Malformed value of type " + type + ": "
                    + value);
        }
    }

    private static String escape(String s)
    {
        StringBuilder builder = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '\\' :
                    builder.append("\\\\");
                    break;
                case '\n' :
                    builder.append("\\n");
                    break;
                case '\r' :
                    builder.append("\\r");
                    break;
                case '=' :
                    builder.append("\\e");
                    break;
                default :
                    builder.append(c);
            }
        }
        return builder.toString();
    }

    private static String unescape(String s) throws IOException
    {
        StringBuilder builder = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c != '\\')
            {
                builder.append(c);
                continue;
            }
            if (++i == s.length())
                throw new IOException("Malformed escape in: " + s);
            switch (s.charAt(i))
            {
                case '\\' :
                    builder.append('\\');
                    break;
                case 'n' :
                    builder.append('\n');
                    break;
                case 'r' :
                    builder.append('\r');
                    break;
                case 'e' :
                    builder.append('=');
                    break;
                default :
                    throw new IOException("Malformed escape in: " + s);
            }
        }
        return builder.toString();
    }
}
