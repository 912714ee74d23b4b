/*
 * Unchecked error of the login library; Response wraps HTTP, I/O and JSON failures in it.
 */
package com.solnonia.login.exception;

/**
 * 登入程式庫的錯誤.
 */
public class TWMLoginException extends RuntimeException {

    public TWMLoginException(String message, Throwable cause) {
        super(message, cause);
    }

    public TWMLoginException(Throwable cause) {
        super(cause);
    }
}
