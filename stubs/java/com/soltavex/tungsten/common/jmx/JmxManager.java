// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.jmx;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.log4j.Logger;

/**
 * Hosts an RMI registry and a JMX RMI connector server for the platform MBean
 * server, and offers static helpers to register MBeans, connect to remote JMX
 * servers and describe MBean operations.
 * <p>
 * An MBean of class a.b.C is registered as "a.b:type=C" and exposes the
 * methods of its interface CMBean.
 */
public class JmxManager
{
    private static Logger      logger = Logger.getLogger(JmxManager.class);

    private String             host;
    private int                beanPort;
    private int                registryPort;
    private String             serviceName;

    private Registry           registry;
    private JMXConnectorServer connectorServer;

    public JmxManager(String host, int beanPort, int registryPort,
            String serviceName)
    {
        this.host = host;
        this.beanPort = beanPort;
        this.registryPort = registryPort;
        this.serviceName = serviceName;
    }

    /**
     * Creates the RMI registry and starts the connector server, bound in the
     * registry under the service name.
     */
    public synchronized void start()
    {
        String url = String.format("service:jmx:rmi://%s:%d/jndi/rmi://%s:%d/%s",
                host, beanPort, host, registryPort, serviceName);
        try
        {
            // Remote stubs must carry the configured host, not whatever the
            // local host name resolves to.
            if (System.getProperty("java.rmi.server.hostname") == null)
                System.setProperty("java.rmi.server.hostname", host);

            // Registry and connector listen on the configured host only, so
            // processes on other addresses of one machine can use the same ports.
            final InetAddress bindAddress = InetAddress.getByName(host);
            RMIServerSocketFactory socketFactory = new RMIServerSocketFactory()
            {
                public ServerSocket createServerSocket(int port) throws IOException
                {
                    return new ServerSocket(port, 50, bindAddress);
                }

                public boolean equals(Object other)
                {
                    return other != null && other.getClass() == getClass();
                }

                public int hashCode()
                {
                    return bindAddress.hashCode();
                }
            };
            registry = LocateRegistry.createRegistry(registryPort, null,
                    socketFactory);
            Map<String, Object> env = new HashMap<String, Object>();
            env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                    socketFactory);
            connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(
                    new JMXServiceURL(url), env,
                    ManagementFactory.getPlatformMBeanServer());
            connectorServer.start();
            logger.info("JMX connector server started at " + url);
        }
        catch (Exception e)
        {
            stop();
            throw new ServerRuntimeException(String.format(
                    "Unable to start JMX server at %s: %s", url, e), e);
        }
    }

    /**
     * Stops the connector server and removes the registry.
     */
    public synchronized void stop()
    {
        try
        {
            if (connectorServer != null)
                connectorServer.stop();
        }
        catch (Exception e)
        {
            logger.warn("Unable to stop JMX connector server: " + e);
        }
        finally
        {
            connectorServer = null;
        }
        try
        {
            if (registry != null)
                UnicastRemoteObject.unexportObject(registry, true);
        }
        catch (Exception e)
        {
            logger.warn("Unable to remove RMI registry: " + e);
        }
        finally
        {
            registry = null;
        }
    }

    /**
     * Returns the ObjectName used for an MBean class: package name as domain
     * and simple class name as type. An MBean interface gives the name of its
     * implementation (the "MBean" suffix is dropped).
     */
    public static ObjectName generateMBeanObjectName(Class<?> mbeanClass)
            throws Exception
    {
        String type = mbeanClass.getSimpleName();
        if (mbeanClass.isInterface() && type.endsWith("MBean"))
            type = type.substring(0, type.length() - "MBean".length());
        String domain = mbeanClass.getPackage() == null
                ? "default"
                : mbeanClass.getPackage().getName();
        return new ObjectName(domain, "type", type);
    }

    /**
     * Returns the MBean interface of a class: the class itself if it is an
     * interface, else the interface named after the class with an "MBean"
     * suffix, else any implemented interface ending in "MBean", else null.
     */
    public static Class<?> getMBeanInterface(Class<?> mbeanClass)
    {
        if (mbeanClass.isInterface())
            return mbeanClass;
        Class<?> any = null;
        for (Class<?> c = mbeanClass; c != null; c = c.getSuperclass())
        {
            for (Class<?> i : c.getInterfaces())
            {
                if (i.getSimpleName().equals(c.getSimpleName() + "MBean"))
                    return i;
                if (any == null && i.getSimpleName().endsWith("MBean"))
                    any = i;
            }
        }
        return any;
    }

    /**
     * Registers an MBean on the platform MBean server under the name derived
     * from mbeanClass, replacing any MBean already registered under it.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void registerMBean(Object mbean, Class<?> mbeanClass)
    {
        try
        {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = generateMBeanObjectName(mbeanClass);
            if (server.isRegistered(name))
                server.unregisterMBean(name);
            Class iface = getMBeanInterface(mbeanClass);
            Object bean = (iface == null) ? mbean : new StandardMBean(mbean,
                    iface);
            server.registerMBean(bean, name);
            logger.info("Registered MBean " + name);
        }
        catch (Exception e)
        {
            throw new ServerRuntimeException(String.format(
                    "Unable to register MBean for class %s: %s",
                    mbeanClass.getName(), e), e);
        }
    }

    /**
     * Connects to the JMX connector server bound as serviceName in the RMI
     * registry at host:port.
     */
    public static JMXConnector getRMIConnector(String host, int port,
            String serviceName)
    {
        String url = String.format("service:jmx:rmi:///jndi/rmi://%s:%d/%s",
                host, port, serviceName);
        try
        {
            return JMXConnectorFactory.connect(new JMXServiceURL(url), null);
        }
        catch (Exception e)
        {
            throw new ServerRuntimeException(String.format(
                    "Unable to connect to JMX server at %s: %s", url, e), e);
        }
    }

    /**
     * Returns a proxy, implementing the MBean interface of mbeanClass, for the
     * MBean that registerMBean registered for that class on the remote server.
     */
    public static Object getMBeanProxy(JMXConnector connector,
            Class<?> mbeanClass, boolean notificationBroadcaster)
    {
        try
        {
            MBeanServerConnection connection = connector
                    .getMBeanServerConnection();
            Class<?> iface = getMBeanInterface(mbeanClass);
            if (iface == null)
                throw new IllegalArgumentException("No MBean interface for "
                        + mbeanClass.getName());
            return MBeanServerInvocationHandler.newProxyInstance(connection,
                    generateMBeanObjectName(mbeanClass), iface,
                    notificationBroadcaster);
        }
        catch (Exception e)
        {
            throw new ServerRuntimeException(String.format(
                    "Unable to create MBean proxy for class %s: %s",
                    mbeanClass.getName(), e), e);
        }
    }

    /**
     * Describes the operations of an MBean class. With an MBean interface,
     * every interface method other than an attribute getter or setter is an
     * operation; without one, the public methods carrying @MethodDesc are. Descriptions and parameter names come from
     * @MethodDesc and @ParamDesc on the implementation or the interface.
     */
    public static DynamicMBeanHelper createHelper(Class<?> mbeanClass)
            throws Exception
    {
        Class<?> iface = getMBeanInterface(mbeanClass);
        String shortName = generateMBeanObjectName(mbeanClass).getKeyProperty(
                "type");
        String className = mbeanClass.isInterface() ? mbeanClass.getName()
                .replaceAll("MBean$", "") : mbeanClass.getName();
        DynamicMBeanHelper helper = new DynamicMBeanHelper(className,
                shortName, generateMBeanObjectName(mbeanClass));

        List<Method> methods = new ArrayList<Method>();
        for (Method m : (iface != null ? iface : mbeanClass).getMethods())
        {
            if (isAttributeAccessor(m))
                continue;
            if (iface != null || m.isAnnotationPresent(MethodDesc.class))
                methods.add(m);
        }
        // Deterministic choice among overloads: the one with the fewest
        // parameters is added first and kept.
        Collections.sort(methods, new Comparator<Method>()
        {
            public int compare(Method a, Method b)
            {
                int c = a.getName().compareTo(b.getName());
                return c != 0 ? c : a.getParameterCount()
                        - b.getParameterCount();
            }
        });

        for (Method m : methods)
        {
            Method impl = m;
            if (!mbeanClass.isInterface())
            {
                try
                {
                    impl = mbeanClass.getMethod(m.getName(),
                            m.getParameterTypes());
                }
                catch (NoSuchMethodException e)
                {
                    impl = m;
                }
            }
            helper.addMethod(describe(m, impl));
        }
        return helper;
    }

    /**
     * Tells whether a method is a JMX attribute getter or setter. A standard
     * MBean does not accept those through invoke, so they are not operations.
     */
    private static boolean isAttributeAccessor(Method m)
    {
        String name = m.getName();
        int n = m.getParameterCount();
        Class<?> ret = m.getReturnType();
        if (n == 0 && name.length() > 3 && name.startsWith("get")
                && ret != void.class)
            return true;
        if (n == 0 && name.length() > 2 && name.startsWith("is")
                && ret == boolean.class)
            return true;
        return n == 1 && name.length() > 3 && name.startsWith("set")
                && ret == void.class;
    }

    private static DynamicMBeanOperation describe(Method m, Method impl)
    {
        MethodDesc desc = impl.getAnnotation(MethodDesc.class);
        if (desc == null)
            desc = m.getAnnotation(MethodDesc.class);

        Class<?>[] types = m.getParameterTypes();
        Parameter[] params = m.getParameters();
        String[] signature = new String[types.length];
        String[] names = new String[types.length];
        String[] descriptions = new String[types.length];
        for (int i = 0; i < types.length; i++)
        {
            signature[i] = types[i].getName();
            ParamDesc pd = findParamDesc(impl.getParameterAnnotations()[i]);
            if (pd == null)
                pd = findParamDesc(m.getParameterAnnotations()[i]);
            names[i] = (pd != null) ? pd.name() : params[i].getName();
            descriptions[i] = (pd != null) ? pd.description() : "";
        }

        String usage = (desc != null && desc.usage().length() > 0)
                ? desc.usage()
                : defaultUsage(m.getName(), names);
        return new DynamicMBeanOperation(m.getName(), desc != null ? desc
                .description() : "", usage, m.getReturnType().getName(),
                signature, names, descriptions);
    }

    private static ParamDesc findParamDesc(Annotation[] annotations)
    {
        for (Annotation a : annotations)
        {
            if (a instanceof ParamDesc)
                return (ParamDesc) a;
        }
        return null;
    }

    private static String defaultUsage(String name, String[] paramNames)
    {
        StringBuilder sb = new StringBuilder(name);
        for (String p : paramNames)
            sb.append(" <").append(p).append('>');
        return sb.toString();
    }
}
