/*
 * Runnable demo that starts an HTTPS MockWebServer on localhost whose dispatcher answers every
 * request with JSON describing what it received. It installs an active TWMSession, builds a Bundle
 * from the params system property, and sends the chosen Behavior twice: as a blocking GET through
 * executeAndWait and as a POST through startRequest with a callback. A latch keeps the test alive
 * until the background callback prints, for at most ten seconds. RequestTest reuses ECHO and
 * startLoginServer, so changes to them affect those tests as well.
 */
package com.solnonia.login;

import android.os.Bundle;

import com.solnonia.login.constant.Behavior;
import com.solnonia.login.constant.HttpMethod;
import com.solnonia.login.constant.IdentityType;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.Headers;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: sends a Behavior with the given parameters, once as GET and once as POST, to a
 * stand-in login server on localhost that echoes what it received.
 * mvn -q test -Dtest=RequestExample -Dbehavior=LOGIN -Dparams=nick=ann,level=3
 */
@RunWith(RobolectricTestRunner.class)
public class RequestExample {

    /** Stand-in login server: answers each request with JSON of its method, path with query and body. */
    static final Dispatcher ECHO = new Dispatcher() {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            // getTarget gives the path together with its query string, so a GET's parameters can
            // be read back from "path"; a request without a body echoes an empty string.
            try {
                JSONObject echo = new JSONObject()
                        .put("method", request.getMethod())
                        .put("path", request.getTarget())
                        .put("body", request.getBody() == null ? "" : request.getBody().utf8());
                return new MockResponse(200, Headers.of("Content-Type", "application/json"), echo.toString());
            } catch (JSONException e) {
                // dispatch cannot declare the checked JSONException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
    };

    /** Starts an HTTPS server on localhost with a held certificate that HttpsURLConnection trusts. */
    static MockWebServer startLoginServer(Dispatcher dispatcher) throws IOException {
        // A fresh certificate on each call, naming only localhost, so HTTPS host checks pass only
        // when the URL uses that name.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory());
        server.setDispatcher(dispatcher);
        // Port 0 lets the system pick a free port, which getPort reports afterwards.
        server.start(InetAddress.getByName("localhost"), 0);
        // Replaces the default socket factory for every HttpsURLConnection created afterwards in
        // this JVM, so the client trusts only this certificate; each call replaces the previous
        // factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build().sslSocketFactory());
        return server;
    }

    private static void print(String what, Response response) {
        // Prints the error when there is one, otherwise the JSON.
        System.out.println(what + ": " + (response.getError() != null ? response.getError() : response.getJSONObject()));
    }

    @Test
    public void run() throws Exception {
        MockWebServer server = startLoginServer(ECHO);
        // url is host and port with no scheme, for example localhost:40123.
        String url = server.getHostName() + ":" + server.getPort();
        TWMSession.setActiveSession(new TWMSession("token-1", "auth-1", IdentityType.TWM, "user-1", "identity-1", "web"));
        Behavior behavior = Behavior.valueOf(System.getProperty("behavior", "LOGIN"));
        Bundle params = new Bundle();
        // The property "nick=ann,level=3" gives nick to ann and level to "3" as strings; split
        // limit 2 keeps any further = in the value, and pairs without one, including the empty
        // default, are skipped.
        for (String pair : System.getProperty("params", "").split(",")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.putString(keyValue[0], keyValue[1]);
            }
        }

        // executeAndWait blocks and returns the Response directly.
        print("GET " + behavior, new Request(null, url, params, HttpMethod.GET, behavior).executeAndWait());

        final CountDownLatch done = new CountDownLatch(1);
        new Request(null, url, params, HttpMethod.POST, behavior, new Request.Callback() {
            @Override
            public void onCompleted(Response response, Behavior behavior) {
                print("POST " + behavior, response);
                done.countDown();
            }
        }).startRequest();
        // The result of await is not checked, so after a ten-second timeout the run goes on and
        // closes the server anyway.
        done.await(10, TimeUnit.SECONDS);
        server.close();
    }
}
