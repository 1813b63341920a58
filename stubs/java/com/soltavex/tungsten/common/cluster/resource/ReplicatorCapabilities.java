// Stand-in that replaces part of the maker's commons library.
package com.soltavex.tungsten.common.cluster.resource;

import com.soltavex.tungsten.common.config.TungstenProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a replicator supports: its roles, replication model, provisioning driver and the
 * optional flush, heartbeat and consistency check operations.
 */
public class ReplicatorCapabilities implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final String ROLES            = "roles";
    private static final String MODEL            = "model";
    private static final String PROVISION_DRIVER = "provisionDriver";
    private static final String FLUSH            = "flush";
    private static final String HEARTBEAT        = "heartbeat";
    private static final String CONSISTENCY      = "consistencyCheck";

    private List<String> roles            = new ArrayList<String>();
    private String       model            = null;
    private String       provisionDriver  = null;
    private boolean      flush            = false;
    private boolean      heartbeat        = false;
    private boolean      consistencyCheck = false;

    public ReplicatorCapabilities()
    {
    }

    /**
     * Reads the capabilities a replicator reports: "roles" (comma-separated), "model",
     * "provisionDriver" and the boolean flags "flush", "heartbeat" and "consistencyCheck".
     * A flag with a value other than true or false raises IllegalArgumentException.
     */
    public ReplicatorCapabilities(TungstenProperties props)
    {
        String value = props.getString(ROLES);
        if (value != null)
        {
            for (String role : value.split(","))
            {
                if (role.trim().length() > 0)
                    addRole(role.trim());
            }
        }
        model = props.getString(MODEL);
        provisionDriver = props.getString(PROVISION_DRIVER);
        flush = toBoolean(props, FLUSH);
        heartbeat = toBoolean(props, HEARTBEAT);
        consistencyCheck = toBoolean(props, CONSISTENCY);
    }

    private static boolean toBoolean(TungstenProperties props, String key)
    {
        String value = props.getString(key);
        if (value == null || value.trim().length() == 0)
            return false;
        value = value.trim();
        if (value.equalsIgnoreCase("true"))
            return true;
        if (value.equalsIgnoreCase("false"))
            return false;
        throw new IllegalArgumentException(String.format(
                "Capability '%s' is not a boolean: %s", key, value));
    }

    public void addRole(String role)
    {
        if (!roles.contains(role))
            roles.add(role);
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public void setProvisionDriver(String provisionDriver)
    {
        this.provisionDriver = provisionDriver;
    }

    public boolean isFlush()
    {
        return flush;
    }

    public void setFlush(boolean flush)
    {
        this.flush = flush;
    }

    public boolean isHeartbeat()
    {
        return heartbeat;
    }

    public void setHeartbeat(boolean heartbeat)
    {
        this.heartbeat = heartbeat;
    }

    public boolean isConsistencyCheck()
    {
        return consistencyCheck;
    }

    public void setConsistencyCheck(boolean consistencyCheck)
    {
        this.consistencyCheck = consistencyCheck;
    }

    public String toString()
    {
        return String.format(
                "roles=%s, model=%s, provisionDriver=%s, flush=%s, heartbeat=%s, consistencyCheck=%s",
                roles, model, provisionDriver, flush, heartbeat, consistencyCheck);
    }
}
