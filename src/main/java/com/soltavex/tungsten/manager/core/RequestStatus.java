package com.soltavex.tungsten.manager.core;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.exception.ManagerException;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;
import com.soltavex.tungsten.manager.handler.event.EventIdentifier;
import com.soltavex.tungsten.manager.handler.event.IdentifiableRequest;
import com.soltavex.tungsten.manager.jmx.DynamicMBeanExec;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * The outcome of one group request sent by ServiceManager.execute. It holds
 * the ActionEvent that was sent and its success criterion and, once the
 * members have answered, the aggregated member responses. The overall status
 * is decided from those responses and the criterion:
 * <ul>
 * <li>ALL_MEMBERS: SUCCESS when at least one member was expected and every
 * expected member answered with success</li>
 * <li>ANY_MEMBER: SUCCESS when at least one member answered with success</li>
 * <li>NO_MEMBERS: SUCCESS whatever the members answered</li>
 * </ul>
 * Any other outcome is FAIL. A request that was sent but got no aggregated
 * response (asynchronous, or the wait timed out) stays PENDING. A request that
 * could not be sent is FAIL and carries the exception.
 */
public class RequestStatus implements Serializable, IdentifiableRequest
{
    private static final long serialVersionUID = 1L;

    public static enum Status
    {
        /** Sent, no aggregated response yet (asynchronous or timed out). */
        PENDING,
        /** The responses meet the success criterion. */
        SUCCESS,
        /** The request could not be sent or the responses miss the criterion. */
        FAIL
    }

    private ActionEvent              event     = null;
    private SuccessCriterion         criterion = null;
    private Status                   status    = Status.PENDING;
    private Exception                exception = null;
    private ActionResponseAggregator response  = null;

    /**
     * Status of a request that has been handed to the group communication
     * layer.
     * 
     * @param event the event that was sent
     * @param criterion the criterion the responses are judged by
     * @param sent whether the event was sent; a request that was not sent has
     *            failed
     */
    public RequestStatus(ActionEvent event, SuccessCriterion criterion,
            boolean sent)
    {
        this.event = event;
        this.criterion = criterion;
        this.status = sent ? Status.PENDING : Status.FAIL;
    }

    /**
     * Status of a request that failed before or while being sent. It has no
     * event and no event ID.
     */
    public RequestStatus(Exception exception)
    {
        this.exception = exception;
        this.status = Status.FAIL;
    }

    public Status getStatus()
    {
        return status;
    }

    public Exception getException()
    {
        return exception;
    }

    public ActionEvent getEvent()
    {
        return event;
    }

    public EventIdentifier getEventID()
    {
        if (event == null)
            return null;
        return event.getEventID();
    }

    public ActionResponseAggregator getResponse()
    {
        return response;
    }

    /**
     * Stores the aggregated member responses and decides the final status
     * from them and the success criterion. On failure the exception is the
     * first failed member's exception, or one describing the failure when no
     * member supplied one.
     * 
     * @param serviceMgr the manager that sent the request
     * @param response the aggregated member responses
     */
    public void setResponse(ServiceManager serviceMgr,
            ActionResponseAggregator response)
    {
        this.response = response;

        List<ClusterManagerResponse> responses = getResponses();
        int successCount = getSuccessCount();

        SuccessCriterion criterionToUse = criterion;
        if (criterionToUse == null && event != null)
            criterionToUse = event.getCriterion();
        if (criterionToUse == null)
            criterionToUse = SuccessCriterion.ALL_MEMBERS;

        boolean success;
        switch (criterionToUse)
        {
            case NO_MEMBERS :
                success = true;
                break;
            case ANY_MEMBER :
                success = successCount > 0;
                break;
            default :
                success = responses.size() > 0
                        && successCount == responses.size();
                break;
        }

        if (success)
        {
            status = Status.SUCCESS;
            return;
        }

        status = Status.FAIL;
        for (ClusterManagerResponse memberResponse : getFailedResponses())
        {
            if (memberResponse.getException() != null)
            {
                exception = memberResponse.getException();
                return;
            }
        }

        String action = (event == null ? "request" : event
                .getActionString());
        String sender = (serviceMgr == null ? "?" : serviceMgr
                .getMemberName());
        if (responses.size() == 0)
            exception = new ManagerException(ManagerException.Type.GROUP_ERROR,
                    String.format(
                            "No member was addressed by '%s' sent from '%s'",
                            action, sender));
        else
            exception = new ManagerException(ManagerException.Type.GROUP_ERROR,
                    String.format(
                            "'%s' sent from '%s' failed: %d of %d members succeeded, criterion %s",
                            action, sender, successCount, responses.size(),
                            criterionToUse));
    }

