/*
 * Serves cluster management requests over the JDK's built-in HTTP server. handle turns each
 * exchange into a ClusterAPICommand built from the root context. It then routes GET to a
 * dispatcher that reads status, changes data service or data source states, or reads and sets the
 * policy mode through the shared ClusterManagementHelper. Every answer goes through sendResponse,
 * which wraps a resource, a command status and an optional message in a ClusterAPIResponse and
 * writes it as JSON. PUT is answered with not found, and every other method gets 405 with no body;
 * failures inside handleGET are logged and reported as 404 with the exception text.
 */
package com.soltavex.tungsten.manager.service;

import com.soltavex.tungsten.cluster.manager.ClusterManagementHelper;
import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.cluster.resource.ResourceState;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.exception.ResourceException;
import com.soltavex.tungsten.manager.exception.ClusterManagerException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import org.apache.log4j.Logger;

/**
 * Registered by ClusterHTTPService under "/manager"; one instance serves every request on that
 * context and shares the helper given at construction.
 */
public class ClusterHTTPHandler implements HttpHandler
{
    private static Logger                 logger       = Logger.getLogger(ClusterHTTPHandler.class);
    /**
     * Helper through which every command is carried out; it is set by the constructor and never
     * replaced here.
     */
    private ClusterManagementHelper       cluster      = null;
    /**
     * Passed to every ClusterAPICommand so the command can be read relative to it; setRootContext
     * changes it only for requests parsed afterwards.
     */
    private String                        rootContext  = null;

    /**
     * Only read by isCommandVerb; the entries are lower case and must match exactly.
     */
    public static final String[]          commandVerbs = { "online", "offline", "shunned", "failed", "backup", "recover","promote"};

    /**
     * Command-level status placed in the JSON wrapper, separate from the HTTP code: COMMAND_OK
     * goes with 200, COMMAND_FAILED with every 404.
     */
    public static final int               COMMAND_OK         = 0;
    public static final int               COMMAND_FAILED     = 1;
    
    public ClusterHTTPHandler(String rootContext, ClusterManagementHelper cluster)
    {
        this.rootContext = rootContext;
        this.cluster = cluster;
        // The flag is set on the helper instance passed in, not on a copy, so any other code
        // holding the same helper sees forceMode as true from here on.
        cluster.forceMode = true;
    }

    /**
     * Builds the command first, then lets the method-specific handler write the response; only GET
     * and PUT write one themselves, and everything else is answered here after dispatch.
     */
    public void handle(HttpExchange exchange) throws IOException
    {
        String requestMethod = exchange.getRequestMethod();
        // The raw body stream is handed to the command unless debug logging replaces it below.
        InputStream is = exchange.getRequestBody();
        String requestURI = exchange.getRequestURI().toASCIIString();
        if (logger.isDebugEnabled())
        {
            logger.debug("Request method: " + requestMethod);
            logger.debug("Request URI: " + requestURI);
            // Logging the body consumes the request stream, so the text read is wrapped in a new
            // in-memory stream and that copy is what the command receives; with debug off the
            // original stream is passed on unread.
            String body = readRequestBody(is);
            logger.debug(body);
            is = new ByteArrayInputStream(body.getBytes());
        }

        // The command is built for every method, including those later rejected with 405, so a
        // parsing failure here propagates out of handle before any method check.
        ClusterAPICommand command = new ClusterAPICommand(getRootContext(),
                requestMethod, exchange.getRequestURI(),
                is);

        if (requestMethod.equals("GET"))
        {
            handleGET(exchange, command);
        }
        else if (requestMethod.equals("PUT"))
        {
            handlePUT(exchange, command);
        }
        else if (requestMethod.equals("POST"))
        {
            // handlePOST writes nothing, so the 405 below is what a POST client receives.
            handlePOST(exchange);
        }
        else if (requestMethod.equals("DELETE"))
        {
            handleDELETE(exchange);
        }
        // GET and PUT have already sent a response and must not reach this. POST, DELETE and any
        // other method such as HEAD get 405, and -1 means no body. Nothing was written to the
        // response stream, so the exchange is closed explicitly.
        if (!requestMethod.equals("GET") && !requestMethod.equals("PUT"))
        {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
            exchange.close();
        }
    }

