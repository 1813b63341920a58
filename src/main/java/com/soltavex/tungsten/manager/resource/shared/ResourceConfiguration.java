package com.soltavex.tungsten.manager.resource.shared;

import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.config.TungstenProperties;

/**
 * Directory resource holding the configuration of one extension or service
 * definition, as read from its configuration file. An executable
 * configuration can be run from the directory.
 */
public class ResourceConfiguration extends Resource
{
    private static final long  serialVersionUID = 1L;

    private TungstenProperties properties;
    private boolean            executable       = false;

    public ResourceConfiguration(String name, TungstenProperties properties)
    {
        super(ResourceType.CONFIGURATION, name);
        this.properties = properties;
    }

    public TungstenProperties getProperties()
    {
        return properties;
    }

    public boolean isExecutable()
    {
        return executable;
    }

    public void setExecutable(boolean executable)
    {
        this.executable = executable;
    }
}
