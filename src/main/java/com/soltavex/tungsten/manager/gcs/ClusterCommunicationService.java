package com.soltavex.tungsten.manager.gcs;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.commons.patterns.event.EventDispatcher;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.core.EventRouter;
import com.soltavex.tungsten.manager.core.EventRouterImpl;
import com.soltavex.tungsten.manager.core.HandlerManager;
import com.soltavex.tungsten.manager.core.QueueManager;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.exception.ManagerException;
import com.soltavex.tungsten.manager.gcs.gms.GroupCompositionMessage;
import com.soltavex.tungsten.manager.gcs.gms.GroupPartitionMessage;
import com.soltavex.tungsten.manager.gcs.gms.MemberStatus;
import com.soltavex.tungsten.manager.gcs.gms.MemberStatusMessage;
import com.soltavex.tungsten.manager.handler.event.Event;
import com.soltavex.tungsten.manager.handler.event.EventIdentifier;
import com.soltavex.tungsten.manager.handler.event.ManagerViewUpdateEvent;
import com.soltavex.tungsten.manager.handler.event.MonitoringEvent;
import com.soltavex.tungsten.manager.handler.event.SystemEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.jgroups.Address;
import org.jgroups.BytesMessage;
import org.jgroups.JChannel;
import org.jgroups.MergeView;
import org.jgroups.Message;
import org.jgroups.Receiver;
import org.jgroups.View;
import org.jgroups.protocols.FD_ALL3;
import org.jgroups.protocols.FD_SOCK2;
import org.jgroups.protocols.FRAG4;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.VERIFY_SUSPECT2;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.stack.IpAddress;
import org.jgroups.util.ExtendedUUID;
import org.jgroups.util.NameCache;
import org.jgroups.util.UUID;
import org.soltavex.hedera.common.Group;
import org.soltavex.hedera.common.GroupIdentifier;
import org.soltavex.hedera.common.Member;

/**
 * The manager's group communication. It joins the group over TCP, sends events to every member as
 * group communication messages, and queues what it receives for a
 * GroupCommunicationMessageDispatcher, which drives the manager's state machine. It keeps the
 * member view of the managers, routes application events to the handlers and the queue manager,
 * and forwards monitoring notifications to the service manager and to its listeners.
 * <p>
 * Managers mark their group address with their member name; any other member of the group, such
 * as a stand-alone monitor, belongs to the notification group under its logical name.
 */
