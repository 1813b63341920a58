package com.soltavex.tungsten.manager.client;

/**
 * This class defines a ClientTokenizer that parses a command into tokens.
 */

public class ClientTokenizer
{
    private String command;
    private int    index = 0;

    /**
     * Create a new <code>Tokenizer</code> instance for a command string.
     * 
     * @param command The command to tokenize
     */
    public ClientTokenizer(String command)
    {
        // Trimming here means isDone() turns true right after the last token. ClientParser relies
        // on that to tell a bare trailing parameter from one that has a value.
        this.command = command.trim();
    }

    /**
     * Retrieve the next keyword from the command string.
     * 
     * @return The keyword.
     */
    public String getNextKeyword()
    {
        eatWhiteSpace();
        if (this.isDone())
            return null;

        // Accept ., -, _ and / as part of keywords, so a directory path is one keyword.
        int start = index;
        // Any other character ends the keyword. If the first character is not allowed, index does
        // not move and null is returned, leaving that character for getRemainder.
        while (!this.isDone()
                && (Character.isLetterOrDigit(command.charAt(index))
                        || command.charAt(index) == '-'
                        || command.charAt(index) == '.'
                        || command.charAt(index) == '_'
                        || command.charAt(index) == '/'))
            index++;
        if (index > start)
            return command.substring(start, index);
        else
            return null;
    }

    /**
     * Retrieve the next equals sign from the command.
     * 
     * @return The equals sign, if found, otherwise null.
     */
    public String getNextEquals()
    {
        eatWhiteSpace();
        if (this.isDone())
            return null;

        if (command.charAt(index) == '=')
        {
            index++;
            return "=";
        }
        else
            return null;
    }

    /**
     * Retrieve the next literal string from the command. Only quoted strings
     * are accepted; if the value starts with a quote character, we continue to
     * the matching closing quote character, then accept that.
     * 
     * @return The next literal string or null for none found
     */
    public String getNextLiteral() throws ClientException
    {
        eatWhiteSpace();
        if (this.isDone())
            return null;

        // Look for quoted strings.
        char c = command.charAt(index);
        if (c == '\'' || c == '"')
            return getQuotedValue();
        else
            return null;
    }

    // Parse a quoted value, honoring backslash escapes.
    private String getQuotedValue() throws ClientException
    {
        // This skips the opening quote. The other quote kind is kept as text, so 'say "hi"' yields
        // say "hi".
        char quoteChar = command.charAt(index++);
        boolean escape = false;
        boolean done = false;
        StringBuffer value = new StringBuffer();

        while (!done)
        {
            if (this.isDone())
                throw new ClientException("String lacks closing quote");
            char c = command.charAt(index);
            // A backslash makes the next character literal, so \\ gives one backslash and \' keeps
            // a quote. A backslash just before the end of input still reports a missing closing
            // quote.
            if (escape)
            {
                value.append(c);
                escape = false;
            }
            else if (c == '\\')
            {
                escape = true;
            }
            else if (c == quoteChar)
            {
                done = true;
            }
            else
            {
                value.append(c);
            }
            index++;
        }
        return value.toString();

    }

    /**
     * Returns the remainder of the command.
     * 
     * @return Remaining part of the command in untokenized form.
     */
    public String getRemainder()
    {
        if (this.isDone())
            return "";
        else
        {
            String retval = command.substring(index);
            // This consumes the rest of the input, so isDone() is true afterwards.
            index = command.length();
            return retval;
        }
    }

    /**
     * Returns true if we have processed the entire source.
     * 
     * @return Indicator whether we're done
     */
    public boolean isDone()
    {
        return index >= command.length();
    }

    // Skip over whitespace characters.
    private void eatWhiteSpace()
    {
        while (!isDone() && Character.isWhitespace(command.charAt(index)))
            index++;
    }
}
