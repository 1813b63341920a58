// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.commands;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Commands on java properties files.
 */
public class PropertyCommands
{
    /** Reads a java properties file. */
    public static Properties readPropertyFile(String path) throws IOException
    {
        Properties props = new Properties();
        InputStream is = new FileInputStream(path);
        try
        {
            props.load(is);
        }
        finally
        {
            is.close();
        }
        return props;
    }
}
