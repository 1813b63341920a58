package com.soltavex.tungsten.manager.common;

import java.io.Serializable;

/**
 * Describes a resource registered with the router: which handler serves it and which manager
 * member created it.
 */
public class ResourceDefinition implements Serializable
{

    static final long serialVersionUID = 1;

    // ///////////////////////////////////////////////////
    // Attributes
    // ///////////////////////////////////////////////////

    private String    handlerName;
    private String    resourceName;
    private String    memberName;
    private String    memberUUID;

    /**
     * Creates a new <code>ResourceDefinition</code> instance. The handler name
     * is used by the ManagerJMXConnector to determine which resourceHandler to
     * send an incoming request to. The router requires a handler be registered
     * to it with a given name, otherwise there is no code to handle the event.
     * memberName, memberUUID are the names of the manager that created the
     * resource. The resource refers to dynamicBucket which is registered as a
     * handler with the router.
     * 
     * @param handlerName
     * @param resourceName
     * @param memberName
     * @param memberUUID
     */

    public ResourceDefinition(String handlerName, String resourceName,
            String memberName, String memberUUID)
    {
        this.handlerName = handlerName;
        this.resourceName = resourceName;
        this.memberName = memberName;
        this.memberUUID = memberUUID;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public String getHandlerName()
    {
        return handlerName;
    }

    public String getMemberName()
    {
        return memberName;
    }

    public String getMemberUUID()
    {
        return memberUUID;
    }

    /**
     * Two ResourceDefinitions are equal if and only if their resourceName and
     * handlerName are equal.
     */
    @Override
    public boolean equals(Object obj)
    {
        // memberName and memberUUID play no part, so the same resource from two members compares
        // equal. A null resourceName on this object throws NullPointerException, while a null on
        // the other object only gives false.
        if (obj instanceof ResourceDefinition)
        {
            ResourceDefinition rd = (ResourceDefinition) obj;

            if (resourceName.equals(rd.getResourceName()) && handlerName.equals(rd.getHandlerName()))
                return true;
        }

        return false;
    }

    public String toString()
    {
        // 50 is only the starting capacity; the builder grows as needed.
        StringBuilder builder = new StringBuilder(50);
        builder.append("resourceName=");
        builder.append(resourceName);
        builder.append(" handlerName=");
        builder.append(handlerName);
        builder.append(" memberName=");
        builder.append(memberName);
        builder.append(" memberUUID=");
        builder.append(memberUUID);
        return builder.toString();
    }

}
