// Stand-in: replaces part of the maker's commons library that is not available.
package com.soltavex.tungsten.common.directory;

import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.cluster.resource.ResourceType;
import com.soltavex.tungsten.common.cluster.resource.notification.ClusterSynchronizationNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.exception.DirectoryException;
import com.soltavex.tungsten.common.exception.DirectoryNotFoundException;
import com.soltavex.tungsten.common.patterns.notification.ResourceNotificationListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The per-JVM directory of cluster resources: a tree of ResourceNodes
 * /<service>/<member>/<process>/<mbean>/<operation> and
 * /<service>/<member>/conf/<service|extension>/<name>, browsed through
 * sessions that each keep a current node. New nodes get a resource that fits
 * their level: a plain Resource for services, members and conf entries, and the
 * manager's Process, ResourceManager and Operation classes (created by name,
 * through their public (String name) or no-arg constructor) for processes,
 * MBeans and operations. The directory is Serializable so that it can be sent
 * to other managers and merged there.
 */
public class Directory implements Serializable
{
    private static final long                 serialVersionUID   = 1L;
    private static Logger                     logger             = Logger
                                                                         .getLogger(Directory.class);

    static final String                       PROCESS_CLASS      = "com.soltavex.tungsten.manager.resource.physical.Process";
    static final String                       MBEAN_CLASS        = "com.soltavex.tungsten.manager.resource.physical.ResourceManager";
    static final String                       OPERATION_CLASS    = "com.soltavex.tungsten.manager.resource.physical.Operation";
    static final String                       CONF               = "conf";

    private static final Set<String>          commands           = new HashSet<String>(
                                                                         Arrays.asList(
                                                                                 "ls", "cd", "pwd", "which", "chkexec",
                                                                                 "create", "rm", "cp", "execute",
                                                                                 "connect", "disconnect",
                                                                                 "disconnectAll", "locateServices"));

    private static Directory                  instance           = null;

    private String                            clusterName;
    private String                            memberName;
    private String                            systemSessionID;
    private ResourceNode                      rootNode;
    private Map<String, Session>              sessions           = new HashMap<String, Session>();
    private transient List<ResourceNotificationListener> listeners = null;

    /** A client's place in the directory. */
    private static class Session implements Serializable
    {
        private static final long serialVersionUID = 1L;
        String                    memberName;
        long                      connectionID;
        ResourceNode              currentNode;

        Session(String memberName, long connectionID, ResourceNode currentNode)
        {
            this.memberName = memberName;
            this.connectionID = connectionID;
            this.currentNode = currentNode;
        }
    }

    private Directory(String clusterName, String memberName)
    {
        this.clusterName = clusterName;
        this.memberName = memberName;
        this.rootNode = new ResourceNode("", ResourceType.ROOT, new Resource(
                ResourceType.ROOT, "/"));
        this.systemSessionID = "system-" + UUID.randomUUID().toString();
        sessions.put(systemSessionID, new Session(memberName, 0, rootNode));
    }

    /** Returns the directory of this JVM, creating it on first use. */
    public static synchronized Directory getInstance(String clusterName,
            String memberName)
    {
        if (instance == null)
            instance = new Directory(clusterName, memberName);
        return instance;
    }

    /** Returns true if the word is a directory command. */
    public static boolean isDirectoryCommand(String command)
    {
        return commands.contains(command);
    }

    public String getSystemSessionID()
    {
        return systemSessionID;
    }

    public ResourceNode getRootNode()
    {
        return rootNode;
    }

    /*
     * Sessions.
     */

    /** Opens (or reopens) a session for a client; returns the session ID. */
    public synchronized Serializable connect(String memberName,
            long connectionID, String sessionID)
    {
        sessions.put(sessionID, new Session(memberName, connectionID,
                rootNode));
        return sessionID;
    }

