/*
 * Drains a blocking queue of group communication messages on its own thread and routes each
 * message by type. Application and system events become state-machine events posted to the
 * EventDispatcher. Member join, leave and failure statuses go to the GroupMembershipManager,
 * monitoring notifications go to the GroupCommunicationListener, and group composition and
 * partition reports are only logged. After a member is removed or a view is installed, registered
 * ClusterMembershipListener instances receive the manager's current member collection. Callers
 * pass in the shared queue, dispatcher, listener and membership manager, register listeners, then
 * call start.
 */
package com.soltavex.tungsten.manager.gcs;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.commons.patterns.event.EventDispatcher;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.fsm.event.ApplicationEvent;
import com.soltavex.tungsten.manager.fsm.event.JoinRequestEvent;
import com.soltavex.tungsten.manager.fsm.event.ReceiveViewUpdateRequestEvent;
import com.soltavex.tungsten.manager.fsm.event.RequestViewUpdateEvent;
import com.soltavex.tungsten.manager.fsm.event.ViewUpdateEvent;
import com.soltavex.tungsten.manager.gcs.gms.GroupCompositionMessage;
import com.soltavex.tungsten.manager.gcs.gms.GroupPartitionMessage;
import com.soltavex.tungsten.manager.gcs.gms.MemberStatus;
import com.soltavex.tungsten.manager.gcs.gms.MemberStatusMessage;
import com.soltavex.tungsten.manager.handler.event.Event;
import com.soltavex.tungsten.manager.handler.event.ManagerJoinEvent;
import com.soltavex.tungsten.manager.handler.event.ManagerOnlineEvent;
import com.soltavex.tungsten.manager.handler.event.ManagerRequestDiag;
import com.soltavex.tungsten.manager.handler.event.ManagerViewUpdateEvent;
import com.soltavex.tungsten.manager.handler.event.ManagerViewUpdateRequestEvent;
import com.soltavex.tungsten.manager.handler.event.MonitoringEvent;
import com.soltavex.tungsten.manager.handler.event.SystemEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.soltavex.hedera.common.Group;
import org.soltavex.hedera.common.GroupIdentifier;
import org.soltavex.hedera.common.IpAddress;
import org.soltavex.hedera.common.Member;

public class GroupCommunicationMessageDispatcher implements Runnable, ClusterMembershipNotifier
{
    static final Logger             logger      = Logger.getLogger(GroupCommunicationMessageDispatcher.class);
    /**
     * Null until start creates the thread that runs the queue loop.
     */
    Thread                          dispatcherThread = null;
    /**
     * Shared with whatever fills it; run blocks on take until an element is available.
     */
    BlockingQueue<GroupCommunicationMessage> queue;
    private GroupCommunicationListener gcsListener;
    /**
     * Listeners are notified in registration order, and a listener added twice is called twice.
     */
    private Collection<ClusterMembershipListener> clusterMembershipListeners = new ArrayList<ClusterMembershipListener>();
    private GroupMembershipManager membershipManager = null;
    private GroupIdentifier gid = null;
    /**
     * Receives every state-machine event built here: ApplicationEvent, JoinRequestEvent,
     * ViewUpdateEvent, ReceiveViewUpdateRequestEvent and RequestViewUpdateEvent.
     */
    private EventDispatcher eventDispatcher = null;
    
    /**
     * Only stores the collaborators; no message is processed until start launches the thread.
     */
    public GroupCommunicationMessageDispatcher(EventDispatcher eventDispatcher, BlockingQueue<GroupCommunicationMessage> queue, GroupCommunicationListener gcsListener, GroupMembershipManager membershipManager)
    {
        this.eventDispatcher = eventDispatcher;
        this.queue = queue;
        this.gcsListener = gcsListener;
        this.membershipManager = membershipManager;
    }

