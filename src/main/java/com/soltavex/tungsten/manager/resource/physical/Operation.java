package com.soltavex.tungsten.manager.resource.physical;

import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.jmx.DynamicMBeanOperation;

/**
 * Directory resource for one operation of an MBean. Its parent in the
 * directory is the ResourceManager of the MBean.
 */
public class Operation extends Resource
{
    private static final long     serialVersionUID = 1L;

    private DynamicMBeanOperation operation;

    public Operation()
    {
        super(ResourceType.OPERATION, "UNKNOWN");
    }

    public Operation(String name)
    {
        super(ResourceType.OPERATION, name);
    }

    public Operation(DynamicMBeanOperation operation)
    {
        super(ResourceType.OPERATION, operation.getName());
        this.operation = operation;
    }

    public DynamicMBeanOperation getOperation()
    {
        return operation;
    }
}
