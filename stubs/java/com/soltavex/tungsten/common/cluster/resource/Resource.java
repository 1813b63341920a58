// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;

/**
 * Base of all named cluster resources. Subclasses are Java-serializable and Jackson beans.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Resource implements Serializable
{
    private static final long serialVersionUID = 1L;

    protected String          name             = null;
    protected ResourceType    type             = ResourceType.UNDEFINED;
    protected boolean         compositeMember  = false;

    public Resource()
    {
    }

    public Resource(ResourceType type, String name)
    {
        this.type = type;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public ResourceType getType()
    {
        return type;
    }

    public void setType(ResourceType type)
    {
        this.type = type;
    }

    public boolean isCompositeMember()
    {
        return compositeMember;
    }

    public void setCompositeMember(boolean compositeMember)
    {
        this.compositeMember = compositeMember;
    }

    /**
     * Renders this resource, including all subclass properties, as indented JSON text.
     */
    public String toJSON() throws IOException
    {
        ObjectMapper mapper = new ObjectMapper();
        mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
        return mapper.writeValueAsString(this);
    }

    public String toString()
    {
        return String.format("%s: %s", type, name);
    }
}
