/*
 * Carries the result of a REST request: an HTTP status, a command status, an optional message, the
 * request and response URIs, an output payload, and a data source state or data service state.
 * Instances come from the constructors or from the nested Builder. The Builder's resource method
 * and the three-argument constructor route a Resource into dataSourceState or serviceState by its
 * runtime type. getMessage fills a missing message from the HTTP reason phrase, and render
 * produces text that includes state contents only when the command status is 0. Jackson
 * annotations serialize non-null properties in alphabetical order and ignore unknown input
 * properties.
 */
package com.soltavex.tungsten.manager.service;

import com.soltavex.tungsten.cluster.manager.DataServiceState;
import com.soltavex.tungsten.cluster.manager.DataSourceState;
import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.exception.ResourceException;
import com.soltavex.tungsten.manager.api.OutputPayload;

import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;

import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Standard response object for HTTP/REST requests.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ClusterAPIResponse implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * -1 marks the value as unset in the no-argument constructor; getMessage skips the
     * reason-phrase lookup only for -1.
     */
    private int               httpStatus;
    /**
     * 0 is the value render treats as success; the Builder never sets this field, so built
     * responses keep the int default 0.
     */
    @JsonIgnore
    private int               commandStatus;
    private String            message;

    // TODO review prior fields
    protected URI             requestURI       = null;
    protected Object          inputObject      = null;
    protected URI             responseURI      = null;
    protected OutputPayload   outputPayload    = null;

    /**
     * Recomputed from outputPayload on every getter call and set nowhere else.
     */
    private Class<?>          outputPayloadClass = null;
    private DataServiceState  serviceState       = null;
    private DataSourceState   dataSourceState    = null;

    /**
     * Common and QOS API Response object.
     * 
     **/
    public ClusterAPIResponse()
    {
        this.httpStatus = -1;
        this.commandStatus = -1;
        this.message = null;
    }

    /**
     * Leaves httpStatus and commandStatus at the int default 0, not -1, so getMessage looks up
     * code 0, finds no standard status and leaves message null, while render treats the command as
     * successful.
     */
    public ClusterAPIResponse(URI requestURI)
    {
        this.requestURI = requestURI;
    }

    /**
     * returnCode must have been called on the builder, since its Integer is unboxed into the int
     * field here and a null throws NullPointerException.
     */
    private ClusterAPIResponse(Builder builder)
    {
        this.requestURI = builder.requestURI;
        this.inputObject = builder.inputObject;
        this.responseURI = builder.responseURI;
        this.httpStatus = builder.httpStatus;
        this.message = builder.message;
        this.outputPayload = builder.outputPayload;
        this.serviceState = builder.serviceState;
        this.dataSourceState = builder.dataSourceState;
    }

    /**
     * Creates a new <code>ClusterAPIResponse</code> object
     * 
     * @throws ResourceException
     */
    public ClusterAPIResponse(int httpStatus, int commandStatus,
            Resource resource) throws ResourceException
    {
        this.httpStatus = httpStatus;
        this.commandStatus = commandStatus;
        this.serviceState = null;
        this.dataSourceState = null;

        // DataSourceState is tested first, so an object of both types goes only into
        // dataSourceState; a null resource leaves both fields null, and any other type throws
        // ResourceException.
        if (resource != null)
        {
            if ((Object) resource instanceof DataSourceState)
                dataSourceState = (DataSourceState) (Object) resource;
            else if (resource instanceof DataServiceState)
                serviceState = (DataServiceState) resource;
            else
                throw new ResourceException(String.format(
                        "Unsupported resource type: %s", ((Object) resource)
                                .getClass().getName()));
        }
    }

    public Class<?> getOutputPayloadClass()
    {
        // Refreshes the cached field on each call, so a replaced or cleared payload shows up at
        // once.
        outputPayloadClass = outputPayload == null ? null : outputPayload
                .getClass();
        return outputPayloadClass;
    }

    /**
     * Returns the message value.
     * 
     * @return Returns the message.
     */
    public String getMessage()
    {
        // Fills message from the standard reason phrase, e.g. 404 gives "Not Found", and stores
        // it; an unlisted code such as 0 or 599 leaves it null, so the lookup is tried again on
        // the next call.
        if (this.message == null && this.httpStatus != -1)
        {
            Response.Status status = Response.Status
                    .fromStatusCode(this.httpStatus);
            this.message = status != null ? status.getReasonPhrase() : null;
        }

        return message;
    }

    /**
     * Sets the message value.
     * 
     * @param message The message to set.
     */
    public void setMessage(String message)
    {
        this.message = message;
    }

    public URI getRequestURI()
    {
        return requestURI;
    }

    public void setRequestURI(URI requestURI)
    {
        this.requestURI = requestURI;
    }

    public Object getInputObject()
    {
        return inputObject;
    }

    public void setInputObject(Object inputObject)
    {
        this.inputObject = inputObject;
    }

    public URI getResponseURI()
    {
        return responseURI;
    }

    public void setResponseURI(URI responseURI)
    {
        this.responseURI = responseURI;
    }

    public OutputPayload getOutputPayload()
    {
        return outputPayload;
    }

    public void setOutputPayload(OutputPayload outputPayload)
    {
        this.outputPayload = outputPayload;
    }

    /**
     * Returns the httpStatus value.
     * 
     * @return Returns the httpStatus.
     */
    public int getHttpStatus()
    {
        return httpStatus;
    }

    /**
     * Sets the httpStatus value.
     * 
     * @param httpStatus The httpStatus to set.
     */
    public void setHttpStatus(int httpStatus)
    {
        this.httpStatus = httpStatus;
    }

    /**
     * Returns the commandStatus value.
     * 
     * @return Returns the commandStatus.
     */
    public int getCommandStatus()
    {
        return commandStatus;
    }

    /**
     * Sets the commandStatus value.
     * 
     * @param commandStatus The commandStatus to set.
     */
    public void setCommandStatus(int commandStatus)
    {
        this.commandStatus = commandStatus;
    }

    /**
     * Returns the serviceState value.
     * 
     * @return Returns the serviceState.
     */
    public DataServiceState getServiceState()
    {
        return serviceState;
    }

    /**
     * Sets the serviceState value.
     * 
     * @param serviceState The serviceState to set.
     */
    public void setServiceState(DataServiceState serviceState)
    {
        this.serviceState = serviceState;
    }

    public DataSourceState getDataSourceState()
    {
        return dataSourceState;
    }

    public void setDataSourceState(DataSourceState dataSourceState)
    {
        this.dataSourceState = dataSourceState;
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Uses the short form, which names the state type without its JSON.
        return render(false);
    }

    /**
     * Renders the class using a data structure method. Set this to true to show
     * more information about the actual data service contents. This rendering
     * calls toJSON on the data source or data service state.
     * 
     * @param detailed
     */
    public String render(boolean detailed)
    {
        // Example: render(false) with status 200, command status 0, message "OK" and a service
        // state gives "HTTP Status: 200, Command Status: 0\nMessage: OK\nCONTENTS:DATA SERVICE\n".
        StringBuilder builder = new StringBuilder();

        // Basic response information: HTTP Status, Command Status OK or ERROR,
        // and message (optional)
        builder.append(String.format(
                "HTTP Status: %d, Command Status: %d\n",
                this.httpStatus, this.commandStatus));
        // Reads the field rather than calling getMessage, so a reason phrase appears here only if
        // getMessage has already run.
        if (this.message != null)
        {
            builder.append(String.format("Message: %s\n",
                    this.message));
        }

        // Add content if the result was ok.
        if (this.commandStatus == 0)
        {
            // Reached only for command status 0; a toJSON failure is caught below and its text is
            // appended without a trailing newline.
            try
            {
                // When both states are set, which the Builder allows, only the data source is
                // shown.
                if (dataSourceState != null)
                {
                    if (detailed)
                        builder.append(String.format("CONTENTS:\n%s\n",
                                dataSourceState.toJSON()));
                    else
                        builder.append("CONTENTS:DATA SOURCE\n");
                }
                else if (serviceState != null)
                {
                    if (detailed)
                        builder.append(String.format("CONTENTS:\n%s\n",
                                serviceState.toJSON()));
                    else
                        builder.append("CONTENTS:DATA SERVICE\n");
                }
            }
            catch (Exception e)
            {
                // Eat any potential rendering exceptions. This just means the
                // contents could not be provided.
                builder.append(String.format(
                        "CONTENTS: NOT AVAILABLE DUE TO EXCEPTION: %s", e));
            }
        }

        return builder.toString();
    }

    /**
     * Collects values through chained setters and passes itself to the private constructor; it has
     * no command status setter.
     */
    static public class Builder
    {
        private URI              requestURI    = null;
        private Object           inputObject   = null;
        private URI              responseURI   = null;
        private Integer          httpStatus    = null;
        private String           message       = null;
        private OutputPayload    outputPayload = null;
        private DataServiceState serviceState  = null;
        private DataSourceState  dataSourceState = null;

        public Builder requestURI(URI requestURI)
        {
            this.requestURI = requestURI;
            return this;
        }

        public Builder inputObject(Object inputObject)
        {
            this.inputObject = inputObject;
            return this;
        }

        public Builder responseURI(URI responseURI)
        {
            this.responseURI = responseURI;
            return this;
        }

        /**
         * Sets the HTTP status despite its name; if it is never called, build fails while
         * unboxing.
         */
        public Builder returnCode(Integer returnCode)
        {
            this.httpStatus = returnCode;
            return this;
        }

        public Builder message(String returnMessage)
        {
            this.message = returnMessage;
            return this;
        }

        public Builder outputPayload(OutputPayload outputPayload)
        {
            this.outputPayload = outputPayload;
            return this;
        }

        /**
         * Routes like the three-argument constructor, but each call sets only one field, so a data
         * source followed by a data service keeps both, while a second call of the same type
         * replaces the earlier value; null is ignored.
         */
        public Builder resource(Resource resource) throws ResourceException
        {
            if (resource != null)
            {
                if ((Object) resource instanceof DataSourceState)
                    this.dataSourceState  = (DataSourceState) (Object) resource;
                else if (resource instanceof DataServiceState)
                    this.serviceState = (DataServiceState) resource;
                else
                    throw new ResourceException(MessageFormat.format(
                            "Unsupported resource type: {0}", ((Object) resource)
                                    .getClass().getName()));
            }

            return this;
        }

        public ClusterAPIResponse build()
        {
            // Each call creates a new response from the builder's current values, so one builder
            // can produce several responses.
            return new ClusterAPIResponse(this);
        }// build
    }// class
}
