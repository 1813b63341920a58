/*
 * Reads the handler directory from the manager properties at construction, then activates handlers
 * on request. loadResourceConfiguration reads a resource's ".handler" file and checks that it
 * names a handler class. activateHandler loads that class, prepares the working directory, applies
 * the "handler." properties to a new instance and activates it with a context. Activated handlers
 * are kept in two maps keyed by resource name, which onActionEvent reads to deliver an action
 * event to one named handler or, for "*", to every activated one; loadActivatedResources runs the
 * load-then-activate sequence for each name in manager.handlers.auto_activate.
 */
package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.common.commands.DirectoryCommands;
import com.soltavex.tungsten.common.commands.PropertyCommands;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.exception.HandlerException;
import com.soltavex.tungsten.manager.exception.ManagerException;
import com.soltavex.tungsten.manager.handler.Handler;
import com.soltavex.tungsten.manager.handler.HandlerContext;
import com.soltavex.tungsten.manager.handler.HandlerContextImpl;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Loads, activates and dispatches action events to the handlers of this
 * manager.
 */
public class HandlerManager
{
    static Logger                    logger            = Logger.getLogger(HandlerManager.class);

    ServiceManager                   serviceMgr;
    TungstenProperties               managerProperties;
    long                             connectionID      = -1;
    /**
     * Holds only handlers whose activate call returned normally, because entries are put after
     * activation. A failed activation removes the entry under that name from both maps, including
     * one left by an earlier successful activation of the same name.
     */
    private Map<String, Handler>        nameToResourceMap             = new HashMap<String, Handler>();
    private Map<String, HandlerContext> nameToHandlerContextMap       = new HashMap<String, HandlerContext>();

    /**
     * Handler classes are resolved through this loader. It defines no lookup of its own, so each
     * class is found through the loader that loaded HandlerClassLoader.
     */
    HandlerClassLoader               handlerClassLoader = new HandlerClassLoader();
    private static final String      HANDLER_PREFIX    = "handler";


    /**
     * Base directory for both the ".handler" files and the per-resource working directories. It is
     * set once in the constructor, which throws rather than leave it null.
     */
    String                           extDir            = null;

    private class HandlerClassLoader extends ClassLoader
    {

        /**
         * Delegates to the class loader that loaded this class.
         */
        public HandlerClassLoader()
        {
            super(HandlerClassLoader.class.getClassLoader());
        }
    }

    /**
     * Creates a new <code>HandlerManager</code> object
     */
    public HandlerManager(ServiceManager serviceMgr,
            TungstenProperties managerProperties) throws ManagerException
    {
        this.serviceMgr = serviceMgr;
        this.managerProperties = managerProperties;
        extDir = managerProperties.getString("manager.handlers.dir");
        // A missing manager.handlers.dir aborts construction with INITIALIZATION_ERROR, so no
        // HandlerManager exists without a handler directory.
        if (extDir == null)
        {
            logger.fatal("Handler directory "
                    + "manager.handlers.dir"
                    + " must be defined in management properties");
            throw new ManagerException(ManagerException.Type.INITIALIZATION_ERROR,
                    "Handler directory " + "manager.handlers.dir"
                            + " must be defined in management properties");
        }
    }

    /**
     * Activate the handlers listed in manager.handlers.auto_activate.
     */
    public void loadActivatedResources() throws ManagerException
    {
        // Any exception from loading or activating a listed handler, HandlerException included, is
        // rewrapped as INITIALIZATION_ERROR. The remaining names are not attempted, and handlers
        // activated before the failure stay registered.
        try
        {
            List<String> resources = managerProperties
                    .getStringList("manager.handlers.auto_activate");
            
            if (resources.size() > 0)
            {
                for (String resourceName : resources)
                {
                    logger
                            .debug("Activating resources specified in "
                                    + "manager.handlers.auto_activate"
                                    + ": " + resourceName);
                    Properties resourceProperties = loadResourceConfiguration(resourceName);
                    // Passing true means each auto-activated handler's working directory is
                    // deleted and recreated before activation.
                    activateHandler(resourceName, true, resourceProperties);
                }
            }
        }
        catch (Exception e)
        {
            throw new ManagerException(ManagerException.Type.INITIALIZATION_ERROR,
                    "unable to load previously active handlers", e);
        }
    }

