// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

/**
 * Checks whether objects can be serialized.
 */
public class SerializationDebuggingUtils
{
    private static final Logger logger = Logger.getLogger(SerializationDebuggingUtils.class);

    /**
     * Serializes the object into memory and logs an error naming the class
     * that cannot be serialized, if any.
     */
    public static void testForSerialization(Object o)
    {
        try
        {
            ObjectOutputStream out = new ObjectOutputStream(
                    new ByteArrayOutputStream());
            out.writeObject(o);
            out.close();
            if (logger.isDebugEnabled())
                logger.debug("Serialization succeeded for "
                        + (o == null ? "null" : o.getClass().getName()));
        }
        catch (NotSerializableException e)
        {
            logger.error(String.format(
                    "Object of class %s is not serializable: class %s is not serializable",
                    o.getClass().getName(), e.getMessage()), e);
        }
        catch (Exception e)
        {
            logger.error("Serialization failed for " + o.getClass().getName(), e);
        }
    }
}
