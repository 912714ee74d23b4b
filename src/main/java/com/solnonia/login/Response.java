/*
 * Turns the outcome of one HTTP exchange into an immutable result that holds either a parsed JSON
 * body or a TWMLoginException, and the factories here fill only one of the two. fromHttpConnection
 * reads the status first and then the matching stream through read. Any status of 400 or above,
 * any I/O failure and any body that is not a JSON object go to constructErrorResponse instead of
 * being thrown. Callers check getError before they use getJSONObject.
 */
package com.solnonia.login;

import com.solnonia.login.exception.TWMLoginException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request 的結果: 伺服器回傳的 JSON, 或是錯誤.
 */
public class Response {

    private final JSONObject jsonObject;
    private final TWMLoginException error;

    Response(JSONObject jsonObject, TWMLoginException error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    /**
     * 讀取 connection 的狀態與內容; 不丟出例外, 失敗時回傳帶有錯誤的 Response.
     */
    static Response fromHttpConnection(HttpURLConnection connection, Request request) {
        try {
            int status = connection.getResponseCode();
            // Any status of 400 or above counts as failure, because HttpURLConnection keeps those
            // bodies on getErrorStream and getInputStream would throw instead.
            boolean failed = status >= HttpURLConnection.HTTP_BAD_REQUEST;
            String body = read(failed ? connection.getErrorStream() : connection.getInputStream());
            if (failed) {
                // The server's own error body goes into the message, so status 500 with body
                // {"error":"down"} gives "HTTP 500: {"error":"down"}".
                return constructErrorResponse(request, connection,
                        new TWMLoginException("HTTP " + status + ": " + body, null));
            }
            return new Response(new JSONObject(body), null);
        } catch (IOException | JSONException e) {
            // A connection that cannot be made, a failed read, or a 200 body such as "not json"
            // all end here as an error Response.
            return constructErrorResponse(request, connection, new TWMLoginException(e));
        }
    }

    static Response constructErrorResponse(Request request, HttpURLConnection connection, TWMLoginException error) {
        return new Response(null, error);
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when the error response carries no body, and that case
        // reads as an empty string.
        if (in == null) {
            return "";
        }
        try {
            // The \A delimiter matches only the start of input, so one next() returns the whole
            // stream; an empty stream has no token, hence the hasNext check.
            Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return scanner.hasNext() ? scanner.next() : "";
        } finally {
            // Closes the stream even when reading fails.
            in.close();
        }
    }

    /**
     * @return 伺服器回傳的 JSON, 錯誤時為 null
     */
    public final JSONObject getJSONObject() {
        return jsonObject;
    }

    /**
     * @return 錯誤, 成功時為 null
     */
    public final TWMLoginException getError() {
        return error;
    }
}
