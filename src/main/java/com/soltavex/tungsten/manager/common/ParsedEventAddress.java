package com.soltavex.tungsten.manager.common;

import java.io.Serializable;

/**
 * This class represents a parsed event address, a parsed event address has
 * groupName ( the DataSource's name) memberName and resourceName and possibly a
 * file address.
 * 
 * 
 */
public class ParsedEventAddress implements Serializable
{
    private static final long serialVersionUID = 8978093966187181512L;

    private String            groupName;
    private String            memberName;
    private String            memberUUID;
    private String            resourceName;
    private String            fileAddress;

    private long              clientRequestID  = 0;

    /**
     * Creates a new ParsedEventAddress structure. Three addresses are used
     * first is groupName the DataSource's name memberName and next resourceName
     * 
     * @param groupName
     * @param memberName
     * @param uuid
     * @param resourceName
     * @param fileAddress
     * @param requestID
     */

    public ParsedEventAddress(String groupName, String memberName, String uuid,
            String resourceName, String fileAddress, long requestID)
    {
        // new String(null) throws NullPointerException, so group, member and resource names must
        // not be null. Only uuid and fileAddress may be null.
        this.memberName = new String(memberName);
        this.groupName = new String(groupName);
        this.resourceName = new String(resourceName);

        if (uuid != null)
        {
            memberUUID = new String(uuid);
        }

        this.fileAddress = fileAddress;
        this.clientRequestID = requestID;
    }

    /**
     * Returns the group name.
     */
    public String getGroupName()
    {
        return groupName;
    }

    public String getMemberName()
    {
        return memberName;
    }

    /**
     * get the UUID, dangerous because it must have already been set
     * 
     * @return the UUID from the parsed Address.
     */
    public String getMemberUUID_()
    {
        return memberUUID;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    public String getFileAddress()
    {
        return fileAddress;
    }

    /**
     * Both this address's UUID and the argument must be set. A memberUUID of "*" matches any UUID,
     * but a "*" argument gets no such treatment.
     */
    public boolean matches(String uuid)
    {
        if (memberUUID == null)
        {
            throw new RuntimeException(
                    "Attempt to match with incomplete address.");
        }
        else if (uuid == null)
            throw new RuntimeException("Attempt to match a null UUID.");
        else
            return (memberUUID.equals(uuid) || memberUUID
                    .equals(EventAddress.ALL));

    }

    /**
     * The file address and request ID are not printed. An unset UUID shows as "null".
     */
    public String toString()
    {
        return "resource://" + groupName + "/" + memberName + "(" + memberUUID
                + ")/" + resourceName;
    }

    public long getClientRequestID()
    {
        return clientRequestID;
    }
}
