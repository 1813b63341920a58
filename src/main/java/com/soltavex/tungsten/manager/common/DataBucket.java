/*
 * Walks a directory tree depth-first and returns one DataProperty for each file and subdirectory
 * under the top-level directory, pairing a root-relative address with the entry's absolute path.
 * getDataProperties starts recursiveGetList at the root with the address File.separator. Each call
 * lists one folder and adds its entries, recursing into each subdirectory right after adding it,
 * so a directory always comes before its contents in the list.
 */
package com.soltavex.tungsten.manager.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class defines a Data source.  This currently is implemented as 
 * a file directory with all its subdirectories and files located underneath.
 *
 */
public class DataBucket
{
    static Logger        logger       = Logger.getLogger(DataBucket.class);
    
    ///////////////////////////////////////////////////
    // Attributes
    ///////////////////////////////////////////////////

    private String       topLevelBucketDirectory;

    ///////////////////////////////////////////////////
    // Constructors 
    ///////////////////////////////////////////////////

    public DataBucket(String topLevelBucketDirectory)
    {
        if (logger.isDebugEnabled())
            logger.debug("DataBucket created at=" + topLevelBucketDirectory);
        
        this.topLevelBucketDirectory = topLevelBucketDirectory;
    }

    /**
     * This returns a list of all the contents of the data source directory 
     * 
     * @return a List of DataProperty objects
     */
    public List<DataProperty> getDataProperties()
    {
        List<DataProperty> dataProperties = new ArrayList<DataProperty>();
        // Starting at File.separator makes every address begin with "/", e.g. "/logs/app.txt".
        recursiveGetList(topLevelBucketDirectory, File.separator, dataProperties);
        return dataProperties;
    }

    private void recursiveGetList(String baseDir, String folderAddress,
            List<DataProperty> dataProperties)
    {
        if (logger.isDebugEnabled())
            logger.debug("Constructing data addresses for folderAddress="
                    + folderAddress);

        // Appending the separator lets file and directory names be concatenated directly onto
        // folderAddress below.
        if (!folderAddress.endsWith(File.separator))
            folderAddress = folderAddress + File.separator;

        String fullFolderAddress = null;

        // A baseDir ending in a separator gets a second one before folderAddress; otherwise the
        // two are simply concatenated, e.g. "/data" + "/logs/" gives "/data/logs/".
        if (baseDir.endsWith(File.separator))
            fullFolderAddress = baseDir + File.separator + folderAddress;
        else
            fullFolderAddress = baseDir + folderAddress;

        if (logger.isDebugEnabled())
            logger.debug("Local Address for folderAddress=" + fullFolderAddress);

        File f = new File(fullFolderAddress);

        // listFiles returns null when the path is not a readable directory; such a folder
        // contributes no entries.
        File[] allFiles = f.listFiles();
        if (allFiles == null)
            return;
        int numberFiles = allFiles.length;

        for (int i = 0; i < numberFiles; i++)
        {
            File file = allFiles[i];
            if (file.isDirectory())
            {
                // Directory entries carry a trailing separator in both their absolute path and
                // their address, e.g. address "/logs/"; file entries do not.
                String fullFilePath = file.getAbsolutePath() + File.separator;
                String fileRelativePath = folderAddress + file.getName()
                        + File.separator;
                // Backslashes become "/" so that addresses use forward slashes on every platform,
                // while fileRelativePath keeps the native form for the recursive call.
                String dataPropertyFileRelativePath = fileRelativePath.replace(
                        "\\", "/");

                DataProperty dataProperty = new DataProperty(
                        dataPropertyFileRelativePath, fullFilePath);
                dataProperties.add(dataProperty);

                // The recursion passes the same baseDir and the directory's relative path, so each
                // level rebuilds its absolute folder from the root.
                recursiveGetList(baseDir, fileRelativePath, dataProperties);
            }
            else
            {
                String fullFilePath = file.getAbsolutePath();
                String fileRelativePath = folderAddress + file.getName();
                String dataPropertyFileRelativePath = fileRelativePath.replace(
                        "\\", "/");

                DataProperty dataProperty = new DataProperty(
                        dataPropertyFileRelativePath, fullFilePath);
                dataProperties.add(dataProperty);
            }
        }

    }

}
