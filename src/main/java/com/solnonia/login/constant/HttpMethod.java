package com.solnonia.login.constant;

/**
 * Request 的 HTTP 操作方法.
 */
public enum HttpMethod {
    GET,
    POST
}
