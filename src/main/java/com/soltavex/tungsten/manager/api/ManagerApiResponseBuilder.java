/*
 * Static helpers used around cluster manager requests. They check a resource's state before a
 * policy or control command, dispatch to a response builder by resource class, and format the
 * reply text from a node path and the resource's state, role or policy mode. They also turn a
 * ClusterManagerException into a ManagementApiException. Failures are reported by throwing
 * ManagementApiException with an HTTP status, not through return values.
 */
package com.soltavex.tungsten.manager.api;

import com.soltavex.tungsten.cluster.manager.DataServiceState;
import com.soltavex.tungsten.cluster.manager.DataSourceState;
import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.manager.api.resources.ControlResource;
import com.soltavex.tungsten.manager.api.resources.PolicyResource;
import com.soltavex.tungsten.manager.core.ClusterManagerResponse;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;

import java.text.MessageFormat;

import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class ManagerApiResponseBuilder {
	@SuppressWarnings("unused")
	static Logger log = Logger.getLogger(ManagerApiResponseBuilder.class);
	
	public class ManagerApiResponse{
		public String message = null;
		public Response response = null;
	}

	/**
	 * Returns normally only when statusBefore is a DataServiceState whose policy mode differs from
	 * targetManagerPolicy.
	 */
	public static void checkRequestPrerequisitesFor_PolicyResource(Resource statusBefore,
			ManagerClient.POLICY targetManagerPolicy) {

		DataServiceState currentStatus = null;
		
		// A null statusBefore reaches the else branch, where its toString call raises
		// NullPointerException.
		if (statusBefore instanceof DataServiceState) {
			currentStatus = (DataServiceState) statusBefore;
								
			 // The mode goes through its string form so that fromString can map it to a POLICY
			 // constant, which is then compared by identity.
			 String _currentManagerPolicy = currentStatus.getPolicyManagerMode().toString();
			 ManagerClient.POLICY currentManagerPolicy = ManagerClient.POLICY.fromString(_currentManagerPolicy);
			
				
			// The requested policy is already the current one: report NOT_MODIFIED
			if (currentManagerPolicy == targetManagerPolicy) {
				throw new ManagementApiException(Response.Status.NOT_MODIFIED);

			}
		} else
			throw new ManagementApiException(Response.Status.INTERNAL_SERVER_ERROR,
					MessageFormat.format(
							"Cannot cast DataServiceState ; {0}", statusBefore
									.toString()));
	}
	
    /**
     * Accepts a DataServiceState or a DataSourceState; any other resource is rejected with a 500
     * ManagementApiException.
     */
    public static void checkRequestPrerequisitesFor_ControlResource(Resource statusBefore,
            ManagerClient.COMMAND managerCommand) {
        DataServiceState currentDataServiceState = null;
        DataSourceState currentDataSourceState = null;
        
        if (statusBefore instanceof DataServiceState) {
        	currentDataServiceState = (DataServiceState) statusBefore;
        } else if (statusBefore instanceof DataSourceState){
        	currentDataSourceState = (DataSourceState) statusBefore;        	
        } else throw new ManagementApiException(Response.Status.INTERNAL_SERVER_ERROR,
                MessageFormat.format(
                        "Cannot cast DataServiceState ; {0}", statusBefore
                                .toString()));
        
        // Not used right now
        if (currentDataSourceState != null)
            currentDataSourceState.getState();
        switch (managerCommand) {
            case online:
                
                break;

            default:
                break;
        }
        
    }

    /**
     * Dispatches to the response builder for the given resource class.
     * 
     * @param stateBefore
     * @param stateAfter
     * @return
     */
    public static ManagerApiResponse getResponseForResource(@SuppressWarnings("rawtypes") Class resourceClass, 
            Resource stateBefore, Resource stateAfter) {
        // Classes are compared by identity, so a subclass of either resource class falls through
        // to the 500 exception.
        if (resourceClass == ControlResource.class)
            return getResponsefor_ControlResource(stateBefore, stateAfter);
            else if (resourceClass == PolicyResource.class)
                return getResponseFor_PolicyResource(stateBefore, stateAfter);
        else throw new ManagementApiException(Response.Status.INTERNAL_SERVER_ERROR, 
                MessageFormat.format("Resource not imlemented in the class: {0}", resourceClass));
    }
    
    public static ManagerApiResponse getResponsefor_ControlResource(Resource stateBefore,
            Resource stateAfter) {
		return null;
	}

    public static ManagerApiResponse getResponseFor_PolicyResource(Resource stateBefore,
            Resource stateAfter) {
        return null;
    }
    
    /**
     * Serves both control and policy messages. A non-null managerCommand selects the control
     * branch and isForPolicy selects the policy branch. Having both set is rejected with 500, and
     * having neither returns null.
     */
    public static String getAPIResponseMessage_generic(String[] commandQualifier, ManagerClient.COMMAND managerCommand, 
            boolean isForPolicy,
            String managerResponse,
            Resource resource) {
        String apiResponseMessage = null;

        DataSource dataSource=null;
        DataServiceState dataServiceState=null;
        
        if (managerCommand != null && isForPolicy)
            throw new ManagementApiException(Response.Status.INTERNAL_SERVER_ERROR, "Invalid function call");
        
        String role = null;
        String state = null;
        String policyManagerMode = null;
        // The node path is built before the resource is inspected because every message branch
        // starts with it.
        String nodePath = ResourceHelper.BuildNodePathToTarget(commandQualifier);
        // A DataSource supplies role and state. A DataServiceState supplies state as the string
        // form of its data sources, plus its policy mode. Any other resource leaves all three
        // null, which MessageFormat prints as "null".
        if (resource instanceof DataSource) {
            dataSource = (DataSource) resource;
            role = dataSource.getRole();
            state = dataSource.getState().toString();
        } else if(resource instanceof DataServiceState){
            dataServiceState = (DataServiceState) resource;
            state = dataServiceState.getDataSources().toString();
            policyManagerMode = dataServiceState.getPolicyManagerMode().toString();
        }
        
        if (managerCommand != null) // ControlResource
            switch (managerCommand) {                
                case online:
                case offline:
                case shun:
                case shunned:
                case welcome:
                case recover:
                case fail:
                case failed:
                {
                    // With nodePath N and state S the message reads "N : state= S".
                    apiResponseMessage = MessageFormat.format("{0} : state= {1}",nodePath, state);
                    break;
                }
                case clearArchive :
                case setArchive :
                case backup :
                case restore :
                case heartbeat :
                {
                    // These commands pass the manager's own reply text through unchanged.
                    apiResponseMessage = managerResponse;
                    break;
                }
                case promote :
                    apiResponseMessage = MessageFormat.format("{0} : role= {1}",nodePath, role);
                    break;
                // Commands not listed here leave the message null.
                default:
                    // not implemented 
            }
        else if (isForPolicy) // PolicyResource
            apiResponseMessage = MessageFormat.format("{0} : policyManagerMode= {1}", nodePath, policyManagerMode);
        return apiResponseMessage;
    }
        
    public static String getAPIResponseMessage_for_control(String[] commandQualifier, ManagerClient.COMMAND managerCommand,
            String managerResponse, Resource resource) {
        // Fixes isForPolicy to false so the generic formatter can only take the command branch.
        return getAPIResponseMessage_generic(commandQualifier, managerCommand, false, managerResponse, resource);
    }

    public static String getAPIResponseMessage_for_policy(String[] commandQualifier,
            String managerResponse, Resource resource) {
        // Passes a null command so the both-set check cannot fire and the policy branch is used.
        return getAPIResponseMessage_generic(commandQualifier, null, true, managerResponse, resource);
    }

    
    /**
     * Parse the ClusterManagerException class to make a message out of the cause of the exception
     * @param cme
     * @return
     */
    public static ManagementApiException try_buildMeaningfulException(ClusterManagerException cme) {
        // This is the default result: a 500 carrying the outer message, kept whenever the deeper
        // message cannot be reached.
        ManagementApiException mae = new ManagementApiException(
                Response.Status.INTERNAL_SERVER_ERROR,
                cme.getMessage());

        try {
            String originalExceptionMessage = null;   
            // The chain runs from the cause to its request status, then the first failed response,
            // then the cause of that response's exception's cause. Any ClassCastException,
            // NullPointerException or empty list along the way is swallowed below and leaves the
            // 500 default.
            ClusterManagerException nestedException = (ClusterManagerException)cme.getCause();   
            originalExceptionMessage = ((ClusterManagerResponse)(nestedException.getRequestStatus().getFailedResponses().get(0)))
                    .getException().getCause().getCause().getMessage();
            if (originalExceptionMessage != null)
                originalExceptionMessage = originalExceptionMessage.replace("\n", ""); // getting rid of the "\n"
            // Building this second exception logs a second warning, and a null message still gives
            // a 400 with a null body message.
            mae = new ManagementApiException(Response.Status.BAD_REQUEST, originalExceptionMessage);
        } catch (Exception e) {}
        
        return mae;
    }
}
