package com.soltavex.tungsten.manager.client;

/**
 * Raised when a client command line cannot be parsed.
 */
public class ClientException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ClientException(String message)
    {
        super(message);
    }
}
