/*
 * Turns an HTTP status and an optional message into a JAX-RS WebApplicationException whose
 * response body is a ClusterAPIResponse holding the same status code and message. Each instance
 * logs that body as JSON at warn level when it is built. getMessage and setMessage both work on
 * the message inside the stored entity, so the exception text and the text sent to the client stay
 * the same.
 */
package com.soltavex.tungsten.manager.api;

import com.soltavex.tungsten.manager.service.ClusterAPIResponse;

import java.text.MessageFormat;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

public class ManagementApiException 
extends WebApplicationException {
	Logger log = Logger.getLogger(ManagementApiException.class);
	
	private static final long serialVersionUID = 1L;

	/**
	 * create a ManagementApiException with a Response Status and an error
	 * message
	 * 
	 * @param status
	 * @param errorMessage
	 */
	public ManagementApiException(Response.Status status, String errorMessage) {
        // The status code goes both into the HTTP status and into the body's returnCode.
        super(Response.status(status)
                .entity(new ClusterAPIResponse.Builder()
                		.returnCode(status.getStatusCode())
                		.message(errorMessage)
                		.build())
                .build());
        
		// A second ClusterAPIResponse with the same values is built only to be serialised for the
		// log line, since nothing may run before the super call.
		log.warn(MessageFormat.format("Response: ManagementApiException->{0}",
				ResourceHelper.toJSON(new ClusterAPIResponse.Builder()
				.returnCode(status.getStatusCode())
				.message(errorMessage)
				.build())));
	}

	/**
	 * create a ManagementApiException with a Response Status.
	 * 
	 * @param status
	 */
	public ManagementApiException(Response.Status status) {
		// The cast selects the (Status, String) constructor rather than the String one, so the
		// body carries a null message.
		this(status, (String) null);
	}
	
    /**
     * Create a ManagementApiException with INTERNAL SERVER ERROR as a response Status and 
     * an error message.
     * @param errorMessage
     */
    public ManagementApiException (String errorMessage) {
        super(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(new ClusterAPIResponse.Builder()
                		.returnCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())
                		.message(errorMessage)
                		.build())
                .build());
        
		log.warn(MessageFormat.format("Response: ManagementApiException->{0}",
				ResourceHelper.toJSON(new ClusterAPIResponse.Builder()
				.returnCode(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode())
				.message(errorMessage)
				.build())));
    }

	@Override
	public String getMessage() {
		
		// The entity is a ClusterAPIResponse for every constructor here; a null message is
		// formatted by MessageFormat as the text "null".
		ClusterAPIResponse apiResponse = (ClusterAPIResponse)getResponse().getEntity();
		String message = MessageFormat.format("{0}", apiResponse.getMessage());
		return message;
	}

	public void setMessage(String errorMessage) {
		ClusterAPIResponse apiResponse =  (ClusterAPIResponse)getResponse().getEntity();
		// Changes the entity held by the response, so the new text is what the client receives.
		apiResponse.setMessage(errorMessage)		;
	}
}
