// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Text formatting of results: maps and fixed-width boxed tables.
 */
public class ResultFormatter
{
    /** Formats a map as one "key: value" line per entry, keys sorted. */
    public static String formatMap(Map<String, Object> map)
    {
        StringBuilder builder = new StringBuilder();
        if (map == null)
            return "";
        for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(map)
                .entrySet())
        {
            builder.append(entry.getKey()).append(": ").append(entry.getValue())
                    .append('\n');
        }
        return builder.toString();
    }

    /**
     * Makes a table row, ending with a newline. The cells share the width
     * equally and each starts after indent spaces.
     * 
     * @param cells the cell texts
     * @param width width of the row inside the borders
     * @param indent spaces before each cell text
     * @param multiLine if true, a cell text holding newlines is split into
     *            several rows (tabs become four spaces); otherwise newlines
     *            become spaces
     * @param border if true, the row is framed by '|'
     */
    public static String makeRow(String[] cells, int width, int indent,
            boolean multiLine, boolean border)
    {
        int cellWidth = width / Math.max(1, cells.length);
        String[][] lines = new String[cells.length][];
        int rows = 1;
        for (int i = 0; i < cells.length; i++)
        {
            String text = cells[i] == null ? "" : cells[i];
            if (multiLine)
            {
                lines[i] = text.replace("\t", "    ").split("\r?\n");
            }
            else
                lines[i] = new String[]{text.replaceAll("\r?\n", " ")};
            rows = Math.max(rows, lines[i].length);
        }

        StringBuilder builder = new StringBuilder();
        for (int row = 0; row < rows; row++)
        {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < cells.length; i++)
            {
                String text = row < lines[i].length ? lines[i][row] : "";
                line.append(pad(spaces(indent) + text, cellWidth));
            }
            if (border)
                builder.append('|').append(pad(line.toString(), width)).append('|');
            else
                builder.append(line.toString().replaceAll("\\s+$", ""));
            builder.append('\n');
        }
        return builder.toString();
    }

    /**
     * Makes a separator line without a trailing newline: "+---+" across the
     * width when border is true, otherwise dashes after indent spaces.
     */
    public static String makeSeparator(int width, int indent, boolean border)
    {
        if (border)
            return "+" + repeat('-', width) + "+";
        return spaces(indent) + repeat('-', Math.max(0, width - indent));
    }

    private static String pad(String text, int width)
    {
        if (text.length() >= width)
            return text;
        return text + spaces(width - text.length());
    }

    private static String spaces(int count)
    {
        return repeat(' ', count);
    }

    private static String repeat(char c, int count)
    {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++)
            builder.append(c);
        return builder.toString();
    }
}
