/*
 * Returns the status resource of a cluster element under /status, addressed by one, two or three
 * path segments. Each handler places the segments, in path order, into a qualifier array, asks
 * ManagerApiBridge.INSTANCE.Cluster().getResourceForElement for that element, and returns a
 * ClusterAPIResponse with the request URI, an OK code and the resource. Both
 * ClusterManagerException and ResourceException are rethrown as ManagementApiException carrying
 * only the original message.
 */
package com.soltavex.tungsten.manager.api.resources;

import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.exception.ResourceException;
import com.soltavex.tungsten.manager.api.ManagementApiException;
import com.soltavex.tungsten.manager.api.ManagerApiBridge;
import com.soltavex.tungsten.manager.api.OutputPayload;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.service.ClusterAPIResponse;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/status")
public class StatusResource
{
    /**
     * Injected by JAX-RS for each request and read only to echo the request URI in the response.
     */
    @Context
    UriInfo uriInfo;
    @Context
    Request request;
    
    /********** STATUS REST RESOURCES **********/
    
    /**
     * "Return a Composite Data Service resource's status" in an array MODE-APPROPRIATE OUTPUT
     */
    
    @Path("{serviceName}")
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
    public ClusterAPIResponse getServiceStatus(@PathParam("serviceName") String serviceName)
    {
        Resource resourceResponse = null;
        // A qualifier with a single entry addresses the whole service rather than one of its
        // nodes.
        String[] commandQualifier = {serviceName};
        ClusterAPIResponse clusterResponse = new ClusterAPIResponse();
        try
        {
            resourceResponse = ManagerApiBridge.INSTANCE.Cluster().getResourceForElement(commandQualifier);
            // The resource is set twice, once inside the OutputPayload and once directly on the
            // response, so clients can read it from either field.
            clusterResponse = new ClusterAPIResponse.Builder()
                    .requestURI(uriInfo.getRequestUri())
                    .outputPayload(new OutputPayload.Builder().resource(resourceResponse).build())
                    .resource(resourceResponse)
                    .returnCode(Response.Status.OK.getStatusCode()).build();
            return clusterResponse;
        } catch (ClusterManagerException e) {
            // Unlike the /service handlers, cluster errors here are not passed through the
            // meaningful-exception helper; only the message is kept.
            throw new ManagementApiException(e.getMessage());
        }
        catch (ResourceException re)
        {
            throw new ManagementApiException(re.getMessage());
        }
    }
    
    /**
     * "Return a Data Service resource's status" in an array MODE-APPROPRIATE OUTPUT
     * reflects only nodes relative to the datasource (Manager side), here nodes
     * a.k.a datasources
     */
    @Path("{serviceName}/{nodeName}")
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
    public ClusterAPIResponse getNodeStatus(@PathParam("serviceName") String serviceName,
                                            @PathParam("nodeName") String nodeName)
    {
        Resource resourceResponse = null;
        // Order matters: the service name comes first and the node name second, matching how the
        // lookup walks from service to node.
        String[] commandQualifier = {serviceName, nodeName};
        ClusterAPIResponse clusterResponse = new ClusterAPIResponse();
        try
        {
            resourceResponse = ManagerApiBridge.INSTANCE.Cluster().getResourceForElement(commandQualifier);
            clusterResponse = new ClusterAPIResponse.Builder()
                    .requestURI(uriInfo.getRequestUri())
                    .outputPayload(new OutputPayload.Builder().resource(resourceResponse).build())
                    .resource(resourceResponse)
                    .returnCode(Response.Status.OK.getStatusCode()).build();
            return clusterResponse;
        } catch (ClusterManagerException e) {
            throw new ManagementApiException(e.getMessage());
        }
        catch (ResourceException re)
        {
            throw new ManagementApiException(re.getMessage());
        }
    }
    
    /**
     * Handles three-segment paths with the composite service first, then the member service, then
     * the server; JAX-RS picks between the two getNodeStatus methods by path depth, not by Java
     * overloading.
     */
    @Path("{compositeServiceName}/{serviceName}/{serverName}")
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})    
    public ClusterAPIResponse getNodeStatus(@PathParam("compositeServiceName") String compositeServiceName,
                                        @PathParam("serviceName") String serviceName,
                                        @PathParam("serverName") String serverName)
    {
         Resource resourceResponse = null;
         // Three entries address a server inside a member service of a composite service.
         String[] commandQualifier = {compositeServiceName, serviceName, serverName};
         ClusterAPIResponse clusterResponse = new ClusterAPIResponse();
         try
         {
            resourceResponse = ManagerApiBridge.INSTANCE.Cluster().getResourceForElement(commandQualifier);
            clusterResponse = new ClusterAPIResponse.Builder()
                                                    .requestURI(uriInfo.getRequestUri())
                                                    .outputPayload(new OutputPayload.Builder().resource(resourceResponse).build())
                                                    .resource(resourceResponse)
                                                    .returnCode(Response.Status.OK.getStatusCode()).build();
            return clusterResponse;
        } catch (ClusterManagerException e) {
            // Error handling matches the other handlers: the message is kept and the exception
            // type is changed.
            throw new ManagementApiException(e.getMessage());
        }
        catch (ResourceException re)
        {
            throw new ManagementApiException(re.getMessage());
        }
     }

}
