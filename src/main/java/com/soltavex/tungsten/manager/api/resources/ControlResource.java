package com.soltavex.tungsten.manager.api.resources;

import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.exception.ResourceException;
import com.soltavex.tungsten.manager.api.ManagementApiException;
import com.soltavex.tungsten.manager.api.ManagerApiBridge;
import com.soltavex.tungsten.manager.api.ManagerApiResponseBuilder;
import com.soltavex.tungsten.manager.api.ManagerClient;
import com.soltavex.tungsten.manager.api.OutputPayload;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.exception.ClusterManagerRollbackException;
import com.soltavex.tungsten.manager.service.ClusterAPIResponse;

import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Provides Cluster Control Rest API. 
 *
 */

@Path("/control")
public class ControlResource
{
	@Context UriInfo  uriInfo;
	@Context Request  request;

	/**
	 * 	Wrapper for POST REST API.   Allows a GET request to send a pseudo POST to this API.
	 * @param serviceName - string name of the service to send command to
	 * @param command - string command to send to the service
	 */

	@GET
	@Path("{serviceName}/{command}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})

	public ClusterAPIResponse get_postCommandTo_service(@PathParam("serviceName") String serviceName, @PathParam("command") String command)
	{
		return postCommandTo_service(serviceName, command);
	}
	
	
	/**
	 * POST command to a service. Exposes this API: curl -X POST http://localhost:10001/api/cluster/control/svc1/offline
	 * 
	 * @param serviceName - string name of the service to send command to
	 * @param command - string command to send to the service
	 **/

	@POST
	@Path("{serviceName}/{command}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})

	public ClusterAPIResponse postCommandTo_service(
			@PathParam("serviceName") String serviceName,
			@PathParam("command") String command)
	{
		Resource resourceResponse = null;
		String[] commandQualifier =  {serviceName};
		ManagerClient managerClient = new ManagerClient(ManagerApiBridge.INSTANCE);
		ClusterAPIResponse clusterResponse = new ClusterAPIResponse();

		try
		{			
			ManagerClient.COMMAND managerCommand = ManagerClient.COMMAND.fromString(command);
			String managerResponse = managerClient.executeCommandOnManager(null, serviceName, null, managerCommand);
			resourceResponse = ManagerApiBridge.INSTANCE.Cluster().getResourceForElement(commandQualifier);
			String apiResponseMessage = ManagerApiResponseBuilder.getAPIResponseMessage_for_control(commandQualifier, managerCommand, managerResponse, resourceResponse);
			clusterResponse = new ClusterAPIResponse.Builder()
					.requestURI(uriInfo.getRequestUri())
					.outputPayload( new OutputPayload.Builder()
									.resource(resourceResponse)
									.build())
					.resource(resourceResponse)
					.message(apiResponseMessage)
					.returnCode( Response.Status.OK.getStatusCode())
					.build();
			return clusterResponse;
		}
		catch (ClusterManagerException e)
		{
			throw ManagerApiResponseBuilder.try_buildMeaningfulException(e);
		}
		catch (IOException ioe)
		{
			throw new ManagementApiException(ioe.getMessage());
		}
		catch (ResourceException re)
		{
			throw new ManagementApiException(re.getMessage());
		}
		catch (ClusterManagerRollbackException cmre)
		{
			throw new ManagementApiException(cmre.getMessage());
		}
	}



	/**
	 * Wrapper for POST REST API.   Allows a GET request to send a pseudo POST to this API.
	 * 
	 * @param serviceName - string name of the service to send command to
	 * @param sourceName - string name of the node to send command to
	 * @param command - string command to send to the service
	 */

	@GET
	@Path("{serviceName}/{sourceName}/{command}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
	public ClusterAPIResponse get_postCommandTo_service_node(
			@PathParam("serviceName") String serviceName, 
			@PathParam("sourceName") String sourceName, 
			@PathParam("command") String command)
	{
		return postCommandTo_service_node(serviceName, sourceName, command);
	}
	
	/**
	 * POST REST API.   Allows a POST request to send a command to this API. Ex: curl -X POST http://localhost:10001/api/cluster/control/svc1/node1/offline
	 * 
	 * @param serviceName - string name of the service to send command to
	 * @param sourceName - string name of the node to send command to
	 * @param command - string command to send to the service
	 */
	@POST
	@Path("{serviceName}/{sourceName}/{command}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
	public ClusterAPIResponse postCommandTo_service_node(
			@PathParam("serviceName") String serviceName, 
			@PathParam("sourceName") String sourceName, 
			@PathParam("command") String command)
	{
		Resource resourceResponse = null;
		String[] commandQualifier =  {serviceName, sourceName};
		ManagerClient managerClient = new ManagerClient(ManagerApiBridge.INSTANCE);
		ClusterAPIResponse clusterResponse = new ClusterAPIResponse();

		try
		{			
			ManagerClient.COMMAND managerCommand = ManagerClient.COMMAND.fromString(command);
			String managerResponse = managerClient.executeCommandOnManager(null, serviceName, sourceName, managerCommand);
			resourceResponse = ManagerApiBridge.INSTANCE.Cluster().getResourceForElement(commandQualifier);
			String apiResponseMessage = ManagerApiResponseBuilder.getAPIResponseMessage_for_control(commandQualifier, managerCommand, managerResponse, resourceResponse);
			clusterResponse = new ClusterAPIResponse.Builder()
					.requestURI(uriInfo.getRequestUri())
					.outputPayload( new OutputPayload.Builder()
									.resource(resourceResponse)
									.build())
					.resource(resourceResponse)
					.message(apiResponseMessage)
					.returnCode( Response.Status.OK.getStatusCode())
					.build();
			return clusterResponse;
		}
		catch (ClusterManagerException e)
		{
			throw ManagerApiResponseBuilder.try_buildMeaningfulException(e);
		}
		catch (IOException ioe)
		{
			throw new ManagementApiException(ioe.getMessage());
		}
		catch (ResourceException re)
		{
			throw new ManagementApiException(re.getMessage());
		}
		catch (ClusterManagerRollbackException cmre)
		{
			throw new ManagementApiException(cmre.getMessage());
		}
	}
	
	
	/**
	 * Wrapper for POST REST API.   Allows a GET request to send a pseudo POST to this API.
	 * 
	 * @param compositeServiceName - string name of the composite service to send command to
	 * @param serviceName - string name of the service to send command to
	 * @param sourceName - string name of the node to send command to
	 * @param command - string command to send to the service
	 */

	@GET
	@Path("{compositeServiceName}/{serviceName}/{sourceName}/{command}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
	public ClusterAPIResponse get_postCommandTo_service_node_datasource(
			@PathParam("compositeServiceName") String compositeServiceName,
			@PathParam("serviceName") String serviceName, 
			@PathParam("sourceName") String sourceName, 
			@PathParam("command") String command)
	{
		return postCommandTo_service_node_datasource(compositeServiceName, serviceName, sourceName, command);
	}
	

	/**
	 * POST REST API.   Allows a POST request to send a command to this API. Ex: curl -X POST http://localhost:10001/api/cluster/control/cs-composite/svc1/ext_extractor/offline
	 * 
	 * @param compositeServiceName - string name of the composite service to send command to
	 * @param serviceName - string name of the service to send command to
	 * @param sourceName - string name of the node to send command to
	 * @param command - string command to send to the service
	 */
	@POST
	@Path("{compositeServiceName}/{serviceName}/{sourceName}/{command}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
	public ClusterAPIResponse postCommandTo_service_node_datasource(
			@PathParam("compositeServiceName") String compositeServiceName,
			@PathParam("serviceName") String serviceName, 
			@PathParam("sourceName") String sourceName, 
			@PathParam("command") String command)
	{
		Resource resourceResponse = null;
		String[] commandQualifier =  {compositeServiceName, serviceName, sourceName};
		ManagerClient managerClient = new ManagerClient(ManagerApiBridge.INSTANCE);
		ClusterAPIResponse clusterResponse = new ClusterAPIResponse();

		try
		{			
			ManagerClient.COMMAND managerCommand = ManagerClient.COMMAND.fromString(command);
			String managerResponse = managerClient.executeCommandOnManager(compositeServiceName, serviceName, sourceName, managerCommand);
			resourceResponse = ManagerApiBridge.INSTANCE.Cluster().getResourceForElement(commandQualifier);
			String apiResponseMessage = ManagerApiResponseBuilder.getAPIResponseMessage_for_control(commandQualifier, managerCommand, managerResponse, resourceResponse);
			clusterResponse = new ClusterAPIResponse.Builder()
					.requestURI(uriInfo.getRequestUri())
					.outputPayload( new OutputPayload.Builder()
									.resource(resourceResponse)
									.build())
					.resource(resourceResponse)
					.message(apiResponseMessage)
					.returnCode( Response.Status.OK.getStatusCode())
					.build();
			return clusterResponse;
		}
		catch (ClusterManagerException e)
		{
			throw ManagerApiResponseBuilder.try_buildMeaningfulException(e);
		}
		catch (IOException ioe)
		{
			throw new ManagementApiException(ioe.getMessage());
		}
		catch (ResourceException re)
		{
			throw new ManagementApiException(re.getMessage());
		}
		catch (ClusterManagerRollbackException cmre)
		{
			throw new ManagementApiException(cmre.getMessage());
		}
		
	}


}