    public synchronized void disconnect(String memberName, long connectionID,
            String sessionID)
    {
        if (!systemSessionID.equals(sessionID))
            sessions.remove(sessionID);
    }

    /** Drops every session of a member. */
    public synchronized void disconnectAll(String memberName)
    {
        removeSessions(memberName, null);
    }

    /** Drops every session a member opened through one connection. */
    public synchronized void disconnectAll(String memberName,
            long connectionID)
    {
        removeSessions(memberName, connectionID);
    }

    private void removeSessions(String memberName, Long connectionID)
    {
        Iterator<Map.Entry<String, Session>> it = sessions.entrySet()
                .iterator();
        while (it.hasNext())
        {
            Map.Entry<String, Session> entry = it.next();
            Session session = entry.getValue();
            if (entry.getKey().equals(systemSessionID))
                continue;
            if (memberName != null && !memberName.equals(session.memberName))
                continue;
            if (connectionID != null && connectionID != session.connectionID)
                continue;
            it.remove();
        }
    }

    /**
     * Returns the session's current node; an unknown session starts at the
     * root, and a current node removed from the tree falls back to the root.
     */
    public synchronized ResourceNode getCurrentNode(String sessionID)
    {
        Session session = session(sessionID);
        if (!isAttached(session.currentNode))
            session.currentNode = rootNode;
        return session.currentNode;
    }

    private Session session(String sessionID)
    {
        Session session = sessions.get(sessionID);
        if (session == null)
        {
            session = new Session(null, 0, rootNode);
            sessions.put(sessionID, session);
        }
        return session;
    }

    private boolean isAttached(ResourceNode node)
    {
        while (node != null && node != rootNode)
            node = node.getParent();
        return node == rootNode;
    }

    /*
     * Navigation and changes.
     */

    /** Finds a path relative to the session's current node. */
    public synchronized ResourceNode locate(String sessionID, String path)
            throws DirectoryNotFoundException
    {
        return locate(sessionID, path, getCurrentNode(sessionID));
    }

    /**
     * Finds a path; absolute paths start at the root, others at startNode.
     */
    public synchronized ResourceNode locate(String sessionID, String path,
            ResourceNode startNode) throws DirectoryNotFoundException
    {
        if (path == null)
            return startNode != null ? startNode : rootNode;
        // A management URL (resource://service/member/...) names an absolute path.
        if (path.startsWith("resource://"))
            path = path.substring("resource:/".length());
        ResourceNode node = (startNode == null || path.startsWith("/"))
                ? rootNode
                : startNode;
        for (String element : path.split("/"))
        {
            if (element.length() == 0 || element.equals("."))
                continue;
            if (element.equals(".."))
            {
                if (node.getParent() != null)
                    node = node.getParent();
                continue;
            }
            ResourceNode child = node.getChildren().get(element);
            // "*" (every member, as in resource://alpha/*/manager/...) is this member here.
            if (child == null && element.equals("*"))
                child = node.getChildren().get(memberName);
            if (child == null)
                throw new DirectoryNotFoundException(String.format(
                        "%s: no such directory entry", path));
            node = child;
        }
        return node;
    }

    public synchronized boolean exists(String sessionID, String path)
    {
        try
        {
            locate(sessionID, path);
            return true;
        }
        catch (DirectoryNotFoundException d)
        {
            return false;
        }
    }

    public synchronized boolean isExecutable(String sessionID, String path)
    {
        try
        {
            return locate(sessionID, path).isExecutable();
        }
        catch (DirectoryNotFoundException d)
        {
            return false;
        }
    }

    /**
     * Lists the children of a path (the session's current node if null), or
     * all descendants if recursive; a path naming an executable entry lists
     * that entry.
     */
    public synchronized List<ResourceNode> ls(String sessionID, String path,
            boolean recursive) throws DirectoryNotFoundException
    {
        ResourceNode node = locate(sessionID, path);
        List<ResourceNode> entries = new ArrayList<ResourceNode>();
        if (node.isExecutable())
            entries.add(node);
        else
            addChildren(node, recursive, entries);
        return entries;
    }

