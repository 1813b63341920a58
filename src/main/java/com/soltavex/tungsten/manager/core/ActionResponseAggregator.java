package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.gcs.ClusterCommunicationService;
import com.soltavex.tungsten.manager.handler.event.AbortedRequest;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;
import com.soltavex.tungsten.manager.handler.event.Event;
import com.soltavex.tungsten.manager.handler.event.IdentifiableRequest;
import com.soltavex.tungsten.manager.handler.event.ManagerRequestDiag;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Collects the responses of the cluster members to a distributed action and
 * tracks how many responses are still outstanding before the action is
 * complete.
 * <p/>
 * Each member response records:
 * <ul>
 * <li>A progress value -- 1.0 representing completion and 0.0 at the low
 * point</li>
 * <li>A result that is provided as a serializable result back to the request
 * action</li>
 * <li>An exception, if the member failed to handle the action</li>
 * </ul>
 * <p/>
 * Only members that are ONLINE (or this member itself) and that match the
 * destination address of the action are expected to respond.
 */
public class ActionResponseAggregator implements Serializable,
        IdentifiableRequest
{
    private static final long        serialVersionUID = -6704943621413639344L;
    private ActionEvent              actionEvent;
    private ClusterManagerResponseMap memberResponses;

    /**
     * Members a response was allocated for, in allocation order. They are added in step with
     * memberResponses.
     */
    private Collection<ClusterManagerID> respondents      = new Vector<ClusterManagerID>();

    // Count of how many responses we are still waiting on.
    private long                     waiting;

    static Logger                    logger               = null;
    static
    {
        logger = Logger.getLogger(ActionResponseAggregator.class);
    }

    /**
     * Construct an aggregator for the given action and allocate the expected
     * responses from the given member list.
     * 
     * @param actionEvent ActionEvent to track for response
     * @param myMemberName name of this member
     * @param memberList the current cluster members
     */

    public ActionResponseAggregator(ActionEvent actionEvent,
            String myMemberName, List<ClusterManagerID> memberList)
    {
        // Checked first because allocateMemberResponses, called below, reads the destination
        // address of this event.
        if (actionEvent == null)
            throw new RuntimeException(
                    "Null actionEvent in ActionResponseEvent constructor!");
        this.actionEvent = actionEvent;
        // The map must exist before allocation, which fills it. The wait count returned equals the
        // value allocateMemberResponses stores in waiting.
        memberResponses = new ClusterManagerResponseMap();
        waiting = allocateMemberResponses(myMemberName,
                memberList);
    }

    public ActionEvent getActionEvent()
    {
        return actionEvent;
    }

    public ClusterManagerResponseMap getMemberResponses()
    {
        return memberResponses;
    }

    /**
     * Map the ActionRequest to the cluster membership.
     * 
     * @param clusterManagerIDs A collection of possible target cluster managers
     * @return A count of the number of responses we are waiting on
     */
    public long allocateMemberResponses(String myMemberName,
            Collection<ClusterManagerID> clusterManagerIDs)
    {
        // The assert only runs with assertions enabled. Otherwise an empty collection leaves
        // waiting at 0, and the aggregator reports itself complete at once.
        assert clusterManagerIDs.size() != 0;
        for(ClusterManagerID managerID : clusterManagerIDs)
        {
            // Skip members that are not ONLINE, unless it is this member.
            if (!managerID.isOnline()
                    && !managerID.getMemberName().equals(myMemberName))
            {
                logger.warn(String.format(
                        "ALLOCATE: Skipping member %s because it is not ONLINE", managerID.getMemberName()));
                continue;
            }

            // This member is exempt from the ONLINE check but still has to match the destination
            // address to be expected.
            if (actionEvent.getDestinationAddress().matches(
                    managerID.getUUID()))
            {
                // Entries are keyed by UUID, so a repeated UUID replaces the earlier entry and
                // counts once. Example: three IDs, one remote member not ONLINE, the other two
                // matching, gives waiting = 2.
                memberResponses.put(managerID.getUUID(),
                        new ClusterManagerResponse(managerID));
                respondents.add(managerID);
            }
        }
        // The wait count is the number of map entries, not the number of IDs examined.
        waiting = memberResponses.size();
        return waiting;
    }

    public long getWaiting()
    {
        return waiting;
    }

    public boolean isComplete()
    {
        return waiting == 0;
    }

    public ClusterManagerResponse firstResponse()
    {
        // The map is a HashMap, so this is whichever entry iteration yields first, not the
        // earliest response to arrive.
        return memberResponses.firstResponse();
    }

    /**
     * Process a response to our request from a specified cluster member. A
     * response from a member that was not allocated earlier is logged and
     * ignored.
     * 
     * @param event ActionResponseEvent to be processed as a response from the
     *            specified member
     * @return A count of how many responses we are waiting on
     */
    public long processResponseEvent(Event event)
    {
        // The sender's UUID must be the same key used at allocation, otherwise the response lands
        // in the unknown-sender branch below.
        String senderUUID = event.getEventID().getClusterManagerID()
                .getUUID();
        ClusterManagerResponse clusterManagerResponse = memberResponses
                .get(senderUUID);

        // A response from a member that was never allocated changes no count.
        if (clusterManagerResponse != null)
        {
            if (ServiceManager.isDiagEnabled())
                ManagerRequestDiag.trackAggregatedResponse(event);
            
            // The member response returns 1 only when it counts as finished. A partial progress
            // update returns 0 and leaves the count as it was.
            waiting -= clusterManagerResponse.processResponseEvent(event);
            if (logger.isDebugEnabled())
            {
                // The "response n of m" figure is allocated minus waiting. Example: 3 allocated
                // with waiting 1 logs "response 2 of 3".
                logger.debug(String
                        .format("%d: PROCESS RESPONSE: connectionID=%d, response %d of %d, for action=%s\nThis response from address=%s",
                                actionEvent.getEventID().getLocalIndex(),
                                actionEvent.getSourceConnectionID(), 
                                (getMemberResponses().size() - waiting),
                                getMemberResponses().size(), 
                                actionEvent, event.getEventID().getClusterManagerID().getGroupCommunicationIdentity()));
            }
        }
        else
        {
            String message = String.format(
                    "PROCESS RESPONSE: NO RESPONSE QUEUE FOR RESPONSE:\n%s\n",
                    event);
            if (ServiceManager.isDiagEnabled())
                ManagerRequestDiag.trackAbortedRequest(new AbortedRequest(event, new Exception (message)));
            logger.warn(message);
        }
        return waiting;
    }

    /**
     * Process a change in membership. For any responses we are waiting on, if
     * the member is no longer a part of the group membership, then it must
     * have lost membership since the queue creation, so its response is marked
     * as failed.
     * 
     * @param members The non-null, non-zero-length Collection of members
     * @return Original waiting count minus any we failed
     */
    public long processNewMembership(Collection<ClusterManagerID> members)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(String
                    .format("Processing new membership, member list:\n{\n%s}\n",
                            ClusterCommunicationService.printMemberList(members)));
        }

        // Only members missing from the new list whose response is not yet complete are failed. A
        // complete response has already been counted down, so failing it too would decrement
        // twice.
        for(ClusterManagerResponse response : memberResponses.values())
        {
            /*
             * If we currently know about the member associated with this
             * expected response, then we will wait for something else to finish
             * the job. If not, we have to let the response wait queue know that
             * we are no longer waiting on this member to respond.
             */
            if (!members.contains(response.getManagerID()) && !response.isComplete())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(String
                            .format("Marking response FAIL_MEMBER\nbecause we do not currently know about member %s\n",
                                    response.getManagerID()));
                }
                // Once failed, isComplete() is true for this response, so a later membership
                // change does not decrement for it again.
                response.fail();

                /*
                 * Decrement our wait count by one as we have marked the task as
                 * complete.
                 */
                waiting--;
            }
        }
        return waiting;
    }

    /**
     * Render the response event into a displayable string.
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        StringBuilder str = new StringBuilder();
        str.append(String.format("REQUEST(%d %d\n", getConnectionID(), getRequestID()));
        str.append(String.format("EVENT:\n%s\n", actionEvent));
        str.append("DESTINATION: " + actionEvent.getDestinationAddress().toString() + "\n");
        str.append("WAIT COUNT: " + waiting + "\n");
        str.append("WAIT MEMBERS:\n");
        str.append(memberResponses.keySet())
                .append("\n");

        return str.toString();
    }

    /**
     * Return the respondents to the request.
     */
    public Collection<ClusterManagerID> getRespondents()
    {
        return respondents;
    }

    /**
     * Implementation of IdentifiableRequest.getConnectionID() to uniquely 
     * identify a request to the (potentially multiple) clients for that connection.
     */
    public long getConnectionID()
    {
        return actionEvent.getSourceConnectionID();
    }

    /**
     * Implementation of IdentifiableRequest.getRequestID() to uniquely 
     * identify a request to the (potentially multiple) clients for that connection.
     */
    public long getRequestID()
    {
        // The request ID comes from the client request ID carried in the destination address.
        return actionEvent.getDestinationAddress().getClientRequestID();
    }

    /**
     * Implementation of IdentifiableRequest.isEqual() -- true if this request
     * has the given connection ID and request ID.
     */
    public boolean isEqual(long connectionID, long requestID)
    {
        // Both IDs must match. Either one alone does not identify a request.
        if (getConnectionID() != connectionID)
            return false;

        if (getRequestID() != requestID)
            return false;

        return true;
    }
}
