package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.exception.ManagerException;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;
import com.soltavex.tungsten.manager.handler.event.ActionResponseEvent;
import com.soltavex.tungsten.manager.handler.event.Event;

import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * Class implements event routing to either the queue manager or local event
 * handlers.
 */
public class EventRouterImpl implements EventRouter
{
    static Logger   logger    = Logger.getLogger(EventRouterImpl.class);

    private HandlerManager handlerManager;
    private QueueManager queueManager;

    /**
     * Only the UUID of this ID is compared against events.
     */
    private ClusterManagerID memberID = null;

    public EventRouterImpl(ClusterManagerID memberID,
                           HandlerManager handlerManager,
                           QueueManager queueManager)
    {
        this.memberID = memberID;
        this.handlerManager = handlerManager;
        this.queueManager = queueManager;
    }

    /**
     * {@inheritDoc}
     * 
     * @see EventRouter#onEvent(Event,
     *      Collection)
     */
    public void onEvent(Event event, Collection<ClusterManagerID> clusterManagerIDs)
            throws ManagerException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("onEvent: class=%s",event.getClass().getName()));
        }

        /*
         * If the event is an ActionEvent, decide whether to add it to the queue 
         * and/or check whether it needs to be sent to a local handler.  An ActionEvent 
         * can be both for us and from us and go both into the queue and an event handler.
         */
        if (event instanceof ActionEvent)
        {
            ActionEvent actionEvent = (ActionEvent) event;

            /*
             * If this ActionEvent originated from us, add it to the queue
             */
            if (eventIsFromMe(actionEvent))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(String.format("onEvent:ActionEvent is FROM me, eventID=%s, handlerAddress=%s, actionString=%s",
                                                  actionEvent.getEventID(),
                                                  actionEvent.getDestinationAddress(),
                                                  actionEvent.getActionString()));
                }
                // Queued before the local dispatch below, so the queue manager sees this member's
                // own action before its local handler runs.
                queueManager.onMyActionEvent(actionEvent, clusterManagerIDs);
            }

            /*
             * If this ActionEvent is intended for us, dispatch it to the
             * appropriate handler
             */
            if (eventIsForMe(actionEvent))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(String.format("onEvent:ActionEvent is FOR me, eventID=%s, handlerAddress=%s, actionString=%s",
                                                  actionEvent.getEventID(),
                                                  actionEvent.getDestinationAddress(),
                                                  actionEvent.getActionString()));
                }
                // A ManagerException from the handler manager, for example for a resource that is
                // not activated, propagates out of onEvent.
                handlerManager.onActionEvent(actionEvent);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(String.format("onEvent:ActionEvent is NOT FOR me, eventID=%s, handlerAddress=%s, actionString=%s",
                                                  actionEvent.getEventID(),
                                                  actionEvent.getDestinationAddress(),
                                                  actionEvent.getActionString()));
                }
            }
        }

        /*
         * If the event is a response from the handler that was dispatched, then
         * we need to inform the queue manager so that it can perform the
         * required bookkeeping.
         */
        else if (event instanceof ActionResponseEvent)
        {
            ActionResponseEvent actionResponseEvent = (ActionResponseEvent) event;
            // A response to another member's request that is not a broadcast is only logged, never
            // queued.
            if (eventResponseIsForMe(actionResponseEvent))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(String.format("onEvent:ActionResponseAggregator is FOR me, requestEventID=%s, sourceAddress=%s",
                                                  actionResponseEvent.getRequestEventId(),
                                                  actionResponseEvent.getSourceAddress()));
                }
                queueManager.onActionResponse(actionResponseEvent);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(String.format("onEvent:ActionResponseAggregator is NOT FOR me, requestEventID=%s, sourceAddress=%s",
                                                  actionResponseEvent.getRequestEventId(),
                                                  actionResponseEvent.getSourceAddress()));
                }
            }
        }
        else
        {
            // Any other event type is logged and dropped without an exception.
            logger.error("unexpected event type=" + event.getClass().getSimpleName());
        }
    }

    /**
     * Return T/F indicating whether the ActionEvent was initiated by this
     * member.
     */
    private boolean eventIsFromMe(ActionEvent event)
    {
        // Origin is decided by comparing UUIDs, not the full ID objects.
        return event.getEventID().getClusterManagerID().getUUID()
                .equals(memberID.getUUID());
    }

    /**
     * Return T/F indicating whether the ActionEvent is intended to be acted
     * upon by this member.
     */
    private boolean eventIsForMe(ActionEvent event)
    {
        // This is the same destination-address test that ActionResponseAggregator uses to decide
        // which members must respond.
        return event.getDestinationAddress().matches(memberID.getUUID());
    }

    /**
     * Return T/F indicating whether the ActionResponseEvent is a response to
     * something we started and should therefore appear on the matching waitq.
     */
    private boolean eventResponseIsForMe(ActionResponseEvent event)
    {
        // If it's to everybody, then it's definitely for me.
        return event.isBroadcast()
                || event.getRequestEventId().getClusterManagerID().getUUID()
                        .equals(memberID.getUUID());
    }
}
