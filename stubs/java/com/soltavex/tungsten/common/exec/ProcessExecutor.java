// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.exec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Runs an operating system command, waits for it to end and keeps its standard
 * output, standard error and exit value. The standard output is echoed to
 * System.out as it is read.
 */
public class ProcessExecutor
{
    private static final Logger logger    = Logger.getLogger(ProcessExecutor.class);

    private String[]            commands  = null;
    private String              stdout    = "";
    private String              stderr    = "";
    private int                 exitValue = -1;

    public ProcessExecutor()
    {
    }

    /** Sets the command and its arguments, one per element. */
    public void setCommands(String[] commands)
    {
        this.commands = commands;
    }

    /**
     * Runs the command. If it cannot be started or waited for, the exit value
     * is -1 and the standard error holds the reason.
     */
    public void run()
    {
        stdout = "";
        stderr = "";
        exitValue = -1;
        if (commands == null || commands.length == 0)
        {
            stderr = "No command to execute";
            return;
        }

        Process process;
        try
        {
            process = new ProcessBuilder(commands).start();
        }
        catch (IOException e)
        {
            logger.warn("Unable to start command " + commands[0], e);
            stderr = "Unable to start command: " + e.getMessage();
            return;
        }

        // The command gets no input.
        try
        {
            process.getOutputStream().close();
        }
        catch (IOException ignored)
        {
        }

        StreamReader outReader = new StreamReader(process.getInputStream(), true);
        StreamReader errReader = new StreamReader(process.getErrorStream(), false);
        outReader.start();
        errReader.start();
        try
        {
            exitValue = process.waitFor();
            outReader.join();
            errReader.join();
            stdout = outReader.getText();
            stderr = errReader.getText();
        }
        catch (InterruptedException e)
        {
            process.destroy();
            Thread.currentThread().interrupt();
            exitValue = -1;
            stdout = outReader.getText();
            stderr = errReader.getText() + "Interrupted while waiting for command";
        }
    }

    public String getStdout()
    {
        return stdout;
    }

    public String getStderr()
    {
        return stderr;
    }

    public int getExitValue()
    {
        return exitValue;
    }

    /** Reads a process stream to its end. */
    private static class StreamReader extends Thread
    {
        private final InputStream   stream;
        private final boolean       echo;
        private final StringBuffer  text = new StringBuffer();

        StreamReader(InputStream stream, boolean echo)
        {
            this.stream = stream;
            this.echo = echo;
            setDaemon(true);
        }

        public void run()
        {
            try
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        stream));
                String line;
                while ((line = reader.readLine()) != null)
                {
                    if (echo)
                        System.out.println(line);
                    text.append(line).append('\n');
                }
                reader.close();
            }
            catch (IOException e)
            {
                text.append("Error reading output: " + e.getMessage()).append('\n');
            }
        }

        String getText()
        {
            return text.toString();
        }
    }
}
