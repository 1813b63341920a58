/*
 * Checked exception tagged with a Type code naming the kind of failure; each of the three
 * constructors requires the code, and getType returns it.
 */
package com.soltavex.tungsten.manager.exception;

public class ManagerException extends Exception
{
    static final long    serialVersionUID  = 1L;

    public static enum Type {
        RESOURCE_NOT_FOUND,
        RESOURCE_NOT_ACTIVATED,
        RESOURCE_ALREADY_ACTIVATED,
        GROUP_ERROR,
        SEND_EVENT_ERROR,
        INITIALIZATION_ERROR,
        HANDLER_ERROR,
        STORAGE_ERROR,
        MALFORMED_URL,
        STATE_MACHINE_ERROR
    }

    /**
     * No constructor supplies a default here, so the code is whatever the caller passed, which may
     * be null.
     */
    private Type              exceptionType;

    public ManagerException(Type t, String message)
    {
        super(message);
        this.exceptionType = t;
    }

    public ManagerException(Type t, String message, Throwable exception)
    {
        super(message, exception);
        this.exceptionType = t;
    }

    public ManagerException(Type t, Throwable exception)
    {
        super(exception);
        this.exceptionType = t;
    }

    public Type getType()
    {
        return exceptionType;
    }

}