    /**
     * Takes one message at a time and casts its payload to the class that matches its type. A
     * payload of the wrong class throws ClassCastException, which is not caught here and ends the
     * loop. A message of type UNDEFINED matches no branch and is dropped.
     */
    public void run()
    {
        try{
            GroupCommunicationMessage gcMsg = null;
            // BlockingQueue.take blocks and never returns null. The loop therefore ends only when
            // the thread is interrupted or an exception escapes.
            while ( (gcMsg = queue.take()) != null)
            {
                // Application payloads are passed through without a cast; their type is checked
                // with instanceof inside dispatchApplicationEvent.
                if (gcMsg.getType() == GroupCommunicationMessageTypes.APPLICATION)
                {
                    dispatchApplicationEvent(gcMsg.getPayload());
                }
                else if (gcMsg.getType() == GroupCommunicationMessageTypes.SYSTEM)
                {
                    SystemEvent systemEvent = (SystemEvent)gcMsg.getPayload();
                    dispatchSystemEvent(systemEvent);
                }
                else if (gcMsg.getType() == GroupCommunicationMessageTypes.MONITORING)
                {
                    MonitoringEvent event = (MonitoringEvent)gcMsg.getPayload();
                    dispatchNotification(event.getNotification());
                }
                else if (gcMsg.getType() == GroupCommunicationMessageTypes.MEMBERSTATUS)
                {
                    // Member join, leave and failure statuses are translated into
                    // membership-manager updates.
                    MemberStatusMessage memberStatus = (MemberStatusMessage)gcMsg.getPayload();
                    dispatchMemberStatusMessage(memberStatus);
                }
                else if (gcMsg.getType() == GroupCommunicationMessageTypes.GROUPCOMPOSITION)
                {
                    // Composition and partition reports reach methods that only log them and leave
                    // membership unchanged.
                    GroupCompositionMessage composition = (GroupCompositionMessage)gcMsg.getPayload();
                    groupComposition(composition.getGroup(), composition.getSender(), composition.getGmsStatus());
                }
                else if (gcMsg.getType() == GroupCommunicationMessageTypes.GROUPPARTITION)
                {
                    GroupPartitionMessage partition = (GroupPartitionMessage)gcMsg.getPayload();
                    networkPartition(partition.getGroupId(),partition.getMergedGroups());
                }
            }
        }
        catch(InterruptedException i)
        {
            // Do nothing
        }
    }
    
    /**
     * Call this once. Each call creates another thread, named after the class, and that thread
     * would take messages from the same queue.
     */
    public void start()
    {
        this.dispatcherThread = new Thread(this, getClass().getSimpleName());
        this.dispatcherThread.start();
    }

    /**
     * JOINED triggers a view-update request, while LEFT and FAILED both remove the member.
     * UNDEFINED and null statuses fall through every branch with no effect.
     */
    private void dispatchMemberStatusMessage(MemberStatusMessage memberStatus)
    {
        if (memberStatus.getStatus() == MemberStatus.JOINED)
        {
            joinMember(memberStatus.getMember(),memberStatus.getGroupId());
        }
        else if (memberStatus.getStatus() == MemberStatus.LEFT)
        {
            quitMember(memberStatus.getMember(),memberStatus.getGroupId());
        }
        else if (memberStatus.getStatus() == MemberStatus.FAILED)
        {
            quitMember(memberStatus.getMember(),memberStatus.getGroupId());
        }
        else if (memberStatus.getStatus() == MemberStatus.UNDEFINED)
        {
            // this should not happen
        }
    }

    /**
     * Only handler-layer Event payloads are wrapped in an ApplicationEvent and posted; anything
     * else is logged at info level and dropped. A failure while posting is logged and not
     * rethrown, so the run loop keeps going.
     */
    private void dispatchApplicationEvent(Serializable msg)
    {
        if (msg instanceof Event)
        {
            Event event = (Event)msg;

            try{
                // Diagnostics record the event before posting, and the catch records a matching
                // failure. Tracking therefore covers both the posted and the failed outcome.
                if(ServiceManager.isDiagEnabled())
                    ManagerRequestDiag.trackDispatchedEvent(event);

                eventDispatcher.putEvent(new ApplicationEvent(event));
            }catch(Exception e){
                if(ServiceManager.isDiagEnabled())
                    ManagerRequestDiag.trackDispatchedEventException(event);

                logger.error(String.format("Could not dispatch event:\n%s\n",
                        event), e);
            }
        }
        else
        {
            if (logger.isDebugEnabled())
            {
            }
            
            logger.info(String.format("Skipping unknown message %s", msg));
        }
    }
    
