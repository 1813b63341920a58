// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

import java.io.Serializable;

/**
 * Standard output, standard error and exit code of an operating system
 * command.
 */
public class OSCommandResult implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String      stdout;
    private final String      stderr;
    private final int         exitCode;

    public OSCommandResult(String stdout, String stderr, int exitCode)
    {
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitCode = exitCode;
    }

    public int getExitCode()
    {
        return exitCode;
    }

    /** Returns the standard output followed by the standard error. */
    public String getMessages()
    {
        StringBuilder builder = new StringBuilder();
        if (stdout != null)
            builder.append(stdout);
        if (stderr != null && stderr.length() > 0)
        {
            if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '\n')
                builder.append('\n');
            builder.append(stderr);
        }
        return builder.toString();
    }

    public String toString()
    {
        return String.format("exit code: %d\nstdout:\n%s\nstderr:\n%s", exitCode,
                stdout == null ? "" : stdout, stderr == null ? "" : stderr);
    }
}
