package com.soltavex.tungsten.manager.resource.physical;

import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.directory.Directory;
import com.soltavex.tungsten.common.directory.ResourceNode;
import com.soltavex.tungsten.common.jmx.DynamicMBeanHelper;
import com.soltavex.tungsten.common.jmx.DynamicMBeanOperation;

import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Directory resource for one MBean of a process. Its parent in the directory
 * is the Process, and its children are one Operation per MBean operation.
 */
public class ResourceManager extends Resource
{
    private static final long  serialVersionUID = 1L;
    private static Logger      logger           = Logger.getLogger(ResourceManager.class);

    private DynamicMBeanHelper manager;
    private ObjectName         objectName;

    public ResourceManager()
    {
        super(ResourceType.RESOURCE_MANAGER, "UNKNOWN");
    }

    public ResourceManager(String name)
    {
        super(ResourceType.RESOURCE_MANAGER, name);
    }

    /**
     * Attaches the MBean described by the helper to this resource and adds an
     * Operation node under the given manager node for each of its
     * operations.
     * 
     * @param manager describes the MBean and its operations
     * @param managerNode the directory node that holds this resource
     * @param directory the directory to add the operations to
     * @param sessionID directory session used to create the nodes
     */
    public void setManager(DynamicMBeanHelper manager,
            ResourceNode managerNode, Directory directory, String sessionID)
            throws Exception
    {
        this.manager = manager;
        this.objectName = manager.getObjectName();

        String managerPath = managerNode.getPath();
        for (DynamicMBeanOperation operation : manager.getMethods()
                .values())
        {
            String operationPath = managerPath + "/" + operation.getName();
            ResourceNode operationNode = null;
            if (directory.exists(sessionID, operationPath))
                operationNode = directory.locate(sessionID, operationPath);
            else
                operationNode = directory.create(sessionID, operationPath,
                        true);
            operationNode.setResource(new Operation(operation));
            if (logger.isDebugEnabled())
                logger.debug("Added operation " + operationPath);
        }
    }

    /**
     * Returns the name under which the MBean is registered in its process.
     */
    public ObjectName getObjectName()
    {
        return objectName;
    }
}
