/*
 * Services a running handler uses: sending responses or exceptions for an ActionEvent, and reading
 * its working directory, resource name, resource properties and service manager.
 */
package com.soltavex.tungsten.manager.handler;

import com.soltavex.tungsten.manager.core.ServiceManager;
import com.soltavex.tungsten.manager.exception.HandlerException;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;

import java.io.Serializable;
import java.util.Properties;

/**
 * This interface defines a HandlerContext
 */
public interface HandlerContext
{
    /**
     * Progress value meaning fully done; the two-argument sendHandlerResponse in
     * HandlerContextImpl passes it.
     */
    public static final double COMPLETE = 1.0;

    public void sendHandlerResponse(ActionEvent actionEvent, double complete, Serializable response) throws HandlerException;

    public void sendHandlerResponse(ActionEvent actionEvent, Serializable response) throws HandlerException;

    public void throwHandlerException(ActionEvent actionEvent, HandlerException exception);
    
    public String getWorkingDirectory();

    public String getResourceName();
    
    public Properties getResourceProperties();

    public ServiceManager getServiceManager();
}
