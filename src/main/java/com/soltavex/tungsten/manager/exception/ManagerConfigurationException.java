/*
 * Checked exception with no fields of its own; its four constructors pass the message and cause
 * straight to Exception.
 */
package com.soltavex.tungsten.manager.exception;

public class ManagerConfigurationException extends Exception
{

    private static final long serialVersionUID = 1L;

    public ManagerConfigurationException()
    {
        super();
    }

    public ManagerConfigurationException(String message)
    {
        super(message);
    }

    /**
     * Given only a cause, the message is that cause's toString, or null when the cause is null.
     */
    public ManagerConfigurationException(Throwable cause)
    {
        super(cause);
    }

    public ManagerConfigurationException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
