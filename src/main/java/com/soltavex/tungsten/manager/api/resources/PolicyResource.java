/*
 * Exposes cluster policy over REST under the /policy path: a POST to {serviceName}/{policy}
 * changes the policy of a service, and a GET to {serviceName} reports it. Both handlers create a
 * ManagerClient on the shared ManagerApiBridge and call the manager. They then look up the service
 * resource through the bridge's cluster, build a message with ManagerApiResponseBuilder and wrap
 * everything in a ClusterAPIResponse with status OK. The POST handler parses the policy name,
 * reads the service state and checks prerequisites against it, applies the policy, and then reads
 * the state again. Both ClusterManagerException and ResourceException are rethrown as
 * ManagementApiException carrying the original message.
 */
package com.soltavex.tungsten.manager.api.resources;

import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.exception.ResourceException;
import com.soltavex.tungsten.manager.api.ManagementApiException;
import com.soltavex.tungsten.manager.api.ManagerApiBridge;
import com.soltavex.tungsten.manager.api.ManagerApiResponseBuilder;
import com.soltavex.tungsten.manager.api.ManagerClient;
import com.soltavex.tungsten.manager.api.OutputPayload;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.soltavex.tungsten.manager.service.ClusterAPIResponse;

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
 * Provides Cluster Policy Rest API. 
 *
 */

@Path("/policy")
public class PolicyResource
{
	/**
	 * Injected by the JAX-RS runtime; uriInfo supplies the request URI that is echoed back in each
	 * response.
	 */
	@Context UriInfo  uriInfo;
	@Context Request  request;
	
	/**
	 * POST policy change to a service
	 * 
	 * @param serviceName
	 * @param policy
	 * @return Cluster API response
	 */
	@POST
	@Path("{serviceName}/{policy}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
	public ClusterAPIResponse postCommandTo_service(
			@PathParam("serviceName") String serviceName,
			@PathParam("policy") String policy)
	{
		Resource resourceResponse = null;
		// One-element qualifier naming the target service, passed to the message builder to
		// identify what was changed.
		String[] commandQualifier =  {serviceName};
		// A new client is created for each request and wraps the shared bridge instance.
		ManagerClient managerClient = new ManagerClient(ManagerApiBridge.INSTANCE);
		ClusterAPIResponse clusterResponse = new ClusterAPIResponse();
		
		try
		{			
			ManagerClient.POLICY managerPolicy = ManagerClient.POLICY.fromString(policy);
			
			/*
			 * Check state of service for any guard flags
			 */
			Resource statusBefore = ManagerApiBridge.INSTANCE.Cluster().jls(new String[]{serviceName});
			// The check runs against the state read just before the change, so any guard it
			// enforces takes effect before setPolicyFromManager is called.
			ManagerApiResponseBuilder.checkRequestPrerequisitesFor_PolicyResource(statusBefore, managerPolicy);
			
			String managerResponse = managerClient.setPolicyFromManager(serviceName, managerPolicy.toString());
			// The state is read again after the change, so the payload and message describe the
			// service as it is once the new policy has been applied.
			resourceResponse = ManagerApiBridge.INSTANCE.Cluster().jls(new String[]{serviceName});
			
			String apiResponseMessage = ManagerApiResponseBuilder.getAPIResponseMessage_for_policy(commandQualifier, managerResponse, resourceResponse);
			// OutputPayload.Builder.resource accepts only a DataSourceState or DataServiceState;
			// any other resource type throws ResourceException, which the catch below turns into
			// ManagementApiException.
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
			throw new ManagementApiException(e.getMessage());
		}
		catch (ResourceException re)
		{
			throw new ManagementApiException(re.getMessage());
		}
	}
	
	/**
	 * GET policy from a specific service
	 * 
	 * @param serviceName
	 * @return Cluster API response
	 */
	@GET
	@Path("{serviceName}")
	@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_XML, MediaType.APPLICATION_XML})
	public ClusterAPIResponse postCommandTo_service(
			@PathParam("serviceName") String serviceName)
	{
		Resource resourceResponse = null;
		String[] commandQualifier =  {serviceName};
		ManagerClient managerClient = new ManagerClient(ManagerApiBridge.INSTANCE);
		ClusterAPIResponse clusterResponse = new ClusterAPIResponse();
		
		try
		{			
			// This handler has the same method name as the POST handler but takes one parameter.
			// It only reads the current policy and does not change it, and it looks the service up
			// with getResourceForElement instead of jls.
			String  managerResponse = managerClient.getPolicyFromManager(serviceName);
			resourceResponse = ManagerApiBridge.INSTANCE.Cluster().getResourceForElement(commandQualifier);
						
			String apiResponseMessage = ManagerApiResponseBuilder.getAPIResponseMessage_for_policy(commandQualifier, managerResponse, resourceResponse);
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
			// Unlike the prerequisite path above, this read-only handler can fail only from the
			// manager call, the lookup or the payload builder, and each failure reaches the client
			// as a ManagementApiException with the original message.
			throw new ManagementApiException(e.getMessage());
		}
		catch (ResourceException re)
		{
			throw new ManagementApiException(re.getMessage());
		}
		
	}
}
