// Stand-in for a Sequoia controller, which is not available: the JMX interface of its controller
// MBean (<domain>:type=Controller) as far as the monitor's SequoiaBackendChecker reads it.
package com.soltavex.tungsten.standin.sequoia;

import java.util.List;

public interface ControllerMBean
{
    /** The controller's name as host:port. */
    public String getControllerName();

    public List<String> getVirtualDatabaseNames();
}
