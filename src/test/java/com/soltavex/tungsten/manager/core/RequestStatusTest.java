/*
 * Builds a ping ActionEvent addressed to every member of service "east", feeds an
 * ActionResponseAggregator one response per member (db1 "ok", db2 either "ok" or an
 * ExceptionEvent) and hands the complete aggregator to a fresh RequestStatus, which starts
 * PENDING. The first test checks how ALL_MEMBERS and ANY_MEMBER turn those responses into SUCCESS
 * or FAIL, the success count, the failed responses and the chosen result. The second checks that
 * EventIdentifier.compareTo gives opposite signs for two managers with the same indices.
 */
package com.soltavex.tungsten.manager.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.soltavex.tungsten.common.config.TungstenProperties;
import com.soltavex.tungsten.manager.common.ClusterManagerID;
import com.soltavex.tungsten.manager.common.ParsedEventAddress;
import com.soltavex.tungsten.manager.exception.HandlerException;
import com.soltavex.tungsten.manager.handler.event.ActionEvent;
import com.soltavex.tungsten.manager.handler.event.ActionResponseEvent;
import com.soltavex.tungsten.manager.handler.event.EventIdentifier;
import com.soltavex.tungsten.manager.handler.event.ExceptionEvent;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * How a RequestStatus decides SUCCESS or FAIL from the member responses
 * collected by an ActionResponseAggregator and the request's success
 * criterion.
 */
public class RequestStatusTest
{
    private final ClusterManagerID db1 = member("db1");
    private final ClusterManagerID db2 = member("db2");

    private static ClusterManagerID member(String name)
    {
        ClusterManagerID id = new ClusterManagerID("east", name, null, name);
        id.setOnline(true);
        return id;
    }

    /**
     * Sends a request to every member; db1 answers "ok", db2 answers with the
     * given exception (or "ok" too when it is null). Returns the status after
     * the responses were set.
     */
    private RequestStatus run(SuccessCriterion criterion,
            HandlerException db2Failure)
    {
        // managerProperties is a static field of ServiceManager, so each call replaces it with an
        // empty property set before any event is built.
        ServiceManager.managerProperties = new TungstenProperties();
        ActionEvent request = new ActionEvent(new EventIdentifier(7, 1, 1,
                db1), "ping", null, new ParsedEventAddress("east", "*", "*",
                "ClusterManagementHandler", null, 1), null, 7, criterion);
        List<ClusterManagerID> members = Arrays.asList(db1, db2);
        // The aggregator gets the request, db1 as the local member name and both members; after
        // one response from each, isComplete is asserted true.
        ActionResponseAggregator aggregator = new ActionResponseAggregator(
                request, "db1", members);

        // Replies share the request's first two identifier values and differ in the third: 1 for
        // the request, 2 for db1's reply, 3 for db2's.
        aggregator.processResponseEvent(new ActionResponseEvent(
                new EventIdentifier(7, 1, 2, db1), request, null, "ok"));
        if (db2Failure == null)
            aggregator.processResponseEvent(new ActionResponseEvent(
                    new EventIdentifier(7, 1, 3, db2), request, null, "ok"));
        else
            aggregator.processResponseEvent(new ExceptionEvent(
                    new EventIdentifier(7, 1, 3, db2), request, null,
                    db2Failure));
        assertEquals(true, aggregator.isComplete());

        // The status stays PENDING until setResponse hands it the aggregator; only then is SUCCESS
        // or FAIL decided.
        RequestStatus status = new RequestStatus(request, criterion, true);
        assertEquals(RequestStatus.Status.PENDING, status.getStatus());
        status.setResponse(null, aggregator);
        return status;
    }

    @Test
    public void decidesFromResponsesAndCriterion()
    {
        HandlerException failure = new HandlerException(
                HandlerException.Type.COMMAND, "db2 refused");

        // Every member must succeed for ALL_MEMBERS.
        RequestStatus all = run(SuccessCriterion.ALL_MEMBERS, failure);
        assertEquals(RequestStatus.Status.FAIL, all.getStatus());
        // Under ALL_MEMBERS db2's failure fails the request, getException returns the very
        // exception db2 sent, and db1 still counts as one success.
        assertSame(failure, all.getException());
        assertEquals(1, all.getSuccessCount());
        assertEquals(1, all.getFailedResponses().size());
        assertEquals("db2", all.getFailedResponses().get(0).getMemberName());

        // One successful member is enough for ANY_MEMBER, and its result is
        // the one chosen.
        RequestStatus any = run(SuccessCriterion.ANY_MEMBER, failure);
        assertEquals(RequestStatus.Status.SUCCESS, any.getStatus());
        // Under ANY_MEMBER db1's "ok" is enough; chooseResponse returns it, and db2, which failed,
        // has no value in allResponses.
        assertEquals("ok", any.chooseResponse());
        assertEquals(null, any.allResponses().get("db2"));

        // ALL_MEMBERS succeeds when nobody failed.
        RequestStatus allOk = run(SuccessCriterion.ALL_MEMBERS, null);
        assertEquals(RequestStatus.Status.SUCCESS, allOk.getStatus());
        // With no failure both members count, so the success count is 2.
        assertEquals(2, allOk.getSuccessCount());
    }

    @Test
    public void requestsOfTwoManagersWithOneLocalIndexAreOrdered()
    {
        // The two identifiers differ only in their manager; swapping the operands must flip the
        // sign, e.g. 1 in one order gives -1 in the other.
        EventIdentifier fromDb1 = new EventIdentifier(7, 1, 5, db1);
        EventIdentifier fromDb2 = new EventIdentifier(7, 1, 5, db2);
        assertEquals(-Integer.signum(fromDb1.compareTo(fromDb2)),
                Integer.signum(fromDb2.compareTo(fromDb1)));
    }
}
