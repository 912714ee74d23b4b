/*
 * Names the login server's endpoints; each toString gives the URL path segment, so LOGOUT goes to
 * /logout.
 */
package com.solnonia.login.constant;

/**
 * 登入伺服器的行為; toString() 是 URL 的路徑.
 */
public enum Behavior {
    LOGIN("login"),
    CHECK_TOKEN("checkToken"),
    LOGOUT("logout");

    private final String path;

    Behavior(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