    /**
     * Runs the listener synchronously on the dispatcher thread, so a slow listener delays every
     * message queued behind this one.
     */
    private void dispatchNotification(ClusterResourceNotification notification)
    {
        this.gcsListener.receiveMonitoringNotification(notification);
    }
    
    /**
     * The join check is a separate if, so a join event is also tested against the online,
     * view-update and view-update-request chain that follows. Any exception, including one thrown
     * by the membership manager, is logged for this event alone.
     */
    private void dispatchSystemEvent(SystemEvent event)
    {
        try{
        if (event instanceof ManagerJoinEvent)
        {
            ManagerJoinEvent joinEvent = (ManagerJoinEvent)event;

            // Add new member to the member map
            ClusterManagerID joiningMember = joinEvent.getClusterManagerID();
            // The joiner is recorded as prospective before the JoinRequestEvent is posted.
            membershipManager.addProspectiveMember(joiningMember);

            // Notify FSM
            eventDispatcher.putEvent(new JoinRequestEvent(joiningMember));
        }

        if (event instanceof ManagerOnlineEvent)
        {

            ManagerOnlineEvent onlineEvent = (ManagerOnlineEvent)event;
            
            // Set associated ClusterManagerID online
            ClusterManagerID onlineMember = onlineEvent.getClusterManagerID();
            logger.info(String.format("RECEIVED NOTIFICATION, MANAGER %s:ONLINE",
                    onlineMember.getMemberName()));
            
            // Only the membership manager changes here; no state-machine event or listener
            // notification follows for an online member.
            membershipManager.setMemberOnline(onlineMember);
        }
        else if (event instanceof ManagerViewUpdateEvent)
        {
            // Listeners get the manager's map as it stands after installView. The state-machine
            // event, by contrast, is built from the received map and copied by ViewUpdateEvent's
            // constructor.
            ManagerViewUpdateEvent updateEvent = (ManagerViewUpdateEvent)event;

            // The guard avoids building the member-list string when debug logging is off.
            if (logger.isDebugEnabled())
                logger.debug(String.format("ViewUpdateEvent from %s\n{\n%s}\n", 
                        updateEvent.getSourceMember(), 
                        ClusterCommunicationService.printMemberList(updateEvent.getMemberMap().values())));

            // Install new view in membership manager
            this.membershipManager.installView(updateEvent.getMemberMap());

            // Notify membership listeners of change
            notifyNewMembership(this.membershipManager.getMemberMap().values());
            
            // Let FSM know view is updated.
            eventDispatcher.putEvent(new ViewUpdateEvent(updateEvent.getMemberMap()));
        }
        else if (event instanceof ManagerViewUpdateRequestEvent)
        {
            // The request is only forwarded to the state machine, and the event's constructor
            // takes a copy of the member map.
            ManagerViewUpdateRequestEvent updateRequest = (ManagerViewUpdateRequestEvent)event;
            eventDispatcher.putEvent(new ReceiveViewUpdateRequestEvent(updateRequest.getMemberMap()));
        }
        }catch(Exception e)
        {// The dispatcher must not stop for an event issue, so the Exception is logged and not rethrown
            logger.error(String.format("Could not dispatch system event:\n%s\n", event), e);
        }
    }
    
    /**
     * Logs the failure, removes the failed member, then sends listeners the remaining membership.
     * The gid and sender values are used only for logging, but explicit toString calls on them
     * throw NullPointerException if either is null.
     */
    public void failedMember(Member failed, GroupIdentifier gid, Member sender)
    {
        logger.debug("failedMember(): Member failed in group '" + gid.toString() + "'");
        logger.debug("Failed: '" + failed.toString() + "'");
        logger.debug("Sender: '" + sender.toString() + "'");
        this.membershipManager.removeMember(failed);
        notifyNewMembership(this.membershipManager.getMemberMap().values());
    }
    
