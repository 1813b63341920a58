/*
 * Extends a data source with the replicator that serves it. The single-argument constructor
 * rebuilds the data source from its property form. The two-argument constructor does that first
 * and then attaches the replicator, which stays null otherwise.
 */
package com.soltavex.tungsten.cluster.manager;

import com.soltavex.tungsten.common.cluster.resource.DataSource;
import com.soltavex.tungsten.common.cluster.resource.Replicator;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Holds the state of a data source together with its replicator.
 */
@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
@JsonPropertyOrder(alphabetic = true)
public class DataSourceState extends DataSource
{
    private static final Logger logger = Logger
                                               .getLogger(DataSourceState.class);
    /**
     * Null until set; the NON_NULL rule then leaves it out of serialized JSON.
     */
    Replicator                  replicator = null;

    /**
     * Creates a new <code>DataSourceState</code> object
     * 
     * @param dataSource
     */
    public DataSourceState(DataSource dataSource)
    {
        // A null argument fails here with a NullPointerException before any field is set.
        super(dataSource.toProperties());
    }

    /**
     * Creates a new <code>DataSourceState</code> object
     * 
     * @param dataSource
     * @param replicator
     */
    public DataSourceState(DataSource dataSource, Replicator replicator)
    {
        this(dataSource);
        // Set after delegation, since this(...) must come first.
        this.replicator = replicator;
    }

    public DataSourceState()
    {
    }

    public Replicator getReplicator()
    {
        return replicator;
    }

    public void setReplicator(Replicator replicator)
    {
        this.replicator = replicator;
    }
}
