/*
 * Holds the credentials of one login as an immutable value, plus one process-wide active session
 * in a static field that any caller can replace. RequestTest expects requests to send these values
 * as shared parameters (token, authCode, identityType, identityId, channel) and the version name
 * as login_version, while a userId that the caller supplies takes the place of the session's one.
 */
package com.solnonia.login;

import com.solnonia.login.constant.IdentityType;

/**
 * 登入後的 session; Request 以它的值作為共用參數.
 */
public class TWMSession {

    private static final String VERSION_NAME = "1.0.0";
    /**
     * Static, so the whole process shares it; it is null until setActiveSession is called, and
     * setActiveSession(null) clears it again.
     */
    private static TWMSession activeSession;
    private final String accessToken;
    private final String authCode;
    private final IdentityType identityType;
    private final String userId;
    private final String identityId;
    private final String channel;

    public TWMSession(String accessToken, String authCode, IdentityType identityType,
                      String userId, String identityId, String channel) {
        this.accessToken = accessToken;
        this.authCode = authCode;
        this.identityType = identityType;
        this.userId = userId;
        this.identityId = identityId;
        this.channel = channel;
    }

    /**
     * @return 目前使用中的 session, 沒有則為 null
     */
    public static TWMSession getActiveSession() {
        return activeSession;
    }

    /**
     * 設定使用中的 session; 沒傳 session 的 Request 會使用它.
     */
    public static void setActiveSession(TWMSession session) {
        activeSession = session;
    }

    /**
     * @return 登入程式庫的版本
     */
    public static String getVersionName() {
        return VERSION_NAME;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthCode() {
        return authCode;
    }

    public IdentityType getIdentityType() {
        return identityType;
    }

    public String getUserId() {
        return userId;
    }

    public String getIdentityId() {
        return identityId;
    }

    public String getChannel() {
        return channel;
    }
}
