package com.soltavex.tungsten.manager.api;

import com.soltavex.tungsten.manager.api.resources.StatusResource;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Tungsten Cluster Manager API Resource helper class
 *
 *
 */
public class ResourceHelper
{
    static Logger log = Logger.getLogger(ResourceHelper.class);
    /**
     * Build a list of services by appending them to URI
     * 
     * @param uriInfo
     * @param setServiceNames
     * @return HashMap of Service names and URIs
     */
    public static HashMap<String, URI> buildListUrls_for_serviceStatus(
            UriInfo uriInfo, Set<String> setServiceNames)
    {
        HashMap<String, URI> mapResponse = new HashMap<String, URI>();
        for (String serviceName : setServiceNames)
        {
            URI url = UriBuilder.fromUri(uriInfo.getBaseUri())
                    .path(StatusResource.class).path(serviceName).build();
            mapResponse.put(serviceName, url);
        }
        return mapResponse;
    }

    public static String toJSON(Object value)
    {
        String json = null;
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            json = mapper.writeValueAsString(value);
        } 
        catch (Exception e)
        {
            log.warn(
                    String.format("Error while trying to serialise %s\n%s",
                            value.getClass().getName(),e),e
                    );
        }
        return json;
    }

    /**
     * Returns Location of resource appended to URI Info
     * 
     * @param uriInfo
     * @param Id
     * @return URI of resource
     */
    public static URI getResourceLocation(UriInfo uriInfo, Integer Id)
    {
        URI resourceUri = uriInfo.getAbsolutePathBuilder().path(Id.toString())
                .build();
        return resourceUri;
    }

    /**
     * Builds path to target from provided array
     * 
     * @param pathQualifier
     * @return built path as String
     */
    public static String BuildNodePathToTarget(String[] pathQualifier)
    {
        String nodePath = null;
        List<String> path = Arrays.asList(pathQualifier);
        for (String node : path)
            nodePath = nodePath == null ? node : nodePath + "/" + node;
        return nodePath;
    }
}
