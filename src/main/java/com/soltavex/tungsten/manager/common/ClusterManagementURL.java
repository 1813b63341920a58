/*
 * Parses and builds management resource URLs of the form shown by usage(): five slash-separated
 * path elements (cluster, host, service, class, operation), then optional key=value arguments. The
 * string constructor stores the URL and calls parse, which fills pathElements by position using
 * elementKeys, copies the service element into the mbeanService entry, and fills args from the
 * query part. The component constructor and the setters fill the same maps directly. toUrl and
 * toString read the maps back in elementKeys order, so parsing and writing share that one
 * ordering.
 */
package com.soltavex.tungsten.manager.common;

import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.util.HashMap;
import java.util.Map;

public class ClusterManagementURL
{
    private static final String              PROTOCOL                 = "resource:/";
    private static final String              PATH_SEPARATOR           = "/";
    private static final String              START_OF_ARGS            = "?";
    private static final String              START_OF_ADDITIONAL_ARG  = "&";
    private static final String              EQUALS                   = "=";
    private static final String              ASTERISK                 = "*";

    private static final String              PATH_CLUSTER             = "cluster";
    private static final String              PATH_HOST                = "host";
    private static final String              PATH_SERVICE             = "service";
    private static final String              PATH_RESOURCE_MANAGER    = "manager";
    private static final String              PATH_OPERATION           = "operation";

    private static final String              PROCESS_MBEAN_SERVICE    = "mbeanService";
    private static final String              PROCESS_PORT             = "port";

    /**
     * Raw URL text given to the string constructor; parse reads both the path and the query from
     * it. The component constructor leaves it null.
     */
    private String                           url                      = null;

    /**
     * Keyed by the elementKeys names, plus the mbeanService and port entries stored alongside
     * them, so it holds more than the path elements alone.
     */
    private Map<String, String>              pathElements             = new HashMap<String, String>();
    private Map<String, String>              args                     = new HashMap<String, String>();

    // The order of these must match the order of the URL path elements
    private static final String[] elementKeys               = {PATH_CLUSTER,
            PATH_HOST, PATH_SERVICE, PATH_RESOURCE_MANAGER, PATH_OPERATION};

    /**
     * Depth levels numbered from 1 in the same order as elementKeys; LEVEL_MAX is both the split
     * limit and the required element count in parse.
     */
    public static int LEVEL_CLUSTER                          = 1;
    public static int LEVEL_HOST                             = 2;
    public static int LEVEL_SERVICE                          = 3;
    public static int LEVEL_CLASS                            = 4;
    public static int LEVEL_OPERATION                        = 5;
    public static int LEVEL_MAX                              = LEVEL_OPERATION;
    public static int LEVEL_UNKNOWN                          = -1;

    /**
     * Demo that parses sample URLs and prints each one. The last sample has only three path
     * elements, so its constructor throws and the catch prints the reason.
     */
    public static void main(String args[])
    {

        try
        {
            ClusterManagementURL url = new ClusterManagementURL(
                    "resource://default/lytix-server/router:10999/RouterManager/online");
            System.out.println(url);

            url = new ClusterManagementURL(
                    "resource://admin/s1/router:10000/RouterManager/updateDs?serviceName=admin&name=s1&url=jdbc:mysql://s1/adminDb&driver=com.mysql.jdbc.Driver");
            System.out.println(url);

            url = new ClusterManagementURL(
                    "resource://admin/s1/sql-router/RouterManager/updateDs?serviceName=admin&name=s1&url=jdbc:mysql://s1/adminDb&driver=com.mysql.jdbc.Driver");
            System.out.println(url);

            url = new ClusterManagementURL(
                    "resource://admin/s1/*/RouterManager/updateDs?serviceName=admin&name=s1&url=jdbc:mysql://s1/adminDb&driver=com.mysql.jdbc.Driver");
            System.out.println(url);

            url = new ClusterManagementURL(
                    "resource://*/*/*/RouterManager/updateDs?serviceName=admin&name=s1&url=jdbc:mysql://s1/adminDb&driver=com.mysql.jdbc.Driver");
            System.out.println(url);

            // Incomplete url
            url = new ClusterManagementURL("resource://admin/s1/router");
            System.out.println(url);

        }
        catch (Exception e)
        {
            System.out.println("Unable to parse url because:" + e);
        }

    }

