package com.solnonia.login;

import android.net.Uri;
import android.os.Bundle;

import com.solnonia.login.constant.Behavior;
import com.solnonia.login.constant.HttpMethod;
import com.solnonia.login.exception.TWMLoginException;
import com.solnonia.login.utils.L;
import com.solnonia.login.utils.Settings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封裝HTTP的請求邏輯.<br />
 * 將HTTP請求參數裝到BUNDLE，透通用的URL後送出
 */
public class Request {

    private static final String CHANNEL = "channel";
    private static final String AUTH_CODE_PARAM = "authCode";
    private static final String ACCESS_TOKEN_PARAM = "token";
    private static final String IDENTITY_TYPE_PARAM = "identityType";
    private static final String UID_PARAM = "userId";
    private static final String IDENTITY_ID_PARAM = "identityId";
    private static final String LOGIN_VERSION = "login_version";
    private static final String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final int timeoutInMilliseconds = 5000;
    private Behavior behavior;
    private TWMSession session;
    private HttpMethod httpMethod;
    private String serverUrl;
    private Bundle parameters;
    private Callback callback;
    private Boolean isStaging = false;

    /**
     * The Interface Callback.
     */
    public interface Callback {

        /**
         * Called when the request has been executed and a Response was
         * obtained from the connection.
         *
         * @param response the Response from the Request
         * @param behavior   the Behavior of the Request
         */
        void onCompleted(Response response, Behavior behavior);
    }

    /**
     * 以給的TWMSession,URL,Methods,Behavior for Login and HTTP behavior and Callback物件，建立 Request.
     *
     * @param session  如果沒傳則執行預設
     * @param url      HTTP request URL
     * @param params   傳輸參數
     * @param httpMethod HTTP 操作方法
     * @param behavior   登入Behavior
     * @param callback Callback(response)物件
     */
    public Request(TWMSession session, String url, Bundle params, HttpMethod httpMethod, Behavior behavior, Callback callback) {
        // A null session falls back to the active session, which may also be null; the session
        // must be set before execution, because addCommonParameters reads from it.
        this.session = (session == null) ? TWMSession.getActiveSession() : session;
        this.serverUrl = url;
        this.callback = callback;
        this.behavior = behavior;
        setHttpMethod(httpMethod);
        if (params != null) {
            // Copy the caller's bundle, because addCommonParameters later writes into
            // this.parameters and would otherwise change the caller's bundle.
            this.parameters = new Bundle(params);
        } else {
            this.parameters = new Bundle();
        }
    }

    /**
     * 以TWMSession and url建立 Request.
     *
     * @param session 如果沒傳則執行預設
     * @param url     HTTPrequest URL 
     */
    public Request(TWMSession session, String url) {
        // Defaults: GET, no parameters, no behavior, no callback. A behavior is required by
        // getUrlForSingleRequest, so set it with setBehavior before execution.
        this(session, url, null, null, null);
    }

    /**
     * 以給的 TWMSession and URL, HTTP request parameters, Methods and Behavior for login behavior
     * 建立 Request.
     *
     * @param session 如果沒傳則執行預設
     * @param url     HTTP request
     * @param params  傳輸參數
     * @param httpMethod  HTTP 操作方法
     * @param behavior  登入Behavior
     */
    public Request(TWMSession session, String url, Bundle params, HttpMethod httpMethod, Behavior behavior) {
        this(session, url, params, httpMethod, behavior, null);
    }

    /**
     * 以給的TWMSession, HTTPrequest URL, Behavior, callback建立 POST Request
     * object.
     *
     * @param session  如果沒傳則執行預設
     * @param url      HTTP URL
     * @param behavior   登入Behavior
     * @param callback Callback method
     * @return a new Request
     */
    public static Request newPostRequest(TWMSession session, String url, Behavior behavior,
                                         Callback callback) {
        // Starts with empty parameters; the session fields are added when the URL is built.
        return new Request(session, url, null, HttpMethod.POST, behavior, callback);
    }

    /**
     * HTTP Method 回傳request的HTTP 操作方法.
     *
     * @return the HTTP method
     */
    public final HttpMethod getHttpMethod() {
        return httpMethod;
    }

