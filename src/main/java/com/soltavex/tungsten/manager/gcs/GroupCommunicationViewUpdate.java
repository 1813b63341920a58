/*
 * Holds a group view as a list of cluster manager IDs and renders it as text, one member per line.
 */
package com.soltavex.tungsten.manager.gcs;

import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * This class defines a GroupCommunicationViewUpdate
 */
public class GroupCommunicationViewUpdate
{
    static Logger              logger          = Logger
                                                       .getLogger(GroupCommunicationViewUpdate.class);

    private static final long  serialVersionUID = -805706939421835843L;

    private List<ClusterManagerID> memberList;

    /**
     * Creates a new <code>GroupCommunicationViewUpdate</code> object
     * 
     */
    public GroupCommunicationViewUpdate(List<ClusterManagerID> memberList)
    {
        // The list is kept by reference, so any later change the caller makes to it shows up in
        // toString.
        this.memberList = memberList;
    }
    
    public String toString()
    {
        // Each member is formatted with its own toString plus a trailing newline; an empty list
        // yields an empty string.
        StringBuilder builder = new StringBuilder(100);
        for (ClusterManagerID member : memberList)
            builder.append(String.format("%s\n", member));
        
        return builder.toString();
    }
}
