/*
 * Keeps recent manager requests for one processing stage in a fixed-capacity RingBuffer, finds
 * them by connection and request ID, and registers itself as a tracker with ManagerRequestDiag
 * when constructed. toString frames the buffer's contents between banners naming the stage.
 */
package com.soltavex.tungsten.manager.handler;

import com.soltavex.tungsten.common.patterns.order.RingBuffer;
import com.soltavex.tungsten.manager.handler.event.IdentifiableRequest;
import com.soltavex.tungsten.manager.handler.event.ManagerRequestDiag;
import com.soltavex.tungsten.manager.handler.event.ManagerRequestStage;

import java.util.Map;

/**
 * This class defines a Ring Buffer used for tracking Manager Requests
 */
public class ManagerRequestRingBuffer<T> extends RingBuffer<IdentifiableRequest>
{
    private ManagerRequestStage stage = null;
    
    private static final long serialVersionUID = 5138276622448091922L;
    
    public void addElement(IdentifiableRequest element)
    {
        // make sure we're not clobbering an existing request
        T foundRequest = getRequest(element.getConnectionID(),
                element.getRequestID());
        // A match that is a Map is not reported; otherwise a duplicate ID pair is printed to
        // standard output with a stack dump, and the new element is added either way.
        if (foundRequest != null && !(foundRequest instanceof Map))
        {
            System.out
                    .println("######## CLOBBERING EXISTING ELEMENT #######\n" + foundRequest);
            Thread.dumpStack();
        }
        super.add(element);
    }

    public ManagerRequestRingBuffer(ManagerRequestStage stage, int capacity)
    {
        super(capacity);
        this.stage = stage;
        ManagerRequestDiag.addTracker(this);
    }
    
    /**
     * Linear scan in the buffer's iteration order; the first element whose isEqual accepts both
     * IDs is returned, cast unchecked to T, or null when none matches.
     */
    public T getRequest(long connectionID, long requestID)
    {
        for (IdentifiableRequest iRequest : this)
        {
            if (iRequest.isEqual(connectionID, requestID))
                return (T) iRequest;
        }
        return null;
    }

    public ManagerRequestStage getStage()
    {
        return stage;
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append(String.format(
                "\n=========================== BEGIN: %s ===========================\n",
                getStage().toString()));
        builder.append(super.toString());
        builder.append(String.format(
                "\n=========================== END: %s ===========================\n",
                getStage().toString()));
        return builder.toString();
    }
}