    /**
     * Routes action events to the right handler. A resource name of "*" sends
     * the event to all activated handlers.
     * 
     * @param actionEvent An ActionEvent to route
     * @throws ManagerException Thrown if the resource is not activated
     */
    public void onActionEvent(ActionEvent actionEvent)
            throws ManagerException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("onActionEvent received actionEvent: "
                    + actionEvent.toString());
        }

        String resourceName = actionEvent.getDestinationAddress()
                .getResourceName();

        // If the resource is * then we must signal all resources present
        // Else just get the resources and fire the event
        if (resourceName.equals("*"))
        {
            // HashMap iteration order is unspecified, so handlers receive a "*" event in no fixed
            // order. An exception thrown by one handler's handleEvent stops delivery to the
            // handlers not yet reached.
            Iterator<String> resourceNamesIterator = nameToResourceMap.keySet()
                    .iterator();
            while (resourceNamesIterator.hasNext())
            {
                resourceName = resourceNamesIterator.next();
                Handler h = nameToResourceMap.get(resourceName);
                if (logger.isDebugEnabled())
                {
                    logger.debug("Sending event to  all resources current "
                            + "resource: " + resourceName + " event: "
                            + actionEvent.toString());
                }
                h.handleEvent(actionEvent);
            }
        }
        else
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("activated resources are: " + nameToResourceMap);
            }

            // An unknown name is not silently dropped: RESOURCE_NOT_ACTIVATED propagates, and
            // EventRouterImpl.onEvent passes it on to its own caller.
            if (!nameToResourceMap.containsKey(resourceName))
            {
                logger.warn("Unable to locate resource named: "
                        + resourceName);
                throw new ManagerException(ManagerException.Type.RESOURCE_NOT_ACTIVATED,
                        "Unable to locate resource named: " + resourceName);
            }

            Handler h = nameToResourceMap.get(resourceName);
            if (logger.isDebugEnabled())
            {
                logger.debug("Sending event to resource: " + resourceName
                        + " event: " + actionEvent.toString());
            }
            h.handleEvent(actionEvent);
        }
    }

    /**
     * Activate a handler resource.
     * 
     * @param resourceName
     * @param firstActivation
     * @param resourceProperties
     * @throws HandlerException
     */
    public void activateHandler(String resourceName, boolean firstActivation,
            Properties resourceProperties) throws HandlerException
    {
        try
        {
            String handlerClass = resourceProperties
                    .getProperty(HANDLER_PREFIX);
            // Accepts class names written with slashes, for example "com/x/PingHandler" becomes
            // "com.x.PingHandler". If the property is absent, the resulting NullPointerException
            // is caught by the Throwable clause and rethrown as HandlerException.
            String modClassName = handlerClass.replaceAll("/", ".");

            Class<?> clazz = handlerClassLoader.loadClass(modClassName);
            String workingDir = extDir + File.separator + resourceName;

            // Only a first activation clears state: with extDir "/opt/h" and resource "ping",
            // "/opt/h/ping" is deleted and recreated. Later activations reuse whatever that
            // directory already holds.
            if (firstActivation)
            {
                DirectoryCommands.deleteDirectory(workingDir);
                DirectoryCommands.mkdir(workingDir);
            }

            HandlerContextImpl handlerContext = new HandlerContextImpl(
                    serviceMgr, workingDir, resourceName);

            Handler h = (Handler) clazz.newInstance();

            TungstenProperties instanceProps = new TungstenProperties();

            // System-value substitution is applied to the raw resource properties before they are
            // copied into instanceProps, so the handler properties applied to the instance are the
            // substituted values.
            TungstenProperties.substituteSystemValues(resourceProperties);
            instanceProps.load(resourceProperties);

            // apply the "handler." properties to the handler instance
            instanceProps.subset(HANDLER_PREFIX + ".", true).applyProperties(h);

            // Both maps are updated only after activate succeeds. If activate or the puts throw,
            // the name is removed from both maps and a RESOURCE_NOT_ACTIVATED ManagerException is
            // raised, which the outer catch converts.
            try
            {
                logger.debug(String.format("Activating handler '%s'", resourceName));
                h.activate(handlerContext);
                nameToResourceMap.put(resourceName, h);
                nameToHandlerContextMap.put(resourceName, handlerContext);
                logger.debug("Adding resource to mapping resourceName: "
                        + resourceName );
                
            }
            catch (Exception e)
            {
                nameToResourceMap.remove(resourceName);
                nameToHandlerContextMap.remove(resourceName);
                throw new ManagerException(ManagerException.Type.RESOURCE_NOT_ACTIVATED,
                        "Failure during activation:" + e);
            }

        }
        catch (ManagerException me)
        {
            // Both outer catch clauses log a warning and rethrow as HandlerException of type
            // HANDLER, so callers of activateHandler see a single exception type whatever failed.
            // Catching ManagerException first keeps its own message in the wrapper.
            String message = String.format("Unable to activate resource %s, reason=%s",
                           resourceName, me);
            logger.warn(message);
            throw new HandlerException(HandlerException.Type.HANDLER, message, me);
        }
        catch (Throwable t)
        {
            String message = String.format("Unable to activate resource %s, reason=%s",
                           resourceName, t);
            logger.warn(message);
            throw new HandlerException(HandlerException.Type.HANDLER, message, t);
        }
    }

    /**
     * Loads a resource configuration file into a properties object
     * 
     * @param resourceName
     * @return the resource properties
     * @throws HandlerException
     */
    public Properties loadResourceConfiguration(String resourceName)
            throws HandlerException
    {
        // The file name joins the directory, the resource name and a fixed suffix: extDir "/opt/h"
        // and resource "ping" give "/opt/h/ping.handler".
        String resourceFile = extDir + File.separator + resourceName
                + ".handler";

        if (!DirectoryCommands.exists(resourceFile))
        {
            logger.warn("unable to locate resource file at: "
                    + resourceFile);
            throw new HandlerException(HandlerException.Type.HANDLER,
                    "unable to locate resource file at: " + resourceFile);
        }
        Properties resourceProperties = null;
        try
        {
            resourceProperties = PropertyCommands
                    .readPropertyFile(resourceFile);
        }
        catch (Exception me)
        {
            logger.warn("unable to read in property file at: "
                    + resourceFile);
            throw new HandlerException(HandlerException.Type.HANDLER,
                    "unable to read in property file: " + resourceFile, me);

        }

        // Checking the class property here means activateHandler normally receives properties that
        // name a handler class. Whether that class exists is not known until loadClass runs during
        // activation.
        String handlerClass = resourceProperties.getProperty(HANDLER_PREFIX);

        if (handlerClass == null)
        {
            String msg = "resource file does not contain property "
                    + HANDLER_PREFIX
                    + "; please update and try to activate again";
            logger.warn(msg);

            throw new HandlerException(HandlerException.Type.HANDLER, msg);
        }
        
        return resourceProperties;
    }

}