    /**
     * HTTP Method 設定request的HTTP 操作方法.<br />
     * 如果沒傳則為"GET".
     *
     * @param httpMethod 要設定的 HTTP method
     */
    public final void setHttpMethod(HttpMethod httpMethod) {
        // A null method becomes GET, so getHttpMethod never returns null.
        this.httpMethod = (httpMethod != null) ? httpMethod : HttpMethod.GET;
    }

    /**
     * Behavior回傳request HTTP behavior.
     *
     * @return the behavior
     */
    public final Behavior getBehavior() {
        return this.behavior;
    }

    /**
     * Behavior設定request HTTP behavior.
     *
     * @param behavior 登入Behavior
     */
    public final void setBehavior(Behavior behavior) {
        this.behavior = behavior;
    }

    /**
     * Parameters 回傳request HTTP parameters.
     *
     * @return String:Object 物件.
     */
    public final Bundle getParameters() {
        // Returns the live bundle, so changes made through it reach the request.
        return this.parameters;
    }

    /**
     * Parameters 設定request HTTP parameters.
     *
     * @param parameters the parameters
     */
    public final void setParameters(Bundle parameters) {
        // Stored without copying, so unlike the constructor, this bundle is changed by
        // addCommonParameters.
        this.parameters = parameters;
    }

    /**
     * 設定request URL是否連至Staging server.
     *
     * @param isStaging the isStaging
     */
    public final void setStaging(Boolean isStaging) {
        this.isStaging = isStaging;
    }

    /**
     * 回傳request URL是否連至Staging server.
     *
     * @return the isStaging
     */
    public final Boolean isStaging() {
        return isStaging;
    }

    /**
     * 回傳給request的TWMSession.
     *
     * @return the TWMSession
     */
    public final TWMSession getTWMSession() {
        return session;
    }

    /**
     * 指派給request的TWMSession.
     *
     * @param session 要指派給request的TWMSession
     */
    public final void setTWMSession(TWMSession session) {
        this.session = session;
    }

    /**
     * 執行完成要callback的物件.
     *
     * @return the callback
     */
    public final Callback getCallback() {
        return callback;
    }

    /**
     * 執行完成要callback的物件.
     *
     * @param callback the callback
     */
    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * <span><font color='red'>NOTE</font>： </span>Request會同步執行.
     *
     * @return a Response
     * @see com.solnonia.login.Request#startRequest()
     */
    public final Response executeAndWait() {
        return Request.executeAndWait(this);
    }

    /**
     * <span><font color='orange'>NOTE</font>： </span> Request會在背景執行.
     *
     * @see com.solnonia.login.Request#executeAndWait()
     */
    public final void startRequest() {
        // Runs on the Settings executor, and the result reaches the caller only through the
        // callback. The callback also runs on that executor thread. NullPointerException must be
        // caught before RuntimeException, because it is a subclass.
        Runnable r = new Runnable() {
            public void run() {
                try {
                    executeAndWait();
                } catch (NullPointerException e) {
                    L.e(e.getMessage(), e);
                } catch (RuntimeException e) {
                    L.e(e.getMessage(), e);
                } catch (Exception e) {
                    L.e(e.getMessage(), e);
                }
            }
        };
        Settings.getExecutor().execute(r);
    }

    /**
     * 以指定Request轉成HttpURLConnection物件.
     *
     * @param request 要處理的Request
     * @return HttpURLConnection物件
     */
    public static HttpURLConnection toHttpConnection(Request request) {

        URL url = null;
        try {
            // Building the URL also fills in the common parameters. This happens before
            // serializeToUrlConnection, so a POST body contains them too.
            url = new URL(request.getUrlForSingleRequest());
        } catch (MalformedURLException e) {
            throw new TWMLoginException("could not construct URL for request", e);
        }

        HttpURLConnection connection;
        try {
            connection = createConnection(url);

            serializeToUrlConnection(request, connection);
        } catch (IOException e) {
            throw new TWMLoginException("could not construct request body", e);
        } catch (JSONException e) {
            throw new TWMLoginException("could not construct request body", e);
        } catch (Exception e) {
            throw new TWMLoginException("could not construct request body", e);
        }

        return connection;
    }

