/*
 * Checked exception that pairs the message and optional cause with a Type code; each constructor
 * sets the code, and getType returns it.
 */
package com.soltavex.tungsten.manager.exception;

public class ConnectionException extends Exception
{
    static final long    serialVersionUID  = 1L;

    public static enum Type {
        UNSPECIFIED,
        CONNECTION_ALREADY_EXISTS,
        CONNECTION_NOT_FOUND,
        TIMEOUT_WAITING_FOR_EVENT_RESPONSE,
        REQUEST_NOT_FOUND,
        INVALID_PROPERTY
    }

    private Type              exceptionType = Type.UNSPECIFIED;

    public ConnectionException(String message)
    {
        super(message);
        // With no type argument, this constructor keeps UNSPECIFIED, the same value the field
        // initializer already gives.
        this.exceptionType = Type.UNSPECIFIED;
    }

    public ConnectionException(Type t, String message)
    {
        super(message);
        this.exceptionType = t;
    }

    public ConnectionException(Type t, String message, Throwable exception)
    {
        super(message, exception);
        this.exceptionType = t;
    }

    /**
     * Given only a cause, the message is the cause's toString, as Exception(Throwable) does.
     */
    public ConnectionException(Type t, Throwable exception)
    {
        super(exception);
        this.exceptionType = t;
    }

    public Type getType()
    {
        return exceptionType;
    }

}