public class ClusterCommunicationService
        implements
            ResourceNotifier,
            GroupCommunicationListener,
            GroupMembershipManager
{
    private static Logger                            logger              = Logger.getLogger(ClusterCommunicationService.class);

    /** Address the group communication binds to. */
    public static final String                       BIND_ADDR_KEY       = "gcs.bind_addr";
    /** Port the group communication listens on. */
    public static final String                       PORT_KEY            = "gcs.port";
    /** Number of further ports tried when the port is taken, and probed on each initial host. */
    public static final String                       PORT_RANGE_KEY      = "gcs.port_range";
    /** Comma-separated members to contact when joining, as host[port] or host:port. */
    public static final String                       INITIAL_HOSTS_KEY   = "gcs.initial_hosts";
    /** Milliseconds to wait for other members before forming a group of one. */
    public static final String                       JOIN_TIMEOUT_KEY    = "gcs.join_timeout";

    /** Key of the group address entry that marks a manager; its value is the member name. */
    private static final String                      MANAGER_KEY         = "manager";

    /** Classes that a group message may carry, with the causes of a remote error. */
    private static final ObjectInputFilter           MESSAGE_FILTER      = ObjectInputFilter.Config
                                                                                 .createFilter("java.**;javax.management.**;com.soltavex.**;"
                                                                                         + "org.soltavex.**;org.mariadb.**;org.postgresql.**;!*");

    private ServiceManager                           serviceMgr;
    private TungstenProperties                       gcsProperties;
    private HandlerManager                           handlerManager;
    private QueueManager                             queueManager;

    private String                                   groupName           = null;
    private GroupIdentifier                          groupId             = null;
    private JChannel                                 channel             = null;
    private ClusterManagerID                         myID                = null;
    private EventRouter                              router              = null;

    private BlockingQueue<GroupCommunicationMessage> receivedQueue       = new LinkedBlockingQueue<GroupCommunicationMessage>();
    private GroupCommunicationMessageDispatcher      dispatcher;
    private boolean                                  dispatcherStarted   = false;

    /** Current view of the group and the members seen in it, by address. */
    private View                                     currentView         = null;
    private Map<Address, Member>                     gcsMembers          = new HashMap<Address, Member>();

    /** Managers in the view and managers that announced their join, by member name. */
    private TreeMap<String, ClusterManagerID>        memberMap           = new TreeMap<String, ClusterManagerID>();
    private TreeMap<String, ClusterManagerID>        prospectiveMap      = new TreeMap<String, ClusterManagerID>();

    private List<ResourceNotificationListener>       listeners           = new CopyOnWriteArrayList<ResourceNotificationListener>();
    private List<ClusterMembershipListener>          membershipListeners = new CopyOnWriteArrayList<ClusterMembershipListener>();

    public ClusterCommunicationService(ServiceManager serviceMgr,
            EventDispatcher eventDispatcher, TungstenProperties gcsProperties,
            TungstenProperties managerProperties,
            HandlerManager handlerManager, QueueManager queueManager)
    {
        this.serviceMgr = serviceMgr;
        this.gcsProperties = gcsProperties;
        this.handlerManager = handlerManager;
        this.queueManager = queueManager;

        // The dispatcher's listener list must be complete before it starts. Listeners added
        // later through addListener are reached through the forwarder registered here.
        dispatcher = new GroupCommunicationMessageDispatcher(eventDispatcher,
                receivedQueue, this, this);
        dispatcher.addListener(queueManager);
        dispatcher.addListener(new ClusterMembershipListener()
        {
            public void onNewMembership(Collection<ClusterManagerID> members)
            {
                for (ClusterMembershipListener listener : membershipListeners)
                    listener.onNewMembership(members);
            }

            public void onNewMember(ClusterManagerID member)
            {
                for (ClusterMembershipListener listener : membershipListeners)
                    listener.onNewMember(member);
            }
        });
    }

    /**
     * Prepares to join the given group. The group is reached with the settings of the GCS
     * properties.
     */
    public synchronized void init(String group)
            throws GroupCommunicationException
    {
        if (channel != null && channel.isConnected())
            throw new GroupCommunicationException(
                    GroupCommunicationException.Type.AlreadyMember,
                    String.format("Already a member of group '%s'", groupName));
        if (group == null)
            throw new GroupCommunicationException(
                    GroupCommunicationException.Type.InvalidState,
                    "No group name given");
        // Fail here, not at join time, when the properties are unusable.
        try
        {
            parseInitialHosts(gcsProperties.getString(INITIAL_HOSTS_KEY,
                    defaultInitialHosts(gcsProperties), false));
            InetAddress.getByName(gcsProperties.getString(BIND_ADDR_KEY,
                    "127.0.0.1", false));
        }
        catch (Exception e)
        {
            throw new GroupCommunicationException(
                    GroupCommunicationException.Type.UnknownHost,
                    "Invalid group communication properties: " + e.getMessage(),
                    e);
        }
        this.groupName = group;
        this.groupId = new GroupIdentifier(group);
    }

    /**
     * Joins the group as the named member; a member that finds no other within the join timeout
     * forms a group of one and is its coordinator. A timeout above zero replaces the join timeout
     * of the GCS properties; the weight is not used.
     */
    public void join(String member, String group, int weight, long timeout)
            throws GroupCommunicationException
    {
        synchronized (this)
        {
            if (channel != null && channel.isConnected())
                throw new GroupCommunicationException(
                        GroupCommunicationException.Type.AlreadyMember,
                        String.format("Already a member of group '%s'",
                                groupName));
            if (member == null)
                throw new GroupCommunicationException(
                        GroupCommunicationException.Type.InvalidState,
                        "No member name given");
            if (groupName == null || !groupName.equals(group))
                init(group);

            try
            {
                long joinTimeout = (timeout > 0) ? timeout : gcsProperties
                        .getLong(JOIN_TIMEOUT_KEY, "2000", false);
                channel = createChannel(gcsProperties, member, true,
                        joinTimeout);
                channel.receiver(new Receiver()
                {
                    public void receive(Message msg)
                    {
                        onMessage(msg);
                    }

                    public void viewAccepted(View view)
                    {
                        onView(view);
                    }
                });
            }
            catch (Exception e)
            {
                channel = null;
                throw new GroupCommunicationException(
                        GroupCommunicationException.Type.Channel,
                        "Unable to create the group channel: " + e.getMessage(),
                        e);
            }
        }

        // Connect outside the lock: the first view arrives during connect.
        try
        {
            logger.info(String.format("Member '%s' connecting to group '%s'",
                    member, group));
            channel.connect(group);
        }
        catch (Exception e)
        {
            channel.close();
            synchronized (this)
            {
                channel = null;
            }
            throw new GroupCommunicationException(
                    GroupCommunicationException.Type.Channel, String.format(
                            "Unable to join group '%s': %s", group, e
                                    .getMessage()), e);
        }

        synchronized (this)
        {
            Address local = channel.getAddress();
            Member localMember = gcsMembers.get(local);
            myID = new ClusterManagerID(group, member,
                    (localMember != null) ? localMember : toMember(local),
                    addressIdentity(local));
            memberMap.put(member, myID);
            router = new EventRouterImpl(myID, handlerManager, queueManager);
            logger.info(String.format("JOINED GROUP '%s' AS %s, VIEW: %s",
                    group, myID, formatView()));
        }
    }

    /**
     * Leaves the group and forgets the member view.
     */
    public void leave(String reason) throws GroupCommunicationException
    {
        JChannel leaving;
        synchronized (this)
        {
            if (channel == null || !channel.isConnected())
                throw new GroupCommunicationException(
                        GroupCommunicationException.Type.NotConnected,
                        "Not a member of any group");
            leaving = channel;
            channel = null;
            logger.info(String.format("LEAVING GROUP '%s', reason=%s",
                    groupName, reason));
        }
        leaving.close();
        synchronized (this)
        {
            myID = null;
            router = null;
            currentView = null;
            gcsMembers.clear();
            memberMap.clear();
            prospectiveMap.clear();
        }
    }

    /**
     * Sends a system event to every member, monitoring events as MONITORING messages.
     */
    public void send(SystemEvent event) throws GroupCommunicationException
    {
        GroupCommunicationMessageTypes type = (event instanceof MonitoringEvent)
                ? GroupCommunicationMessageTypes.MONITORING
                : GroupCommunicationMessageTypes.SYSTEM;
        sendMessage(type, event);
    }

    /**
     * Sends an application event to every member and returns its event ID.
     */
    public EventIdentifier sendEvent(Event event) throws Exception
    {
        sendMessage(GroupCommunicationMessageTypes.APPLICATION, event);
        return event.getEventID();
    }

    /**
     * The dispatcher starts with the first send, the announcement of this manager's join. Until
     * then received messages wait in the queue, so the state machine sees none of them before it
     * has left GCS_MEMBER.
     */
    private void sendMessage(GroupCommunicationMessageTypes type,
            Serializable payload) throws GroupCommunicationException
    {
        JChannel current;
        synchronized (this)
        {
            current = channel;
            if (current == null || !current.isConnected())
                throw new GroupCommunicationException(
                        GroupCommunicationException.Type.NotConnected,
                        "Cannot send, not a member of any group");
            if (!dispatcherStarted)
            {
                dispatcher.start();
                dispatcherStarted = true;
            }
        }
        try
        {
            current.send(toMessage(type, payload));
        }
        catch (Exception e)
        {
            throw new GroupCommunicationException(
                    GroupCommunicationException.Type.Channel, String.format(
                            "Unable to send %s message %s: %s", type, payload,
                            e.getMessage()), e);
        }
    }

    /**
     * Called by the group channel for each message, including this member's own.
     */
    private void onMessage(Message msg)
    {
        try
        {
            receivedQueue.put(fromMessage(msg));
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (Exception e)
        {
            logger.warn(String.format("Dropping unreadable message from %s: %s",
                    msg.getSrc(), e), e);
        }
    }

    /**
     * Called by the group channel for each new view. Managers that joined or left since the
     * previous view are reported as member status messages; a merge of partitions is reported
     * as a partition message first.
     */
    private void onView(View view)
    {
        List<Serializable> messages = new ArrayList<Serializable>();
        synchronized (this)
        {
            View previous = currentView;
            currentView = view;
            Map<Address, Member> seen = new HashMap<Address, Member>();
            for (Address address : view)
            {
                Member member = gcsMembers.get(address);
                seen.put(address, (member != null) ? member : toMember(address));
            }

            if (view instanceof MergeView)
            {
                List<Group> groups = new ArrayList<Group>();
                for (View subgroup : ((MergeView) view).getSubgroups())
                {
                    List<Member> members = new ArrayList<Member>();
                    for (Address address : subgroup)
                        members.add(seen.containsKey(address) ? seen
                                .get(address) : toMember(address));
                    groups.add(new Group(groupId, members));
                }
                messages.add(new GroupPartitionMessage(groupId, groups));
            }

            if (previous != null)
            {
                for (Address address : View.leftMembers(previous, view))
                {
                    Member left = gcsMembers.get(address);
                    // A manager that restarted is in the view again under a new address.
                    if (isManager(address) && left != null && !isInCurrentView(left))
                        messages.add(new MemberStatusMessage(MemberStatus.LEFT,
                                left, groupId));
                }
                for (Address address : View.newMembers(previous, view))
                {
                    if (isManager(address))
                        messages.add(new MemberStatusMessage(
                                MemberStatus.JOINED, seen.get(address), groupId));
                }
            }
            gcsMembers = seen;
            logger.info(String.format("GROUP VIEW: %s", formatView()));
        }
        for (Serializable message : messages)
            receiveMembershipMessage(new GroupCommunicationEvent(
                    GroupCommunicationEvent.Type.Membership, message));
    }

    /**
     * Routes an application event to the queue manager and the local handlers.
     */
    public void receiveMessage(Event msg)
    {
        EventRouter currentRouter;
        synchronized (this)
        {
            currentRouter = router;
        }
        if (currentRouter == null)
            throw new IllegalStateException(
                    "Received an application event while not a group member: "
                            + msg);
        try
        {
            currentRouter.onEvent(msg, getMemberList());
        }
        catch (ManagerException e)
        {
            throw new IllegalStateException(String.format(
                    "Unable to route event %s: %s", msg, e.getMessage()), e);
        }
    }

    /**
     * Queues a membership message for the dispatcher.
     */
    public void receiveMembershipMessage(GroupCommunicationEvent event)
    {
        Serializable message = event.getMessage();
        GroupCommunicationMessageTypes type;
        if (message instanceof MemberStatusMessage)
            type = GroupCommunicationMessageTypes.MEMBERSTATUS;
        else if (message instanceof GroupCompositionMessage)
            type = GroupCommunicationMessageTypes.GROUPCOMPOSITION;
        else if (message instanceof GroupPartitionMessage)
            type = GroupCommunicationMessageTypes.GROUPPARTITION;
        else
        {
            logger.warn("Ignoring unknown membership message " + message);
            return;
        }
        try
        {
            receivedQueue.put(new GroupCommunicationMessage(type, message));
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hands a monitoring notification received from the group to the listeners.
     */
    public void receiveMonitoringNotification(
            ClusterResourceNotification notification)
    {
        // Runs on the dispatcher's thread, which must survive a failing listener.
        try
        {
            notifyListeners(notification);
        }
        catch (Exception e)
        {
            logger.error(String.format("Unable to deliver notification %s",
                    notification), e);
        }
    }

    /**
     * Delivers a notification to the service manager, which passes it to its policy manager, and
     * to every registered listener other than that policy manager, so no listener gets it twice.
     * A failing listener does not keep the notification from the others.
     */
    public void notifyListeners(ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        ResourceNotificationException failure = null;
        try
        {
            serviceMgr.notify(notification);
        }
        catch (ResourceNotificationException e)
        {
            failure = e;
        }
        for (ResourceNotificationListener listener : listeners)
        {
            if (listener == serviceMgr.getPolicyManager())
                continue;
            try
            {
                listener.notify(notification);
            }
            catch (ResourceNotificationException e)
            {
                logger.error(String.format(
                        "Listener %s failed on notification %s", listener,
                        notification), e);
                if (failure == null)
                    failure = e;
            }
        }
        if (failure != null)
            throw failure;
    }

    /**
     * Registers a notification listener. A listener that is also a ClusterMembershipListener
     * hears about membership changes too.
     */
    public void addListener(ResourceNotificationListener listener)
    {
        listeners.add(listener);
        if (listener instanceof ClusterMembershipListener)
            membershipListeners.add((ClusterMembershipListener) listener);
    }

    public void removeListener(ResourceNotificationListener listener)
    {
        listeners.remove(listener);
        if (listener instanceof ClusterMembershipListener)
            membershipListeners.remove(listener);
    }

    /**
     * Nothing to prepare: the group is joined through init and join.
     */
    public void prepare() throws Exception
    {
    }

    /**
     * Notifications are delivered as they arrive, on the dispatcher's thread, so the thread that
     * runs this notifier has nothing to do.
     */
    public void run()
    {
    }

    /**
     * Returns the members of the group that are not managers, by name.
     */
    public synchronized Map<String, NotificationGroupMember> getNotificationGroupMembers()
    {
        Map<String, NotificationGroupMember> members = new LinkedHashMap<String, NotificationGroupMember>();
        if (currentView == null)
            return members;
        for (Address address : currentView)
        {
            if (!isManager(address))
            {
                String name = memberName(address);
                members.put(name, new NotificationGroupMember(name));
            }
        }
        return members;
    }

    /**
     * Sends this manager's view of the managers to every member: the current managers and the
     * ones that announced their join, as far as they are still in the group.
     */
    public void broadcastView() throws Exception
    {
        ManagerViewUpdateEvent viewEvent;
        synchronized (this)
        {
            if (myID == null)
                throw new GroupCommunicationException(
                        GroupCommunicationException.Type.NotConnected,
                        "Cannot broadcast a view, not a member of any group");
            TreeMap<String, ClusterManagerID> view = new TreeMap<String, ClusterManagerID>();
            for (ClusterManagerID id : memberMap.values())
                if (isInCurrentView(id.getMember()))
                    view.put(id.getMemberName(), id);
            for (ClusterManagerID id : prospectiveMap.values())
                if (isInCurrentView(id.getMember()))
                    view.put(id.getMemberName(), id);
            view.put(myID.getMemberName(), myID);
            viewEvent = new ManagerViewUpdateEvent(myID, view);
        }
        logger.info(String.format("BROADCASTING VIEW:\n%s",
                printMemberList(viewEvent.getMemberMap().values())));
        send(viewEvent);
    }

    public synchronized ClusterManagerID getClusterManagerID()
    {
        return myID;
    }

    public synchronized ClusterManagerID getMember(String memberName)
    {
        return memberMap.get(memberName);
    }

    public synchronized List<ClusterManagerID> getMemberList()
    {
        return new ArrayList<ClusterManagerID>(memberMap.values());
    }

    /**
     * Returns the managers in the current group view, by member name.
     */
    public synchronized Map<String, Member> getGcsMemberMap()
    {
        Map<String, Member> members = new LinkedHashMap<String, Member>();
        if (currentView == null)
            return members;
        for (Address address : currentView)
        {
            if (isManager(address))
                members.put(memberName(address), gcsMembers.get(address));
        }
        return members;
    }

    /**
     * Returns the group view as text: the managers, coordinator first, then the other members.
     */
    public synchronized String formatView()
    {
        if (currentView == null)
            return "no view";
        List<String> managers = new ArrayList<String>();
        List<String> others = new ArrayList<String>();
        for (Address address : currentView)
        {
            if (isManager(address))
                managers.add(memberName(address));
            else
                others.add(memberName(address));
        }
        return String.format("%s managers=%s others=%s", currentView
                .getViewId(), managers, others);
    }

    /**
     * Returns the name of the coordinator: the oldest manager in the group view.
     */
    public synchronized String getCoordinator()
    {
        Address coordinator = coordinatorAddress();
        return (coordinator == null) ? null : memberName(coordinator);
    }

    public synchronized boolean isCoordinator()
    {
        Address coordinator = coordinatorAddress();
        return coordinator != null && channel != null
                && coordinator.equals(channel.getAddress());
    }

    public synchronized boolean isCoordinator(String member)
    {
        String coordinator = getCoordinator();
        return coordinator != null && coordinator.equals(member);
    }

    public String dumpAllState(boolean detailed)
    {
        return queueManager.dumpAllState(detailed);
    }

    /**
     * Lists the members one per line.
     */
    public static String printMemberList(Collection<ClusterManagerID> members)
    {
        StringBuilder builder = new StringBuilder();
        for (ClusterManagerID member : members)
            builder.append(String.format("%s\n", member));
        return builder.toString();
    }

    // GroupMembershipManager: called on the dispatcher's thread.

    public synchronized void addMember(ClusterManagerID cmId)
    {
        memberMap.put(cmId.getMemberName(), cmId);
        prospectiveMap.remove(cmId.getMemberName());
    }

    public synchronized void removeMember(ClusterManagerID cmId)
    {
        memberMap.remove(cmId.getMemberName());
        prospectiveMap.remove(cmId.getMemberName());
    }

    /**
     * Removes the managers that are this member. A manager whose name no longer appears in the
     * group view goes too, even if its recorded address differs.
     */
    public synchronized void removeMember(Member member)
    {
        removeByMember(memberMap, member);
        removeByMember(prospectiveMap, member);
    }

    public synchronized ClusterManagerID getMember(Member member)
    {
        for (ClusterManagerID id : memberMap.values())
            if (member.equals(id.getMember()))
                return id;
        return null;
    }

    public synchronized ClusterManagerID getMember(ClusterManagerID cmId)
    {
        return memberMap.get(cmId.getMemberName());
    }

    public synchronized TreeMap<String, ClusterManagerID> getMemberMap()
    {
        return new TreeMap<String, ClusterManagerID>(memberMap);
    }

    public synchronized void addProspectiveMember(ClusterManagerID member)
    {
        prospectiveMap.put(member.getMemberName(), member);
    }

    public synchronized void setMemberOnline(ClusterManagerID member)
    {
        ClusterManagerID known = memberMap.get(member.getMemberName());
        if (known == null)
            known = prospectiveMap.get(member.getMemberName());
        if (known != null)
            known.setOnline(true);
        else
            logger.warn(String.format("Unknown member %s is ONLINE", member));
    }

    public synchronized ClusterManagerID getProspectiveMember(String memberUUID)
    {
        return prospectiveMap.get(memberUUID);
    }

    public synchronized TreeMap<String, ClusterManagerID> getProspectiveMemberMap()
    {
        return new TreeMap<String, ClusterManagerID>(prospectiveMap);
    }

    public synchronized boolean memberWasPromoted(ClusterManagerID member)
    {
        return memberMap.containsKey(member.getMemberName())
                && !prospectiveMap.containsKey(member.getMemberName());
    }

    /**
     * Replaces the managers with a view received from the group. Members no longer in the group
     * are left out and this manager is always kept, as its own object; a member known to be
     * online stays online.
     */
    public synchronized void installView(Map<String, ClusterManagerID> view)
    {
        TreeMap<String, ClusterManagerID> installed = new TreeMap<String, ClusterManagerID>();
        for (ClusterManagerID id : view.values())
        {
            if (!isInCurrentView(id.getMember()))
                continue;
            ClusterManagerID known = memberMap.get(id.getMemberName());
            if (known == null)
                known = prospectiveMap.get(id.getMemberName());
            if (known != null && known.isOnline()
                    && id.getMember().equals(known.getMember()))
                id.setOnline(true);
            installed.put(id.getMemberName(), id);
        }
        if (myID != null)
            installed.put(myID.getMemberName(), myID);
        for (String name : installed.keySet())
            prospectiveMap.remove(name);
        memberMap = installed;
    }

    public synchronized ClusterManagerID getMyMemberID()
    {
        return myID;
    }

    public synchronized String printMemberList()
    {
        return printMemberList(memberMap.values());
    }

    /**
     * Creates a channel for the group named in the GCS properties, on TCP with the initial hosts
     * as the only way to find the other members. A manager's address carries its member name.
     */
    public static JChannel createChannel(TungstenProperties gcsProperties,
            final String memberName, boolean isManager, long joinTimeout)
            throws Exception
    {
        InetAddress bindAddress = InetAddress.getByName(gcsProperties
                .getString(BIND_ADDR_KEY, "127.0.0.1", false));
        int port = gcsProperties.getInt(PORT_KEY, "7800", false);
        int portRange = gcsProperties.getInt(PORT_RANGE_KEY, "0", false);
        List<InetSocketAddress> initialHosts = parseInitialHosts(gcsProperties
                .getString(INITIAL_HOSTS_KEY,
                        defaultInitialHosts(gcsProperties), false));

        TCP tcp = new TCP();
        tcp.setBindAddress(bindAddress);
        tcp.setBindPort(port);
        tcp.setPortRange(portRange);
        TCPPING ping = new TCPPING();
        ping.setInitialHosts(initialHosts);
        ping.setPortRange(portRange);
        FD_SOCK2 fdSock = new FD_SOCK2();
        fdSock.setBindAddress(bindAddress);
        GMS gms = new GMS();
        gms.setJoinTimeout(joinTimeout);
        gms.printLocalAddress(false);

        JChannel channel = new JChannel(tcp, ping, new MERGE3(), fdSock,
                new FD_ALL3(), new VERIFY_SUSPECT2(), new NAKACK2()
                        .useMcastXmit(false), new UNICAST3(), new STABLE(), gms,
                new FRAG4());
        channel.name(memberName);
        if (isManager)
        {
            channel.addAddressGenerator(() -> ExtendedUUID.randomUUID(
                    memberName).put(MANAGER_KEY,
                    memberName.getBytes(StandardCharsets.UTF_8)));
        }
        return channel;
    }

    /**
     * Wraps a typed payload into a group message for every member.
     */
    public static Message toMessage(GroupCommunicationMessageTypes type,
            Serializable payload) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeUTF(type.name());
        out.writeObject(payload);
        out.close();
        return new BytesMessage(null, bytes.toByteArray());
    }

    /**
     * Reads a typed payload from a group message written by toMessage.
     */
    public static GroupCommunicationMessage fromMessage(Message msg)
            throws IOException, ClassNotFoundException
    {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                msg.getArray(), msg.getOffset(), msg.getLength()));
        in.setObjectInputFilter(MESSAGE_FILTER);
        try
        {
            GroupCommunicationMessageTypes type = GroupCommunicationMessageTypes
                    .valueOf(in.readUTF());
            return new GroupCommunicationMessage(type, (Serializable) in
                    .readObject());
        }
        finally
        {
            in.close();
        }
    }

    private static String defaultInitialHosts(TungstenProperties gcsProperties)
    {
        return String.format("%s[%s]", gcsProperties.getString(BIND_ADDR_KEY,
                "127.0.0.1", false), gcsProperties.getString(PORT_KEY, "7800",
                false));
    }

    private static List<InetSocketAddress> parseInitialHosts(String hosts)
    {
        List<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>();
        for (String entry : hosts.split(","))
        {
            String host = entry.trim();
            if (host.length() == 0)
                continue;
            String portText;
            if (host.endsWith("]") && host.indexOf('[') > 0)
            {
                portText = host.substring(host.indexOf('[') + 1,
                        host.length() - 1);
                host = host.substring(0, host.indexOf('['));
            }
            else if (host.lastIndexOf(':') > 0)
            {
                portText = host.substring(host.lastIndexOf(':') + 1);
                host = host.substring(0, host.lastIndexOf(':'));
            }
            else
                throw new IllegalArgumentException(String.format(
                        "Initial host '%s' has no port", entry.trim()));
            addresses.add(new InetSocketAddress(host, Integer
                    .parseInt(portText.trim())));
        }
        if (addresses.isEmpty())
            throw new IllegalArgumentException("No initial hosts");
        return addresses;
    }

    private static boolean isManager(Address address)
    {
        return address instanceof ExtendedUUID
                && ((ExtendedUUID) address).keyExists(MANAGER_KEY);
    }

    /**
     * Returns a manager's member name, or the logical name of any other member.
     */
    private static String memberName(Address address)
    {
        if (isManager(address))
            return new String(((ExtendedUUID) address).get(MANAGER_KEY),
                    StandardCharsets.UTF_8);
        String name = NameCache.get(address);
        return (name != null) ? name : addressIdentity(address);
    }

    private static String addressIdentity(Address address)
    {
        return (address instanceof UUID)
                ? ((UUID) address).toStringLong()
                : address.toString();
    }

    /**
     * Maps a group address to a hedera member: its name and its physical address.
     */
    private Member toMember(Address address)
    {
        org.soltavex.hedera.common.IpAddress ipAddress = null;
        JChannel current = channel;
        if (current != null)
        {
            Object physical = current.down(new org.jgroups.Event(
                    org.jgroups.Event.GET_PHYSICAL_ADDRESS, address));
            if (physical instanceof IpAddress)
            {
                IpAddress ip = (IpAddress) physical;
                ipAddress = new org.soltavex.hedera.common.IpAddress(ip
                        .getIpAddress().getHostAddress(), ip.getPort());
            }
        }
        return new Member(memberName(address), ipAddress);
    }

    private Address coordinatorAddress()
    {
        if (currentView == null)
            return null;
        for (Address address : currentView)
            if (isManager(address))
                return address;
        return null;
    }

    /**
     * Tells whether a manager of this name is in the current group view.
     */
    private boolean isInCurrentView(Member member)
    {
        if (member == null || currentView == null)
            return false;
        for (Address address : currentView)
            if (isManager(address) && memberName(address).equals(member.getName()))
                return true;
        return false;
    }

    private void removeByMember(Map<String, ClusterManagerID> map,
            Member member)
    {
        boolean nameInView = isInCurrentView(member);
        List<String> names = new ArrayList<String>();
        for (ClusterManagerID id : map.values())
            if (member.equals(id.getMember())
                    || (!nameInView && id.getMemberName().equals(
                            member.getName())))
                names.add(id.getMemberName());
        for (String name : names)
            map.remove(name);
    }
}