    /**
     * Only logs the reported group and sender; neither the membership manager nor the listeners
     * are touched.
     */
    public void groupComposition(Group g, IpAddress sender, int gmsStatus)
    {
        logger.debug("groupComposition(): A member sends group composition:");
        logger.debug("Sender IP: "+sender.toString()+", status: "+gmsStatus);
        logger.debug("Group: '"+g.getGroupIdentifier()+"'");
        logger.debug("Members: "+g.getStringMembers());
        logger.info("########## FIXME: Implement groupComposition()");
    }
    
    /**
     * Skips the local member's own join. For any other member it posts a RequestViewUpdateEvent
     * built from the current member map and does not change the membership manager. The local ID
     * is checked for null first because it may not be set yet.
     */
    public void joinMember(Member m, GroupIdentifier gid)
    {
        logger.debug("joinMember(): New member '" + m.toString() + "' in group '" + gid.toString() + "'");
        // Do not send myself.
        if (this.membershipManager.getMyMemberID() != null
                && this.membershipManager.getMyMemberID().getMember().equals(m))
            return;
        
        logger.info(String.format("MERGE MEMBER: %s", m.getAddress()));

        // Broadcast view update request.
        try
        {
            // RequestViewUpdateEvent copies the map when it is constructed, so later membership
            // changes do not alter this request.
            eventDispatcher.putEvent(new RequestViewUpdateEvent(
                    this.membershipManager.getMemberMap()));
        }
        catch (InterruptedException ie)
        {
            // Keep the interrupt so the dispatcher loop can end.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Logs each merged group with a running index, for example two groups log as Part 0 and Part
     * 1. The membership state is left unchanged.
     */
    public void networkPartition(GroupIdentifier gid, List<Group> mergedGroupCompositions)
    {
        int i = 0;
        logger.debug("networkPartition(): network partition detected for group '" + gid.toString() + "'");
        for (Group g : mergedGroupCompositions)
        {
            logger.debug("Part " + i + ": " + g.getStringMembers());
            i++;
        }
        if (this.gid == gid)
        {
            logger.info("########## FIXME: Implement networkPartition()");
        }
    }
    
    /**
     * Shared by the LEFT and FAILED statuses: it removes the member, then passes the manager's
     * remaining members to listeners.
     */
    public void quitMember(Member m, GroupIdentifier gid)
    {
        logger.debug("quitMember(): Member '" + m.toString() + "' quit group '" + gid.toString() + "'");
        this.membershipManager.removeMember(m);
        notifyNewMembership(this.membershipManager.getMemberMap().values());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.soltavex.tungsten.manager.gcs.ClusterMembershipNotifier#addListener(com.soltavex.tungsten.manager.gcs.ClusterMembershipListener)
     */
    public void addListener(ClusterMembershipListener listener)
    {
        // A null listener only produces a warning; it is still added to the collection.
        if (listener == null)
            logger.warn("Adding a null listener");
        
        this.clusterMembershipListeners.add(listener);
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.soltavex.tungsten.manager.gcs.ClusterMembershipNotifier#notifyNewMembership(java.util.Collection)
     */
    public void notifyNewMembership(Collection<ClusterManagerID> members)
    {
        // Listeners run in registration order on the caller's thread. Nothing catches an exception
        // here, so one listener throwing skips the listeners after it.
        for (ClusterMembershipListener listener : this.clusterMembershipListeners)
            listener.onNewMembership(members);
    }

    /**
     * Same loop as notifyNewMembership, but it delivers a single member through onNewMember.
     */
    public void notifyNewMember(ClusterManagerID newMember)
    {
        for (ClusterMembershipListener listener : this.clusterMembershipListeners)
            listener.onNewMember(newMember);
    }

    public GroupCommunicationListener getGcsListener()
    {
        return this.gcsListener;
    }
}