    private void addChildren(ResourceNode node, boolean recursive,
            List<ResourceNode> entries)
    {
        for (ResourceNode child : node.getChildren().values())
        {
            entries.add(child);
            if (recursive)
                addChildren(child, true, entries);
        }
    }

    /**
     * Creates the entry at a path (relative paths start at the session's
     * current node) and returns it. With createParents, missing parents are
     * created and an existing entry is returned; without it, the parent must
     * exist and the entry must not.
     */
    public synchronized ResourceNode create(String sessionID, String path,
            boolean createParents) throws DirectoryException
    {
        ResourceNode node = path.startsWith("/") ? rootNode
                : getCurrentNode(sessionID);
        List<String> elements = new ArrayList<String>();
        for (String element : path.split("/"))
        {
            if (element.length() > 0 && !element.equals("."))
                elements.add(element);
        }
        if (elements.isEmpty())
            throw new DirectoryException(String.format(
                    "Cannot create '%s': no entry name", path));
        boolean created = false;
        for (int i = 0; i < elements.size(); i++)
        {
            String element = elements.get(i);
            if (element.equals(".."))
            {
                if (node.getParent() != null)
                    node = node.getParent();
                continue;
            }
            ResourceNode child = node.getChildren().get(element);
            if (child == null)
            {
                if (i < elements.size() - 1 && !createParents)
                    throw new DirectoryException(String.format(
                            "Cannot create '%s': '%s' does not exist", path,
                            element));
                child = newNode(node, element);
                created = true;
            }
            node = child;
        }
        if (!created && !createParents)
            throw new DirectoryException(String.format(
                    "Cannot create '%s': it already exists", path));
        return node;
    }

    /** Makes a child of the right type for its level and attaches it. */
    private ResourceNode newNode(ResourceNode parent, String name)
            throws DirectoryException
    {
        ResourceType type;
        Resource resource = null;
        switch (parent.getType())
        {
            case ROOT :
                type = ResourceType.CLUSTER;
                break;
            case CLUSTER :
                type = ResourceType.MANAGER;
                break;
            case MANAGER :
                if (name.equals(CONF))
                    type = ResourceType.FOLDER;
                else
                {
                    type = ResourceType.PROCESS;
                    resource = newResource(PROCESS_CLASS, name);
                }
                break;
            case PROCESS :
                type = ResourceType.RESOURCE_MANAGER;
                resource = newResource(MBEAN_CLASS, name);
                break;
            case RESOURCE_MANAGER :
                type = ResourceType.OPERATION;
                resource = newResource(OPERATION_CLASS, name);
                break;
            case FOLDER :
                type = ResourceType.FOLDER;
                if (parent.getName().equals(CONF))
                {
                    if (name.equalsIgnoreCase(ResourceType.SERVICE.toString()))
                        type = ResourceType.SERVICE;
                    else if (name.equalsIgnoreCase(ResourceType.EXTENSION
                            .toString()))
                        type = ResourceType.EXTENSION;
                }
                break;
            case SERVICE :
            case EXTENSION :
                type = parent.getType();
                break;
            default :
                throw new DirectoryException(String.format(
                        "Cannot create '%s' under %s", name, parent.getPath()));
        }
        if (resource == null)
            resource = new Resource(type, name);
        ResourceNode node = new ResourceNode(name, type, resource);
        node.setParent(parent);
        return node;
    }

    private static Resource newResource(String className, String name)
            throws DirectoryException
    {
        try
        {
            Class<?> resourceClass = Class.forName(className);
            try
            {
                return (Resource) resourceClass.getConstructor(String.class)
                        .newInstance(name);
            }
            catch (NoSuchMethodException e)
            {
                Resource resource = (Resource) resourceClass.getConstructor()
                        .newInstance();
                resource.setName(name);
                return resource;
            }
        }
        catch (Exception e)
        {
            throw new DirectoryException(String.format(
                    "Cannot create a %s named '%s', reason=%s", className,
                    name, e), e);
        }
    }

