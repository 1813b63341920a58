package com.soltavex.tungsten.cluster.manager.event;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Implements a ClusterMonitoringEvent, used by the Monitoring Framework.
 * 
 *
 */
public class ClusterMonitoringEvent implements Serializable
{
    /**
     * One pattern shared by all events: month/day/year, then an unpadded 24-hour hour and
     * two-digit minutes and seconds.
     */
    private static SimpleDateFormat  dateFormat = new SimpleDateFormat(
                                                        "MM/dd/yyyy-H:mm:ss");
    protected ClusterMonitoringEventLevel     level       = ClusterMonitoringEventLevel.INFO;
    protected ClusterMonitoringEventType      type        = ClusterMonitoringEventType.RESOURCE_NOTIFICATION;
    /**
     * asArgs() and toString() read entries by position. Transitions hold previous then current,
     * FAILOVER holds failed then new master, and CREATE, POLICY_ACTION and RECOVERY hold one
     * entry.
     */
    protected List<Object>           context     = new ArrayList<Object>();
    protected ClusterResourceNotification notification = null;
    /**
     * Set in the constructor. setTimeCreated does not touch dateCreated, which is the time
     * asArgs() and toString() print.
     */
    protected long                   timeCreated = 0;
    protected Date                   dateCreated = new Date();
    private String                   message     = null;

    private static final long        serialVersionUID = 1L;

    /**
     * Creates a new <code>ClusterMonitoringEvent<code> object.
     * 
     * @param type the event type
     * @param message the event message
     */
    public ClusterMonitoringEvent(ClusterMonitoringEventType type, String message)
    {
        // Level defaults to INFO.
        this(ClusterMonitoringEventLevel.INFO, type, message);
    }

    /**
     * Creates a new <code>ClusterMonitoringEvent<code> object.
     * 
     * @param level the event level
     * @param type the event type
     * @param message the event message
     */
    public ClusterMonitoringEvent(ClusterMonitoringEventLevel level,
            ClusterMonitoringEventType type, String message)
    {
        this.level = level;
        this.type = type;
        this.message = message;
        this.timeCreated = System.currentTimeMillis();
    }

    /**
     * Creates a new <code>ClusterMonitoringEvent<code> object.
     * 
     * @param level the event level
     * @param message the event message
     * @param prevNotification the previous state notification
     * @param currentNotification the current state notification
     * @return the new event
     */
    public static ClusterMonitoringEvent createResourceTransition(
            ClusterMonitoringEventLevel level, String message,
            ClusterResourceNotification prevNotification,
            ClusterResourceNotification currentNotification)
    {
        ClusterMonitoringEvent event = new ClusterMonitoringEvent(level,
                ClusterMonitoringEventType.RESOURCE_STATE_TRANSITION, message);

        // Only resource transitions set the notification. Every other factory leaves
        // getNotification() null.
        event.setNotification(currentNotification);
        // Order matters: previous is read as context.get(0) and current as context.get(1).
        event.addContext(prevNotification);
        event.addContext(currentNotification);
        return event;
    }

    /**
     * Creates a new <code>ClusterMonitoringEvent<code> object.
     * 
     * @param level the event level
     * @param message the event message
     * @param prevNotification the previous state notification
     * @param currentNotification the current state notification
     * @return the new event
     */
    public static ClusterMonitoringEvent createDataSourceTransition(
            ClusterMonitoringEventLevel level, String message,
            DataSource prevNotification,
            DataSource currentNotification)
    {
        ClusterMonitoringEvent event = new ClusterMonitoringEvent(level,
                ClusterMonitoringEventType.DATASOURCE_STATE_TRANSITION, message);

        // Same previous-then-current order. The notification stays null.
        event.addContext(prevNotification);
        event.addContext(currentNotification);
        return event;
    }

    /**
     * Creates a new <code>ClusterMonitoringEvent<code> object, which tracks the
     * Policy Actions
     * 
     * @param level the event level
     * @param message the event message
     * @param notification the state notification
     * @return the new event
     */
    public static ClusterMonitoringEvent createPolicyActionEvent(
            ClusterMonitoringEventLevel level, String message,
            ClusterResourceNotification notification)
    {
        ClusterMonitoringEvent event = new ClusterMonitoringEvent(level,
                ClusterMonitoringEventType.POLICY_ACTION, message);
        event.addContext(notification);
        return event;
    }

