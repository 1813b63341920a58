/*
 * Implements HandlerContext for one named resource on top of a ServiceManager. Responses and
 * exceptions become events whose identifiers come from the queue manager for the request's
 * connection and request IDs, addressed from this manager's group, UUID and resource name, sent
 * through the service manager, and recorded by ManagerRequestDiag when diagnostics are on. A
 * DataContext rooted in the working directory is built at construction, and resource properties
 * are read from a per-resource .handler file on each request.
 */
package com.soltavex.tungsten.manager.handler;

import com.soltavex.tungsten.manager.common.EventAddress;
import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.exception.HandlerException;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;
import com.soltavex.tungsten.manager.handler.event.ActionResponseEvent;
import com.soltavex.tungsten.manager.handler.event.EventIdentifier;
import com.soltavex.tungsten.manager.handler.event.ExceptionEvent;
import com.soltavex.tungsten.manager.handler.event.ManagerRequestDiag;
import com.soltavex.tungsten.manager.service.ClusterSynchronizationService;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.util.Properties;

import org.apache.log4j.Logger;

public class HandlerContextImpl implements HandlerContext
{
    static final Logger        logger = Logger.getLogger(HandlerContextImpl.class);

    ServiceManager             serviceMgr;

    ClusterSynchronizationService       synchronizationService;

    String                     workingDirectory;

    String                     resourceName;

    String                     resourceFile;

    DataContext                dataContext;

    /**
     * The resource file path is fixed here from the manager property manager.handlers.dir; a
     * handlers dir of "h" and resource name "db" gives "h/db.handler" with a Unix separator.
     */
    public HandlerContextImpl(ServiceManager serviceMgr, String workingDirectory, String resourceName)
    {
        this.resourceName = resourceName;
        this.serviceMgr = serviceMgr;
        this.workingDirectory = workingDirectory;

        /* Initialize data context */
        dataContext = new DataContext(workingDirectory);

        /* Store resource file location */
        resourceFile = serviceMgr.getManagerProperties().getString("manager.handlers.dir") + File.separator
                + this.resourceName + ".handler";
    }

    public void sendHandlerResponse(ActionEvent actionEvent, double complete, Serializable response)
            throws HandlerException
    {
        // A null event is rejected with an unchecked RuntimeException rather than a
        // HandlerException, because its connection and request IDs are needed for the response
        // identifier.
        if (actionEvent == null)
            throw new RuntimeException("Null action event.");

        try
        {
            // Getting the next identifier and building the event happen inside the try, so a
            // failure there, like a failed send, surfaces as a SYSTEM HandlerException wrapping
            // the cause.
            ActionResponseEvent responseEvent = new ActionResponseEvent(serviceMgr.getQueueManager()
                    .getNextEventIdentifier(actionEvent.getConnectionID(), actionEvent.getRequestID()), actionEvent,
                    getResourceAddress(), response, complete);
            serviceMgr.send(responseEvent);

            // The response is tracked only after the send succeeded.
            if (ServiceManager.isDiagEnabled())
            {
                ManagerRequestDiag.trackSentResponse(responseEvent);
            }
        }
        catch (Exception me)
        {
            throw new HandlerException(HandlerException.Type.SYSTEM, "unable to send handler response", me);
        }
    }

    public void sendHandlerResponse(ActionEvent actionEvent, Serializable response) throws HandlerException
    {
        sendHandlerResponse(actionEvent, COMPLETE, response);
    }

    /**
     * Failures while sending the exception event are logged and swallowed, so the caller gets no
     * signal that it was not delivered.
     */
    public void throwHandlerException(ActionEvent actionEvent, HandlerException handlerException)
    {

        EventIdentifier requestEventIdentifier = null;

        if (actionEvent != null)
            requestEventIdentifier = actionEvent.getEventID();

        // Create and send an exception event to the appropriate communicator
        ExceptionEvent exceptionEvent = new ExceptionEvent(serviceMgr.getQueueManager().getNextEventIdentifier(
                actionEvent.getEventID().getConnectionID(), actionEvent.getRequestID()), actionEvent,
                getResourceAddress(), handlerException);
        try
        {
            serviceMgr.send(exceptionEvent);

            if (ServiceManager.isDiagEnabled())
            {
                ManagerRequestDiag.trackSentResponse(exceptionEvent);
            }
        }
        catch (Exception e)
        {
            logger.error("ManagerException while trying to send an event", e);
        }
    }

    /**
     * A new EventAddress is built on every call from the service manager's current group name and
     * cluster manager UUID.
     */
    private EventAddress getResourceAddress()
    {
        return new EventAddress(serviceMgr, serviceMgr.getGroupName(), serviceMgr.getClusterManagerID().getUUID(),
                resourceName);
    }

    public String getWorkingDirectory()
    {
        return workingDirectory;
    }

    public String getResourceName()
    {
        return resourceName;
    }

    /**
     * The file is reread on each call into a fresh Properties object; any Throwable while opening
     * or loading is logged and turns into a null return, so callers must check for null. The
     * stream is closed in finally whether or not loading succeeded.
     */
    public Properties getResourceProperties()
    {
        Properties resourceProperties = new Properties();
        FileInputStream f = null;
        try
        {
            f = new FileInputStream(resourceFile);
            resourceProperties.load(f);
            return resourceProperties;
        }
        catch (Throwable t)
        {
            logger.error("unable to load resource file at=" + resourceFile);
            return null;
        }
        finally
        {
            if (f != null)
            {
                try
                {
                    f.close();
                }
                catch (Exception e)
                {
                    logger.error("unable to close resource file at=" + resourceFile, e);
                }
            }
        }
    }

    public DataContext getDataContext()
    {
        return dataContext;
    }

    public ServiceManager getServiceManager()
    {
        return this.serviceMgr;
    }

    public String getResourceFile()
    {
        return resourceFile;
    }

}