    /** Removes the entry at a path and everything below it. */
    public synchronized void rm(String sessionID, String path)
            throws DirectoryNotFoundException, DirectoryException
    {
        rm(sessionID, locate(sessionID, path));
    }

    /** Removes a node and everything below it. */
    public synchronized void rm(String sessionID, ResourceNode node)
            throws DirectoryException
    {
        if (node == rootNode)
            throw new DirectoryException("Cannot remove the root entry");
        node.setParent(null);
    }

    /**
     * Copies the entry at a path, with everything below it, to a new path. If
     * the target is an existing container the copy goes inside it under its
     * own name.
     */
    public synchronized ResourceNode cp(String sessionID, String fromPath,
            String toPath) throws Exception
    {
        ResourceNode source = locate(sessionID, fromPath);
        if (source == rootNode)
            throw new DirectoryException("Cannot copy the root entry");
        ResourceNode copy = deepCopy(source);
        ResourceNode target;
        if (exists(sessionID, toPath)
                && locate(sessionID, toPath).isContainer())
        {
            target = locate(sessionID, toPath);
        }
        else
        {
            int slash = toPath.lastIndexOf('/');
            String parentPath = slash < 0 ? "." : (slash == 0 ? "/" : toPath
                    .substring(0, slash));
            target = locate(sessionID, parentPath);
            copy.name = toPath.substring(slash + 1);
        }
        if (target.getChildren().containsKey(copy.getName()))
            throw new DirectoryException(String.format(
                    "Cannot copy to '%s': the entry exists", toPath));
        copy.setParent(target);
        return copy;
    }