    /**
     * Creates a new <code>ClusterMonitoringEvent<code> object, which tracks the
     * onRecovery Actions
     * 
     * @param level the event level
     * @param message the event message
     * @param notification the state notification
     * @return the new event
     */
    public static ClusterMonitoringEvent createRecoveryEvent(
            ClusterMonitoringEventLevel level, String message,
            ClusterResourceNotification notification)
    {
        ClusterMonitoringEvent event = new ClusterMonitoringEvent(level,
                ClusterMonitoringEventType.RECOVERY, message);
        event.addContext(notification);
        return event;
    }

    /**
     * Creates a new <code>ClusterMonitoringEvent<code> object, which tracks the
     * creation of a data source
     * 
     * @param level the event level
     * @param message the event message
     * @param newDs the new data source
     * @return the new event
     */
    public static ClusterMonitoringEvent createNewDataSourceEvent(
            ClusterMonitoringEventLevel level, String message,
            DataSource newDs)
    {
        ClusterMonitoringEvent event = new ClusterMonitoringEvent(level,
                ClusterMonitoringEventType.CREATE, message);
        event.addContext(newDs);
        return event;
    }

    /**
     * Creates a new <code>ClusterMonitoringEvent<code> object, which tracks the
     * Failover Actions
     * 
     * @param level the event level
     * @param message the event message
     * @param failedMaster the old master
     * @param newMaster the new master.
     * @return the new event
     */
    public static ClusterMonitoringEvent createFailoverEvent(
            ClusterMonitoringEventLevel level, String message,
            DataSource failedMaster, DataSource newMaster)
    {
        ClusterMonitoringEvent event = new ClusterMonitoringEvent(level,
                ClusterMonitoringEventType.FAILOVER, message);
        // Failed master first, new master second, as asArgs() and toString() expect.
        event.addContext(failedMaster);
        event.addContext(newMaster);
        return event;
    }

    /**
     * Returns the message value.
     * 
     * @return Returns the message.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Sets the message value.
     * 
     * @param message The message to set.
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Returns the timeCreated value.
     * 
     * @return Returns the timeCreated.
     */
    public long getTimeCreated()
    {
        return timeCreated;
    }

    /**
     * Sets the timeCreated value.
     * 
     * @param timeCreated The timeCreated to set.
     */
    public void setTimeCreated(long timeCreated)
    {
        this.timeCreated = timeCreated;
    }

    /**
     * Returns the level value.
     * 
     * @return Returns the level.
     */
    public ClusterMonitoringEventLevel getLevel()
    {
        return level;
    }

    /**
     * Adds a new context object.
     * 
     * @param data the context object to add
     */
    public void addContext(Object data)
    {
        // Entries beyond those a type reads are ignored. An event made with a public constructor
        // has an empty context, so formatting any type except RESOURCE_NOTIFICATION throws
        // IndexOutOfBoundsException.
        this.context.add(data);
    }

