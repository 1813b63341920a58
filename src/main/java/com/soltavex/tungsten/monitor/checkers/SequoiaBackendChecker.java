package com.soltavex.tungsten.monitor.checkers;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.monitor.MonitorException;

import java.io.IOException;
import java.rmi.ConnectException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

/**
 * This class checks a whole Sequoia controller and its contained databases and
 * backends. We first get the list of databases managed by the controller. For
 * each database we get the list of backends and then each backend ({vdb}.{be})
 * is checked for the read permission.
 */
public class SequoiaBackendChecker extends JMXChecker
{
    private static final String   JMX_TYPE_CONTROLLER         = "Controller";
    private static final String   JMX_TYPE_VDB                = "VirtualDataBase";
    private static final String   JMX_TYPE_VDB_BACKEND        = "VirtualDataBase.Backend";

    // Controller and VDB attributes names
    private static final String   JMX_ATTRIBUTE_CONTROLLER_NAME = "ControllerName";
    private static final String   JMX_ATTRIBUTE_VDB_NAMES     = "VirtualDatabaseNames";

    // Backend attributes names
    private static final String   JMX_ATTRIBUTE_READ_ENABLED  = "ReadEnabled";
    private static final String   JMX_ATTRIBUTE_URL           = "URL";
    private static final String   JMX_ATTRIBUTE_DRIVER        = "DriverClassName";
    
    // Real controller name
    private String                controllerName              = null;

    /** Check backend with ping if true. */
    private boolean               doBackendPing               = false;

    /**
     * The logger is assigned once, when the class loads, so its output is labelled with this
     * class.
     */
    static
    {
        logger = Logger.getLogger(SequoiaBackendChecker.class);
    }

    /**
     * Get list of databases from the controller and the backends list from
     * each database, then read the state of each backend.
     * 
     * {@inheritDoc}
     * 
     * @see com.soltavex.tungsten.monitor.checkers.BasicChecker#check()
     */
    @Override
    public List<ClusterResourceNotification> check() throws MonitorException
    {
        // Ensure that controller connection is alive, try to create it if not
        if (!renewConnectionIfNeeded())
        {
            return tryNotifyControllerIsOffline();
        }

        try
        {
            // The name is stored before any other call so a later failure in this check can still
            // reach tryNotifyControllerIsOffline with a known controller.
            controllerName = getControllerName();

            List<String> vdbList = getControllerVDBList();
            logger.debug("Monitored controller '" + controllerName
                    + "' runs " + vdbList.size() + " virtual databases");

            List<ClusterResourceNotification> retVal = new ArrayList<ClusterResourceNotification>();

            for (String vdb : vdbList)
            {
                try
                {
                    logger.debug("\tVirtual Database '" + vdb + "'");
                    List<String> backends = getBackendList(vdb);
                    // getBackendList clears mbeanNameProps, so these puts must follow it. They
                    // switch the same table from the VDB MBean to its backend MBeans, and "name"
                    // is replaced for each backend below.
                    mbeanNameProps.put("type", JMX_TYPE_VDB_BACKEND);
                    mbeanNameProps.put(JMX_TYPE_VDB, vdb);
                    for (String backend : backends)
                    {
                        mbeanNameProps.put("name", backend);
                        String url = (String) getBackendProperty(
                                mbeanNameProps, JMX_ATTRIBUTE_URL);
                        String driver = (String) getBackendProperty(
                                mbeanNameProps, JMX_ATTRIBUTE_DRIVER);
                        String resourceName = vdb + "." + backend;
                        String resourceState = "OFFLINE";
                        // A null attribute would throw on unboxing. The per-VDB catch then skips
                        // the rest of that VDB.
                        Boolean readEnabled = (Boolean) getBackendProperty(
                                mbeanNameProps, JMX_ATTRIBUTE_READ_ENABLED);
                        if (readEnabled)
                        {
                            resourceState = "ONLINE";

                            // Backend ping is not performed
                            if (url != null && getDoBackendPing())
                            {
                            }
                        }
                    }
                }
                catch (IOException ioe)
                {
                    throw ioe;
                }
                catch (Exception e)
                {
                    // Any other failure inside one VDB is logged and the loop moves on, so one bad VDB
                    // does not abort the whole controller check.
                    logger.debug("VDB part " + vdb + " is offline", e);
                }
            }

            return retVal;
        }
        catch (ConnectException ce)
        {
            logger.warn("Controller check aborted due to JMX connection error");
            // The JMX connection is closed before reporting offline so the broken link is not
            // reused as is.
            closeConnections();
            return tryNotifyControllerIsOffline();
        }
        catch (Throwable t)
        {
            logger.error("Exception caught: ", t);
            closeConnections();

            return tryNotifyControllerIsOffline();
        }
    }

