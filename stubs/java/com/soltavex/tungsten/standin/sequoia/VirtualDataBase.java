// Stand-in for a Sequoia controller, which is not available: a virtual database MBean.
package com.soltavex.tungsten.standin.sequoia;

import java.util.ArrayList;
import java.util.List;

public class VirtualDataBase implements VirtualDataBaseMBean
{
    private List<String> backendNames = new ArrayList<String>();

    public List<String> getAllBackendNames()
    {
        return backendNames;
    }
}
