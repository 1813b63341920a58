/*
 * Gives handlers a file store rooted at a "bucket" directory under the working directory, created
 * on construction if absent, plus a DataBucket over the same root. Addresses are relative paths
 * joined to the root; every operation first checks, through canonical paths, that the result stays
 * inside the root and throws a SYSTEM HandlerException if not, except exists, which answers false.
 * Store, fetch, remove and folder operations then act on the resolved path through
 * DirectoryCommands.
 */
package com.soltavex.tungsten.manager.handler;

import com.soltavex.tungsten.common.commands.DirectoryCommands;
import com.soltavex.tungsten.manager.common.DataBucket;
import com.soltavex.tungsten.manager.exception.HandlerException;

import java.io.File;
import java.io.IOException;

/**
 * This class defines a DataContext
 */
public class DataContext
{
    private String topLevelBucketDirectory;

    private DataBucket dataBucket;

    /**
     * The root is fixed at workingDirectory plus "bucket"; a working directory "w" gives
     * "w/bucket" with a Unix separator.
     */
    public DataContext(String workingDirectory)
    {
        topLevelBucketDirectory = workingDirectory + File.separator + "bucket";

        if (!DirectoryCommands.exists(topLevelBucketDirectory))
        {
            DirectoryCommands.mkdir(topLevelBucketDirectory);
        }
        dataBucket = new DataBucket(topLevelBucketDirectory);
    }

    public String getTopLevelBucketDirectory()
    {
        return topLevelBucketDirectory;
    }

    public DataBucket getDataBucket()
    {
        return dataBucket;
    }

    /**
     * Canonical paths collapse "." and ".." and resolve links, so address "../x" gives root/../x,
     * which becomes a sibling of the bucket and fails. Appending the separator before startsWith
     * stops a sibling such as "bucket2" from passing as inside "bucket".
     */
    private boolean isWithinBucket(String fullPath)
    {
        try
        {
            String basePath = new File(topLevelBucketDirectory).getCanonicalPath();
            String targetPath = new File(fullPath).getCanonicalPath();
            return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
        }
        catch (IOException e)
        {
            // A path that cannot be canonicalized is treated as outside the bucket.
            return false;
        }
    }

    private String resolveAddress(String address) throws HandlerException
    {
        String fullPath = topLevelBucketDirectory + File.separator + address;
        if (!isWithinBucket(fullPath))
            throw new HandlerException(HandlerException.Type.SYSTEM, "address is outside of the bucket directory: "
                    + address);
        return fullPath;
    }

    public void store(String localFilePath, String fileAddress, boolean overWrite) throws HandlerException
    {
        // An existing target is replaced only when overWrite is true; any failure during the copy
        // is wrapped as a SYSTEM HandlerException.
        String fullPath = resolveAddress(fileAddress);
        // Does this address already exist
        if (DirectoryCommands.exists(fullPath))
        {
            // It exists, if we are NOT allowed to over write then this is an
            // exception
            if (!overWrite)
                throw new HandlerException(HandlerException.Type.SYSTEM, "file already exists, please remove first");
        }
        // OK to copy
        try
        {
            DirectoryCommands.copyFile(localFilePath, fullPath);
        }
        catch (Exception e)
        {
            throw new HandlerException(HandlerException.Type.SYSTEM, "unable to store file", e);
        }
    }

    /**
     * Only existence is checked, so the File returned may be a folder as well as a file.
     */
    public File get(String fileAddress) throws HandlerException
    {
        String fullPath = resolveAddress(fileAddress);
        if (DirectoryCommands.exists(fullPath))
            return new File(fullPath);
        else
            throw new HandlerException(HandlerException.Type.SYSTEM, "file does not exist at address: " + fileAddress
                    + " local path=" + fullPath);
    }

    public void remove(String address) throws HandlerException
    {
        String fullPath = resolveAddress(address);
        // Files and directories are both deleted; a path that exists but is neither is left alone
        // without error.
        if (DirectoryCommands.exists(fullPath))
        {
            if (DirectoryCommands.isFile(fullPath))
            {
                DirectoryCommands.deleteFile(fullPath);
            }
            else if (DirectoryCommands.isDirectory(fullPath))
                DirectoryCommands.deleteDirectory(fullPath);
        }
        else
            throw new HandlerException(HandlerException.Type.SYSTEM, "unable to locate address=" + address
                    + " fullPath=" + fullPath);
    }

    /**
     * Unlike remove, this refuses a file address; removeFile is the mirror image and refuses a
     * folder address.
     */
    public void removeFolder(String folderAddress) throws HandlerException
    {
        String fullDirectoryPath = resolveAddress(folderAddress);
        if (DirectoryCommands.exists(fullDirectoryPath))
        {
            if (DirectoryCommands.isFile(fullDirectoryPath))
            {
                throw new HandlerException(HandlerException.Type.SYSTEM, "folder address is that of a file");
            }
            DirectoryCommands.deleteDirectory(fullDirectoryPath);
        }
        else
            throw new HandlerException(HandlerException.Type.SYSTEM, "unable to locate folder=" + folderAddress);
    }
    
    /**
     * Returns false instead of throwing when the address leaves the bucket, so a true result also
     * means the address lies inside it.
     */
    public boolean exists(String address)
    {
        String fullDirectoryPath = topLevelBucketDirectory + File.separator + address;
        return isWithinBucket(fullDirectoryPath) && DirectoryCommands.exists(fullDirectoryPath);
    }

    public void createFolder(String folderAddress) throws HandlerException
    {
        // Nothing to do if the folder already exists
        String fullDirectoryPath = resolveAddress(folderAddress);
        // Calling this for an existing folder does nothing; a file already at the address is an
        // error.
        if (DirectoryCommands.isDirectory(fullDirectoryPath))
        {
            return;
        }
        else if (DirectoryCommands.isFile(fullDirectoryPath))
        {
            throw new HandlerException(HandlerException.Type.SYSTEM, "folder address is that of a file");
        }
        DirectoryCommands.mkdirs(fullDirectoryPath);
    }

    public void removeFile(String fileAddress) throws HandlerException
    {
        // Make sure file maps to an address
        String fullFilePath = resolveAddress(fileAddress);
        if (DirectoryCommands.exists(fullFilePath))
        {
            if (DirectoryCommands.isDirectory(fullFilePath))
            {
                throw new HandlerException(HandlerException.Type.SYSTEM, "file address is that of a folder");
            }
            DirectoryCommands.deleteFile(fullFilePath);
        }
        else
            throw new HandlerException(HandlerException.Type.SYSTEM, "unable to locate file=" + fileAddress);
    }

}