    /**
     * Returns the member responses ordered by member name, or an empty list
     * when there are none.
     */
    private List<ClusterManagerResponse> getResponses()
    {
        List<ClusterManagerResponse> responses = new ArrayList<ClusterManagerResponse>();
        if (response == null)
            return responses;

        responses.addAll(response.getMemberResponses().values());
        Collections.sort(responses, new Comparator<ClusterManagerResponse>()
        {
            public int compare(ClusterManagerResponse r1,
                    ClusterManagerResponse r2)
            {
                return String.valueOf(r1.getMemberName()).compareTo(
                        String.valueOf(r2.getMemberName()));
            }
        });
        return responses;
    }

    private static boolean isSuccess(ClusterManagerResponse memberResponse)
    {
        return memberResponse.getStatus() == ClusterManagerResponse.Status.SUCCESS;
    }

    /**
     * Returns the number of members that answered with success.
     */
    public int getSuccessCount()
    {
        int count = 0;
        for (ClusterManagerResponse memberResponse : getResponses())
        {
            if (isSuccess(memberResponse))
                count++;
        }
        return count;
    }

    /**
     * Returns the responses of the members that did not succeed.
     */
    public List<ClusterManagerResponse> getFailedResponses()
    {
        List<ClusterManagerResponse> failed = new ArrayList<ClusterManagerResponse>();
        for (ClusterManagerResponse memberResponse : getResponses())
        {
            if (!isSuccess(memberResponse))
                failed.add(memberResponse);
        }
        return failed;
    }

    /**
     * Returns the result of one member that succeeded (the first by member
     * name), or null if none did.
     */
    public Object chooseResponse()
    {
        for (ClusterManagerResponse memberResponse : getResponses())
        {
            if (isSuccess(memberResponse))
                return memberResponse.getResult();
        }
        return null;
    }

    /**
     * Like chooseResponse, but prefers a result that is not empty: a null,
     * an empty string, map, collection or property set counts as empty.
     */
    public Object chooseNonEmptyResponseIfAny()
    {
        for (ClusterManagerResponse memberResponse : getResponses())
        {
            if (isSuccess(memberResponse)
                    && !isEmpty(memberResponse.getResult()))
                return memberResponse.getResult();
        }
        return chooseResponse();
    }

    private static boolean isEmpty(Object result)
    {
        if (result == null)
            return true;
        if (result instanceof String)
            return ((String) result).length() == 0;
        if (result instanceof Map)
            return ((Map<?, ?>) result).isEmpty();
        if (result instanceof Collection)
            return ((Collection<?>) result).isEmpty();
        if (result instanceof TungstenProperties)
            return ((TungstenProperties) result).size() == 0;
        return false;
    }

    /**
     * Returns the result of every member keyed by member name. A member that
     * did not succeed has a null result.
     */
    public Map<String, Object> allResponses()
    {
        Map<String, Object> all = new TreeMap<String, Object>();
        for (ClusterManagerResponse memberResponse : getResponses())
        {
            all.put(memberResponse.getMemberName(), isSuccess(memberResponse)
                    ? memberResponse.getResult()
                    : null);
        }
        return all;
    }

    /**
     * Merges the statistics returned by the members into one property set:
     * numeric values with the same key are summed, any other value is kept
     * from the first member that returned it.
     * 
     * @param useNewProtocol if true each member result holds one statistics
     *            set per router, keyed by router ID; otherwise the member
     *            result is the statistics set itself
     */
    public TungstenProperties aggregateStatisticsResponses(
            boolean useNewProtocol)
    {
        TungstenProperties total = new TungstenProperties();
        for (ClusterManagerResponse memberResponse : getResponses())
        {
            if (!isSuccess(memberResponse)
                    || !(memberResponse.getResult() instanceof TungstenProperties))
                continue;

            TungstenProperties result = (TungstenProperties) memberResponse
                    .getResult();
            if (useNewProtocol)
            {
                for (String routerID : result.keyNames())
                {
                    Object routerStats = result.getObject(routerID);
                    if (routerStats instanceof TungstenProperties)
                        mergeStatistics((TungstenProperties) routerStats,
                                total);
                }
            }
            else
                mergeStatistics(result, total);
        }
        return total;
    }