    /**
     * The controller name must have been learned by an earlier check; otherwise this throws
     * MonitorException instead of returning a list.
     */
    private List<ClusterResourceNotification> tryNotifyControllerIsOffline()
            throws MonitorException
    {
        if (controllerName == null)
        {
            throw new MonitorException(
                    "JMX connection to an unknown (yet) controller failed");
        }

        List<ClusterResourceNotification> retVal = new ArrayList<ClusterResourceNotification>(
                1);
        return retVal;
    }

    /**
     * Get the name of the monitored controller, without its port.
     * 
     * @return controller name
     * @throws MalformedObjectNameException
     * @throws AttributeNotFoundException
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     * @throws IOException
     */
    public String getControllerName()
            throws MalformedObjectNameException, AttributeNotFoundException,
            InstanceNotFoundException, MBeanException, ReflectionException,
            IOException
    {
        // mbeanNameProps is shared by every lookup. Clearing it first keeps backend keys such as
        // the VDB and "name" out of the controller ObjectName.
        mbeanNameProps.clear();
        mbeanNameProps.put("type", JMX_TYPE_CONTROLLER);

        ObjectName controllerMBeanName = new ObjectName(getJmxDomain(), mbeanNameProps);
        String controllerNameAndPort = (String) jmxConnection
                .getAttribute(controllerMBeanName, JMX_ATTRIBUTE_CONTROLLER_NAME);
        if (controllerNameAndPort == null)
            return null;

        // The text before the first ':' is kept, e.g. "node1:1090" gives "node1". A value without
        // ':' makes substring(0, -1) throw StringIndexOutOfBoundsException.
        return controllerNameAndPort.substring(0, controllerNameAndPort.indexOf(':'));
    }

    /**
     * Get the list of VDB names of the monitored controller.
     * 
     * @return list of VDB names
     * @throws MalformedObjectNameException
     * @throws AttributeNotFoundException
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public List<String> getControllerVDBList() throws MalformedObjectNameException,
            AttributeNotFoundException, InstanceNotFoundException, MBeanException,
            ReflectionException, IOException
    {
        mbeanNameProps.clear();
        mbeanNameProps.put("type", JMX_TYPE_CONTROLLER);

        ObjectName controllerMBeanName = new ObjectName(getJmxDomain(), mbeanNameProps);
        return (List<String>) jmxConnection.getAttribute(controllerMBeanName,
                JMX_ATTRIBUTE_VDB_NAMES);
    }

    /**
     * Get the list of backends associated with a VDB.
     * 
     * @return list of backend names
     * @throws MalformedObjectNameException
     * @throws AttributeNotFoundException
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    public List<String> getBackendList(String vdb) throws MalformedObjectNameException,
            AttributeNotFoundException, InstanceNotFoundException, MBeanException,
            ReflectionException, IOException
    {
        // Cleared so that keys from an earlier backend lookup do not leak into the VDB ObjectName.
        mbeanNameProps.clear();
        mbeanNameProps.put("type", JMX_TYPE_VDB);
        mbeanNameProps.put("name", vdb);

        ObjectName vdbMBeanName = new ObjectName(getJmxDomain(), mbeanNameProps);
        return (List<String>) jmxConnection.getAttribute(vdbMBeanName,
                "AllBackendNames");
    }

    /**
     * Get a property of a backend (MBean attribute).
     * 
     * @return the attribute value
     * @throws MalformedObjectNameException
     * @throws AttributeNotFoundException
     * @throws InstanceNotFoundException
     * @throws MBeanException
     * @throws ReflectionException
     * @throws IOException
     */
    public Object getBackendProperty(
            Hashtable<String, String> backendMBeanNameProps, String property)
            throws MalformedObjectNameException, AttributeNotFoundException,
            InstanceNotFoundException, MBeanException, ReflectionException,
            IOException
    {
        // The ObjectName is built from the shared mbeanNameProps field, so type, VDB and name must
        // already be in it.
        ObjectName backendMBeanName = new ObjectName(getJmxDomain(), mbeanNameProps);
        return jmxConnection.getAttribute(backendMBeanName, property);
    }

    /**
     * Get the doBackendPing value.
     * 
     * @return the doBackendPing
     */
    public boolean getDoBackendPing()
    {
        return doBackendPing;
    }

    /**
     * Sets the doBackendPing to use for backend check
     * 
     * @param doBackendPing the doBackendPing to set.
     */
    public void setDoBackendPing(boolean doBackendPing)
    {
        this.doBackendPing = doBackendPing;
    }
}
