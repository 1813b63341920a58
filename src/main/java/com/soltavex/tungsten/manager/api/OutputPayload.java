/*
 * Holds the data that the manager REST API returns, with one optional slot for each kind of value:
 * a data service or data source state, a boolean, maps of URIs, nested properties or cluster
 * members, and an arbitrary object. Callers either create an empty payload and use the setters, or
 * fill an OutputPayload.Builder and call build, which copies each builder field into a new
 * instance through the private constructor. Builder.resource puts a cluster Resource into the
 * matching state slot according to its runtime type. The Jackson annotations leave null fields out
 * of the JSON, write properties in alphabetical order and ignore unknown properties when reading,
 * so only the slots that were set appear in the output.
 */
package com.soltavex.tungsten.manager.api;

import com.soltavex.tungsten.cluster.manager.DataServiceState;
import com.soltavex.tungsten.cluster.manager.DataSourceState;
import com.soltavex.tungsten.common.cluster.resource.Resource;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.common.exception.ResourceException;
import com.soltavex.tungsten.manager.common.ClusterManagerID;

import java.net.URI;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Output Jackson payload wrapper
 *
 *
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class OutputPayload
{
    static Logger                                      logger            = Logger
            .getLogger(OutputPayload.class);

    /**
     * Every slot starts as null, and because of the NON_NULL inclusion rule on the class, a slot
     * left unset is omitted from the JSON rather than written as null.
     */
    private DataServiceState                           dataServiceState  = null;
    private DataSourceState                            dataSourceState   = null;
    private Boolean                                    booleanValue      = null;
    /**
     * Keyed by name; ResourceHelper.buildListUrls_for_serviceStatus builds a map of this shape,
     * mapping each service name to its status URI.
     */
    private HashMap<String, URI>                       mapURI            = null;
    /**
     * Three levels of string keys ending in TungstenProperties; the payload stores the caller's
     * map as given, without copying it.
     */
    private Map<String, Map<String, Map<String, TungstenProperties>>> mapProperties     = null;
    /**
     * A TreeMap keeps its keys sorted, so the members come out in key order when the map is
     * iterated or serialized.
     */
    private TreeMap<String, ClusterManagerID>          mapClusterMembers = null;
    /**
     * Accepts any value; Jackson serializes it according to its runtime class.
     */
    private Object                                     genericObject     = null;

    public DataServiceState getDataServiceState()
    {
        return dataServiceState;
    }

    public void setDataServiceState(DataServiceState dataServiceState)
    {
        this.dataServiceState = dataServiceState;
    }

    public DataSourceState getDataSourceState()
    {
        return dataSourceState;
    }

    public void setDataSourceState(DataSourceState dataSourceState)
    {
        this.dataSourceState = dataSourceState;
    }

    public Boolean getBooleanValue()
    {
        return booleanValue;
    }

    public void setBooleanValue(Boolean booleanValue)
    {
        this.booleanValue = booleanValue;
    }

    public HashMap<String,URI> getMapURI()
    {
        return mapURI;
    }

    public void setMapURI(HashMap<String,URI> mapURI)
    {
        this.mapURI = mapURI;
    }
        
    public Map<String,Map<String,Map<String,TungstenProperties>>> getMapProperties() {
		return mapProperties;
	}

	public void setMapProperties(
			Map<String,Map<String,Map<String,TungstenProperties>>> mapProperties) {
		this.mapProperties = mapProperties;
	}

	/**
     * @return the mapClusterMembers
     */
    public TreeMap<String, ClusterManagerID> getMapClusterMembers()
    {
        return mapClusterMembers;
    }

    /**
     * @param mapClusterMembers the mapClusterMembers to set
     */
    public void setMapClusterMembers(
            TreeMap<String, ClusterManagerID> mapClusterMembers)
    {
        this.mapClusterMembers = mapClusterMembers;
    }

    public Object getGenericObject()
    {
        return genericObject;
    }

    public void setGenericObject(Object genericObject)
    {
        this.genericObject = genericObject;
    }

    /**
     * This public no-argument constructor lets JAXB and Jackson create an instance before filling
     * it through the setters.
     */
    public OutputPayload()
    {

    }

    /**
     * Reached only through Builder.build. It copies references, so reassigning a builder field
     * later does not affect this payload, but changes made inside a shared map do show up here.
     */
    private OutputPayload(Builder builder)
    {
        this.dataServiceState = builder.dataServiceState;
        this.dataSourceState = builder.dataSourceState;
        this.booleanValue = builder.booleanValue;
        this.mapURI = builder.mapURI;
        this.mapProperties = builder.mapProperties;
        this.mapClusterMembers = builder.mapClusterMembers;
        this.genericObject = builder.genericObject;
    }

    /**
     * Each setter stores its argument and returns the same builder so calls can be chained, and
     * any field that is never set stays null.
     */
    public static class Builder
    {
        private DataServiceState dataServiceState                                   = null;
        private DataSourceState  dataSourceState                                    = null;
        private Boolean          booleanValue                                       = null;
        private HashMap<String,URI>  mapURI                                   = null;
        private Map<String,Map<String,Map<String,TungstenProperties>>> mapProperties     = null;
        private TreeMap<String, ClusterManagerID> mapClusterMembers = null;
        private Object                                                         genericObject     = null;

        public Builder dataServiceState(DataServiceState dataServiceState)
        {
            this.dataServiceState = dataServiceState;
            return this;
        }

        public Builder dataSourceState(DataSourceState dataSourceState)
        {
            this.dataSourceState = dataSourceState;
            return this;
        }

        public Builder booleanValue(Boolean booleanValue)
        {
            this.booleanValue = booleanValue;
            return this;
        }

        public Builder mapURI(HashMap<String,URI> mapURI)
        {
            this.mapURI = mapURI;
            return this;
        }
        
        public Builder mapProperties(Map<String,Map<String,Map<String,TungstenProperties>>> mapProperties)
        {
            this.mapProperties = mapProperties;
            return this;
        }

        public Builder mapClusterMembers(TreeMap<String, ClusterManagerID> mapClusterMembers)
        {
            this.mapClusterMembers = mapClusterMembers;
            return this;
        }

                public Builder genericObject(Object genericObject)
        {
            this.genericObject = genericObject;
            return this;
        }

        /**
         * A null resource leaves the builder unchanged. A DataSourceState fills dataSourceState, a
         * DataServiceState fills dataServiceState, and any other Resource subtype raises
         * ResourceException naming its class. For example, passing a DataServiceState sets only
         * dataServiceState and leaves dataSourceState as it was.
         */
        public Builder resource(Resource resource) throws ResourceException
        {
            if (resource != null)
            {
                // The DataSourceState test runs first, so an object that is an instance of both
                // types is stored only as a data source state.
                if (resource instanceof DataSourceState)
                    dataSourceState = (DataSourceState) resource;
                else if (resource instanceof DataServiceState)
                    dataServiceState = (DataServiceState) resource;
                else
                    throw new ResourceException(
                            MessageFormat.format(
                                    "Unsupported resource type: {0}", resource
                                            .getClass().getName()));
            }
            return this;
        }

        /**
         * Each call creates a fresh payload from the current builder fields, so one builder can
         * produce several payloads.
         */
        public OutputPayload build()
        {
            return new OutputPayload(this);
        }

    }

}
