/*
 * Names each stage a manager request passes through, paired with a fixed integer ID that
 * diagnostics use to key and order their trackers.
 */
package com.soltavex.tungsten.manager.handler.event;

public enum ManagerRequestStage
{
   gc_receive_event(0),
   dispatched_event(1),
   received_event_exception(2),
   send_event(3),
   aborted(4),
   failed(5),
   async_return(6),
   handled(7),
   responded(8),
   received_response(9),
   allocate_aggregator(10),
   aggregated_response(11),
   timeout(12),
   purged(13),
   orphan(14),
   committed(15),
   completed(16);

    /**
     * Must stay unique, since trackers registered under the same ID replace one another.
     */
    private final int stageID;

    private ManagerRequestStage(int stageID)
    {
        this.stageID = stageID;
    }

    public int getStageID()
    {
        return stageID;
    }

}