    private static ResourceNode deepCopy(ResourceNode node) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(node);
        out.close();
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(
                bytes.toByteArray()));
        try
        {
            return (ResourceNode) in.readObject();
        }
        finally
        {
            in.close();
        }
    }

    /*
     * Cluster synchronization.
     */

    /**
     * Adds to target every entry of source that target lacks; entries target
     * already has are kept as they are. Source entries are moved, so source
     * should be a received copy.
     */
    public void merge(Directory source, Directory target)
    {
        if (source == null || source == target)
            return;
        synchronized (target)
        {
            mergeChildren(source.getRootNode(), target.getRootNode());
        }
    }

    private static void mergeChildren(ResourceNode from, ResourceNode to)
    {
        for (ResourceNode child : new ArrayList<ResourceNode>(from
                .getChildren().values()))
        {
            ResourceNode existing = to.getChildren().get(child.getName());
            if (existing == null)
                child.setParent(to);
            else
                mergeChildren(child, existing);
        }
    }

    /** Registers a listener told by flush() that the directory changed. */
    public synchronized void addListener(ResourceNotificationListener listener)
    {
        if (listeners == null)
            listeners = new ArrayList<ResourceNotificationListener>();
        listeners.add(listener);
    }

    /**
     * Sends the directory to the listeners, as property "directory" of a
     * DIRECTORY synchronization notification.
     */
    public void flush()
    {
        List<ResourceNotificationListener> targets;
        synchronized (this)
        {
            if (listeners == null)
                return;
            targets = new ArrayList<ResourceNotificationListener>(listeners);
        }
        TungstenProperties props = new TungstenProperties();
        props.setObject("directory", this);
        ClusterSynchronizationNotification notification = new ClusterSynchronizationNotification(
                clusterName, memberName, memberName, ResourceType.DIRECTORY,
                getClass().getSimpleName(), ResourceState.MODIFIED, props);
        for (ResourceNotificationListener listener : targets)
        {
            try
            {
                listener.notify(notification);
            }
            catch (Exception e)
            {
                logger.warn(String.format(
                        "Unable to flush the directory to %s, reason=%s",
                        listener, e));
            }
        }
    }

    /*
     * Service definitions.
     */

    /**
     * Returns the service definitions of a member (this member if host is
     * null), all of them or only the named one, as properties with their
     * "name".
     */
    public synchronized Serializable getServiceConfig(String sessionID,
            String host, String serviceName)
    {
        ArrayList<TungstenProperties> services = new ArrayList<TungstenProperties>();
        String member = host != null ? host : memberName;
        for (ResourceNode cluster : rootNode.getChildren().values())
        {
            ResourceNode memberNode = cluster.getChildren().get(member);
            ResourceNode conf = memberNode == null ? null : memberNode
                    .getChildren().get(CONF);
            ResourceNode folder = conf == null ? null : conf.getChildren()
                    .get(ResourceType.SERVICE.toString().toLowerCase());
            if (folder == null)
                continue;
            for (ResourceNode service : folder.getChildren().values())
            {
                if (serviceName != null && !serviceName.equals(service.getName()))
                    continue;
                TungstenProperties props = new TungstenProperties();
                TungstenProperties definition = propertiesOf(service
                        .getResource());
                if (definition != null)
                    props.putAllWithPrefix(definition, "");
                if (!props.containsKey("name"))
                    props.setString("name", service.getName());
                services.add(props);
            }
        }
        return services;
    }

    /** The properties a definition resource exposes through a getter. */
    private static TungstenProperties propertiesOf(Resource resource)
    {
        if (resource == null)
            return null;
        for (Method m : resource.getClass().getMethods())
        {
            if (m.getParameterTypes().length == 0
                    && TungstenProperties.class.equals(m.getReturnType()))
            {
                try
                {
                    return (TungstenProperties) m.invoke(resource);
                }
                catch (Exception e)
                {
                    return null;
                }
            }
        }
        return null;
    }

    /*
     * Commands.
     */

    /**
     * Runs one directory command line for a session: ls [-l] [-A] [-R]
     * [path], cd [path], pwd, which path, chkexec path, create path, rm path,
     * cp from to, execute <service|extension> [host/]name command [args] [&].
     * The result is text.
     */
    public Serializable processCommand(String sessionID, String commandLine)
            throws Exception
    {
        if (commandLine == null || commandLine.trim().length() == 0)
            throw new DirectoryException("No directory command given");
        String[] args = commandLine.trim().split("\\s+");
        String command = args[0];

        if (command.equals("execute"))
            return execute(args);

        synchronized (this)
        {
            if (command.equals("ls"))
                return lsCommand(sessionID, args);
            else if (command.equals("cd"))
            {
                ResourceNode node = locate(sessionID, args.length > 1
                        ? args[1]
                        : "/");
                if (!node.isContainer())
                    throw new DirectoryException(String.format(
                            "%s: not a directory", args[1]));
                session(sessionID).currentNode = node;
                return pwd(node);
            }
            else if (command.equals("pwd"))
                return pwd(getCurrentNode(sessionID));
            else if (command.equals("which"))
                return locate(sessionID, argument(args, 1)).getPath();
            else if (command.equals("chkexec"))
                return Boolean.toString(isExecutable(sessionID, argument(
                        args, 1)));
            else if (command.equals("create"))
                return create(sessionID, argument(args, 1), true).getPath();
            else if (command.equals("rm"))
            {
                ResourceNode node = locate(sessionID, argument(args, 1));
                String path = node.getPath();
                rm(sessionID, node);
                return String.format("removed %s", path);
            }
            else if (command.equals("cp"))
                return cp(sessionID, argument(args, 1), argument(args, 2))
                        .getPath();
        }
        throw new DirectoryException(String.format(
                "Invalid directory command '%s'", command));
    }

    private static String argument(String[] args, int index)
            throws DirectoryException
    {
        if (args.length <= index)
            throw new DirectoryException(String.format(
                    "Missing argument for '%s'", args[0]));
        return args[index];
    }

    private static String pwd(ResourceNode node)
    {
        String path = node.getPath();
        return path.endsWith("/") ? path : path + "/";
    }

    private String lsCommand(String sessionID, String[] args)
            throws DirectoryNotFoundException
    {
        boolean detailed = false;
        boolean absolute = false;
        boolean recursive = false;
        String path = null;
        for (int i = 1; i < args.length; i++)
        {
            if (args[i].startsWith("-"))
            {
                detailed |= args[i].contains("l");
                absolute |= args[i].contains("A");
                recursive |= args[i].contains("R");
            }
            else
                path = args[i];
        }
        ResourceNode node = locate(sessionID, path);
        if (node.isExecutable())
            return formatEntries(ls(sessionID, path, false), node, detailed,
                    true);
        return formatEntries(ls(sessionID, path, recursive), node, detailed,
                absolute);
    }

    /**
     * Formats entries one per line, as paths relative to startNode or as
     * absolute paths; containers end with "/", and the detailed form adds the
     * kind of each entry and the class of its resource.
     */
    public static String formatEntries(List<ResourceNode> entries,
            ResourceNode startNode, boolean detailed, boolean absolute)
    {
        StringBuilder builder = new StringBuilder();
        String startPath = startNode == null ? "/" : startNode.getPath();
        for (ResourceNode entry : entries)
        {
            String path = entry.getPath();
            if (!absolute)
            {
                if (startPath.equals("/"))
                    path = path.substring(1);
                else if (path.startsWith(startPath + "/"))
                    path = path.substring(startPath.length() + 1);
            }
            if (entry.isContainer())
                path = path + "/";
            if (builder.length() > 0)
                builder.append("\n");
            builder.append(path);
            if (detailed)
            {
                builder.append("\t").append(entry.getType());
                if (entry.getResource() != null)
                    builder.append("\t").append(
                            entry.getResource().getClass().getSimpleName());
            }
        }
        return builder.toString();
    }

    /**
     * Runs a service or extension definition of this member: the program named
     * by its "command" property, given the command and arguments that follow
     * the name (trailing "&"s are dropped). Returns the program's output; a
     * non-zero exit status is an error.
     */
    private String execute(String[] args) throws Exception
    {
        String type = argument(args, 1);
        String name = argument(args, 2);
        String host = memberName;
        int slash = name.indexOf('/');
        if (slash >= 0)
        {
            host = name.substring(0, slash);
            name = name.substring(slash + 1);
        }
        if (!host.equals(memberName))
            throw new DirectoryException(String.format(
                    "%s %s belongs to host %s, not to %s", type, name, host,
                    memberName));

        ResourceNode node;
        synchronized (this)
        {
            node = locate(systemSessionID, String.format("/%s/%s/%s/%s/%s",
                    clusterName, memberName, CONF, type, name));
        }
        if (!node.isExecutable())
            throw new DirectoryException(String.format(
                    "%s is not executable", node.getPath()));
        TungstenProperties definition = propertiesOf(node.getResource());
        String program = definition == null ? null : definition
                .getString("command");
        if (program == null)
            throw new DirectoryException(String.format(
                    "%s has no 'command' property", node.getPath()));

        List<String> commandLine = new ArrayList<String>();
        commandLine.add(program);
        int end = args.length;
        while (end > 3 && args[end - 1].equals("&"))
            end--;
        for (int i = 3; i < end; i++)
            commandLine.add(args[i]);

        logger.info("Executing " + commandLine);
        Process process = new ProcessBuilder(commandLine).redirectErrorStream(
                true).start();
        process.getOutputStream().close();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0)
            output.write(buffer, 0, count);
        in.close();
        int status = process.waitFor();
        String text = output.toString();
        if (status != 0)
            throw new Exception(String.format("%s exited with status %d\n%s",
                    commandLine, status, text));
        return text;
    }
}
