package com.soltavex.tungsten.manager.client;

/**
 * This class defines a GlobalRequestTracker that provides global access for
 * connectionID and requestID.
 */

public class GlobalRequestTracker
{
    /**
     * These are static fields, so one pair of IDs is shared by every caller in the JVM. The
     * accessors take no lock.
     */
    private static long connectionID;
    private static long requestID;

    /**
     * Returns the global connection ID.
     * 
     * @return connectionID the current connectionID
     */
    public static long getConnectionID()
    {
        return connectionID;
    }

    /**
     * Sets the global connection ID.
     * 
     * @param connectionID the ID for the current connection
     */
    public static void setConnectionID(long connectionID)
    {
        GlobalRequestTracker.connectionID = connectionID;
    }

    /**
     * Returns the global request ID.
     * 
     * @return requestID the current requestID
     */
    public static long getRequestID()
    {
        return requestID;
    }

    /**
     * Sets the global request ID.
     * 
     * @param requestID the ID for the current request
     */
    public static void setRequestID(long requestID)
    {
        GlobalRequestTracker.requestID = requestID;
    }

    /**
     * Returns the global connection details.
     * 
     * @return connectionID and requestID as String
     */
    public static String getConnectionDetails()
    {
        // For example, connection 7 and request 42 give "7 42".
        return String.format("%d %d", connectionID, requestID);
    }
}
