// Stand-in for a Sequoia controller, which is not available: a backend MBean. It holds the values
// it was given; nothing is checked against the database.
package com.soltavex.tungsten.standin.sequoia;

public class Backend implements BackendMBean
{
    private boolean readEnabled = true;
    private String  url;
    private String  driverClassName;

    public Backend(String url, String driverClassName)
    {
        this.url = url;
        this.driverClassName = driverClassName;
    }

    public boolean isReadEnabled()
    {
        return readEnabled;
    }

    public String getURL()
    {
        return url;
    }

    public String getDriverClassName()
    {
        return driverClassName;
    }
}
