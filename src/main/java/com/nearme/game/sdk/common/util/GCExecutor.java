package com.nearme.game.sdk.common.util;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's blocking work (sending requests, opening pages) off the main thread.
 */
public class GCExecutor implements Executor {
    private final ExecutorService pool = Executors.newCachedThreadPool();

    @Override
    public void execute(Runnable task) {
        pool.execute(task);
    }
}
