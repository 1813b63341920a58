// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

import java.io.File;
import java.net.URL;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Reads release information from the manifest of the jar that holds this
 * class.
 */
public class ManifestParser
{
    /**
     * Logs the Implementation-Title, Implementation-Version and Build-Number
     * attributes of the manifest; missing ones are logged as "unknown".
     */
    public static void logReleaseWithBuildNumber(Logger logger)
    {
        Attributes attributes = readMainAttributes();
        logger.info(String.format("Release: %s, version: %s, build: %s",
                value(attributes, "Implementation-Title"),
                value(attributes, "Implementation-Version"),
                value(attributes, "Build-Number")));
    }

    private static String value(Attributes attributes, String name)
    {
        String value = attributes == null ? null : attributes.getValue(name);
        return value == null ? "unknown" : value;
    }

    private static Attributes readMainAttributes()
    {
        try
        {
            CodeSource source = ManifestParser.class.getProtectionDomain()
                    .getCodeSource();
            if (source == null)
                return null;
            URL location = source.getLocation();
            File file = new File(location.toURI());
            if (!file.isFile())
                return null;
            JarFile jar = new JarFile(file);
            try
            {
                Manifest manifest = jar.getManifest();
                return manifest == null ? null : manifest.getMainAttributes();
            }
            finally
            {
                jar.close();
            }
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