    /**
     * Reads line by line with the platform default charset and appends "\n" after each line. So
     * "\r\n" becomes "\n", a final line without a newline gains one, and an empty body yields "".
     */
    private String readRequestBody(InputStream is) throws IOException
    {
        // The reader wraps the caller's stream, so the stream is left at its end after this call.
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        String line = null;
        StringBuilder request = new StringBuilder();

        while ((line = reader.readLine()) != null)
            request.append(line).append("\n");
        return request.toString();
    }

    /**
     * Resolves the command category and qualifiers into a helper call; message holds the helper's
     * text reply and response the resource reported back. A non-null response yields 200; a null
     * response, an unknown verb or any exception yields 404.
     */
    private void handleGET(HttpExchange exchange, ClusterAPICommand command)
    {
        Resource response = null;
        String message = null;
        
        try
        {
            // Only status, control and policy do work; any other category falls to default and
            // leaves response null.
            switch (command.getCommandCategory())
            {
                case status :
                {
                    // Qualifiers go straight to jls, and a null result from jls is answered as not
                    // found below.
                    response = cluster.jls(command.getCommandQualifiers());
                    break;
                }
    
                case control :
                {
                    String[] qualifiers = command.getCommandQualifiers();
    
                    // Two qualifiers mean service name then verb. For example ["east","offline"]
                    // checks whether "east" is composite and calls compositeClusterOffline or the
                    // dispatch manager's clusterOffline.
                    if (qualifiers.length == 2) // data service-level states
                    {
                        String dataServiceName = qualifiers[0];
                        String commandVerb = qualifiers[1];
    
                        if (commandVerb.equals("online")) // Data Service Online
                        {
                            // The static composite check picks the composite helper method or the
                            // physical dispatch manager method; the same split is repeated for
                            // each verb.
                            if (ClusterManagementHelper
                                    .clusterIsCompositeDataService(dataServiceName))
                                message = cluster
                                        .compositeClusterOnline(dataServiceName);
                            else
                                message = cluster.getDispatchMgr()
                                        .clusterOnline(dataServiceName);
                        }
                        else if (commandVerb.equals("offline")) // Data Service
                        // Offline
                        {
                            if (ClusterManagementHelper
                                    .clusterIsCompositeDataService(dataServiceName))
                                message = cluster
                                        .compositeClusterOffline(dataServiceName);
                            else
                                message = cluster.getDispatchMgr()
                                        .clusterOffline(dataServiceName);
                        }
                        else if (commandVerb.equals("shun")) // Data Service
                        // Shun
                        {
                            if (ClusterManagementHelper
                                    .clusterIsCompositeDataService(dataServiceName))
                                message = cluster.compositeClusterShun(
                                        dataServiceName, "MANUALLY-SHUNNED");
                            else
                                cluster.getDispatchMgr().clusterShun(
                                        dataServiceName, dataServiceName,
                                        "MANUALLY-SHUNNED", true);
                        }
                        else if (commandVerb.equals("welcome")) // Data Service
                        // Welcome
                        {
                            if (ClusterManagementHelper
                                    .clusterIsCompositeDataService(dataServiceName))
                                message = cluster
                                        .compositeClusterWelcome(dataServiceName);
                            else
                                message = cluster.getDispatchMgr()
                                        .clusterWelcome(dataServiceName, true,
                                                true);
                        }
                        else if (commandVerb.equals("recover")) // DataService
                        // Recover
                        {
                            // Service-level recover passes null for both extra composite arguments
                            // and false on the physical path.
                            if (ClusterManagementHelper
                                    .clusterIsCompositeDataService(dataServiceName))
                                message = cluster.compositeDataServiceRecover(
                                        dataServiceName, null, null);
                            else
                                message = cluster.getDispatchMgr()
                                        .physicalDataServiceRecover(
                                                dataServiceName, false);
                        }
                        else
                            throw new ClusterManagerException(
                                    "Invalid commmand");
                        // This runs only after the verb's call returned, so the reply carries the
                        // service status as it is after the change. An unrecognised verb throws
                        // before this and becomes a 404.
                        response = cluster.jls(new String[]{dataServiceName});
                    }
    
                    // dataSourceState
                    else if (qualifiers.length >= 3) // qualifiers.length == 3
                                                     // ||
                                                     // qualifiers.length == 4
                    {
                        // Qualifier counts other than three or four do not assign these names.
                        String dataServiceName = null;
                        String dataSourceName = null;
                        String commandVerb = null;
    
                        // Three qualifiers give service, source, verb, for example
                        // ["east","db1","online"].
                        if (qualifiers.length == 3) // No composite nesting
                        {
                            dataServiceName = qualifiers[0];
                            dataSourceName = qualifiers[1];
                            commandVerb = qualifiers[2];
                        }
                        
                        else if (qualifiers.length == 4) // composite nesting
                        {
                            // With four qualifiers the first names an enclosing composite service
                            // that is only checked and then dropped. For example
                            // ["global","east","db1","offline"] requires "global" to be composite
                            // and then acts on east/db1.
                            if (!ClusterManagementHelper
                                    .clusterIsCompositeDataService(qualifiers[0]))
                                throw new ResourceException(String.format(
                                        "Malformed command: '%s' must be a composite service",
                                        qualifiers[0]));
    
                            dataServiceName = qualifiers[1];
                            dataSourceName = qualifiers[2];
                            commandVerb = qualifiers[3];
                        }
                        
                        // Computed once for the inner service and reused by every verb below
                        // except recover, which repeats the check.
                        boolean isComposite = ClusterManagementHelper
                                .clusterIsCompositeDataService(dataServiceName);
                        
                        // Process the command
                        
                        if (commandVerb.equals("online"))
                        {
                            if (isComposite)
                                message = cluster
                                        .compositeDataSourceOnline(
                                                dataServiceName, dataSourceName,
                                                true);
                            else
                                message = cluster.getDispatchMgr()
                                        .dataSourceOnline(dataServiceName,
                                                dataServiceName, dataSourceName,
                                                true);
                        }
                        else if (commandVerb.equals("offline"))
                        {
                            if (isComposite)
                                message = cluster.compositeDataSourceOffline(
                                        dataServiceName, dataSourceName, true,
                                        null);
                            else
                                message = cluster.getDispatchMgr()
                                        .dataSourceOffline(dataServiceName,
                                                dataServiceName, dataSourceName,
                                                true);
                        }
                        else if (commandVerb.equals("failed")
                                || commandVerb.equals("fail"))
                        {
                            // Accepts both "failed" and "fail", recording the reason
                            // "MANUALLY-FAILED".
                            if (isComposite)
                                message = cluster.compositeDataSourceFail(
                                        dataServiceName, dataSourceName,
                                        "MANUALLY-FAILED", true);
                            else
                                message = cluster.getDispatchMgr()
                                        .dataSourceFail(dataServiceName,
                                                dataServiceName, dataSourceName,
                                                "MANUALLY-FAILED", true);
                        }
    
                        else if (commandVerb.equals("welcome"))
                        {
                            if (isComposite)
                                message = cluster.compositeDataSourceWelcome(
                                        dataServiceName, dataSourceName, false,
                                        true);
                            else
                                message = cluster.getDispatchMgr()
                                        .dataSourceWelcome(dataServiceName,
                                                dataServiceName, dataSourceName,
                                                true, true);
                        }
                        else if (commandVerb.equals("shunned")
                                || commandVerb.equals("shun"))
                        {
                            // Accepts both "shunned" and "shun"; the composite path passes an
                            // empty string where the physical path passes "NONE".
                            if (isComposite)
                                message = cluster.compositeDataSourceShun(
                                        dataServiceName, dataSourceName,
                                        "MANUALLY-SHUNNED", "", true);
                            else
                                message = cluster.getDispatchMgr()
                                        .dataSourceShun(dataServiceName,
                                                dataServiceName, dataSourceName,
                                                "MANUALLY-SHUNNED", "NONE",
                                                true);
                        }
                        else if (commandVerb.equals("promote"))
                        {
                            // Issue a switch operation.
                            
                            TungstenProperties primaryDs = cluster.dataServiceGetPrimary(dataServiceName, false, true, false);
                            // Promote becomes a failover when the current primary's "state"
                            // property equals the FAILED state name, and an ordinary switch
                            // otherwise. For example a primary in state FAILED makes isFailover
                            // true.
                            boolean isFailover = false;
                            if (primaryDs.getString("state").equals(ResourceState.FAILED.toString()))
                            	isFailover = true;
                            
                            if (isComposite)
                                message = cluster.switchCompositeMaster(
                                        dataServiceName, dataSourceName, isFailover);
                            else
                                message = cluster.getDispatchMgr().switchPrimary(
                                        dataServiceName, dataSourceName, isFailover);                            
                        }
                        else if (commandVerb.equals("recover"))
                        {
                            // Physical sources are recovered directly; composite ones go through
                            // compositeDataServiceRecover with the source name.
                            if (!ClusterManagementHelper
                                    .clusterIsCompositeDataService(dataServiceName))
                            {
                                    try
                                    {
                                        message = cluster.getDispatchMgr()
                                            .dataSourceRecover(
                                                    dataServiceName,
                                                    dataServiceName,
                                                    dataSourceName, false,
                                                    false);
                                    }
                                    catch (Exception e)
                                    {
    //
    // If recovering a slave failed, automatically try a restore.
    //
                                        if ((e.getLocalizedMessage() != null)
                                                && e.getLocalizedMessage()
                                                        .contains("restore"))
                                        {
                                            // The warning names the source by its fully qualified
                                            // name so the fallback shows in the log.
                                            logger.warn(String
                                                    .format("RECOVERY OF '%s' FAILED, ATTEMPTING RESTORE...",
                                                            ClusterManagementHelper
                                                                    .dataSourceFQN(
                                                                            dataServiceName,
                                                                            dataSourceName)));
    
                                            message = cluster.getDispatchMgr()
                                                    .dataSourceRestore(
                                                            dataServiceName,
                                                            dataSourceName);
                                        }
                                        else
                                        {
                                            throw e;
                                        }
                                    }
                            }
                            else
                            {
                                cluster.compositeDataServiceRecover(
                                        dataServiceName, dataSourceName, null);
                            }
                        }
                        else if (commandVerb.equals("restore"))
                        {
                            // Restore is refused for composite services with a ResourceException,
                            // which the outer catch turns into a 404 carrying this text.
                            if (!isComposite)
                            {
                                message = cluster.getDispatchMgr()
                                        .dataSourceRestore(dataServiceName,
                                                dataSourceName);
                            }
                            else
                            {
                                throw new ResourceException(
                                        String.format(
                                                "'%s' is a composite data source. Only physical data sources can be restored.",
                                                ClusterManagementHelper
                                                        .dataSourceFQN(
                                                                dataServiceName,
                                                                dataSourceName)));
                            }
                        }
                        else if (commandVerb.equals("backup"))
                        {

                            // Backup follows the same rule as restore: physical sources only.
                            if (!isComposite)
                            {
                                message = cluster.getDispatchMgr()
                                        .dataSourceBackup(dataServiceName,
                                                dataSourceName);
                            }
                            else
                            {
                                throw new ResourceException(
                                        String.format(
                                                "'%s' is a composite data source. Only physical data sources can be backed up.",
                                                ClusterManagementHelper
                                                        .dataSourceFQN(
                                                                dataServiceName,
                                                                dataSourceName)));
                            }

                        }
                        else
                            throw new ClusterManagerException(
                                    "Invalid commmand");
                        // The reply reports the single data source just acted on rather than the
                        // whole service.
                        response = cluster.jls(new String[]{dataServiceName, dataSourceName});
                    }
                    
                    break;
                }
                case policy:
                {
                	// One qualifier reads the service's policy mode; two set it, with the second
                	// qualifier passed unchanged as the mode name; any other count is an invalid
                	// command.
                	String[] qualifiers = command.getCommandQualifiers();
                	
                	if (qualifiers.length == 1) // GET the policy mode of this service
                	{
                		String dataServiceName = qualifiers[0];
                		message = cluster
                                .getDispatchMgr()
                                .policyManagerGetMode(dataServiceName);
                		response = cluster.jls(new String[]{dataServiceName});
                	}
                	else if (qualifiers.length == 2) // SET the policy mode of this service
                	{
                		String dataServiceName = qualifiers[0];
                		String commandVerb = qualifiers[1];
                		message = cluster
                                .getDispatchMgr()
                                .policyManagerSetMode(dataServiceName,
                                        commandVerb);
                		response = cluster.jls(new String[]{dataServiceName});
                	}
                	else
                		throw new ClusterManagerException("Invalid commmand");
                	
                	break;
                }
                // Unhandled categories leave response null, so they are answered as not found.
                default :
                {
                    break;
                }
            } // switch (command.getCommandCategory())

            // set the response header and body, if any
            exchange.getResponseHeaders().add("Content-Type",
                    "application/json");

            // The header added above is set again in sendResponse, which replaces it rather than
            // adding a second value.
            if (response != null)
                sendResponse(exchange, HttpURLConnection.HTTP_OK, COMMAND_OK, response, message);
            else 
            {
                // No response was produced for this request
                message = "Requested item not found";
                // Also reached by control commands with one qualifier or more than four, since no
                // branch sets response for them.
                sendResponse(exchange, HttpURLConnection.HTTP_NOT_FOUND, COMMAND_FAILED, null, message);
            }         
        }
        catch (Exception e)
        {
            // The exception's toString, class name included, becomes the message returned to the
            // client.
            message = String
                    .format("Encountered an exception while processing request: %s",
                            e);

            logger.warn(message, e);
            // Sending may fail again, for example if headers were already sent before the first
            // failure; that is only logged, and the exchange is left as is.
            try
            {
                sendResponse(exchange, HttpURLConnection.HTTP_NOT_FOUND, COMMAND_FAILED, null, message);
            }
            catch (Exception e2)
            {
              logger.warn("Could not send a response: " + e2, e2);
            }
        }

    }
    
