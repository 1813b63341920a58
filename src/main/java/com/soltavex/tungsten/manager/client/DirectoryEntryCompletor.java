/*
 * Completes directory entry names for the jline console. complete resolves the typed buffer
 * against the proxy's working directory and asks the proxy for an "ls -A" listing. matchFiles then
 * keeps the entries that start with the resolved path and adds their last path element to the
 * candidates, which are sorted afterwards.
 */
package com.soltavex.tungsten.manager.client;

import com.soltavex.tungsten.manager.resource.proxy.DirectoryProxy;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jline.Completor;

public class DirectoryEntryCompletor implements Completor
{
    private DirectoryProxy directory;

    /** Creates a directory completor with respect to the provided directory */
    public DirectoryEntryCompletor(DirectoryProxy directory)
    {
        this.directory = directory;
    }

    public int complete(String buf, int cursor, List candidates)
    {

        try
        {
            // A null buffer is treated as empty, so the whole working directory is listed.
            buf = buf == null ? "" : buf;
            String translated = buf;

            String dir;
            // With pwd() "/x/" and buf "y/", the listed dir and the prefix are both "/x/y/"; with
            // buf "y", dir is "/x/" and the prefix is "/x/y".
            if (translated.endsWith(File.separator))
            {
                dir = directory.pwd() + translated;
                translated = dir;
            }
            else
            {
                dir = directory.pwd();
                translated = dir + buf;
            }

            String[] entries = new String[]
                {""};
            Map<String, Object> response = (Map<String, Object>) directory
                    .ls(dir, "-A");
            if (response != null && !response.isEmpty())
            {
                // Only the first value in the response map is used, as newline-separated entries.
                String list = (String) response.values().toArray(
                        new String[response.size()])[0];
                entries = list.split("\n");
            }

            try
            {
                return matchFiles(buf, translated, entries, candidates);
            }
            finally
            {
                // Candidates are sorted even if matchFiles throws.
                sortFileNames(candidates);
            }
        }
        catch (Exception e)
        {
            System.out.println("Exception during complete=" + e);
            // Any failure is printed and reported as cursor position 0.
            return 0;
        }
    }

    protected void sortFileNames(List fileNames)
    {
        Collections.sort(fileNames);
    }

    public int matchFiles(String buf, String translated, String[] entries,
            List candidates)
    {
        if (entries == null)
        {
            return -1;
        }

        int matches = 0;

        // first pass: just count the matches
        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].startsWith(translated))
            {
                matches++;
            }
        }

        for (int i = 0; i < entries.length; i++)
        {
            if (entries[i].startsWith(translated))
            {
                String name = getName(entries[i]);

                // A single non-directory match gets a trailing space to end the word; getName
                // drops the trailing "/" of directories, so it is added back.
                if ((matches == 1) && !entries[i].endsWith("/"))
                {
                    name = name + " ";
                }
                else if (entries[i].endsWith("/"))
                {
                    name = name + "/";
                }

                candidates.add(name);
            }
        }

        // The result is the buffer offset just past the last separator: "a/b" gives 2, and a
        // buffer with no separator gives 0.
        final int index = buf.lastIndexOf(File.separator);

        return index + File.separator.length();
    }

    private String getName(String path)
    {
        String[] elements = path.split("/");

        if (elements.length == 0)
        {
            return path;
        }

        return elements[elements.length - 1];
    }
}
