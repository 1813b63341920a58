/*
 * Parses a REST request URI of the form /{root}/{category}/{qualifiers...}?{query} into its parts,
 * once, during construction, and keeps them for later reads. The constructor stores the raw inputs
 * and calls parse. Parse checks the root context, splits the path into commandElements and
 * commandQualifiers, and decodes the query into a multi-valued map through getURLQueryParameters.
 * The category accessor resolves the second path segment against ClusterAPICategory on every call.
 * toString builds a multi-line summary from the parsed fields. The setters only overwrite fields;
 * none of them runs parse again.
 */
package com.soltavex.tungsten.manager.service;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterAPICommand
{
    private Logger            logger                  = Logger.getLogger(ClusterAPICommand.class);

    /**
     * Expected prefix of the ASCII URI string, compared with startsWith, so it includes the
     * leading slash, e.g. "/manager".
     */
    private String            rootContext             = null;
    private String            requestMethod           = null;
    private URI               requestURI              = null;
    private String            requestURIString        = null;
    private String            requestBase             = null;
    /**
     * Path segments left after the first character is dropped, indexed by ClusterAPIPathElement:
     * "/manager/status/sj" gives [manager, status, sj].
     */
    private String[]          commandElements         = null;
    /**
     * Segments that follow the category, or null when none follow it.
     */
    private String[]          commandQualifiers       = null;
    /**
     * Query as returned by URI.getQuery, already decoded; null when the URI has no query, which
     * toString uses to decide whether to print parameters.
     */
    private String            decodedQuery            = null;
    /**
     * Built from the raw query so that an encoded '&' or '=' inside a value does not split it.
     */
    private Map<String, List<String>> queryParameters = null;
    /**
     * Stored and returned as is; parse never reads from it.
     */
    private InputStream       requestBodyStream       = null;

    public ClusterAPICommand(String rootContext, String requestMethod,
            URI requestURI, InputStream requestBodyStream)
            throws MalformedURLException, UnsupportedEncodingException
    {
        this.rootContext = rootContext;
        this.requestMethod = requestMethod;
        this.requestURI = requestURI;
        this.requestBodyStream = requestBodyStream;

        // Parse runs before the debug log because toString reads commandElements; any parse
        // failure propagates out of the constructor, so no instance exists with unparsed fields.
        this.parse();

        if (logger.isDebugEnabled())
        {
            logger.debug("PARSE: " + this);
        }
    }

    /**
     * Prints the parse result or the exception for sample URIs under root "/manager": "/manager"
     * fails the minimum element count, and "/" fails the root context check.
     */
    public static void main(String args[])
    {
        String[] commandsToTry = new String[]{
                "/manager/control/sj/db1/offline?timeout=10&secondParam=20",
                "/manager/status/sj", "/manager/status/sj/db1",
                "/manager/control/sj/db1/offline", "/manager", "/"};
        for (String command : commandsToTry)
        {
            try
            {
                ClusterAPICommand parsedCommand = new ClusterAPICommand(
                        "/manager", "GET", new URI(command), null);
                System.out.println(parsedCommand);
            }
            catch (Exception e)
            {
                System.out.println(e);
            }
        }
    }

    /**
     * Common and QOS API Commands: GET or POST at:
     * /{root}/{category}/{resource}/{...}?key=value&key1=value1...
     * 
     * @throws MalformedURLException
     * @throws UnsupportedEncodingException
     **/
    private void parse() throws MalformedURLException,
            UnsupportedEncodingException
    {
        // Split and look for commands.
        requestURIString = requestURI.toASCIIString();
        // Check the root context path
        if (!requestURIString.startsWith(rootContext))
        {
            // The check is a plain prefix match, so "/managerX/status" also passes for root
            // "/manager".
            throw new MalformedURLException(String.format(
                    "Expected root context '%s' not found.", rootContext));
        }

        // Isolate the Base Request String (anything before the first ?)
        int queryIndex = requestURIString.indexOf("?");
        // Only the first '?' separates path from query, e.g. "/manager/status/sj?x=1" gives base
        // "/manager/status/sj"; the substring(1) below then drops the leading slash.
        if (queryIndex != -1)
            requestBase = requestURIString.substring(0, queryIndex);
        else
            requestBase = requestURIString;

        // Remove the leading / then check the path elements.
        requestBase = requestBase.substring(1).trim();

        // No command found, error
        if (requestBase == null | requestBase.length() == 0)
        {
            // Reached when nothing is left after the first character, e.g. URI "/" with root
            // context "/".
            throw new MalformedURLException(String.format(
                    "No command found for in URI '%s'", requestURIString));
        }

        // Split the requestBase into its path elements.
        commandElements = requestBase.split("/");

        // Command found but too short. e.g., /manager
        if (commandElements == null
                || commandElements.length < ClusterAPIPathElement.MIN_PATH_ELEMENTS)
        {
            // MIN_PATH_ELEMENTS is 2, so both root and category must be present; "/manager" splits
            // to [manager] and lands here, and since String.split drops trailing empty strings,
            // "/manager/" does too.
            throw new MalformedURLException(String.format(
                    "URI '%s' does not have the minimum number of path elements",
                    requestURIString));
        }

        // Look for command qualifiers by finding the command.
        String commandBase = String.format("%s/%s", getRootContext(),
                getCommandCategory());
        // commandBase is rebuilt from the parsed segments, because getRootContext returns the
        // first segment rather than the rootContext field, so its length is the prefix to cut:
        // base "manager/control/sj/db1/offline" minus "manager/control" (15 chars) leaves
        // "/sj/db1/offline". An unknown category makes getCommandCategory throw
        // IllegalArgumentException just above.
        String rawQualifiers = requestBase.substring(commandBase.length());

        // A length of 1 means only a trailing slash, as in "manager/status/", so the qualifiers
        // stay null; otherwise the leading slash is dropped and "/sj/db1/offline" becomes [sj,
        // db1, offline].
        if (rawQualifiers != null && rawQualifiers.length() > 1)
            commandQualifiers = rawQualifiers.substring(1).split("/");

        // Get the query parameters.
        decodedQuery = requestURI.getQuery();
        // getRawQuery() is null when the URI has no '?', and that yields an empty map.
        queryParameters = getURLQueryParameters(requestURI.getRawQuery());
    }

    /**
     * Same value as getRootContext: the first path segment without its slash, e.g. "manager".
     */
    public String getCommandRoot()
    {
        return commandElements[ClusterAPIPathElement.root.getIndex()];
    }

    /**
     * Resolved on every call with Enum.valueOf, which is case-sensitive and throws
     * IllegalArgumentException for a segment such as "Status" or "foo".
     */
    public ClusterAPICategory getCommandCategory()
    {
        return ClusterAPICategory.valueOf(commandElements[ClusterAPIPathElement.category
                .getIndex()]);
    }

    public String getRequestMethod()
    {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod)
    {
        this.requestMethod = requestMethod;
    }

    public URI getRequestURI()
    {
        return requestURI;
    }

    public void setRequestURI(URI requestURI)
    {
        this.requestURI = requestURI;
    }

    public String[] getCommandElements()
    {
        return commandElements;
    }

    public void setCommandElements(String[] commandElements)
    {
        this.commandElements = commandElements;
    }

    public Map<String, List<String>> getQueryParameters()
    {
        return queryParameters;
    }

    /**
     * Writes the same field as setQueryParameters; neither one updates decodedQuery.
     */
    public void setQueryProperties(Map<String, List<String>> queryProperties)
    {
        this.queryParameters = queryProperties;
    }

    public InputStream getRequestBodyStream()
    {
        return requestBodyStream;
    }

    public void setRequestBodyStream(InputStream requestBodyStream)
    {
        this.requestBodyStream = requestBodyStream;
    }

    /**
     * Returns the parsed first segment, not the value given to the constructor or setRootContext,
     * so a context of "/manager" yields "manager".
     */
    public String getRootContext()
    {
        return commandElements[ClusterAPIPathElement.root.getIndex()];
    }

    /**
     * Only parse reads this field, and parse runs only in the constructor, so a later call does
     * not change the parsed results.
     */
    public void setRootContext(String rootContext)
    {
        this.rootContext = rootContext;
    }

    public String getDecodedQuery()
    {
        return decodedQuery;
    }

    public void setDecodedQuery(String decodedQuery)
    {
        this.decodedQuery = decodedQuery;
    }

    /**
     * Query parameters from the URL query. This is not used to handle
     * X-WWW-FORM-URLENCODED forms, which must be handled separately.
     */
    public Map<String, List<String>> getURLQueryParameters(String query)
            throws UnsupportedEncodingException, MalformedURLException
    {
        // A new map is returned on each call; a null query leaves it empty, while an empty string
        // still yields one entry, key "" with value "", because split returns [""].
        Map<String, List<String>> params = new HashMap<String, List<String>>();

        if (query == null)
            return params;

        // Divide into issues that start with key and end with value.
        String pairs[] = query.split("&");

        // Iterate through the key/value pairs
        for (String param : pairs)
        {
            // "flag" with no '=' gets the value "". For "a=b=c", the value is "b=c".
            String[] pair = param.split("=", 2);
            // URLDecoder also turns '+' into a space and throws IllegalArgumentException on a
            // malformed % escape.
            String key = URLDecoder.decode(pair[0], "UTF-8");

            // Might not be a value field
            String value = "";
            if (pair.length > 1)
            {
                value = URLDecoder.decode(pair[1], "UTF-8");
            }

            // Repeated keys collect their values in query order: "a=1&a=2&b" gives {a=[1, 2],
            // b=[""]}.
            List<String> values = params.get(key);
            if (values == null)
            {
                values = new ArrayList<String>();
                params.put(key, values);
            }
            values.add(value);
        }
        return params;
    }

    public String getRequestURIString()
    {
        return requestURIString;
    }

    public void setRequestURIString(String requestURIString)
    {
        this.requestURIString = requestURIString;
    }

    public String getRequestBase()
    {
        return requestBase;
    }

    public void setRequestBase(String requestBase)
    {
        this.requestBase = requestBase;
    }

    public String[] getCommandQualifiers()
    {
        return commandQualifiers;
    }

    public void setCommandQualifiers(String[] commandQualifiers)
    {
        this.commandQualifiers = commandQualifiers;
    }

    public void setQueryParameters(Map<String, List<String>> queryParameters)
    {
        this.queryParameters = queryParameters;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        // Calls getCommandCategory, so it relies on parse having filled commandElements.
        builder.append(String
                .format("%s %s", getRequestMethod(), getCommandCategory()))
                .append("\n");
        if (getCommandQualifiers() != null)
        {
            builder.append(String.format("%s", printArgs(getCommandQualifiers())))
                    .append("\n");
        }
        // Parameters are printed only when the URI had a query; after parse the map itself is
        // never null.
        if (getDecodedQuery() != null)
        {
            builder.append(
                    String.format("%s", printQueryParameters(getQueryParameters())))
                    .append("\n");
        }

        return builder.toString();
    }

    private String printQueryParameters(Map<String, List<String>> queryParams)
    {
        StringBuilder builder = new StringBuilder();

        if (queryParams != null)
        {
            int paramCount = 0;
            // HashMap key order is unspecified, so the parameter lines can come out in any order.
            for (String paramName : queryParams.keySet())
            {
                if (paramCount > 0)
                    builder.append("\n");

                builder.append(paramName).append("=");
                Object[] args = queryParams.get(paramName).toArray();
                builder.append(printArgs(args));
                paramCount++;
            }
        }

        return builder.toString();
    }

    /**
     * Puts each element on its own indented line inside braces, e.g. [sj, db1] becomes "{\n  sj,\n
     * db1\n}"; a null or empty array gives "{\n}".
     */
    private String printArgs(Object[] args)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        if (args != null)
        {
            int argCount = 0;
            for (Object arg : args)
            {
                if (argCount > 0)
                {
                    builder.append(",");
                }
                builder.append("\n  ").append(arg);
                argCount++;
            }
        }
        builder.append("\n}");
        return builder.toString();
    }
}
