/*
 * Checked exception that adds nothing to Exception; its four constructors forward the message and
 * cause unchanged.
 */
package com.soltavex.tungsten.manager.exception;

public class PolicyManagerException extends Exception
{

    private static final long serialVersionUID = 1L;

    /**
     * With no arguments, both the message and the cause stay null.
     */
    public PolicyManagerException()
    {
        super();
    }

    public PolicyManagerException(String message)
    {
        super(message);
    }

    public PolicyManagerException(Throwable cause)
    {
        super(cause);
    }

    public PolicyManagerException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
