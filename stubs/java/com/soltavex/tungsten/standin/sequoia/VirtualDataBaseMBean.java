// Stand-in for a Sequoia controller, which is not available: the JMX interface of a virtual
// database MBean (<domain>:type=VirtualDataBase,name=<vdb>).
package com.soltavex.tungsten.standin.sequoia;

import java.util.List;

public interface VirtualDataBaseMBean
{
    public List<String> getAllBackendNames();
}
