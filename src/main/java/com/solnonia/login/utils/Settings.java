/*
 * Holds one process-wide cached thread pool, which creates threads on demand and reuses idle ones,
 * for running requests in the background.
 */
package com.solnonia.login.utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 登入程式庫的共用設定.
 */
public final class Settings {

    private static final Executor EXECUTOR = Executors.newCachedThreadPool();

    private Settings() {
    }

    /**
     * @return 背景執行 Request 的共用 Executor
     */
    public static Executor getExecutor() {
        return EXECUTOR;
    }
}
