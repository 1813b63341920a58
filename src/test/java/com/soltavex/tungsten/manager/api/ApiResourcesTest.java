/*
 * Starts db1 and db2 once for the class and sends plain HTTP requests to db1's API port, checking
 * fragments of each body and the status code. The call helper stores the last status in a static
 * field that each test reads right after a call, so each call and its check must stay paired in
 * order. The tests cover the status, control, policy and service resources and the older handler's
 * status path.
 */
package com.soltavex.tungsten.manager.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.soltavex.tungsten.SampleDataService;

/**
 * Calls the REST resources and the older HTTP handler of the sample member db1
 * (manager.api.http.port 8090, root api/v1) with plain HTTP.
 */
public class ApiResourcesTest
{
    private static final String BASE = "http://db1:8090/";
    /**
     * Status of the most recent call; every call overwrites it, so it must be read before the next
     * call.
     */
    private static int          code;

    @BeforeClass
    public static void start() throws Exception
    {
        SampleDataService.start("db1", "db2");
    }

    @AfterClass
    public static void stop() throws Exception
    {
        SampleDataService.stopAll();
    }

    private static String call(String method, String path) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path)
                .openConnection();
        c.setRequestMethod(method);
        c.setReadTimeout(30000);
        code = c.getResponseCode();
        // For codes of 400 and up the body is in the error stream, and getInputStream would throw;
        // a null stream gives an empty string.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes());
    }

    @Test
    public void statusOfServiceAndDataSource() throws Exception
    {
        assertTrue(call("GET", "api/v1/status/alpha").contains("\"dataSources\":{\"db1\""));
        assertEquals(200, code);
        assertTrue(call("GET", "api/v1/status/alpha/db2").contains("\"role\":\"slave\""));
    }

    @Test
    public void controlOfflineOnlineHeartbeat() throws Exception
    {
        SampleDataService.helper("db1").allReplicatorsOnline();
        // The reply is not checked; this makes sure db1 is online before db2 is taken offline.
        call("GET", "api/v1/control/alpha/db1/online");
        assertTrue(call("GET", "api/v1/control/alpha/db2/offline").contains("alpha/db2 : state= OFFLINE"));
        String online = call("POST", "api/v1/control/alpha/db2/online");
        assertTrue(online, online.contains("alpha/db2 : state= ONLINE"));
        assertTrue(call("GET", "api/v1/control/alpha/heartbeat").contains("HEARTBEAT 'DEFAULT_FROM_API' INSERTED"));
        call("GET", "api/v1/control/alpha/db2/bogus");
        assertEquals(400, code);
    }

    @Test
    public void policyGetAndSet() throws Exception
    {
        assertTrue(call("POST", "api/v1/policy/alpha/maintenance").contains("policyManagerMode= MAINTENANCE"));
        assertTrue(call("GET", "api/v1/policy/alpha").contains("policyManagerMode= MAINTENANCE"));
        // Setting the mode that is already in force answers 304.
        call("POST", "api/v1/policy/alpha/maintenance");
        assertEquals(304, code);
        call("POST", "api/v1/policy/alpha/automatic");
        assertEquals(200, code);
    }

    @Test
    public void serviceMembersPropertiesPingRouter() throws Exception
    {
        assertTrue(call("GET", "api/v1/service/members").contains("\"memberName\":\"db2\""));
        assertTrue(call("GET", "api/v1/service/manager/properties").contains("\"manager.gc.member\":\"db1\""));
        assertTrue(call("GET", "api/v1/service/alpha/db1/ping").contains("\"booleanValue\""));
        assertTrue(call("GET", "api/v1/service/router/status").contains("\"mapProperties\""));
    }

    @Test
    public void olderHandlerStatus() throws Exception
    {
        assertTrue(call("GET", "manager/status/alpha").contains("\"name\" : \"alpha\""));
        assertEquals(200, code);
        // %25 encodes a percent sign in the query string, and the request must still succeed.
        call("GET", "manager/status/alpha?note=100%25");
        assertEquals(200, code);
        call("POST", "manager/status/alpha");
        // The older handler answers POST with 405.
        assertEquals(405, code);
    }
}