    /**
     * With requireAllElements false, a URL with fewer than five path elements is accepted and only
     * the elements present are filled in.
     */
    public ClusterManagementURL(String url, boolean requireAllElements)
            throws ClusterManagerException
    {
        this.url = url;
        parse(requireAllElements);
    }

    public ClusterManagementURL(String url) throws Exception
    {
        this(url, true);
    }

    /**
     * Builds the URL from its parts without parsing. A null argument leaves that element unset,
     * except process, whose null is stored. The args field refers to the caller's map object
     * itself, so later changes to either are shared.
     */
    public ClusterManagementURL(String service, String host, String process,
            String clazz, String operation, Map<String, String> args)
            throws Exception
    {
        setService(service);
        setHost(host);
        setProcess(process);
        System.out.println(url);
        setClass(clazz);
        setOperation(operation);
        this.args = args;
    }

    private void parse(boolean requireAllElements)
            throws ClusterManagerException
    {
        if (!url.startsWith(PROTOCOL))
            throw new ClusterManagerException(String.format(
                    "Invalid URL. It must start with %s", PROTOCOL));

        String restOfUrl = url.substring(url.indexOf(PATH_SEPARATOR) + 2);

        int startOfArgs = restOfUrl.indexOf(START_OF_ARGS);
        if (startOfArgs != -1)
            restOfUrl = restOfUrl.substring(0, startOfArgs);

        // The limit of 5 yields at most five pieces; any slashes after the fourth stay inside the
        // operation element.
        String[] thePathElements = restOfUrl.split(PATH_SEPARATOR,LEVEL_MAX);

        if (requireAllElements && thePathElements.length != LEVEL_MAX)
            throw new ClusterManagerException(
                    String.format(
                            "Invalid URL %s.\n At least one of the path elements are missing.\nUsage:%s",
                            url, usage()));

        int validElement = 0;

        for (int i = 0; i < thePathElements.length; i++)
        {

            // Empty pieces are skipped without advancing validElement, so later elements shift
            // down to earlier keys.
            if (thePathElements[i] == null || thePathElements[i].equals(""))
                continue;

            pathElements.put(elementKeys[validElement++], thePathElements[i]);
        }

        // Mirrors the service element into the mbeanService entry; nothing in parse sets the port.
        parseProcess(getProcess());
        int endOfKey = 0;
        // Arguments are read from the full url, not from restOfUrl, starting at the first "?".
        int startOfParam = url.indexOf(START_OF_ARGS);

        // Each pass reads a key up to the next "=", then a value up to the next "&" or the end.
        // startOfParam then becomes that "&" index, or -1 to stop. For "?a=1&b=x=y", key a maps to
        // "1" and key b to "x=y". A repeated key keeps its last value.
        while (startOfParam != -1)
        {
            endOfKey = url.indexOf(EQUALS, startOfParam);
            String key = url.substring(startOfParam + 1, endOfKey);

            startOfParam = endOfKey + 1;

            endOfKey = url.indexOf(START_OF_ADDITIONAL_ARG, startOfParam);

            if (endOfKey < 0)
                args.put(key, url.substring(startOfParam, url.length()));
            else
                args.put(key, url.substring(startOfParam, endOfKey));

            startOfParam = endOfKey;
        }

    }

    public String getHost()
    {
        return pathElements.get(PATH_HOST);
    }

    public void setHost(String arg)
    {
        if (arg != null)
            pathElements.put(PATH_HOST, arg);
    }

    /**
     * The process is stored under the service key, which is the third path element.
     */
    public String getProcess()
    {
        return pathElements.get(PATH_SERVICE);
    }

