package com.soltavex.tungsten.manager.client;

/**
 * This class defines a ClientRequest that holds a command string.
 */

public class ClientRequest
{
    /**
     * Holds the command string exactly as given. The field is package-private, so classes in this
     * package can read it directly.
     */
    String command;

    public ClientRequest(String command)
    {
        this.command = command;
    }

    public String getCommand()
    {
        return command;
    }
}
