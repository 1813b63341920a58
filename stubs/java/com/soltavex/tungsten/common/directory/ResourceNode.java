// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.directory;

import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

/**
 * One entry of the Directory tree: a name, the resource it holds and its
 * children, sorted by name. The tree levels are
 * /<service>/<member>/<process>/<mbean>/<operation>, plus
 * /<service>/<member>/conf/<service|extension>/<name> for executable
 * definitions.
 */
public class ResourceNode implements Serializable
{
    private static final long serialVersionUID = 1L;

    String                                  name;
    private ResourceType                    type;
    private Resource                        resource;
    // Rebuilt from the children maps after deserialization, so that
    // serializing a subtree does not drag in its ancestors.
    private transient ResourceNode          parent;
    private TreeMap<String, ResourceNode>   children = new TreeMap<String, ResourceNode>();

    ResourceNode(String name, ResourceType type, Resource resource)
    {
        this.name = name;
        this.type = type;
        this.resource = resource;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Type of the entry, set by its level: ROOT, CLUSTER (a data service),
     * MANAGER (a member), PROCESS, RESOURCE_MANAGER (an MBean), OPERATION, and
     * FOLDER, SERVICE or EXTENSION below conf.
     */
    public ResourceType getType()
    {
        return type;
    }

    public Resource getResource()
    {
        return resource;
    }

    public void setResource(Resource resource)
    {
        this.resource = resource;
    }

    public ResourceNode getParent()
    {
        return parent;
    }

    /** Moves this node under the given parent (no change if already there). */
    public void setParent(ResourceNode newParent)
    {
        if (parent == newParent)
        {
            if (parent != null)
                parent.children.put(name, this);
            return;
        }
        if (parent != null && parent.children.get(name) == this)
            parent.children.remove(name);
        parent = newParent;
        if (newParent != null)
            newParent.children.put(name, this);
    }

    /** Children by name; the map is the node's own. */
    public Map<String, ResourceNode> getChildren()
    {
        return children;
    }

    /** Absolute path, "/" for the root. */
    public String getPath()
    {
        if (parent == null)
            return "/";
        String parentPath = parent.getPath();
        return (parentPath.equals("/") ? "" : parentPath) + "/" + name;
    }

    /**
     * True for an MBean operation, or when the resource says it is executable
     * (through a public isExecutable() method, as a service or extension
     * definition does).
     */
    public boolean isExecutable()
    {
        if (type == ResourceType.OPERATION)
            return true;
        if (resource == null)
            return false;
        try
        {
            Method m = resource.getClass().getMethod("isExecutable");
            return Boolean.TRUE.equals(m.invoke(resource));
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /** A node that can be entered and listed: anything not executable. */
    public boolean isContainer()
    {
        return !isExecutable();
    }

    public String toString()
    {
        return String.format("%s (%s)", getPath(), type);
    }

    private void readObject(ObjectInputStream in) throws IOException,
            ClassNotFoundException
    {
        in.defaultReadObject();
        for (ResourceNode child : children.values())
            child.parent = this;
    }
}
