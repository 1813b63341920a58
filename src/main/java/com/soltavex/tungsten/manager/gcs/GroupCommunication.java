package com.soltavex.tungsten.manager.gcs;

import java.io.Serializable;
import java.util.concurrent.BlockingQueue;

/**
 * Contract for a group communication service: join one group, broadcast Serializable messages to
 * it, and hand received messages to a consumer through a queue.
 */
public interface GroupCommunication
{
    /**
     * Join the specified <i>groupName</i>
     * @param memberName the logical name of the local member
     * @param groupName the unique name of the group to join
     * @param weight the weight of the local member
     * @param timeout how long to wait for the join
     * @throws GroupCommunicationException if a problem occurs while joining the specified <i>groupName</i> 
     */
    public void join(final String memberName, final String groupName, final int weight, final long timeout) throws GroupCommunicationException;

    /**
     * Leave the specified <i>groupName</i>
     * @param groupName the name of the group to leave
     * @throws GroupCommunicationException if a problem occurs while trying to leave the group
     */
    public void leave(String groupName) throws GroupCommunicationException;
    
    /**
     * Sends <i>message</i> to the group this instance has joined
     * @param message the message to be sent
     * @throws GroupCommunicationException if <i>message</i> cannot be sent
     */
    public void send(Serializable message) throws GroupCommunicationException;
    
    
    
    /**
     * Received messages wait here until a consumer takes them; each message's type tag decides how
     * its payload is cast and routed, for example by GroupCommunicationMessageDispatcher.
     */
    public BlockingQueue<GroupCommunicationMessage> getReceivedMessageQueue();
    
    /**
     * Returns the listener currently associated with this Group
     * Communication Service
     * @return {@link GroupCommunicationListener} object
     */
    public GroupCommunicationListener getListener();

}
