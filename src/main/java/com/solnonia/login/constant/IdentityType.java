package com.solnonia.login.constant;

/**
 * 使用者登入的身分類型; Request 送出它的 name().
 */
public enum IdentityType {
    TWM,
    FACEBOOK,
    GUEST
}
