package com.soltavex.tungsten.manager.exception;

/**
 * Raised by handler code. It is returned to the requester inside an
 * ExceptionEvent, so it must stay serializable.
 */
public class HandlerException extends Exception
{
    private static final long serialVersionUID = 1L;

    public static enum Type
    {
        /** The command given to the handler was invalid or failed. */
        COMMAND,
        /** A system facility the handler depends on failed. */
        SYSTEM,
        /** The handler itself could not be found, activated or run. */
        HANDLER
    }

    private Type              exceptionType;

    public HandlerException(Type t, String message)
    {
        super(message);
        this.exceptionType = t;
    }

    public HandlerException(Type t, String message, Throwable exception)
    {
        super(message, exception);
        this.exceptionType = t;
    }

    public HandlerException(Type t, Throwable exception)
    {
        super(exception);
        this.exceptionType = t;
    }

    public Type getType()
    {
        return exceptionType;
    }
}
