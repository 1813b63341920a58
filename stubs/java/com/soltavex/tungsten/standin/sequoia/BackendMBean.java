// Stand-in for a Sequoia controller, which is not available: the JMX interface of a backend MBean
// (<domain>:type=VirtualDataBase.Backend,VirtualDataBase=<vdb>,name=<backend>).
package com.soltavex.tungsten.standin.sequoia;

public interface BackendMBean
{
    public boolean isReadEnabled();

    public String getURL();

    public String getDriverClassName();
}
