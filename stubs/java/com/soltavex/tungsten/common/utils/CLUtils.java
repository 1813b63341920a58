// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * Console output for command line tools and the manager, filtered by a global
 * output level, plus text formatting helpers.
 */
public class CLUtils
{
    private static final int           WIDTH    = 75;
    private static volatile CLLogLevel logLevel = CLLogLevel.normal;

    public static void setLogLevel(CLLogLevel level)
    {
        logLevel = level;
    }

    public static CLLogLevel getLogLevel()
    {
        return logLevel;
    }

    /** Prints a message whatever the output level. */
    public static void println(String message)
    {
        System.out.println(message);
    }

    /** Prints a message if the output level is at least the given level. */
    public static void println(String message, CLLogLevel level)
    {
        if (logLevel.getLevel() >= level.getLevel())
            System.out.println(message);
    }

    public static void printf(String format, Object... args)
    {
        System.out.printf(format, args);
        System.out.flush();
    }

    /** Prints a message followed by the stack trace of the exception. */
    public static void error(String message, Exception e)
    {
        System.out.println("ERROR: " + message);
        if (e != null)
            e.printStackTrace(System.out);
    }

    /** Joins the items of an iterable, one per line. */
    public static String iterableToString(Iterable<?> iterable)
    {
        StringBuilder builder = new StringBuilder();
        if (iterable == null)
            return "null";
        for (Object item : iterable)
        {
            if (builder.length() > 0)
                builder.append('\n');
            builder.append(item);
        }
        return builder.toString();
    }

    /** Joins the arguments with single spaces. */
    public static String printArgs(String[] args)
    {
        StringBuilder builder = new StringBuilder();
        if (args == null)
            return "";
        for (String arg : args)
        {
            if (builder.length() > 0)
                builder.append(' ');
            builder.append(arg);
        }
        return builder.toString();
    }

    /** Returns a new array holding args followed by arg. */
    public static String[] appendArg(String[] args, String arg)
    {
        int length = args == null ? 0 : args.length;
        String[] result = new String[length + 1];
        if (length > 0)
            System.arraycopy(args, 0, result, 0, length);
        result[length] = arg;
        return result;
    }

    /** Returns a new array holding arg followed by args. */
    public static String[] prependArg(String[] args, String arg)
    {
        int length = args == null ? 0 : args.length;
        String[] result = new String[length + 1];
        result[0] = arg;
        if (length > 0)
            System.arraycopy(args, 0, result, 1, length);
        return result;
    }

    /** Formats a property set as a titled block of "key = value" lines. */
    public static String formatProperties(String title,
            TungstenProperties props, String indent)
    {
        return TungstenProperties.formatProperties(title, props, indent);
    }

    /** Returns a boxed one-line header, ending with a newline. */
    public static String formatHeaderRow(String header)
    {
        return ResultFormatter.makeSeparator(WIDTH, 0, true) + "\n"
                + ResultFormatter.makeRow(new String[]{header}, WIDTH, 0, false,
                        true)
                + ResultFormatter.makeSeparator(WIDTH, 0, true) + "\n";
    }

    /**
     * Formats one data source as seen by a router:
     * name(role:state, created=n, active=n), plus host and url if detailed.
     */
    public static String formatRouterStatus(TungstenProperties ds,
            boolean detailed)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format("%s(%s:%s, created=%s, active=%s",
                value(ds, "name"), value(ds, "role"), value(ds, "state"),
                value(ds, "connectionsCreatedCount"),
                value(ds, "activeConnectionsCount")));
        if (detailed)
            builder.append(String.format(", host=%s, url=%s", value(ds, "host"),
                    value(ds, "url")));
        return builder.append(')').toString();
    }

    /**
     * Formats the status block of one data source, ending with a newline.
     * 
     * @param ds data source properties
     * @param replProps replicator status, or null if unknown
     * @param dbProps data server properties, or null if unknown
     * @param routerProps aggregated router usage of the data source, or null
     * @param managerIsOnline whether the manager of the data source host is
     *            online
     * @param indent text put before each line
     * @param headerOnly if true, only the first line is given, unboxed
     * @param replicatorDetails if true, the replicator line shows progress
     *            and latency
     * @param connectionDetails if true, a line with the router connection
     *            counts is added
     */
    public static String formatStatus(TungstenProperties ds,
            TungstenProperties replProps, TungstenProperties dbProps,
            TungstenProperties routerProps, boolean managerIsOnline,
            String indent, boolean headerOnly, boolean replicatorDetails,
            boolean connectionDetails)
    {
        if (indent == null)
            indent = "";
        String header = String.format("%s(%s:%s, progress=%s, THL latency=%s)",
                value(ds, "name"), value(ds, "role"), value(ds, "state"),
                replProps == null ? "-1" : value(replProps, "appliedLastSeqno"),
                replProps == null
                        ? value(ds, "appliedLatency")
                        : value(replProps, "appliedLatency"));
        if (headerOnly)
            return indent + header + "\n";

        String alert = String.format("STATUS [%s]", value(ds, "alertStatus"));
        if (ds.getString("alertMessage") != null
                && ds.getString("alertMessage").length() > 0)
            alert += " " + ds.getString("alertMessage");

        StringBuilder lines = new StringBuilder();
        lines.append(String.format("MANAGER(state=%s)\n", managerIsOnline
                ? "ONLINE"
                : "STOPPED"));
        if (replProps == null)
            lines.append("REPLICATOR(state=STATUS NOT AVAILABLE)\n");
        else if (replicatorDetails)
            lines.append(String.format(
                    "REPLICATOR(role=%s, state=%s, progress=%s, latency=%s)\n",
                    value(replProps, "role"),
                    value(replProps, "state"),
                    value(replProps, "appliedLastSeqno"),
                    value(replProps, "appliedLatency")));
        else
            lines.append(String.format("REPLICATOR(role=%s, state=%s)\n",
                    value(replProps, "role"), value(replProps, "state")));
        lines.append(String.format("DATASERVER(state=%s)\n", dbProps == null
                ? "UNKNOWN"
                : value(dbProps, "state")));
        if (connectionDetails)
            lines.append(String.format("CONNECTIONS(created=%s, active=%s)\n",
                    routerProps == null ? "0" : value(routerProps,
                            "connectionsCreatedCount"), routerProps == null
                            ? "0"
                            : value(routerProps, "activeConnectionsCount")));

        StringBuilder builder = new StringBuilder();
        String separator = indent
                + ResultFormatter.makeSeparator(WIDTH, 0, true) + "\n";
        builder.append(separator);
        builder.append(indent).append(
                ResultFormatter.makeRow(new String[]{header}, WIDTH, 0, false,
                        true));
        builder.append(indent).append(
                ResultFormatter.makeRow(new String[]{alert}, WIDTH, 0, false,
                        true));
        builder.append(separator);
        for (String line : lines.toString().split("\n"))
            builder.append(indent).append(
                    ResultFormatter.makeRow(new String[]{line}, WIDTH, 2,
                            false, true));
        builder.append(separator);
        return builder.toString();
    }

    private static String value(TungstenProperties props, String key)
    {
        String value = props == null ? null : props.getString(key);
        return value == null ? "UNKNOWN" : value;
    }
}
