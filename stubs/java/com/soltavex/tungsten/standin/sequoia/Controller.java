// Stand-in for a Sequoia controller, which is not available: the controller MBean.
package com.soltavex.tungsten.standin.sequoia;

import java.util.ArrayList;
import java.util.List;

public class Controller implements ControllerMBean
{
    private String       controllerName;
    private List<String> vdbNames = new ArrayList<String>();

    public Controller(String controllerName)
    {
        this.controllerName = controllerName;
    }

    public String getControllerName()
    {
        return controllerName;
    }

    public List<String> getVirtualDatabaseNames()
    {
        return vdbNames;
    }
}
