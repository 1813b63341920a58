package com.soltavex.tungsten.manager.client;

import java.util.HashMap;

/**
 * This class defines a ClientParser that parses commands for the client. These
 * contain a name/value pair followed by optional parameters.
 */

// Syntax: <command> [<param-name> [= <param-value>]]
public class ClientParser
{
    /**
     * The constructor strips the trailing & and the leading backslash before tokenizing, so
     * commandLine always holds the line without either marker.
     */
    private ClientTokenizer tokenizer;
    private String          commandLine;
    private String          command;
    private boolean         backgroundCommand;
    private boolean         handlerCommand;
    private HashMap<String, String> parameters;

    /**
     * Creates a new <code>Parser</code> object of a command string.
     * 
     * @param commandLine command to parse
     * @throws ClientException Thrown if command cannot be parsed.
     */
    public ClientParser(String commandLine) throws ClientException
    {
        // Remove any background spec.
        commandLine = parseIsBackground(commandLine);

        // Check whether this is a handler command.
        commandLine = parseIsHandlerCommand(commandLine);

        // Set the tokenizer.
        this.tokenizer = new ClientTokenizer(commandLine);

        // Parse the command.
        this.commandLine = commandLine;
        // parse() runs on the stripped line, so neither marker reaches the tokenizer; for example
        // "\ls&" leaves "ls" with both flags set.
        this.parse();
    }

    // Parse the command to determine whether it ends in &.
    private String parseIsBackground(String commandLine)
    {
        backgroundCommand = false;
        int lastPos;

        lastPos = commandLine.length() - 1;
        // lastPos is -1 for an empty line, and the guard avoids charAt(-1). Only a final & counts,
        // so "cmd & " with trailing spaces is not a background command.
        if (lastPos >= 0 && commandLine.charAt(lastPos) == '&')
        {
            backgroundCommand = true;
            return commandLine.substring(0, lastPos);
        }
        else
            return commandLine;
    }

    // Parse the command to determine whether it begins with "\".
    private String parseIsHandlerCommand(String commandLine)
    {
        handlerCommand = false;
        if (commandLine.startsWith("\\"))
        {
            handlerCommand = true;
            return commandLine.substring(1, commandLine.length());
        }
        else
            return commandLine;
    }

    public boolean isBackgroundCommand()
    {
        return backgroundCommand;
    }

    public boolean isHandlerCommand()
    {
        return handlerCommand;
    }

    public String getCommand()
    {
        return command;
    }

    public String getPurifiedCommandLine()
    {
        return commandLine;
    }

    public HashMap<String, String> getParameters()
    {
        return parameters;
    }

    private void parse() throws ClientException
    {
        // Grab the command.
        command = tokenizer.getNextKeyword();
        // An empty or all-whitespace line also ends up here, because getNextKeyword returns null
        // when nothing is left.
        if (command == null)
            throw new ClientException("Expected a command but found: "
                    + tokenizer.getRemainder());

        // Process parameters.
        parameters = new HashMap<String, String>();
        while (!tokenizer.isDone())
        {
            // Acquire parameter.
            String parameter = tokenizer.getNextKeyword();
            if (parameter == null)
                throw new ClientException("Expected a parameter but found: "
                        + tokenizer.getRemainder());

            // If we finished the command, set the value to null.
            if (tokenizer.isDone())
            {
                // A bare final name maps to null, so callers must use containsKey rather than get
                // to test for a flag.
                parameters.put(parameter, null);
                continue;
            }

            // If the next token is not "=", set the value to null and go to the
            // next parameter.
            if (tokenizer.getNextEquals() == null)
            {
                // A repeated name replaces the earlier entry, so the last value given wins.
                parameters.put(parameter, null);
                continue;
            }

            // Process parameter value.
            if (tokenizer.isDone())
                throw new ClientException(
                        "Expected quoted value but found end of line instead");
            // Values must be quoted; an unquoted value such as a=b fails the check below.
            String value = tokenizer.getNextLiteral();
            if (value == null)
                throw new ClientException("Expected quoted value but found: "
                        + tokenizer.getRemainder());

            parameters.put(parameter, value);
        }
    }
}
