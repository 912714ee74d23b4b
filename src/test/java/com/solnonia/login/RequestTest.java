/*
 * Robolectric tests that each start a fresh HTTPS echo server from RequestExample, install a GUEST
 * session and a params Bundle holding nick=ann, and then read back what Request sent from the
 * echoed method, path and body. They cover the GET query, the POST JSON body, callback delivery
 * for startRequest, and failures that must come back as error Responses rather than exceptions.
 * The server is closed after each test.
 */
package com.solnonia.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import com.solnonia.login.constant.Behavior;
import com.solnonia.login.constant.HttpMethod;
import com.solnonia.login.constant.IdentityType;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.QueueDispatcher;
import okhttp3.Headers;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    private MockWebServer server;
    private String url;
    private Bundle params;

    @Before
    public void startServer() throws Exception {
        server = RequestExample.startLoginServer(RequestExample.ECHO);
        url = server.getHostName() + ":" + server.getPort();
        // Every test runs with this session, so its values are what the expected query and body
        // parameters compare against.
        TWMSession.setActiveSession(new TWMSession("token-1", "auth-1", IdentityType.GUEST, "user-1", "identity-1", "web"));
        params = new Bundle();
        params.putString("nick", "ann");
    }

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void getSendsCallerAndSessionParametersInTheQuery() throws Exception {
        // A userId from the caller must win over the session's "user-1", so the query expects
        // caller-user.
        params.putString("userId", "caller-user");

        Response response = new Request(null, url, params, HttpMethod.GET, Behavior.CHECK_TOKEN).executeAndWait();

        assertNull(response.getError());
        assertEquals("GET", response.getJSONObject().getString("method"));
        // The echoed path holds path and query, for example /checkToken?nick=ann&..., which Uri
        // splits so each parameter can be checked.
        Uri sent = Uri.parse(response.getJSONObject().getString("path"));
        assertEquals("/checkToken", sent.getPath());
        assertEquals("ann", sent.getQueryParameter("nick"));
        assertEquals("caller-user", sent.getQueryParameter("userId"));
        assertEquals("token-1", sent.getQueryParameter("token"));
        assertEquals("auth-1", sent.getQueryParameter("authCode"));
        assertEquals("GUEST", sent.getQueryParameter("identityType"));
        assertEquals("identity-1", sent.getQueryParameter("identityId"));
        assertEquals("web", sent.getQueryParameter("channel"));
        // login_version must equal getVersionName, which is "1.0.0".
        assertEquals(TWMSession.getVersionName(), sent.getQueryParameter("login_version"));

        // A request built from only context and url gets its Behavior afterwards; LOGOUT must
        // route it to /logout.
        Request plain = new Request(null, url);
        plain.setBehavior(Behavior.LOGOUT);
        assertEquals("/logout", Uri.parse(plain.executeAndWait().getJSONObject().getString("path")).getPath());
    }

    @Test
    public void postSendsEveryValueAsAStringInAJsonBody() throws Exception {
        // Values that are not strings test the conversion: the body must carry int 3 as "3" and
        // boolean true as "true".
        params.putInt("level", 3);
        params.putBoolean("vip", true);
        params.putSerializable("at", new Date(0));

        Response response = new Request(null, url, params, HttpMethod.POST, Behavior.LOGIN).executeAndWait();

        assertEquals("POST", response.getJSONObject().getString("method"));
        JSONObject body = new JSONObject(response.getJSONObject().getString("body"));
        assertEquals("ann", body.get("nick"));
        assertEquals("3", body.get("level"));
        assertEquals("true", body.get("vip"));
        // The Date must appear as ISO-8601 local time with a numeric zone offset; epoch 0 falls in
        // 1969 or 1970 depending on the JVM's time zone, hence the alternation, and its seconds
        // are always 00.
        assertTrue(body.getString("at"), body.getString("at").matches("19(69|70)-\\d\\d-\\d\\dT\\d\\d:\\d\\d:00[+-]\\d{4}"));
        assertEquals("token-1", body.get("token"));
    }

    @Test
    public void startRequestHandsTheResponseAndBehaviorToTheCallback() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final AtomicReference<Response> got = new AtomicReference<>();
        final AtomicReference<Behavior> gotBehavior = new AtomicReference<>();

        // newPostRequest takes no params Bundle, yet LOGOUT must still reach the callback as its
        // behavior argument.
        Request.newPostRequest(null, url, Behavior.LOGOUT, new Request.Callback() {
            @Override
            public void onCompleted(Response response, Behavior behavior) {
                got.set(response);
                gotBehavior.set(behavior);
                done.countDown();
            }
        }).startRequest();

        // startRequest returns before the response arrives, and a callback that does not count
        // down within ten seconds fails the test.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertSame(Behavior.LOGOUT, gotBehavior.get());
        assertEquals("POST", got.get().getJSONObject().getString("method"));
    }

    @Test
    public void failuresGiveAnErrorResponse() throws Exception {
        final AtomicReference<Response> called = new AtomicReference<>();
        // The test expects Request to refuse an int array before sending: the Response carries an
        // error, the same Response has already reached the callback when executeAndWait returns,
        // and the server counts no request.
        params.putIntArray("ids", new int[]{1});
        Response unsupported = new Request(null, url, params, HttpMethod.GET, Behavior.LOGIN, new Request.Callback() {
            @Override
            public void onCompleted(Response response, Behavior behavior) {
                called.set(response);
            }
        }).executeAndWait();
        assertNotNull(unsupported.getError());
        assertSame(unsupported, called.get());
        assertEquals(0, server.getRequestCount());

        // QueueDispatcher replaces ECHO, so the following requests get the queued responses in
        // order: first the 500, then the 200 with a body that is not JSON.
        server.setDispatcher(new QueueDispatcher());
        server.enqueue(new MockResponse(500, Headers.of(), "{\"error\":\"down\"}"));
        server.enqueue(new MockResponse(200, Headers.of(), "not json"));
        Response errorStatus = new Request(null, url, null, HttpMethod.GET, Behavior.LOGIN).executeAndWait();
        // The message holds "500" because Response formats it as "HTTP 500: " followed by the
        // body.
        assertTrue(errorStatus.getError().getMessage().contains("500"));
        assertNull(errorStatus.getJSONObject());
        // This request gets the 200 "not json" body, which fails JSON parsing and must come back
        // as an error.
        assertNotNull(new Request(null, url, null, HttpMethod.GET, Behavior.LOGIN).executeAndWait().getError());

        // With the server closed, the connection fails, and that I/O failure must also come back
        // as an error Response.
        server.close();
        assertNotNull(new Request(null, url, null, HttpMethod.GET, Behavior.LOGIN).executeAndWait().getError());
    }
}
