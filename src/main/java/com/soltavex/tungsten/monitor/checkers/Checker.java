package com.soltavex.tungsten.monitor.checkers;

import com.soltavex.tungsten.common.cluster.resource.notification.ClusterResourceNotification;
import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.monitor.Config;
import com.soltavex.tungsten.monitor.MonitorException;
import com.soltavex.tungsten.monitor.MonitorPlugin;

import java.util.List;

/**
 * This class defines a Checker object. A Checker contains a string <tt>name</tt>
 * and the frequency with which the monitor will run the check. There are also
 * configuration properties for Checker.
 */
public abstract class Checker implements MonitorPlugin
{
	// FIXME : Those static fields should moved to the relevant subclasses.
	public static final String CHECKER_CLASS     = "class";
    public static final String CHECKER_FREQUENCY = "frequency";
    public static final String CHECKER_NAME      = "name";

    /**
     * Stays null until setConfig is called.
     */
    private TungstenProperties checkerConfig;
    /**
     * Subclasses read the cluster and member names from this, so it must be set before check()
     * runs or check() fails with a NullPointerException.
     */
    private Config             monitorConfig;
    private String             name;
    /**
     * Used until setFrequency is called; this class does not fix the unit, the caller that
     * schedules checks interprets it.
     */
    private long               frequency         = 1000;

    /**
     * This is the method that does the work for a Checker.
     * 
     * @throws MonitorException
     */
    public abstract List<ClusterResourceNotification> check()
            throws MonitorException;

    public TungstenProperties getConfig()
    {
        return checkerConfig;
    }

    public String getName()
    {
        return name;
    }

    public void setConfig(TungstenProperties config)
    {
        checkerConfig = config;
    }

    public long getFrequency()
    {
        return frequency;
    }

    public void setFrequency(long frequency)
    {
        this.frequency = frequency;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public Config getMonitorConfig()
    {
        return monitorConfig;
    }

    public void setMonitorConfig(Config monitorConfig)
    {
        this.monitorConfig = monitorConfig;
    }

}
