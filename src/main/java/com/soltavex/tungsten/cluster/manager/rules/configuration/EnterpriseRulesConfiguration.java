/*
 * Serializable holder of a single initialized flag; constructing it and setting the flag each log
 * an info line, marking the start and end of rules setup.
 */
package com.soltavex.tungsten.cluster.manager.rules.configuration;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class EnterpriseRulesConfiguration implements Serializable
{
    /**
     * Being static, the logger is not part of the serialized state.
     */
    private static Logger logger             = Logger.getLogger(EnterpriseRulesConfiguration.class);
    private boolean       initialized = false;
    /**
     * Shared name of the rules directory, the same for every instance.
     */
    public static String  RULES_DIR   = "rules";

    private static final long serialVersionUID = 9037806328391210325L;

    public EnterpriseRulesConfiguration()
    {
        logger.info("Commencing Enterprise Rules Configuration Initialization");
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    public void setInitialized(boolean initialized)
    {
        this.initialized = initialized;
        // The completion message is logged whatever value is passed, including false.
        logger.info("Completed Enterprise Rules Configuration Initialization");
    }
}
