/*
 * Exposes cluster manager operations over HTTP under /service: listing local data services as
 * status links, pinging a data source, reporting router status, listing cluster members, returning
 * manager properties and sending a command to a service component. Each handler reads from the
 * shared ManagerApiBridge.INSTANCE.Cluster() accessor, wraps the result in an OutputPayload inside
 * a ClusterAPIResponse that echoes the request URI with an OK code, and returns it for JAX-RS to
 * serialize as JSON or XML. Cluster failures are turned into ManagementApiException through
 * ManagerApiResponseBuilder.try_buildMeaningfulException, while a bad timeout becomes BAD_REQUEST.
 */
package com.soltavex.tungsten.manager.api.resources;

import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.exception.ResourceException;
import com.soltavex.tungsten.manager.api.ManagementApiException;
import com.soltavex.tungsten.manager.api.ManagerApiBridge;
import com.soltavex.tungsten.manager.api.ManagerApiResponseBuilder;
import com.soltavex.tungsten.manager.api.ManagerClient;
import com.soltavex.tungsten.manager.api.OutputPayload;
import com.soltavex.tungsten.manager.api.ResourceHelper;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.service.ClusterAPIResponse;

import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("/service")
public class ServiceResource
{
    /**
     * Injected by JAX-RS for each request; every handler reads the request URI from it, and the
     * service listing also uses it to build status links.
     */
    @Context
    UriInfo                 uriInfo;
    @Context
    Request                 request;

    /**
     * "List manager services hosted on host" in an array MODE-APPROPRIATE
     * OUTPUT
     * 
     * @param hostName : host name
     */
    @Path("/{hostName}")
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
    public ClusterAPIResponse getListOfServices(@PathParam("hostName") String hostName)
    {
        ClusterAPIResponse apiResponse = new ClusterAPIResponse();
        // The host is assumed to be the local one; hostName is not used for filtering
        Set<String> setServices = ManagerApiBridge.INSTANCE.Cluster().clusterGetLocalUnifiedDataServicesList();
        // Derives the status URIs for the listed services from the current request context, so the
        // links follow the host and base path the client actually called.
        HashMap<String, URI> mapServiceStatusURI = ResourceHelper.buildListUrls_for_serviceStatus(uriInfo, setServices);
        
        
        // The payload carries only the URI map and no message text.
        apiResponse = new ClusterAPIResponse.Builder().requestURI(uriInfo.getRequestUri())
                .outputPayload(new OutputPayload.Builder().mapURI(mapServiceStatusURI).build())
                .returnCode(Response.Status.OK.getStatusCode()).build();

        return apiResponse;
    }
    
    /**
     * "PING a Tungsten Data Service" : /api/v1/service/{serviceName}/{sourceName}/ping?timeout=0 optional timeout query param 
     * 
     * @param timeout : optional ping timeout, defaults to 2 when empty
     * @return the ping result for the data source
     */
    @Path("{serviceName}/{sourceName}/ping")
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
    public ClusterAPIResponse getPing(@PathParam("serviceName") String serviceName,
                                        @PathParam("sourceName") String sourceName,
                                        @QueryParam("timeout") @DefaultValue("") String timeout) 
    {
        ClusterAPIResponse apiResponse = new ClusterAPIResponse();
        try
        {
            // A missing parameter arrives as the empty string because of @DefaultValue(""), so it
            // falls back to 2; "?timeout=5" gives 5, and "?timeout=abc" throws
            // NumberFormatException, which is caught below.
            Integer timeoutSeconds = (timeout != null && !timeout.isEmpty()) ? Integer.parseInt(timeout) : 2;
            // The parsed value is passed unchanged, so a negative or zero timeout reaches the ping
            // as given.
            boolean isAlive = ManagerApiBridge.INSTANCE.Cluster().dataSourcePing(sourceName, timeoutSeconds);
            
            // The service and source names are joined into one qualified name used only in the
            // reply message.
            String dataSourceFullyQualifiedName = ResourceHelper.BuildNodePathToTarget(new String []{serviceName, sourceName});
            // For a live source the message reads "<qualified name> : alive= true"; the names go
            // in as arguments, not as part of the pattern.
            String apiResponseMessage = MessageFormat.format("{0} : alive= {1}", dataSourceFullyQualifiedName, isAlive);
            
            apiResponse = new ClusterAPIResponse.Builder().requestURI(uriInfo.getRequestUri())
                    .message(apiResponseMessage)
                    .outputPayload(new OutputPayload.Builder().booleanValue(isAlive).build())
                    .returnCode(Response.Status.OK.getStatusCode()).build();
            return apiResponse;
        } catch (ClusterManagerException e)
        {
            // The helper converts the cluster error into a ManagementApiException, which is thrown
            // here so the framework can map it to an HTTP reply.
            throw ManagerApiResponseBuilder.try_buildMeaningfulException(e);
        }
        catch (NumberFormatException nfe)
        {
            // Only the timeout parse can raise this, and it happens before any ping, so a
            // malformed value never reaches the cluster.
            throw new ManagementApiException(Response.Status.BAD_REQUEST, MessageFormat.format("Invalid format for parameter timeout: {0}", timeout));
        }

    }
    
