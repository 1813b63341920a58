package com.soltavex.tungsten.manager.resource.physical;

import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;

/**
 * Directory resource for a remote JMX process (a manager, replicator or
 * other component) on one member. It holds the JMX connection to the process
 * and the server connection used to invoke its MBean operations. The managers
 * of the process (one per MBean) are its children in the directory.
 */
public class Process extends Resource
{
    private static final long               serialVersionUID = 1L;

    private String                          member;
    private int                             port;

    /*
     * The JMX connection only makes sense inside this JVM, so it is not sent
     * when the directory is shipped to other members.
     */
    private transient MBeanServerConnection server;
    private transient JMXConnector          connection;

    public Process()
    {
        super(ResourceType.PROCESS, "UNKNOWN");
    }

    public Process(String name)
    {
        super(ResourceType.PROCESS, name);
    }

    public MBeanServerConnection getServer()
    {
        return server;
    }

    public void setServer(MBeanServerConnection server)
    {
        this.server = server;
    }

    public void setConnection(JMXConnector connection)
    {
        this.connection = connection;
    }

    public void setMember(String member)
    {
        this.member = member;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public String toString()
    {
        return String.format("%s(member=%s, port=%d, connected=%s)",
                getName(), member, port, server != null);
    }
}