    /**
     * Wraps the resource, HTTP code and command status, serialises the wrapper to JSON, and writes
     * it with an exact Content-Length; callers must call it at most once per exchange, since
     * headers can be sent only once.
     */
    private void sendResponse(HttpExchange exchange, int httpResponseCode, int commandStatus, Resource response, String message) throws Exception
    {
    	ClusterAPIResponse responseWrapper = new ClusterAPIResponse(
                httpResponseCode, commandStatus, response);
    	
    	// A null message leaves the wrapper's message as its constructor set it.
    	if (message != null)
    		responseWrapper.setMessage(message);
    	
        if (logger.isDebugEnabled())
            logger.debug(responseWrapper.toString());

        String wrappedResponse = ClusterManagementHelper
                .objToJSON(responseWrapper);
        // The length is taken from the encoded bytes, not the character count, so non-ASCII text
        // is counted correctly in the platform default charset.
        byte[] responseBytes = wrappedResponse.getBytes();

        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // A positive length fixes Content-Length, so exactly this many bytes must follow.
        exchange.sendResponseHeaders(httpResponseCode, responseBytes.length);
        
        OutputStream os = exchange.getResponseBody();
        os.write(responseBytes);
        os.flush();
        // Closing the response body stream completes the exchange, so no separate exchange.close()
        // is needed on this path.
        os.close();
    }