    /**
     * Output is date, level and event name, then the fields for the type, then the quoted message
     * if present. A resource transition with a message gives 3 + 5 + 1 = 9 entries, and FAILOVER
     * gives 3 + 8 + 1 = 12.
     */
    public String[] asArgs()
    {
        Vector<String> args = new Vector<String>();

        synchronized (dateFormat)
        {
            args.add(String.format("[%s]", dateFormat.format(dateCreated)));
        }
        args.add(level.toString());
        args.add(typeToEvent());
        switch (type)
        {
            case RESOURCE_STATE_TRANSITION :
            {
                ClusterResourceNotification prevNotification = (ClusterResourceNotification) context.get(0);
                ClusterResourceNotification currentNotification = (ClusterResourceNotification) context.get(1);
                args.add(currentNotification.getClusterName());
                args.add(currentNotification.getResourceType().toString());
                args.add(currentNotification.getResourceName());
                args.add(prevNotification.getState().toString());
                args.add(currentNotification.getState().toString());
                break;
            }
            case DATASOURCE_STATE_TRANSITION :
            {
                DataSource prevNotification = (DataSource) context.get(0);
                DataSource currentNotification = (DataSource) context.get(1);
                args.add(currentNotification.getDataServiceName());
                // The type is always the constant DATASOURCE, not read from the data source.
                args.add(ResourceType.DATASOURCE.toString());
                args.add(currentNotification.getName());
                // Each side gives its role before its state.
                args.add(prevNotification.getRole());
                args.add(prevNotification.getState().toString());
                args.add(currentNotification.getRole());
                args.add(currentNotification.getState().toString());
                break;
            }
            case FAILOVER :
            {
                DataSource failedMaster = (DataSource) context.get(0);
                DataSource newMaster = (DataSource) context.get(1);
                args.add(failedMaster.getDataServiceName());
                args.add(ResourceType.DATASOURCE.toString());
                args.add(failedMaster.getName());
                args.add(failedMaster.getRole());
                args.add(failedMaster.getState().toString());
                // Only the failed master's data service name is emitted. The new master adds name,
                // role and state.
                args.add(newMaster.getName());
                args.add(newMaster.getRole());
                args.add(newMaster.getState().toString());
                break;
            }
            case CREATE :
            {
                DataSource newDs = (DataSource) context.get(0);
                args.add(newDs.getDataServiceName());
                args.add(ResourceType.DATASOURCE.toString());
                args.add(newDs.getName());
                args.add(newDs.getRole());
                args.add(newDs.getState().toString());
                break;
            }
            case POLICY_ACTION :
            case RECOVERY :
            {
                ClusterResourceNotification notification = (ClusterResourceNotification) context.get(0);
                args.add(notification.getClusterName());
                args.add(notification.getResourceType().toString());
                args.add(notification.getResourceName());
                args.add(notification.getState().toString());
                break;
            }
            // RESOURCE_NOTIFICATION lands here and yields a placeholder instead of resource
            // fields.
            default :
            {
                args.add(String.format("%s NOT IMPLEMENTED YET", type));
                break;
            }
        }

        // Quotes are added without escaping, so quotes inside the message pass through unchanged.
        if (message != null)
            args.add("\"" + message + "\"");

        return args.toArray(new String[args.size()]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        switch (type)
        {
            case RESOURCE_STATE_TRANSITION :
            {
                ClusterResourceNotification prevNotification = (ClusterResourceNotification) context.get(0);
                ClusterResourceNotification currentNotification = (ClusterResourceNotification) context.get(1);
                return String.format("%s %s [%s] %s /%s/%s/%s: %s => %s",
                        dateCreated, level, this.getClass().getSimpleName(),
                        typeToEvent(), currentNotification.getClusterName(),
                        currentNotification.getResourceType(),
                        currentNotification.getResourceName(),
                        prevNotification.getState(),
                        currentNotification.getState());
            }
            // FAILOVER shares this layout with the failed master as previous and the new master as
            // current. Service and name come from the new master.
            case DATASOURCE_STATE_TRANSITION :
            case FAILOVER :
            {

                DataSource prevNotification = (DataSource) context.get(0);
                DataSource currentNotification = (DataSource) context.get(1);
                // Roles here use getDataSourceRole(), whereas asArgs() uses getRole().
                return String.format("%s %s [%s] %s /%s/%s/%s: %s:%s => %s:%s",
                        dateCreated, level, this.getClass().getSimpleName(),
                        typeToEvent(),
                        currentNotification.getDataServiceName(),
                        ResourceType.DATASOURCE, currentNotification.getName(),
                        prevNotification.getDataSourceRole(),
                        prevNotification.getState(),
                        currentNotification.getDataSourceRole(),
                        currentNotification.getState());

            }
            case CREATE :
            {
                DataSource newDs = (DataSource) context.get(0);
                return String.format("%s %s [%s] %s /%s/%s/%s: %s:%s",
                        dateCreated, level, this.getClass().getSimpleName(),
                        typeToEvent(), newDs.getDataServiceName(),
                        ResourceType.DATASOURCE, newDs.getName(),
                        newDs.getDataSourceRole(), newDs.getState());
            }
            case POLICY_ACTION :
            case RECOVERY :
            {
                ClusterResourceNotification notification = (ClusterResourceNotification) context.get(0);
                return String.format("%s %s [%s] %s /%s/%s/%s: %s", dateCreated,
                        level, this.getClass().getSimpleName(), typeToEvent(),
                        notification.getClusterName(),
                        notification.getResourceType(),
                        notification.getResourceName(),
                        notification.getState());
            }
            default :
            {
                // Only the placeholder is returned, with no date or level.
                return String.format("%s NOT IMPLEMENTED YET", type);
            }
        }
    }

    /**
     * Returns a String of the event Type.
     * 
     * @return the event type name
     */
    public String typeToEvent()
    {
        // Callback name carried by the type, e.g. FAILOVER gives "onFailover".
        return type.getEventType();
    }

    /**
     * Returns the notification value.
     * 
     * @return Returns the notification.
     */
    public ClusterResourceNotification getNotification()
    {
        return notification;
    }

    /**
     * Sets the notification value.
     * 
     * @param notification The notification to set.
     */
    public void setNotification(ClusterResourceNotification notification)
    {
        this.notification = notification;
    }
}
