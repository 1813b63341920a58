package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;

import java.util.List;

/**
 * Structure to hold data for the active state of a particular request. This
 * requires some instantaneous state data and a holder for the most recent
 * request to accumulate feedback from remote cluster managers, and a convenient
 * construct to format this feedback for the client.
 */
public class ResponseContext
{
    long connectionID;
    ActionResponseAggregator actionResponseAggregator;

    public ResponseContext(long connectionID, String myMemberName,
            ActionEvent actionEvent,
            List<ClusterManagerID> memberList)
    {
        this.connectionID = connectionID;
        // The aggregator is created once per context and gathers feedback for this single action
        // event. This member's name and the member list are passed to it.
        this.actionResponseAggregator = new ActionResponseAggregator(actionEvent, myMemberName, memberList);
    }

    public String toString()
    {
        return "Connection ID: " + connectionID + "\n" + actionResponseAggregator.toString();
    }
}
