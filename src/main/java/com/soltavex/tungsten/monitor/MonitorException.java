/*
 * Checked exception raised by the monitor, for example when a checker file cannot be read or a
 * checker fails to prepare, check or release.
 */
package com.soltavex.tungsten.monitor;

public class MonitorException extends Exception
{

    private static final long serialVersionUID = 1L;

    public MonitorException(String message)
    {
        super(message);
    }

    public MonitorException(String message, Throwable t)
    {
        super(message, t);
    }
}