    /**
     * "Return all Router[...] status for all data sources and all services" in an array MODE-APPROPRIATE OUTPUT
     */
    @Path("/router/status")
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
    public ClusterAPIResponse getRouterStatus()
    {
        ClusterAPIResponse apiResponse = new ClusterAPIResponse(); 
        try
        {
            // The "*" selector asks for routers across all services and data sources; the result
            // nests three map levels of TungstenProperties.
            Map<String, Map<String, Map<String, TungstenProperties>>> allRoutersMap = ManagerApiBridge.INSTANCE.Cluster().routerStatus("*");
            apiResponse = new ClusterAPIResponse.Builder().requestURI(uriInfo.getRequestUri())
                    .message(null)
                    .outputPayload(new OutputPayload.Builder().mapProperties(allRoutersMap).build())
                    .returnCode(Response.Status.OK.getStatusCode()).build();
            return apiResponse;
        } catch (ClusterManagerException e)
        {
            throw ManagerApiResponseBuilder.try_buildMeaningfulException(e);
        }
    }
    
    /**
     * "List known members" in an array MODE-APPROPRIATE OUTPUT
     * 
     */
    @Path("/members")
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
    public ClusterAPIResponse getMembers()
    {
        ClusterAPIResponse apiResponse = new ClusterAPIResponse();
        
        // The members come back in a TreeMap, so the payload lists them in sorted key order.
        TreeMap<String, ClusterManagerID> mapClusterMembers = ManagerApiBridge.INSTANCE.Cluster().clusterMembers_();
        apiResponse = new ClusterAPIResponse.Builder().requestURI(uriInfo.getRequestUri())
                .message(null)
                .outputPayload(new OutputPayload.Builder().genericObject(mapClusterMembers).build())
                .returnCode(Response.Status.OK.getStatusCode()).build();
        return apiResponse;
    }
    
    /**
     * "Return manager properties " in an array MODE-APPROPRIATE OUTPUT
     * 
     */
    @Path("manager/properties")
    @GET
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
    public ClusterAPIResponse getProperties()
    {
        ClusterAPIResponse apiResponse = new ClusterAPIResponse();
    
        // There is no catch here, so any runtime failure from the properties lookup propagates to
        // the JAX-RS container unchanged.
        TungstenProperties managerProperties = ManagerApiBridge.INSTANCE.Cluster().clusterGetProperties();
        apiResponse = new ClusterAPIResponse.Builder().requestURI(uriInfo.getRequestUri())
                .message(null)
                .outputPayload(new OutputPayload.Builder().genericObject(managerProperties).build())
                .returnCode(Response.Status.OK.getStatusCode()).build();
        return apiResponse;
    }
    
    
    /**
     * "POST component command to a Tungsten Service" : 
     * /api/v1/service/{serviceName}/{sourceName}/{componentName}/{componentCommand}
     *  
     * @param serviceName
     * @param sourceName
     * @param componentName
     * @param componentCommand
     * @return MODE-APPROPRIATE OUTPUT
     */
    @Path("/{serviceName}/{sourceName}/{componentName}/{componentCommand}")
    @POST
    @Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
    public ClusterAPIResponse postCommandToServiceComponent(@PathParam("serviceName") String serviceName,
                                        @PathParam("sourceName") String sourceName,
                                        @PathParam("componentName") String componentName,
                                        @PathParam("componentCommand") String componentCommand)
    {
        Resource resourceResponse = null;
        // The same service and source pair is used after the command to fetch the element's
        // resource.
        String[] commandQualifier = {serviceName, sourceName};
        ClusterAPIResponse apiResponse =  new ClusterAPIResponse();
         
        // A new ManagerClient wraps the shared bridge for each request; it holds no state between
        // calls.
        ManagerClient managerClient = new ManagerClient(ManagerApiBridge.INSTANCE);
        try
        {
            ManagerClient.COMPONENT component = ManagerClient.COMPONENT.fromString(componentName);
            ManagerClient.COMPONENT_COMMAND command = ManagerClient.COMPONENT_COMMAND.fromString(componentCommand);
            // The component and command are parsed and checked as a pair before anything is sent,
            // so a disallowed combination stops here without touching the cluster.
            ManagerClient.Check_isServiceCommandAllowedForComponent(component, command);

            String managerResponse = managerClient.executeCommandOnComponent(serviceName, sourceName, component, command);
            // The resource is read after the command runs, so the payload shows the element's
            // state following the command.
            resourceResponse = ManagerApiBridge.INSTANCE.Cluster().getResourceForElement(commandQualifier);
            
            apiResponse = new ClusterAPIResponse.Builder().requestURI(uriInfo.getRequestUri())
                    .message(managerResponse)
                    .outputPayload(new OutputPayload.Builder().resource(resourceResponse).build())
                    .returnCode(Response.Status.OK.getStatusCode()).build();

            return apiResponse;
            
        } catch (ClusterManagerException e)
        {
            throw ManagerApiResponseBuilder.try_buildMeaningfulException(e);
        }
        catch (ResourceException re)
        {
            // Resource errors keep only their message and do not go through the helper used for
            // cluster errors.
            throw new ManagementApiException(re.getMessage());
        }   
   }
}