    /**
     * 同步執行指定Request.
     *
     * @param request 請求request
     * @return 回傳的結果response
     */
    public static Response executeAndWait(Request request) {
        HttpURLConnection connection;
        try {
            // Any failure while building the connection becomes an error response with no
            // connection, and it goes to the callback too.
            connection = toHttpConnection(request);
        } catch (Exception ex) {
            Response response = Response.constructErrorResponse(request, null, new TWMLoginException(ex));
            runCallback(request, response);
            return response;
        }

        return executeConnectionAndWait(connection, request);
    }

    /**
     * 同步執行指定的connection和requests.
     *
     * @param connection the HttpURLConnection that the request will executed
     *                   on; must not be null
     * @param request    the Request to execute; must not be null
     * @return 回傳的結果response
     */
    public static Response executeConnectionAndWait(HttpURLConnection connection, Request request) {
        // The response is read before disconnect, and the callback runs only after the connection
        // is released.
        Response response = Response.fromHttpConnection(connection, request);

        if (connection != null) {
            connection.disconnect();
        }

        runCallback(request, response);

        return response;
    }


    static void runCallback(final Request request, final Response response) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Callback callback = request.getCallback();
                    if (callback != null) {
                        callback.onCompleted(response, request.getBehavior());
                    }
                } catch (NullPointerException e) {
                    L.e(e.getMessage(), e);
                } catch (RuntimeException e) {
                    L.e(e.getMessage(), e);
                } catch (Exception e) {
                    L.e(e.getMessage(), e);
                }
            }
        };
        // Runs inline on the calling thread. Callback exceptions are logged and not rethrown, so
        // the response is still returned.
        runnable.run();
    }

    static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection;
        // Opening does not connect yet. A POST connects in getOutputStream; other methods connect
        // when the response is read.
        connection = (HttpURLConnection) url.openConnection();

        return connection;
    }

    private final static void disableSSLCertificateChecking() {
        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            @Override
            public void checkClientTrusted(X509Certificate[] arg0, String arg1)
                    throws CertificateException {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] arg0, String arg1)
                    throws CertificateException {
            }
        }};

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

            HostnameVerifier allHostsValid = new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };

            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (KeyManagementException e) {
            L.e(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            L.e(e.getMessage(), e);
        }
    }

    private void addCommonParameters() {

        // Caller-supplied values win; only absent or null string keys are filled. Bundle.getString
        // also returns null for a non-String value, so such a value is replaced. getIdentityType()
        // must not return null, or name() throws.
        if (this.parameters.getString(ACCESS_TOKEN_PARAM) == null) {
            this.parameters.putString(ACCESS_TOKEN_PARAM, this.session.getAccessToken());
        }

        if (this.parameters.getString(AUTH_CODE_PARAM) == null) {
            this.parameters.putString(AUTH_CODE_PARAM, this.session.getAuthCode());
        }

        if (this.parameters.getString(IDENTITY_TYPE_PARAM) == null) {
            this.parameters.putString(IDENTITY_TYPE_PARAM, this.session.getIdentityType().name());
        }

        if (this.parameters.getString(UID_PARAM) == null) {
            this.parameters.putString(UID_PARAM, this.session.getUserId());
        }

        if (this.parameters.getString(IDENTITY_ID_PARAM) == null) {
            this.parameters.putString(IDENTITY_ID_PARAM, this.session.getIdentityId());
        }

        if (this.parameters.getString(CHANNEL) == null) {
            this.parameters.putString(CHANNEL, this.session.getChannel());
        }

        if (this.parameters.getString(LOGIN_VERSION) == null) {
            this.parameters.putString(LOGIN_VERSION, TWMSession.getVersionName());
        }

    }

    private String appendParametersToBaseUrl(String baseUrl) {
        // encodedPath keeps the base URL as given, while appendQueryParameter encodes each key and
        // value. The query order follows the bundle's key order, which is not guaranteed.
        Uri.Builder uriBuilder = new Uri.Builder().encodedPath(baseUrl);

        Set<String> keys = this.parameters.keySet();
        for (String key : keys) {
            Object value = this.parameters.get(key);

            if (value == null) {
                // A null value is still sent, as "key=" with an empty value.
                value = "";
            }

            if (isSupportedParameterType(value)) {
                String stringValue = parameterToString(value);
                uriBuilder.appendQueryParameter(key, stringValue);
            } else if (httpMethod == HttpMethod.GET) {
                throw new IllegalArgumentException(String.format(
                        "Unsupported parameter type for GET request: %s", value.getClass()
                        .getSimpleName()));
            }
        }

        return uriBuilder.toString();
    }

    final String getUrlForSingleRequest() {

        String baseUrl = "https://%s/%s";

        baseUrl = String.format(baseUrl, this.serverUrl, this.behavior.toString());

        addCommonParameters();

        String url = appendParametersToBaseUrl(baseUrl);

        // the query carries the token and auth code, so only the base URL is logged
        L.d("connect to " + baseUrl);

        return url;
    }

    final static void serializeToUrlConnection(Request request, HttpURLConnection connection)
            throws Exception {

        HttpMethod connectionHttpMethod = request.getHttpMethod();
        connection.setRequestMethod(connectionHttpMethod.name());

        // The limit is 5000 ms for connecting and, separately, 5000 ms for each read.
        connection.setConnectTimeout(timeoutInMilliseconds);
        connection.setReadTimeout(timeoutInMilliseconds);

        // Only POST gets a JSON body; every other method sends its parameters only in the query
        // string.
        boolean isPost = connectionHttpMethod == HttpMethod.POST;

        if (isPost) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Language", "utf-8");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            OutputStream os = null;
            try {
                os = new BufferedOutputStream(connection.getOutputStream());
                // Write failures are logged and swallowed, so the response is still read. A
                // failing flush in finally still closes the stream and disconnects, then propagates,
                // and toHttpConnection wraps it.
                processRequest(request, os);
            } catch (SocketTimeoutException e) {
                L.e(e.getMessage(), e);
            } catch (Exception e) {
                L.e(e.getMessage(), e);
            } finally {
                if (os != null) {
                    try {
                        os.flush();
                    } catch (IOException e) {
                        connection.disconnect();
                        throw e;
                    } finally {
                        os.close();
                    }
                }
            }
        }
    }

    private static void processRequest(Request request, OutputStream outputStream)
            throws IOException, JSONException {
        serializeParameters(request.getParameters(), outputStream);
    }

    private static void serializeParameters(Bundle params, OutputStream outputStream)
            throws JSONException, IOException {
        Set<String> keys = params.keySet();

        // Uses the platform default charset, which is UTF-8 on Android. The writer is flushed but
        // not closed; the caller closes the underlying stream.
        OutputStreamWriter out = new OutputStreamWriter(outputStream);

        JSONObject jsonParam = new JSONObject();
        for (String key : keys) {
            Object value = params.get(key);
            // Null values and unsupported types are left out here. The query string instead sends
            // null as "".
            if (isSupportedParameterType(value)) {
                // Every value becomes a JSON string, for example Boolean true as "true" and the
                // number 5 as "5".
                jsonParam.put(key, parameterToString(value));
            }
        }
        // Only the keys are logged, since the values include the token and auth code.
        L.d("jsonParam keys = " + keys);
        out.write(jsonParam.toString());
        out.flush();
    }

    private static boolean isSupportedParameterType(Object value) {

        return (value instanceof String)
                || (value instanceof Boolean)
                || (value instanceof Number)
                || (value instanceof Date);
    }

    private static String parameterToString(Object value) {

        String result;
        if (value instanceof String) {
            result = (String) value;
        } else if (value instanceof Boolean || value instanceof Number) {
            result = value.toString();
        } else if (value instanceof Date) {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
            // uses the default time zone, and "Z" gives an offset without a colon, such as
            // "+0800".
            SimpleDateFormat iso8601DateFormat = new SimpleDateFormat(ISO_8601_FORMAT_STRING,
                    Locale.TAIWAN);
            result = iso8601DateFormat.format((Date) value);
        } else {
            throw new IllegalArgumentException("Unsupported parameter type.");
        }
        return result;
    }

}
