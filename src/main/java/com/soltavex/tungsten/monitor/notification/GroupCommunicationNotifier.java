package com.soltavex.tungsten.monitor.notification;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.patterns.notification.NotificationGroupMember;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotifier;
import com.soltavex.tungsten.manager.gcs.ClusterCommunicationService;
import com.soltavex.tungsten.manager.gcs.GroupCommunicationMessageTypes;
import com.soltavex.tungsten.manager.handler.event.MonitoringEvent;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jgroups.JChannel;

/**
 * Notifier of a stand-alone monitor: joins the managers' group as a plain (non-manager) member
 * and sends each notification to the group as a MONITORING message, as the internal monitor's
 * ClusterCommunicationsNotifier does through the manager's ClusterCommunicationService. Bean
 * properties (monitor.properties keys notifier.*): gcsProperties (the managers' GCS properties
 * file), port (this member's own GCS port, in place of gcs.port of that file), group, member.
 */
public class GroupCommunicationNotifier implements ResourceNotifier
{
    private static final Logger logger        = Logger.getLogger(GroupCommunicationNotifier.class);

    private String              gcsProperties = null;
    private int                 port          = -1;
    private String              group         = null;
    private String              member        = null;
    private JChannel            channel       = null;

    /**
     * Joins the group; a failure ends the monitor (Monitor.init exits with 1).
     */
    public void prepare() throws Exception
    {
        TungstenProperties props = new TungstenProperties();
        InputStream is = new FileInputStream(gcsProperties);
        try
        {
            props.load(is);
        }
        finally
        {
            is.close();
        }
        if (port > 0)
            props.setInt(ClusterCommunicationService.PORT_KEY, port);
        channel = ClusterCommunicationService.createChannel(props, member,
                false, props.getLong(ClusterCommunicationService.JOIN_TIMEOUT_KEY,
                        "2000", false));
        channel.connect(group);
        logger.info(String.format("Monitor '%s' joined group '%s', view: %s",
                member, group, channel.getView()));
    }

    public synchronized void notifyListeners(
            ClusterResourceNotification notification)
            throws ResourceNotificationException
    {
        try
        {
            channel.send(ClusterCommunicationService.toMessage(
                    GroupCommunicationMessageTypes.MONITORING,
                    new MonitoringEvent(notification)));
        }
        catch (Exception e)
        {
            logger.error(String.format(
                    "Exception while sending notification %s", notification), e);
        }
    }

    public void addListener(ResourceNotificationListener listener)
    {
    }

    public Map<String, NotificationGroupMember> getNotificationGroupMembers()
    {
        return null;
    }

    public void run()
    {
    }

    public void setGcsProperties(String gcsProperties)
    {
        this.gcsProperties = gcsProperties;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public void setGroup(String group)
    {
        this.group = group;
    }

    public void setMember(String member)
    {
        this.member = member;
    }
}
