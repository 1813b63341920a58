// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.commands;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * File system commands on path names.
 */
public class DirectoryCommands
{
    private static final Logger logger = Logger.getLogger(DirectoryCommands.class);

    public static boolean exists(String path)
    {
        return new File(path).exists();
    }

    public static boolean isFile(String path)
    {
        return new File(path).isFile();
    }

    public static boolean isDirectory(String path)
    {
        return new File(path).isDirectory();
    }

    /** Creates one directory; a failure is logged. */
    public static void mkdir(String path)
    {
        File dir = new File(path);
        if (!dir.mkdir() && !dir.isDirectory())
            logger.warn("Unable to create directory " + path);
    }

    /** Creates a directory and any missing parents; a failure is logged. */
    public static void mkdirs(String path)
    {
        File dir = new File(path);
        if (!dir.mkdirs() && !dir.isDirectory())
            logger.warn("Unable to create directory " + path);
    }

    /** Deletes a file; a failure is logged. */
    public static void deleteFile(String path)
    {
        File file = new File(path);
        if (!file.delete() && file.exists())
            logger.warn("Unable to delete file " + path);
    }

    /**
     * Deletes a directory with everything below it. Symbolic links are deleted,
     * not followed. A missing directory is ignored; a failure is logged.
     */
    public static void deleteDirectory(String path)
    {
        delete(new File(path));
    }

    private static void delete(File file)
    {
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath()))
        {
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                    delete(child);
            }
        }
        if (!file.delete() && (file.exists() || Files.isSymbolicLink(file.toPath())))
            logger.warn("Unable to delete " + file.getPath());
    }

    /**
     * Copies a file, replacing the target if it exists.
     * 
     * @throws UncheckedIOException if the copy fails
     */
    public static void copyFile(String from, String to)
    {
        try
        {
            Files.copy(new File(from).toPath(), new File(to).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(String.format(
                    "Unable to copy %s to %s", from, to), e);
        }
    }

    /**
     * Lists the entries of a directory that match a pattern, sorted by name.
     * The last path component may hold the wildcards '*' (any characters) and
     * '?' (one character); a path without wildcards that names a directory
     * lists all its entries.
     * 
     * @param pattern for example "/conf/checker*"
     * @param fullPath if true, entries are returned as full paths, otherwise
     *            as names
     * @return the matching entries, empty if the directory cannot be read
     */
    public static List<String> fileList(String pattern, boolean fullPath)
    {
        File file = new File(pattern);
        File dir;
        String glob;
        if (file.getName().indexOf('*') < 0 && file.getName().indexOf('?') < 0
                && file.isDirectory())
        {
            dir = file;
            glob = "*";
        }
        else
        {
            dir = file.getParentFile() == null ? new File(".") : file
                    .getParentFile();
            glob = file.getName();
        }

        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray())
        {
            if (c == '*')
                regex.append(".*");
            else if (c == '?')
                regex.append('.');
            else
                regex.append(Pattern.quote(String.valueOf(c)));
        }
        Pattern p = Pattern.compile(regex.toString());

        List<String> result = new ArrayList<String>();
        String[] names = dir.list();
        if (names == null)
            return result;
        Arrays.sort(names);
        for (String name : names)
        {
            if (p.matcher(name).matches())
                result.add(fullPath ? new File(dir, name).getPath() : name);
        }
        return result;
    }
}