    private static void mergeStatistics(TungstenProperties src,
            TungstenProperties total)
    {
        for (String key : src.keyNames())
        {
            String value = src.getString(key);
            if (value == null)
                continue;
            String current = total.getString(key);
            try
            {
                long sum = Long.parseLong(value.trim());
                if (current != null)
                    sum += Long.parseLong(current.trim());
                total.setLong(key, sum);
            }
            catch (NumberFormatException e)
            {
                if (current == null)
                    total.setString(key, value);
            }
        }
    }

    /**
     * Adds the named counters of src to the same counters in accum. A counter
     * missing from either side counts as 0.
     */
    public static void aggregate(Vector<String> propNames,
            TungstenProperties src, TungstenProperties accum)
    {
        for (String propName : propNames)
        {
            long sum = src.getLong(propName, "0", false)
                    + accum.getLong(propName, "0", false);
            accum.setLong(propName, sum);
        }
    }

    public long getConnectionID()
    {
        if (event == null)
            return -1;
        return event.getConnectionID();
    }

    public long getRequestID()
    {
        if (event == null)
            return -1;
        return event.getRequestID();
    }

    public boolean isEqual(long connectionID, long requestID)
    {
        return getConnectionID() == connectionID
                && getRequestID() == requestID;
    }

    /**
     * Report of the request: status, then each member with its status and
     * its formatted result or exception, then the request's exception.
     */
    public String toString()
    {
        return toString(false);
    }

    /**
     * @param resultsOnly if true, only the formatted results of the members
     *            that succeeded, one after the other; otherwise the full
     *            report returned by toString()
     */
    public String toString(boolean resultsOnly)
    {
        StringBuilder builder = new StringBuilder();
        List<ClusterManagerResponse> responses = getResponses();

        if (resultsOnly)
        {
            for (ClusterManagerResponse memberResponse : responses)
            {
                if (!isSuccess(memberResponse))
                    continue;
                String result = DynamicMBeanExec.formatResponse(memberResponse
                        .getResult());
                builder.append(result);
                if (responses.size() > 1 && !result.endsWith("\n"))
                    builder.append("\n");
            }
            return builder.toString();
        }

        if (event != null)
            builder.append(String.format("REQUEST: %s %s\n",
                    event.getActionString(), event.getDestinationAddress()));
        builder.append(String.format("STATUS: %s", status));
        if (response != null)
            builder.append(String.format(" (%d of %d members succeeded)",
                    getSuccessCount(), responses.size()));
        builder.append("\n");

        for (ClusterManagerResponse memberResponse : responses)
        {
            builder.append(String.format("%s: %s\n",
                    memberResponse.getMemberName(), memberResponse.getStatus()));
            if (isSuccess(memberResponse))
            {
                String result = DynamicMBeanExec.formatResponse(memberResponse
                        .getResult());
                if (result.length() > 0)
                    builder.append(result).append(
                            result.endsWith("\n") ? "" : "\n");
            }
            else if (memberResponse.getException() != null)
                builder.append(describe(memberResponse.getException())).append(
                        "\n");
        }

        if (exception != null && status == Status.FAIL)
            builder.append("EXCEPTION: ").append(describe(exception)).append(
                    "\n");

        return builder.toString();
    }

    /**
     * Each member's raw result as returned, one "member: result" line per
     * member.
     */
    public String toStringRaw()
    {
        StringBuilder builder = new StringBuilder();
        for (ClusterManagerResponse memberResponse : getResponses())
        {
            builder.append(String.format("%s: %s\n", memberResponse
                    .getMemberName(), isSuccess(memberResponse)
                    ? memberResponse.getResult()
                    : memberResponse.getException()));
        }
        return builder.toString();
    }

    /**
     * The exception and its causes, one "Class: message" per line.
     */
    private static String describe(Throwable t)
    {
        StringBuilder builder = new StringBuilder();
        for (Throwable cause = t; cause != null; cause = cause.getCause())
        {
            if (builder.length() > 0)
                builder.append("\n  caused by ");
            builder.append(String.format("%s: %s", cause.getClass()
                    .getSimpleName(), cause.getLocalizedMessage()));
            if (cause.getCause() == cause)
                break;
        }
        return builder.toString();
    }
}