    /**
     * Writes nothing; handle then sends 405 for POST.
     */
    private void handlePOST(HttpExchange exchange)
    {
        // POST requests are not handled

    }

    /**
     * The command is ignored: every PUT gets a 404 with "Requested item not found".
     */
    private void handlePUT(HttpExchange exchange, ClusterAPICommand command)
    {
        String message = null;
        
        try
        {       	
            // No command is supported via PUT, so every PUT request is
            // answered as not found
            message = "Requested item not found";
            sendResponse(exchange, HttpURLConnection.HTTP_NOT_FOUND, COMMAND_FAILED, null, message);
        }
        catch (Exception e)
        {
            message = String
                    .format("Encountered an exception while processing request: %s",
                            e);

            logger.warn(message, e);
            try
            {
                // A second attempt with the exception text; its own failure is only logged.
                sendResponse(exchange, HttpURLConnection.HTTP_NOT_FOUND, COMMAND_FAILED, null, message);
            }
            catch (Exception e2)
            {
              logger.warn("Could not send a response: " + e2, e2);
            }     
        }

    }

    /**
     * Writes nothing; handle then sends 405 for DELETE.
     */
    private void handleDELETE(HttpExchange exchange)
    {
        // DELETE requests are not handled

    }

    /**
     * Reads no state and returns null on every call.
     */
    public static String getURLCommand()
    {
        return null;
    }

    public String getRootContext()
    {
        return rootContext;
    }

    public void setRootContext(String rootContext)
    {
        this.rootContext = rootContext;
    }

    /**
     * Case-sensitive exact match against commandVerbs, so "Online" is false; a null value throws
     * NullPointerException from equals.
     */
    private boolean isCommandVerb(String value)
    {
        for (String verb : commandVerbs)
        {
            if (value.equals(verb))
                return true;
        }
        return false;
    }
}