    /**
     * Unlike the other setters, this one still stores a null argument, replacing the service
     * element with null. A non-null value is also copied to the mbeanService entry.
     */
    public void setProcess(String arg) throws Exception
    {
        if (arg != null)
            parseProcess(arg);
        pathElements.put(PATH_SERVICE, arg);
    }

    /**
     * The class is kept under the "manager" key, which is the fourth path element.
     */
    public String getClazz()
    {
        return pathElements.get(PATH_RESOURCE_MANAGER);
    }

    public void setClass(String arg)
    {
        if (arg != null)
            pathElements.put(PATH_RESOURCE_MANAGER, arg);
    }

    public String getOperation()
    {
        return pathElements.get(PATH_OPERATION);
    }

    public void setPort(String arg)
    {
        if (arg != null)
            pathElements.put(PROCESS_PORT, arg);
    }

    public String getPort()
    {
        return pathElements.get(PROCESS_PORT);
    }

    public void setMbeanService(String arg)
    {
        if (arg != null)
            pathElements.put(PROCESS_MBEAN_SERVICE, arg);
    }

    public String getMbeanService()
    {
        return pathElements.get(PROCESS_MBEAN_SERVICE);
    }

    public void setOperation(String arg)
    {
        if (arg != null)
            pathElements.put(PATH_OPERATION, arg);
    }

    public Map<String, String> getArgs()
    {
        return args;
    }

    public void setArgs(Map<String, String> args)
    {
        this.args = args;
    }

    public String getService()
    {
        return pathElements.get(PATH_CLUSTER);
    }

    public void setService(String arg)
    {
        if (arg != null)
            pathElements.put(PATH_CLUSTER, arg);
    }

    /**
     * Counts every entry in pathElements, including the mbeanService and port entries, so after a
     * full parse of five elements it returns 6.
     */
    public int getLevel()
    {
        return pathElements.size();
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * Rebuilds the URL text from the maps. The service position is written from the mbeanService
     * entry, and missing elements come out as "null". Arguments are joined in HashMap iteration
     * order, which need not match the parsed order, and values are written as stored, with no
     * escaping.
     */
    public String toUrl()
    {
        String retString = PROTOCOL + PATH_SEPARATOR;
        int elementCount = 0;

        for (String key : elementKeys)
        {
            if (elementCount > 0)
                retString += "/";
            if (key.equals(PATH_SERVICE))
                retString += getMbeanService();
            else
                retString += pathElements.get(key);
            elementCount++;
        }

        if (args.size() > 0)
        {
            retString += "?";
            int argCount = 0;
            for (String key : args.keySet())
            {
                if (argCount > 0)
                    retString += "&";
                retString += String.format("%s=%s", key, args.get(key));
                argCount++;
            }
        }

        return retString;
    }

    private void parseProcess(String process) throws ClusterManagerException
    {
        if (process == null)
            return;

        setMbeanService(process);
    }

    /**
     * Also embedded in the error message that parse throws for a missing element.
     */
    public static String usage()
    {
        return "resource://<service>/<host>/<mbeanService>/<class>/<operation>[?key=value[&key=value...]]";
    }

    /**
     * Writes one key=value line per path element. For any service element other than "*" it adds
     * indented mbeanService and port lines. The arguments follow in a braced block.
     */
    @Override
    public String toString()
    {
        String retString = "";

        for (String key : elementKeys)
        {
            if (key.equals(PATH_SERVICE))
            {
                retString += String.format("%s=%s\n", key, pathElements.get(key));
                if (!ASTERISK.equals(pathElements.get(key)))
                {
                    retString += String.format("  %s=%s\n", PROCESS_MBEAN_SERVICE,
                            getMbeanService());
                    retString += String.format("  %s=%s\n", PROCESS_PORT, getPort());
                }

            }
            else
                retString += String.format("%s=%s\n", key, pathElements.get(key));
        }

        if (args.size() > 0)
        {
            retString += "parameters\n{\n";
            for (String key : args.keySet())
            {
                retString += String.format("\t%s=%s\n", key, args.get(key));
            }
            retString += "}";
        }

        return retString;
    }
}
